package com.dalnonix.feedlyreader.app.event;

/**
 * Posted after the flags of articles in the shared list changed, so views of that list redraw.
 */
public class ArticleListEvent {
}
