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
    public static boolean loggingEnabled = false;

    // The stream list shown by StreamFragment; the helpers change its articles in place.
    private List<Article> articles = Lists.newArrayList();
    // The offline download queue that DownloadService drains.
    private List<Article> unreadArticles = Lists.newArrayList();
    // Ids of the expanded drawer folders.
    private List<String> categoryIds = Lists.newArrayList();
    // The stream currently chosen.
    private Item backend;
    // SQL selection of the current stream (SqlFilters.buildSelection).
    private String feedlyUserId;
    // Search text of the current stream.
    private String feedlyAccessToken;
    // Articles read after this time stay in the list.
    private long lastSyncTime;
    // Set by a background sync that changed data, cleared by the list once it reloaded.
    private boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void createBackend(int type, String id, String title, int count) {
        backend = new CustomItem(type, id, title, count);
    }

    public Item getBackend() {
        return backend;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }

    public List<Article> getUnreadArticles() {
        return unreadArticles;
    }

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    public String getFeedlyUserId() {
        return feedlyUserId;
    }

    public void setFeedlyUserId(String feedlyUserId) {
        this.feedlyUserId = feedlyUserId;
    }

    public String getFeedlyAccessToken() {
        return feedlyAccessToken;
    }

    public void setFeedlyAccessToken(String feedlyAccessToken) {
        this.feedlyAccessToken = feedlyAccessToken;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
