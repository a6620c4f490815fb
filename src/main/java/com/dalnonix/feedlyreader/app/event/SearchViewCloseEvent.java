package com.dalnonix.feedlyreader.app.event;

/**
 * Asks the stream to close its search view.
 */
public class SearchViewCloseEvent {
}
