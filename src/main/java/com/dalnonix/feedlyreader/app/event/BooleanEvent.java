package com.dalnonix.feedlyreader.app.event;

/**
 * Bus event wrapping a single success that is set at construction.
 */
public class BooleanEvent {
    public boolean success;

    public BooleanEvent(boolean success) {
        this.success = success;
    }
}
