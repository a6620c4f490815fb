/*
 * Loads categories from CategoryDao off the main thread, either all of them or those of one
 * subscription, and caches the last non-null result. Every delivery passes through setCategories,
 * which hands out a fresh copy of the cache only while the loader is started. A restart redelivers
 * the cache instead of querying again, and reset drops it.
 */
package com.dalnonix.feedlyreader.app.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dalnonix.feedlyreader.app.database.CategoryDao;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.database.model.Category;
import com.dalnonix.feedlyreader.app.database.model.Subscription;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CategoryLoader extends AsyncTaskLoader<List<Category>> {
    private CategoryDao database;
    private List<Category> categories;
    private Subscription subscription;

    @Override
    public void deliverResult(List<Category> data) {
        setCategories(data);
    }

    @Override
    public List<Category> loadInBackground() {
        return loadCategories();
    }


    public CategoryLoader(Context context) {
        super(context);
        database = CategoryDao.getInstance(context);
    }

    public CategoryLoader(Context context, Subscription subscription) {
        super(context);
        database = CategoryDao.getInstance(context);
        this.subscription = subscription;
    }

    /**
     * Queries by subscription when one was given, otherwise loads all categories; it returns null
     * after logging a SQLException.
     */
    public List<Category> loadCategories() {
        List<Category> list = null;
        try {

            if (subscription == null) {
                list = database.getAllCategories();
            } else {
                list = database.getCategoriesForSubscription(subscription);
            }

        } catch (SQLException e) {
            LogUtils.logErrorWithException("CategoryLoader", e.getMessage(), e);
        }
        return list;
    }

    /**
     * A null argument leaves the cache as it is, so onStartLoading can pass null to redeliver it,
     * and a failed load likewise redelivers the previous list.
     */
    public void setCategories(List<Category> categories) {

        if (null != categories) {
            this.categories = categories;
        }
        if (isStarted()) {
            // Copying keeps receivers from changing the cached list.
            super.deliverResult((this.categories == null) ? null : new ArrayList<>(this.categories));
        }

    }

    @Override
    protected void onStartLoading() {
        if (null != this.categories) {
            setCategories(null);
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
        super.reset();
        this.categories = null;
        onStopLoading();
    }
}
