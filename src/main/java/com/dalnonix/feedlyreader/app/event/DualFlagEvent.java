package com.dalnonix.feedlyreader.app.event;

public class DualFlagEvent {
    public boolean firstFlag;
    public boolean secondFlag;

    /**
     * Sets only firstFlag; secondFlag stays false unless assigned afterwards.
     */
    public DualFlagEvent(boolean firstFlag) {
        this.firstFlag = firstFlag;
    }
}
