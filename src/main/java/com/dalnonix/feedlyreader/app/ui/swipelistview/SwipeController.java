/*
 * Tracks one touch gesture at a time over a SwipeRecyclerView. On ACTION_DOWN it records the
 * touched card's front view and adapter position; during moves it decides whether the gesture is a
 * horizontal swipe and slides the front view with the finger; on release it reports the swipe if
 * it went far enough. Taps and long presses come from a GestureDetector that reports them only
 * while no swipe is under way. frontView, position, the down coordinates and swiping are shared by
 * both touch methods, reset and the detector callbacks, so onInterceptTouchEvent must see each
 * ACTION_DOWN before onTouchEvent handles that gesture.
 */
package com.dalnonix.feedlyreader.app.ui.swipelistview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalnonix.feedlyreader.app.R;

/**
 * Turns touches on the stream cards into swipes, taps and long presses, and list scrolling into
 * scroll-state and load-more calls of a SwipeCallback.
 */
public class SwipeController {

    private SwipeRecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private SwipeCallback callback;
    private GestureDetector gestureDetector;
    /**
     * Horizontal travel in pixels, scaled for screen density, that a move must exceed before it
     * can become a swipe.
     */
    private int touchSlop;
    private boolean swipeEnabled = true;

    private View frontView; // R.id.front of the touched card, null when no card is tracked
    /**
     * Adapter position of the tracked card, taken at ACTION_DOWN; reset leaves it as it was.
     */
    private int position;
    private float downX, downY;
    /**
     * True from the move that crossed the slop until release, cancel or reset; while it is true,
     * taps and long presses are dropped.
     */
    private boolean swiping;

    public SwipeController(SwipeRecyclerView recyclerView, StaggeredGridLayoutManager layoutManager,
                           SwipeCallback callback) {
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.callback = callback;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        gestureDetector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // This runs inside onTouchEvent before ACTION_UP clears frontView, so a
                        // tap on a tracked card still finds it set.
                        if (frontView != null && !swiping) {
                            SwipeController.this.callback.onItemClick(position);
                        }
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // The guard drops a long press that arrives after the card has started
                        // sliding.
                        if (frontView != null && !swiping) {
                            SwipeController.this.callback.onItemLongClick(position);
                        }
                    }
                });
    }

    /**
     * Each call returns a new listener, and every instance calls onLoadMore on its own.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                callback.onScrollStateChanged(state);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // The footer row is the last item; once it shows, the next page is asked for.
                int last = -1;
                // In a staggered grid each span has its own last visible position; passing null
                // lets the manager allocate the array, and the maximum over the spans is the real
                // last item. Example: spans at 17 and 18 with 19 items give last = 18 = itemCount
                // - 1.
                for (int p : layoutManager.findLastVisibleItemPositions(null)) {
                    last = Math.max(last, p);
                }
                // last stays -1 when nothing is visible, so an empty list never asks for more;
                // while the footer shows, every scroll event calls onLoadMore again, so the
                // callback must tolerate repeated calls.
                if (last >= 0 && last >= layoutManager.getItemCount() - 1) {
                    callback.onLoadMore();
                }
            }
        };
    }

    /**
     * Called after the adapter replaced its data: a card in the middle of a swipe is put back.
     */
    public void notifyDataSetChanged() {
        reset();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every new gesture first drops any swipe left over from the previous one.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            reset();
            View child = recyclerView.findChildViewUnder(ev.getX(), ev.getY());
            // Only children that have an R.id.front view are treated as swipeable cards.
            frontView = child == null ? null : child.findViewById(R.id.front);
            if (frontView == null) {
                return false; // the footer keeps its own clicks
            }
            position = recyclerView.getChildAdapterPosition(child);
            downX = ev.getX();
            downY = ev.getY();
        }
        // Later events of the gesture return true while a card is tracked, so the list keeps them
        // for onTouchEvent.
        return frontView != null;
    }

    boolean onTouchEvent(MotionEvent ev) {
        if (frontView == null) {
            return false;
        }
        // The detector is fed every event, including those of a swipe, so that it can time long
        // presses and recognize taps.
        gestureDetector.onTouchEvent(ev);
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A move becomes a swipe only once, and only when the horizontal travel exceeds
                // both the slop and the vertical travel while the list is not already being
                // dragged. Example: with a slop of 16, dx 20 and dy 5 start a swipe, while dx 20
                // and dy 25 are left to scrolling.
                if (!swiping && swipeEnabled && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)
                        && recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                    swiping = true;
                    // Stops parent views from taking over the rest of the gesture once it is a
                    // swipe.
                    recyclerView.requestDisallowInterceptTouchEvent(true);
                    callback.onSwipeStart(position);
                }
                if (swiping) {
                    frontView.setTranslationX(dx);
                    // Returning true means SwipeRecyclerView skips its own scrolling for this
                    // move.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both frontView and swiping are cleared before the callbacks run, so a
                // notifyDataSetChanged that they trigger finds nothing to reset and sends no
                // second onSwipeEnd.
                View front = frontView;
                frontView = null;
                if (swiping) {
                    swiping = false;
                    // Past a third of the card's width the swipe counts; the card slides back.
                    front.animate().translationX(0);
                    // A cancel never counts as a swipe. With integer division a 300-pixel card
                    // gives 100, so dx 120 reports leftToRight true, dx -120 reports false, and dx
                    // 90 reports nothing.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(dx) > front.getWidth() / 3) {
                        callback.onSwipe(position, dx > 0);
                    }
                    // Every started swipe, counted or not, ends with onSwipeEnd to match its
                    // onSwipeStart.
                    callback.onSwipeEnd(position);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Snaps a card caught mid-swipe back without animation and sends the onSwipeEnd that matches
     * its onSwipeStart.
     */
    private void reset() {
        if (frontView != null && swiping) {
            frontView.setTranslationX(0);
            callback.onSwipeEnd(position);
        }
        frontView = null;
        swiping = false;
    }
}
