package com.dalnonix.feedlyreader.app.event;

/**
 * Posted when the Readability login has ended.
 */
public class ReadabilityAuthFinishedEvent {
}
