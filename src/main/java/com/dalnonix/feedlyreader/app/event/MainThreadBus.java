/*
 * Bus whose post always delivers on the main thread. Posts made on the main thread dispatch at
 * once; posts from other threads are queued to the main looper and dispatch later.
 */
package com.dalnonix.feedlyreader.app.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The qualified super call reaches Bus.post rather than this override.
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
