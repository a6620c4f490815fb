/*
 * Event holding a list of feeds, stored by reference as given, without copying.
 */
package com.dalnonix.feedlyreader.app.event;

import com.dalnonix.feedlyreader.app.model.Feed;

import java.util.List;

public class FeedsEvent {
    public List<Feed> feeds;

    public FeedsEvent(List<Feed> feeds) {
        this.feeds = feeds;
    }
}
