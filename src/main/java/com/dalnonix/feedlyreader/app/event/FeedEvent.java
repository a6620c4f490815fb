/*
 * Event holding a single feed, stored as given at construction.
 */
package com.dalnonix.feedlyreader.app.event;

import com.dalnonix.feedlyreader.app.model.Feed;

public class FeedEvent {
    public Feed feed;


    public FeedEvent(Feed feed) {
        this.feed = feed;
    }
}
