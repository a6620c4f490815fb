package com.dalnonix.feedlyreader.app.event;

/**
 * Posted when the stream list is shown again after the article view closed.
 */
public class StreamShownEvent {
}
