package com.dalnonix.feedlyreader.app.event;

/**
 * Posted when the Pocket authorization has ended.
 */
public class PocketAuthFinishedEvent {
}
