/*
 * Loads tags from TagDao off the main thread, keeps the last non-null list and delivers copies
 * while the loader is started. loadTags picks one of three queries: tags with unread counts when
 * global is set, the tags linked to articleId when it is non-empty, or otherwise all tags. A
 * restart redelivers the cache instead of querying, and reset clears it.
 */
package com.dalnonix.feedlyreader.app.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.database.TagDao;
import com.dalnonix.feedlyreader.app.database.model.ArticleTag;
import com.dalnonix.feedlyreader.app.database.model.Tag;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TagLoader extends AsyncTaskLoader<List<Tag>> {
    private TagDao database;
    private List<Tag> tags;
    private boolean global;
    private String articleId;
    private boolean includeEmpty;

    @Override
    public void deliverResult(List<Tag> data) {
        setTags(data);
    }

    @Override
    public List<Tag> loadInBackground() {
        return loadTags();
    }


    public TagLoader(Context context, String articleId) {
        super(context);
        database = TagDao.getInstance(context);
        this.articleId = articleId;
    }

    public List<Tag> loadTags() {
        try {
            if (global) {
                return database.getTagsWithUnreadCount(includeEmpty);
            } else if (!TextUtils.isEmpty(articleId)) {
                List<Tag> tags = new ArrayList<>();
                // Each ArticleTag link contributes its tag, in link order; an article with no
                // links gives an empty list, not null.
                for (ArticleTag articleTagLink : database.getArticleTags(articleId)) {
                    tags.add(articleTagLink.tag);
                }
                return tags;

            } else {
                return database.getAllTags();
            }

        } catch (SQLException e) {
            LogUtils.logErrorWithException("TagLoader", e.getMessage(), e);
        }
        // Reached only after a SQLException; setTags then keeps the previous cache and delivers it
        // again.
        return null;
    }

    public void setTags(List<Tag> tags) {

        if (null != tags) {
            this.tags = tags;
        }
        // The copy keeps receivers from changing the cached list.
        if (isStarted()) {
            super.deliverResult((this.tags == null) ? null : new ArrayList<>(this.tags));
        }

    }

    @Override
    protected void onStartLoading() {
        if (null != this.tags) {
            setTags(null);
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
        // Dropping the cache makes the next start force a fresh load.
        this.tags = null;
        onStopLoading();
    }
}
