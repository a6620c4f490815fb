package com.dalnonix.feedlyreader.app.event;

/**
 * Posted after an article was starred or unstarred.
 */
public class StarChangedEvent {
}
