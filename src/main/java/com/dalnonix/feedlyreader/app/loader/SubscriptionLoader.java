/*
 * Loads subscriptions from SubscriptionDao off the main thread: all of them with the one-argument
 * constructor, otherwise those of one category. It caches the last non-null result and delivers a
 * copy only while the loader is started. A restart redelivers the cache instead of querying, and
 * reset clears it.
 */
package com.dalnonix.feedlyreader.app.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dalnonix.feedlyreader.app.database.SubscriptionDao;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.database.model.Subscription;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SubscriptionLoader extends AsyncTaskLoader<List<Subscription>> {
    private List<Subscription> subscriptions;
    private SubscriptionDao database;
    private boolean all;
    private boolean unreadOnly;
    private String categoryId;


    @Override
    public void deliverResult(List<Subscription> data) {
        setSubscriptions(data);
    }

    @Override
    public List<Subscription> loadInBackground() {
        return loadSubscriptions();
    }

    /**
     * Leaves all false, so loads query by categoryId.
     */
    public SubscriptionLoader(Context context, boolean unreadOnly, String categoryId) {
        super(context);
        database = SubscriptionDao.getInstance(context);
        this.subscriptions=null;
        this.unreadOnly = unreadOnly;
        this.categoryId = categoryId;

    }
    public SubscriptionLoader(Context context) {
        super(context);
        all=true;
        database = SubscriptionDao.getInstance(context);
    }


    /**
     * Returns null after logging if the query throws SQLException.
     */
    public List<Subscription> loadSubscriptions() {
        List<Subscription> list = null;
        try {

            if (all) {
                list = database.getAllSubscriptions();
            } else {
                list = database.getSubscriptionsByCategory(categoryId);
            }

        } catch (SQLException e) {
            LogUtils.logErrorWithException("SubscriptionLoader", e.getMessage(), e);
        }
        return list;
    }

    /**
     * A null argument keeps the cache, which is how onStartLoading redelivers it; the copy keeps
     * receivers from changing the cached list.
     */
    public void setSubscriptions(List<Subscription> subscriptions) {

        if (null != subscriptions) {
            this.subscriptions = subscriptions;
        }
        if (isStarted()) {
            super.deliverResult((this.subscriptions == null) ? null : new ArrayList<>(this.subscriptions));
        }

    }

    @Override
    protected void onStartLoading() {
        if (null != subscriptions) {
            setSubscriptions(null);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public void reset() {
        // Clears the cache before stopping, so the next start queries again.
        super.reset();
        this.subscriptions = null;
        onStopLoading();
    }
}
