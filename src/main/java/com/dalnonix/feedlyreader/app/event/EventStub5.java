package com.dalnonix.feedlyreader.app.event;

/**
 * Empty marker event; its class is the whole message.
 */
public class EventStub5 {
}
