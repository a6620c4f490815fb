package com.dalnonix.feedlyreader.app.event;

public class DualFlagEvent {
    public boolean articleOpen;
    public boolean scrollToCurrent;

    /**
     * Sets only articleOpen; scrollToCurrent stays false unless assigned afterwards.
     */
    public DualFlagEvent(boolean articleOpen) {
        this.articleOpen = articleOpen;
    }
}
