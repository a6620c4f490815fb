/*
 * Holds the one app-wide main-thread bus, created at class load.
 */
package com.dalnonix.feedlyreader.app.event;

import com.squareup.otto.Bus;

public class BusProvider {

    private static final Bus bus = new MainThreadBus();

    public static Bus getBus() {
        return bus;
    }
}
