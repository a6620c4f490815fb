/*
 * Routes the list's intercept and touch events to a SwipeController first while keeping
 * RecyclerView's own handling; with no controller set, it behaves as a plain RecyclerView.
 */
package com.dalnonix.feedlyreader.app.ui.swipelistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView that hands touches on its cards to a SwipeController.
 */
public class SwipeRecyclerView extends RecyclerView {

    private SwipeController swipeController;

    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeController(SwipeController swipeController) {
        this.swipeController = swipeController;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A gesture that starts on a card is taken from the card, so its tap and long press reach
        // the controller only; the list still scrolls in onTouchEvent.
        boolean intercept = super.onInterceptTouchEvent(ev);
        // super is called first, on every event, so the list keeps its scroll tracking even when
        // the controller takes the gesture.
        return (swipeController != null && swipeController.onInterceptTouchEvent(ev)) || intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the controller consumes an event, super.onTouchEvent is skipped, so a move that
        // slides a card does not also scroll the list.
        return (swipeController != null && swipeController.onTouchEvent(ev)) || super.onTouchEvent(ev);
    }
}
