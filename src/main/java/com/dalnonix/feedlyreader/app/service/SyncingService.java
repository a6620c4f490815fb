/*
 * Runs a feed sync on the IntentService worker thread. It pulls tags and subscriptions, lists
 * article ids for the account's global category and saved tag, fetches the articles not yet stored
 * in pages of 50 and saves them, then reports the result and may queue unread articles for offline
 * download. onHandleIntent decides whether to sync, and runSync drives the steps in a fixed order.
 * Each fetch method makes one blocking request whose callback runs before the call returns, and
 * hands its results back through fields such as pendingIds, syncedArticles and unreadArticles,
 * which runSync reads next. The static flags are shared with stopSync, which other code calls to
 * end a sync between steps or pages.
 */
package com.dalnonix.feedlyreader.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.ApiClient;
import com.dalnonix.feedlyreader.app.dialog.ArticleDownloadUtils;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.GsonUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.NetworkUtils;
import com.dalnonix.feedlyreader.app.dialog.SubscriptionUtils;
import com.dalnonix.feedlyreader.app.dialog.SyncUtils;
import com.dalnonix.feedlyreader.app.dialog.TagUtils;
import com.dalnonix.feedlyreader.app.dialog.ToastUtils;
import com.dalnonix.feedlyreader.app.dialog.WidgetUtils;
import com.dalnonix.feedlyreader.app.event.BooleanEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.RefreshDrawerEvent;
import com.dalnonix.feedlyreader.app.model.AccessToken;
import com.dalnonix.feedlyreader.app.model.StreamIds;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class SyncingService extends IntentService {

    private static final String TAG = "SyncService";

    /**
     * Cleared only by stopSync. runSync checks it after tags, after subscriptions and before each
     * id is added to a page, so a stop takes effect at those points and never in the middle of a
     * request. It is set back to true at the start of each sync and in the finally block, so a
     * stop aimed at one sync does not cancel the next.
     */
    public static volatile boolean keepRunning = true;
    /**
     * True from the start of a sync until the finally block. An intent that arrives while it is
     * set returns at once, and stopSync shows its notification only while it is set.
     */
    public static volatile boolean syncing = false;
    /**
     * Taken from the "manual" extra of the current intent. It turns on the progress notifications
     * and makes a run without network show a toast. In finishSync it selects the bus event instead
     * of the unread notification.
     */
    public static volatile boolean manualSync = false;

    /**
     * Ids still to be fetched. Each ids callback replaces it with the response list after removing
     * ids already stored, and runSync reads it right after the call returns. It is null until the
     * first listing succeeds and is reset to null after every intent.
     */
    private List<String> pendingIds;
    /**
     * Holds the articles from a single page request; runSync saves and clears it after each page,
     * so it never spans more than one page.
     */
    private List<Article> syncedArticles;
    /**
     * Origin stream ids whose articles fetchArticles drops. It starts empty and is loaded from
     * SubscriptionUtils just before the unread or all pages are fetched.
     */
    private List<String> syncExcludedIds;
    /**
     * Collects every unread article kept by fetchArticles across all pages; finishSync passes it
     * to the offline download queue. Starred fetches never add to it.
     */
    private List<Article> unreadArticles;
    /**
     * totalCount and syncedCount drive the "synced/total" progress of the unread or all pass, and
     * starredTotal and starredSyncedCount do the same for the starred pass.
     */
    private int totalCount = 0;
    private int starredTotal = 0;
    private int syncedCount = 0;
    private int starredSyncedCount = 0;

    /**
     * SyncHttpClient runs each request on the calling thread and calls the handler before get or
     * post returns, which lets runSync read the fields set in a callback straight after each fetch
     * call.
     */
    private SyncHttpClient httpClient;
    /**
     * Bound to the main looper so showToast can show toasts from the worker thread.
     */
    private Handler mainHandler;

    public SyncingService() {
        // Names the worker thread that IntentService creates; intents are handled one at a time on
        // it.
        super("SyncService");
    }

    @Override
    public void onCreate() {
        // Runs once per service instance. One instance may handle several queued intents, which is
        // why onHandleIntent's finally block resets the same fields after each one.
        super.onCreate();
        keepRunning = true;
        syncing = false;
        syncedArticles = Lists.newArrayList();
        unreadArticles = Lists.newArrayList();
        syncExcludedIds = Lists.newArrayList();
        httpClient = new SyncHttpClient();
        mainHandler = new Handler(getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra counts as an automatic sync.
        manualSync =  intent.getBooleanExtra("manual", false);
        LogUtils.logError(TAG, "onHandleIntent " + manualSync);

        // A second sync never runs alongside one already in progress; the intent is simply
        // dropped.
        if (syncing) {
            LogUtils.logDebug(TAG, "Sycning");
            return;
        }

        // Automatic syncs are skipped whenever AppSettings.isTop reports true, while manual syncs
        // ignore it.
        if (!manualSync && AppSettings.isTop(this)) {
            return;
        }

        // The flags are set inside the try so that the finally block clears them even when a step
        // throws.
        try {
            syncing = true;
            keepRunning = true;

            // When no account is logged in nothing happens, not even finishSync, so a manual
            // request gets no event back.
            if (AccountUtils.isLoggedIn(this)) {

                // autoSync 1 syncs on any network, 2 only on wifi, and any other value only when
                // manual. Example: with 2 on mobile data an automatic intent does nothing, while a
                // manual one still syncs.
                int autoSync = AppSettings.getAutoSync(this);
                if (NetworkUtils.isNetworkAvailable(this)) {
                    // 所有时段自动同步或wifi自动同步或手动同步时进行同步
                    if (autoSync == 1
                            || (NetworkUtils.isWifiConnected(this) && autoSync == 2)
                            || manualSync) {
                        // Only manual syncs record the last sync time, and it is recorded before
                        // the sync runs, so a failed run still updates it.
                        if (manualSync) {
                            if (shouldShowProgress()) {
                                SyncUtils.showProgressNotification(this, getString(R.string.start_sync),
                                        0, 0, true, true);
                            }
                            ((App) getApplication()).setLastSyncTime(System.currentTimeMillis());
                        }

                        runSync();
                    }
                } else {
                    // Without network an automatic sync ends silently. A manual one shows a toast
                    // and finishes as failed, which cancels the progress notification and posts a
                    // false BooleanEvent.
                    LogUtils.logDebug(TAG, getString(R.string.not_network));
                    if (intent.getBooleanExtra("manual", false)) {
                        showToast(R.string.not_network);
                        finishSync(false);
                    }
                }

            }
        } catch (Exception e) {
            // Any exception escaping runSync ends the sync as failed; finishSync(false) still
            // marks the data as changed.
            LogUtils.logErrorWithException(TAG, e.getMessage(), e);
            finishSync(false);
        } finally {
            // This runs after success, failure and early return alike. Clearing syncing lets the
            // next queued intent run, and the counters go back to zero so progress does not carry
            // over.
            syncing = false;
            keepRunning = true;
            manualSync = false;
            // Fresh lists for the next intent that this instance handles.
            pendingIds = null;
            syncedArticles = Lists.newArrayList();
            unreadArticles = Lists.newArrayList();
            syncExcludedIds = Lists.newArrayList();
            totalCount = 0;
            syncedCount = 0;
            starredSyncedCount = 0;
        }
    }

    /**
     * @return whether show persistent notification in syncing
     */
    private boolean shouldShowProgress() {
        // Progress notifications appear only for manual syncs with the setting enabled; automatic
        // syncs never show them.
        return manualSync && AppSettings.isSyncingNotificationEnabled(this);
    }

    /**
     * Steps run in a fixed order: tags, subscriptions, unread ids and optionally all ids, those
     * article pages, then starred ids and pages, and finally finishSync(true). A stop before the
     * id listings finishes as failed. A stop during paging finishes as success, since the pages
     * already saved are kept.
     */
    private void runSync() {
        fetchTags();
        if (!keepRunning) {
            finishSync(false);
            return;
        }

        fetchSubscriptions();
        if (!keepRunning) {
            finishSync(false);
            return;
        }

        List<String> idsToSync;

        try {
            // The unread listing always runs first. With isSyncRead off, its ids are the only
            // non-starred ones fetched.
            fetchArticleIds(true);
        } catch (UnsupportedEncodingException e) {
            LogUtils.logErrorWithException(TAG, e.getMessage(), e);
        }

        // 如果也同步已读, 把未读的文章清理出去
        //noinspection ConstantConditions
        if (AppSettings.isSyncRead(this)) {
            try {
                if (pendingIds != null) {
                    pendingIds.clear();
                }
                fetchArticleIds(false);
            } catch (UnsupportedEncodingException e) {
                LogUtils.logErrorWithException(TAG, e.getMessage(), e);
            }
        }

        // get complete articles synchronously
        if (pendingIds != null && !pendingIds.isEmpty()) {

            // Counts only ids not already stored, because the ids callback removed the rest. The
            // same number is shown in the automatic unread notification.
            totalCount = pendingIds.size();
            LogUtils.logDebug(TAG, "sync count:" + totalCount);
            idsToSync = pendingIds;

            // syncExcludedIds is replaced only while it is non-null. If getSyncExcludedIds throws,
            // the previous list is kept.
            if (syncExcludedIds != null) {
                try {
                    syncExcludedIds = SubscriptionUtils.getSyncExcludedIds(this);
                } catch (Exception e) {
                    LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                }
            }

            // Example with 120 ids: i starts at 1 and a page is sent when i reaches 50 or the
            // iterator runs out. Resetting i to 0 before the i++ starts the next page at 1, giving
            // pages of 50, 50 and 20.
            int limit = 50; // pagination
            List<String> pageIds = Lists.newArrayList();
            Iterator<String> iterator = idsToSync.iterator();
            int i = 1;
            while (iterator.hasNext()) {
                // A stop is checked before each id is taken, so a page already sent is still saved
                // before the loop exits.
                if (!keepRunning) {
                    finishSync(true);
                    return;
                }

                pageIds.add(iterator.next());
                if (i == limit || !iterator.hasNext()) {
                    i = 0;
                    try {
                        // The call blocks until its callback has filled syncedArticles. Saving per
                        // page keeps earlier pages stored even if a later page fails or the sync
                        // is stopped.
                        fetchArticles(pageIds);
                        pageIds.clear();
                        if (syncedArticles != null && !syncedArticles.isEmpty()) {
                            // save fetched articles in pages
                            ArticleDao.getInstance(this).saveArticles(syncedArticles);
                            syncedArticles.clear();
                        }
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                    }
                }
                i++;
            }
        }

        // The starred pass runs whether or not the unread pass fetched anything. pendingIds is
        // cleared so that ids from the earlier pass cannot mix with the starred ones.
        if (AppSettings.isSyncStar(this)) {
            try {
                if (pendingIds != null) {
                    pendingIds.clear();
                }
                fetchStarredIds();
            } catch (UnsupportedEncodingException e) {
                LogUtils.logErrorWithException(TAG, e.getMessage(), e);
            }

            // get complete starred articles synchronously
            if (pendingIds != null && !pendingIds.isEmpty()) {
                // Like totalCount, this counts only starred ids not already stored.
                starredTotal = pendingIds.size();
                LogUtils.logDebug(TAG, "sync starred count:" + starredTotal);
                idsToSync = pendingIds;

                // Same paging as the unread pass: pages of up to 50 ids, each saved and cleared
                // before the next.
                int limit = 50;
                List<String> pageIds = Lists.newArrayList();
                Iterator<String> iterator = idsToSync.iterator();
                int i = 1;

                while (iterator.hasNext()) {
                    if (!keepRunning) {
                        finishSync(true);
                        return;
                    }

                    pageIds.add(iterator.next());
                    if (i == limit || !iterator.hasNext()) {
                        i = 0;
                        try {
                            fetchStarredArticles(pageIds);
                            pageIds.clear();
                            if (syncedArticles != null && !syncedArticles.isEmpty()) {
                                // save starred articles in pages
                                ArticleDao.getInstance(this).saveArticles(syncedArticles);
                                syncedArticles.clear();
                            }
                        } catch (UnsupportedEncodingException e) {
                            LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                        }
                    }
                    i++;
                }
            }
        }

        finishSync(true);
    }

    /**
     * parse and save tags synchronously
     */
    private void fetchTags() {
        LogUtils.logDebug(TAG, "getTags");
        if (shouldShowProgress()) {
            SyncUtils.showProgressNotification(this, getString(R.string.sync_tags),
                    0, 0, true, true);
        }
        // Auth headers are fetched again for each request, so a token saved by refreshToken is
        // used by the requests that follow.
        Header[] headers = ApiClient.getAuthHeaders(this);
        httpClient.get(this, ApiUrls.tagsUrl, headers, null,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headerList, String responseString) {
                        // An empty body saves nothing. Parse and save errors are logged but not
                        // thrown, so the sync goes on to subscriptions.
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                Tag[] tagArray = GsonUtils.fromJson(responseString, Tag[].class);
                                if (tagArray != null && tagArray.length > 0) {
                                    TagUtils.saveTags(SyncingService.this, tagArray);
                                }
                            } catch (Exception e) {
                                LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headerList, String responseString, Throwable throwable) {
                        // Only a failure body containing "token expired" starts a token refresh;
                        // any other failure is ignored and runSync continues with the stored tags.
                        if (!TextUtils.isEmpty(responseString) && responseString.contains("token expired")) {
                            refreshToken();
                        }
                    }
                }
        );
    }

    /**
     * parse and save subscriptions synchronously
     */
    private void fetchSubscriptions() {
        LogUtils.logDebug(TAG, "getSubscriptions");
        if (shouldShowProgress()) {
            SyncUtils.showProgressNotification(this, getString(R.string.sync_subscriptions),
                    0, 0, true, true);
        }
        Header[] headers = ApiClient.getAuthHeaders(this);
        httpClient.get(this, ApiUrls.subscriptionsUrl, headers, null,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String responseString) {
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                // The TypeToken keeps the List element type at runtime so Gson can
                                // build Subscription objects instead of generic maps.
                                Type type = new TypeToken<List<Subscription>>() {
                                }.getType();
                                List<Subscription> subscriptions = GsonUtils.fromJson(responseString, type);
                                if (subscriptions != null && !subscriptions.isEmpty()) {
                                    SubscriptionUtils.saveSubscriptions(SyncingService.this, subscriptions);
                                }
                            } catch (Exception e) {
                                LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                    }
                }
        );
    }

    /**
     * parse article ids, unread only or all, synchronously
     */
    public void fetchArticleIds(final boolean unread) throws UnsupportedEncodingException {
        LogUtils.logDebug(TAG, "getArticleIds unread:" + unread);
        // The stream id is built from the logged-in account id and URL-encoded because it is
        // placed into the request URL.
        String streamId = String.format("user/%s/category/global.all",
                AccountUtils.getAccount(this).id);
        String encodedStreamId = URLEncoder.encode(streamId, "utf-8");
        RequestParams params = new RequestParams();
        // The count setting is passed to the server as a string and caps how many ids one listing
        // returns.
        String sync = AppSettings.getSyncEntryCount(SyncingService.this);
        params.add("count", sync);
        params.add("ranked", "newest");
        if (unread) {
            // The unread listing sends unreadOnly; without it the server returns read and unread
            // ids alike.
            params.add("unreadOnly", "true");
        }

        if (shouldShowProgress()) {
            SyncUtils.showProgressNotification(this,
                    getString(unread ? R.string.syncing_unread_items : R.string.syncing_all_items),
                    0, 0, true, true);
        }
        Header[] headers = ApiClient.getAuthHeaders(this);
        httpClient.get(this, String.format(ApiUrls.STREAM_IDS_URL, encodedStreamId),
                headers, params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String responseString) {
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                StreamIds streamIds = GsonUtils.fromJson(responseString, StreamIds.class);
                                if (streamIds != null && streamIds.ids != null) {
                                    LogUtils.logDebug(TAG, (unread ? " unread count:" : "all count:") + streamIds.ids.size());
                                    if (!streamIds.ids.isEmpty()) {
                                        // Only the unread listing removes these ids through
                                        // markOnlyUnread, and this happens before the hasArticle
                                        // filter runs. When the unread listing is empty, the
                                        // article cache is cleared instead.
                                        if (unread) {
                                            ArticleUtils.markOnlyUnread(SyncingService.this, streamIds.ids);
                                        }

                                        // Example: a listing of 30 ids of which 10 are already
                                        // stored leaves 20 in pendingIds. Removing them in place
                                        // through the iterator avoids a concurrent modification
                                        // error.
                                        Iterator<String> iterator = streamIds.ids.iterator();
                                        while (iterator.hasNext()) {
                                            String articleId =  iterator.next();
                                            if (ArticleUtils.hasArticle(SyncingService.this, articleId)) {
                                                // Ids for which hasArticle is true are removed from
                                                // the list, so their articles are never requested.
                                                iterator.remove();
                                            }
                                        }

                                        // This is assigned only when the response has ids. An
                                        // empty, failed or unparsable response leaves pendingIds
                                        // as it was.
                                        pendingIds = streamIds.ids;
                                    } else if (unread) {
                                        // An empty unread listing marks every stored article read
                                        // through markAllRead. An empty all-items listing changes
                                        // nothing.
                                        ArticleUtils.markAllRead(SyncingService.this);
                                    }

                                }
                            } catch (Exception e) {
                                LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                    }
                }
        );
    }

    /**
     * parse articles for the given ids synchronously
     */
    public void fetchArticles(final List<String> ids) throws UnsupportedEncodingException {
        LogUtils.logDebug(TAG, "getArticles");
        if (shouldShowProgress()) {
            // The label follows isSyncRead, and the counts are those before this page. Example:
            // for the second page of 120 with nothing excluded it reads (50/120).
            String content = getString((AppSettings.isSyncRead(this) ?
                    R.string.syncing_all_items : R.string.syncing_unread_items))
                    + " (" + syncedCount + "/" + totalCount + ")";
            SyncUtils.showProgressNotification(this, content,
                    syncedCount, totalCount, false, true);
        }

        StreamIds streamIds = new StreamIds();
        streamIds.ids = ids;
        // The request body is the StreamIds object serialized to JSON, carrying exactly the ids of
        // this page.
        StringEntity entity = new StringEntity(GsonUtils.toJson(streamIds), "UTF-8");
        entity.setContentType("application/json");
        Header[] headers = ApiClient.getAuthHeaders(this);
        httpClient.post(this, ApiUrls.ENTRIES_MGET_URL, headers, entity,
                "application/json", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String responseString) {
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                Article[] articles = GsonUtils.fromJson(responseString, Article[].class);
                                if (articles != null && articles.length > 0) {
                                    for (Article article : articles) {
                                        // skip articles whose origin stream is listed in syncExcludedIds
                                        if (syncExcludedIds != null && !syncExcludedIds.contains(article.origin.streamId)) {
                                            if (syncedArticles != null && unreadArticles != null) {
                                                syncedArticles.add(article);
                                                if (article.unread) {
                                                    unreadArticles.add(article);
                                                }
                                                // Only kept articles are counted, so excluded ones
                                                // leave syncedCount below totalCount at the end.
                                                syncedCount += 1;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                    }
                }
        );

    }

    public void fetchStarredIds() throws UnsupportedEncodingException {
        LogUtils.logDebug(TAG, "getStarredArticleIDs");
        if (shouldShowProgress()) {
            SyncUtils.showProgressNotification(this, getString(R.string.syncing_starred_items),
                    0, 0, true, true);
        }
        // Lists the account's saved tag stream, encoded into the URL the same way as the category
        // stream.
        String streamId = String.format("user/%s/tag/global.saved",
                AccountUtils.getAccount(this).id);
        String encodedStreamId = URLEncoder.encode(streamId, "utf-8");
        RequestParams params = new RequestParams();
        // The starred listing has its own count setting, separate from the unread or all count.
        String count = AppSettings.getSyncStarCount(this);
        params.add("count", count);
        params.add("ranked", "newest");
        Header[] headers = ApiClient.getAuthHeaders(this);
        httpClient.get(this, String.format(ApiUrls.STREAM_IDS_URL, encodedStreamId),
                headers, params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                StreamIds streamIds = GsonUtils.fromJson(responseString, StreamIds.class);
                                if (streamIds != null && streamIds.ids != null) {
                                    // A null or unparsable response leaves pendingIds unchanged,
                                    // as in fetchArticleIds.
                                    LogUtils.logDebug(TAG, "all starred count:" + streamIds.ids.size());

                                    if (!streamIds.ids.isEmpty()) {
                                        // markOnlyStarred receives the full starred list before the
                                        // hasArticle filter runs. An empty starred list clears
                                        // the subscription cache instead.
                                        ArticleUtils.markOnlyStarred(SyncingService.this, streamIds.ids);

                                        // Starred ids already stored are dropped here, so only new
                                        // starred articles are requested.
                                        Iterator<String> iterator = streamIds.ids.iterator();
                                        while (iterator.hasNext()) {
                                            String articleId =  iterator.next();
                                            if (ArticleUtils.hasArticle(SyncingService.this, articleId)) {
                                                iterator.remove();
                                            }
                                        }

                                        pendingIds = streamIds.ids;
                                    } else {
                                        // An empty starred listing calls clearStars and leaves
                                        // pendingIds as runSync cleared it, so no starred pages
                                        // follow.
                                        ArticleUtils.clearStars(SyncingService.this);
                                    }
                                }
                            } catch (Exception e) {
                                LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    }
                }
        );
    }

    /**
     * parse and save starred article synchronously
     */
    public void fetchStarredArticles(List<String> ids) throws UnsupportedEncodingException {
        LogUtils.logDebug(TAG, "getStarArticles");
        if (shouldShowProgress()) {
            String content = getString(R.string.syncing_starred_items) + " ("
                    + starredSyncedCount + "/" + starredTotal + ")";
            SyncUtils.showProgressNotification(this, content,
                    starredSyncedCount, starredTotal, false, true);
        }

        StreamIds streamIds = new StreamIds();
        streamIds.ids = ids;
        StringEntity entity = new StringEntity(GsonUtils.toJson(streamIds), "UTF-8");
        entity.setContentType("application/json");
        Header[] headers = ApiClient.getAuthHeaders(this);
        httpClient.post(this, ApiUrls.ENTRIES_MGET_URL, headers, entity,
                "application/json", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {

                        if (!TextUtils.isEmpty(s)) {
                            try {
                                Article[] articles = GsonUtils.fromJson(s, Article[].class);
                                if (articles != null && articles.length > 0) {
                                    // Every returned article is kept, and starredSyncedCount
                                    // counts them all, so this progress can reach starredTotal.
                                    if (syncedArticles != null) {
                                        for (Article article : articles) {
                                            // Starred articles skip the syncExcludedIds filter and
                                            // are never added to unreadArticles, so they are not
                                            // queued for offline download in finishSync.
                                            article.star = true;
                                            // Each article is flagged starred locally before
                                            // saving, so the stored copy is marked starred
                                            // whatever the server sent for it.
                                            syncedArticles.add(article);
                                            starredSyncedCount += 1;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                    }
                }
        );
    }

    private void refreshToken() {
        LogUtils.logDebug(TAG, "refreshToken");
        // Uses the stored token's refresh_token. A stored token that is null would throw here, and
        // the exception reaches onHandleIntent's catch.
        final AccessToken accessToken = AccountUtils.getAccessToken(this);
        RequestParams params = new RequestParams();
        params.put("refresh_token", accessToken.refresh_token);
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        // These form fields make up a standard OAuth 2.0 refresh_token grant request.
        params.put("grant_type", "refresh_token");
        Header[] headers = ApiClient.getAuthHeaders(this);
        httpClient.post(this, ApiUrls.tokenUrl, headers, params, null,
                new BaseJsonHttpResponseHandler<AccessToken>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headerList,
                                          String responseString, AccessToken token) {
                        if (token != null) {
                            // The stored refresh token is copied into the new token before saving,
                            // so later refreshes keep working.
                            token.refresh_token = accessToken.refresh_token;
                            AccountUtils.setAccessToken(SyncingService.this,
                                    AccessToken.toJson(token));
                            // This runs inside the fetchTags callback on the same thread: the tags
                            // are fetched again with the new token before the outer fetchTags
                            // returns, and runSync goes on with the next steps.
                            fetchTags();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headerList, Throwable throwable,
                                          String responseString, AccessToken token) {
                    }

                    @Override
                    protected AccessToken parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                        // Failures and empty bodies parse to null, so onSuccess's null check skips
                        // saving and the second fetchTags.
                        if (!isFailure && !TextUtils.isEmpty(rawJsonData)) {
                            return AccessToken.fromJson(rawJsonData);
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * Static so any component can call it with its own Context. It only sets the flag and never
     * interrupts a request in progress.
     */
    public static void stopSync(Context context) {
        keepRunning = false;
        // The stopping notice appears only for a manual sync that is actually running, replacing
        // its progress notification.
        if (manualSync && syncing) {
            SyncUtils.showProgressNotification(context, context.getString(R.string.stopping),
                    0, 0, true, false);
        }
    }

    /**
     * This reports the result and marks data as changed. Only on success does it also refresh
     * widgets and the drawer and possibly queue offline downloads.
     */
    private void finishSync(boolean success) {
        LogUtils.logDebug(TAG, "updateFinished " + success + " total:" + totalCount);

        // A manual sync removes its progress notification and posts a BooleanEvent carrying the
        // result to the bus.
        if (manualSync) {
            SyncUtils.cancelNotification(this);
            BusProvider.getBus().post(new BooleanEvent(success));
        } else if (AppSettings.isNotificationEnabled(this) && success && !AppSettings.isTop(this)) {
            SyncUtils.showUnreadNotification(this, totalCount);
        }

        ((App) getApplication()).setDataChanged(true);

        if (success) {
            // Recorded only after a successful sync, through SyncUtils.
            SyncUtils.setLastRefreshTokenTime(this, System.currentTimeMillis());

            // update widgets
            WidgetUtils.refreshWidgets(this);
            BusProvider.getBus().post(new RefreshDrawerEvent());

            // 所有时段自动离线或wifi自动离线时进行离线
            int autoOffline = AppSettings.getAutoOffline(this);
            if (NetworkUtils.isNetworkAvailable(this)) {
                if (autoOffline == 1 || (NetworkUtils.isWifiConnected(this) && autoOffline == 2)) {
                    try {
                        // Only unread articles kept by fetchArticles are queued. Starred and
                        // already stored articles never are.
                        ArticleDownloadUtils.enqueueArticles(this, unreadArticles);
                    } catch (IOException e) {
                        LogUtils.logErrorWithException(TAG, e.getMessage(), e);
                    }
                }
            } else {
                // With no network left at the end, the toast appears for automatic syncs as well
                // as manual ones.
                LogUtils.logError(TAG, getString(R.string.not_network));
                showToast(R.string.not_network);
            }
        }
    }

    private void showToast(final int messageId) {
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper, where
        // toasts can be shown.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(SyncingService.this, messageId);
            }
        });
    }

}
