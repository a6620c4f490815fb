package com.dalnonix.feedlyreader.app.event;

/**
 * Empty marker event with no payload.
 */
public class EventStub4 {
}
