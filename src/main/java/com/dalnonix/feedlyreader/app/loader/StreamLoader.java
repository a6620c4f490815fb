/*
 * Loads one page of articles, up to 50, from ArticleDao for a selection, search query and since
 * value, with the page index read from ArticleUtils. On the first page it also counts the matching
 * articles and saves that total with AppSettings. Results go through setArticles, which caches the
 * last non-null list and delivers a copy while the loader is started. Unlike the other loaders
 * here, every start forces a fresh query.
 */
package com.dalnonix.feedlyreader.app.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.database.model.Article;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StreamLoader extends AsyncTaskLoader<List<Article>> {
    /**
     * Set true at construction and when a load begins, and false on delivery or stop.
     */
    private boolean loading;
    private String selection;
    private String searchQuery;
    private long since;

    private List<Article> articles = null;

    @Override
    public void deliverResult(List<Article> data) {
        setArticles(data);
    }

    @Override
    public List<Article> loadInBackground() {
        return loadArticles();
    }


    public StreamLoader(Context context, String selection, String searchQuery, long since) {
        super(context);

        this.selection = selection;
        this.searchQuery = searchQuery;
        this.since = since;
        this.loading = true;
    }

    public List<Article> loadArticles() {
        loading = true;
        int pageIndex = ArticleUtils.getPageIndex(getContext());

        // Only page 0 refreshes the stored total. If counting fails, the error is logged and the
        // page query still runs.
        if (pageIndex == 0) {
            try {
                long count = ArticleDao.getInstance(getContext()).countArticles(selection,
                        searchQuery,
                        ArticleUtils.isShowAllArticles(getContext()),
                        since);
                // The long count is narrowed to int before it is stored.
                AppSettings.setArticlesCount(getContext(), (int) count);
            } catch (Exception e) {
                LogUtils.logErrorWithException("StreamLoader", e.getMessage(), e);
            }
        }


        List<Article> list = null;

        try {
            // Uses the same selection, search, since and show-all setting as the count. Ordering
            // follows AppSettings.isOldest, and a SQLException leaves the result null.
            list = ArticleDao.getInstance(getContext()).queryArticles(
                    selection,
                    ArticleUtils.isShowAllArticles(getContext()),
                    searchQuery,
                    since,
                    pageIndex,
                    50L,
                    AppSettings.isOldest(getContext()));

        } catch (SQLException e) {
            LogUtils.logErrorWithException("StreamLoader", e.getMessage(), e);
        }

        return list;
    }

    /**
     * A null list keeps the previous cache, which is then delivered again as a copy.
     */
    public void setArticles(List<Article> articles) {
        this.loading = false;
        if (null != articles) {
            this.articles = articles;
        }
        if (isStarted()) {
            super.deliverResult((this.articles == null) ? null : new ArrayList<>(this.articles));
        }

    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        this.loading = false;
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The load is stopped first, then the cache is cleared, so a later start gets fresh data.
        onStopLoading();
        this.articles = null;
    }

}
