package com.dalnonix.feedlyreader.app.event;

/**
 * Empty event type; subscribers match it only by class.
 */
public class EventStub3 {
}
