package com.dalnonix.feedlyreader.app.event;

/**
 * Empty event type, told apart from the others by its class alone.
 */
public class EventStub2 {
}
