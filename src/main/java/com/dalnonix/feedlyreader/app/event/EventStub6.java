package com.dalnonix.feedlyreader.app.event;

/**
 * Empty event type with no fields to read.
 */
public class EventStub6 {
}
