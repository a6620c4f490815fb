/*
 * Contract between SwipeController and the screen that hosts the stream list: card gestures,
 * scroll-state changes and the request for the next page.
 */
package com.dalnonix.feedlyreader.app.ui.swipelistview;

/**
 * Events of the stream list that SwipeController reports. Positions are adapter positions and may
 * point at the footer row.
 */
public interface SwipeCallback {

    /**
     * leftToRight is true when the finger was released to the right of where it went down.
     */
    void onSwipe(int position, boolean leftToRight);

    void onSwipeStart(int position);

    void onSwipeEnd(int position);

    void onLoadMore();

    void onScrollStateChanged(int state);

    void onItemClick(int position);

    void onItemLongClick(int position);
}
