/*
 * Drawer entry of type 3 that wraps a Subscription and reads its title, id and count from it on
 * each call, so changes to that object show through.
 */
package com.dalnonix.feedlyreader.app.ui.drawer.item;

import com.dalnonix.feedlyreader.app.database.model.Subscription;

/**
 * SOURCE ITEM
 */
public class SubscriptionItem implements Item {

    private Subscription subscription;

    public SubscriptionItem(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public String getTitle() {
        // A null subscription gives a null title; getId and getCount have no such check and need a
        // subscription set.
        return subscription != null ? subscription.title : null;
    }

    @Override
    public int getType() {
        return 3;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    @Override
    public String getId() {
        return subscription.id;
    }

    @Override
    public int getCount() {
        return subscription.count;
    }
}
