package com.dalnonix.feedlyreader.app.event;

/**
 * Bus event wrapping a single flag that is set at construction.
 */
public class BooleanEvent {
    public boolean flag;

    public BooleanEvent(boolean flag) {
        this.flag = flag;
    }
}
