/*
 * Holds the reading state for the whole process in one Application object, which activities,
 * services and helpers reach through getApplication(). That state is the shown stream's article
 * list, the offline download queue, the expanded drawer folders, and the current stream's item,
 * selection and search text. onCreate sets up the global image loader before any screen asks for
 * an image. The list getters return the live lists, so callers change the shared state in place.
 * setArticles swaps in a whole new list, and any reference taken earlier no longer sees later
 * changes.
 */
package com.dalnonix.feedlyreader.app;

import android.app.Application;

import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.ui.drawer.item.CustomItem;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.google.common.collect.Lists;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Process-wide state shared by the activities, services and helpers.
 */
public class App extends Application {

    /**
     * Set once the startup sync has run in this process; MainActivity clears it in onDestroy.
     */
    public static boolean startupSyncDone = false;

    // The stream list shown by StreamFragment; the helpers change its articles in place.
    private List<Article> articles = Lists.newArrayList();
    // The offline download queue that DownloadService drains.
    private List<Article> downloadQueue = Lists.newArrayList();
    // Ids of the expanded drawer folders.
    private List<String> expandedCategoryIds = Lists.newArrayList();
    // The stream currently chosen.
    private Item currentItem;
    // SQL selection of the current stream (SqlFilters.buildSelection).
    private String selection;
    // Search text of the current stream.
    private String searchQuery;
    // Articles read after this time stay in the list.
    private long lastSyncTime;
    // Set by a background sync that changed data, cleared by the list once it reloaded.
    private boolean dataChanged;

    @Override
    public void onCreate() {
        super.onCreate();
        // ImageLoader.getInstance() needs a configuration once per process before it can display
        // images; doing it here runs it before any activity starts.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void setCurrentItem(int type, String id, String title, int count) {
        // A new CustomItem is built on each call, so an Item taken earlier from getCurrentItem
        // keeps its old values.
        currentItem = new CustomItem(type, id, title, count);
    }

    public Item getCurrentItem() {
        return currentItem;
    }

    /**
     * ArticleFragment indexes into this live list with AppSettings' current position, so removing
     * or reordering entries shifts what that position points to.
     */
    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public List<Article> getDownloadQueue() {
        return downloadQueue;
    }

    public List<String> getExpandedCategoryIds() {
        return expandedCategoryIds;
    }

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
