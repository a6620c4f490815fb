package com.dalnonix.feedlyreader.app.event;

/**
 * Empty event type; delivery depends only on the class, not on any contents.
 */
public class EventStub {
}
