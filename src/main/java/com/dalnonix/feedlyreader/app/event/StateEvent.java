/*
 * Event holding one reset flag, set by its only constructor.
 */
package com.dalnonix.feedlyreader.app.event;

public class StateEvent {
    public boolean reset;

    public StateEvent(boolean reset) {
        this.reset = reset;
    }
}
