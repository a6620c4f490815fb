/*
 * Runs a background sync with a reader web API: for each intent it checks login, network and the
 * auto-sync setting, then fetches tags, subscriptions, the unread count, pages of unread articles
 * and pages of starred articles, and saves the articles to the local database. Every request goes
 * through one SyncHttpClient, which runs it on the IntentService worker thread and calls the
 * handler before returning, so each callback has updated the shared fields before the next step
 * reads them. Instance fields carry the paging state and the collected article lists between
 * steps. The public static flags mark a running sync and let it be stopped between steps.
 * finishSync reports the outcome by notification, toast or bus event and may queue the new unread
 * articles for offline download.
 */
package com.dalnonix.feedlyreader.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.SubscriptionDao;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.ToastUtils;
import com.dalnonix.feedlyreader.app.dialog.GsonUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.NetworkUtils;
import com.dalnonix.feedlyreader.app.dialog.AppSettings;
import com.dalnonix.feedlyreader.app.dialog.ApiClient;
import com.dalnonix.feedlyreader.app.dialog.SubscriptionUtils;
import com.dalnonix.feedlyreader.app.dialog.SyncUtils;
import com.dalnonix.feedlyreader.app.dialog.TagUtils;
import com.dalnonix.feedlyreader.app.event.BooleanEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.model.AccessToken;
import com.dalnonix.feedlyreader.app.model.Count;
import com.dalnonix.feedlyreader.app.model.Stream;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * IntentService handles one intent at a time on a single worker thread, so the instance fields
 * below are only touched from that thread, apart from the toast posted to the main looper.
 */
public class SyncService extends IntentService {
    /**
     * Checked before each step and each page request in runSyncSteps; once it is false the run
     * stops, saves nothing and calls finishSync(false). It is public and static, so it can be set
     * from outside the class.
     */
    public static boolean shouldContinue = true;
    /**
     * Set for the duration of runSyncSteps and cleared in the finally block; an intent that
     * arrives while it is true returns without doing anything.
     */
    public static boolean syncRunning = false;
    /**
     * Read by shouldShowProgress and finishSync, so it must be set from the intent before any step
     * runs.
     */
    public static boolean manualSync; // 判断是否是手动更新
    private SyncHttpClient httpClient;
    private Handler mainHandler;
    /**
     * Articles collected across all page requests; nothing is written to the database until every
     * step has finished and shouldContinue is still true.
     */
    private List<Article> unreadArticles, starredArticles;
    /**
     * Stream ids whose articles are dropped from the unread pages; filled in runSyncSteps before
     * the first unread page is requested.
     */
    private List<String> syncExcludedIds;
    /**
     * Continuation tokens returned by the server for the next page. Each fetch method sets its
     * token to null before sending, so a paging loop only goes on when the last page succeeded
     * with items.
     */
    private String unreadContinuation = null, starredContinuation = null;
    /**
     * Target counts for the two paging loops: unreadTotal comes from the server count capped by a
     * setting, starredTotal from the starred-count setting.
     */
    private int unreadTotal = 0, starredTotal = 0;
    /**
     * Articles kept so far in each loop; compared against the totals to end paging.
     */
    private int unreadFetched = 0, starredFetched = 0;

    public SyncService() {
        super("SyncService");
    }

    /**
     * The flags are reset when the service is created, because static values can outlive an
     * earlier instance of the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        shouldContinue = true;
        syncRunning = false;

        unreadArticles = Lists.newArrayList();
        starredArticles = Lists.newArrayList();
        // SyncHttpClient blocks until the response has been handled, which is what lets
        // runSyncSteps call the fetch methods one after another.
        httpClient = new SyncHttpClient();
        // Bound to the main looper so that showMessage can show toasts from the worker thread.
        mainHandler = new Handler(getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The "manual" extra defaults to false, so an intent without it is treated as an automatic
        // sync.
        manualSync = intent.getBooleanExtra("manual", false);
        LogUtils.logError("SyncService", "onHandleIntent " + manualSync);
        // A second intent is ignored while a sync is running; an automatic sync is also skipped
        // when AppSettings.isTop reports true.
        if (syncRunning) {
            LogUtils.logDebug("SyncService", "Sycning");
            return;
        } else if (!manualSync && AppSettings.isTop(this))
            return;
        // Any exception thrown by a step, for example a NumberFormatException from parsing a
        // numeric setting, lands in the catch below and ends the sync as failed.
        try {
            syncRunning = true;
            shouldContinue = true;
            if (AccountUtils.isLoggedIn(this)) {
                // The auto-sync setting is read as 1 for any network and 2 for Wi-Fi only; a
                // manual sync runs regardless of it.
                int syncType = AppSettings.getAutoSync(this);
                if (NetworkUtils.isNetworkAvailable(this)) {
                    if (syncType == 1 ||
                            (NetworkUtils.isWifiConnected(this) && syncType == 2) ||
                            manualSync) {
                        // For a manual sync the start time is stored on App before any request, so
                        // it is recorded even if the sync later fails.
                        if (manualSync) {
                            if (shouldShowProgress()) {
                                SyncUtils.showProgressNotification(this,
                                        getString(R.string.start_sync), 0, 0, true, true);
                            }
                            ((App) getApplication()).setLastSyncTime(System.currentTimeMillis());
                        }
                        // When the user is not logged in, or the network or setting checks do not
                        // pass, none of the steps run and finishSync is not called.
                        runSyncSteps();
                    }
                } else {
                    LogUtils.logDebug("SyncService", getString(R.string.not_network));
                    // Without a network only a manual sync reports anything: a toast and a failed
                    // finish. An automatic sync just returns.
                    if (intent.getBooleanExtra("manual", false)) {
                        showMessage(R.string.not_network);
                        finishSync(false);
                    }
                }

            }

        } catch (Exception e) {
            // finishSync(false) is called here as well, so a thrown step still cancels the
            // progress notification or posts the bus event.
            LogUtils.logErrorWithException("SyncService", e.getMessage(), e);
            finishSync(false);
        } finally {
            syncRunning = false;
            shouldContinue = true;

            // Paging state is reset so the next intent starts again from the first page.
            unreadArticles.clear();
            starredArticles.clear();
            unreadContinuation = null;
            unreadFetched = 0;
            starredContinuation = null;
            starredFetched = 0;
            // unreadTotal is not reset here; fetchUnreadCount sets it on the next run.
            starredTotal = 0;
        }
    }

    /**
     * Progress notifications appear only for a manual sync and only when the syncing-notification
     * setting is on.
     */
    private boolean shouldShowProgress() {
        return manualSync && AppSettings.isSyncingNotificationEnabled(this);
    }

    /**
     * 执行更新的任务
     */
    private void runSyncSteps() {
        // Steps run in a fixed order: tags, subscriptions, unread count, unread pages, then
        // starred pages. refreshToken fetches the tags again from inside the tags callback, and
        // this run then goes on with the steps after fetchTags.
        if (!shouldContinue) {
            // Stopping here, or at any later check, returns before the save, so a cancelled run
            // writes no articles.
            finishSync(false);
            return;
        }
        // 抓取标签
        fetchTags();

        if (!shouldContinue) {
            finishSync(false);
            return;
        }

        // 抓取订阅源
        fetchSubscriptions();

        if (!shouldContinue) {
            finishSync(false);
            return;
        }

        // 抓取未读文章的数量
        fetchUnreadCount();
        // The server count is capped by the entry-count setting: with 250 unread and a setting of
        // 100, unreadTotal becomes 100 and paging stops once 100 articles are kept.
        if (unreadTotal > 0) { // 根据未读文章的数量和设置
            int syncEntryCount = Integer.parseInt(AppSettings.getSyncEntryCount(this));
            unreadTotal = Math.min(unreadTotal, syncEntryCount);
            syncExcludedIds = Lists.newArrayList();
            try {
                // If reading the excluded ids fails the error is only logged, and the list holds
                // whatever was added, so paging still runs.
                syncExcludedIds.addAll(SubscriptionUtils.getSyncExcludedIds(this));
            } catch (SQLException e) {
                LogUtils.logErrorWithException("SyncService", e.getMessage(), e);
            }
            // Pages are fetched until the server gives no continuation or enough articles were
            // kept. A page whose request fails, or that holds no items, ends paging.
            do {
                // With unreadTotal 100 and no excluded articles, pages of 30 give 30, 60 and 90
                // kept; the fourth page stops at 100 inside its handler, and the loop ends on the
                // count check.
                if (!shouldContinue) {
                    finishSync(false);
                    return;
                }
                // 抓取未读文章
                fetchArticles();
            } while (!TextUtils.isEmpty(unreadContinuation) && unreadFetched < unreadTotal);
        }

        // Starred articles are fetched only when the setting is on, and this runs even when there
        // are no unread articles.
        if (AppSettings.isSyncStar(this)) { // 是否抓取保存的文章
            do {
                if (!shouldContinue) {
                    finishSync(false);
                    return;
                }
                // 抓取保存的文章
                fetchStarredArticles();
            } while (!TextUtils.isEmpty(starredContinuation) && starredFetched < starredTotal);
        }

        if (!shouldContinue) {
            finishSync(false);
        } else {
            // The unread and the starred lists are written to the database here.
            ArticleDao.getInstance(this).saveArticles(unreadArticles);
            ArticleDao.getInstance(this).saveArticles(starredArticles);
            // finishSync(true) is reached only on this path, after the saves.
            finishSync(true);
        }
    }

    /**
     * 获取Tags
     */
    private void fetchTags() {
        // The tags request is the only one whose failure body is checked for an expired token; the
        // other requests ignore failures.
        LogUtils.logDebug("SyncService", "getTags");
        if (shouldShowProgress()) {
            SyncUtils.showProgressNotification(this, getString(R.string.sync_tags), 0, 0, true, true);
        }
        // The request runs to completion inside this call, so the tags are saved, or the token
        // refreshed, before fetchTags returns.
        httpClient.get(this, ApiUrls.tagsUrl,
                ApiClient.getAuthHeaders(this), null,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                // Any parse or save error is logged and the sync goes on to the
                                // subscriptions step.
                                Tag[] tags = GsonUtils.fromJson(responseString, Tag[].class);
                                // An empty array leaves the stored tags as they are.
                                if (tags != null && tags.length > 0) {
                                    TagUtils.saveTags(SyncService.this, tags);
                                }
                            } catch (Exception e) {
                                LogUtils.logErrorWithException("SyncService", e.getMessage(), e);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // Only a failure body containing "token expired" leads to a refresh; any
                        // other failure is dropped and the sync goes on.
                        if (!TextUtils.isEmpty(responseString) && responseString.contains("token expired")) {
                            refreshToken();
                        }
                    }
                });
    }

    /**
     * 获取抓取的订阅源
     */
    private void fetchSubscriptions() {
        // Subscriptions are fetched after the tags, so a refreshed token is already stored when
        // this request builds its headers.
        LogUtils.logDebug("SyncService", "getSubscriptions");
        if (shouldShowProgress()) {
            SyncUtils.showProgressNotification(this,
                    getString(R.string.sync_subscriptions), 0, 0, true, true);
        }
        // parseResponse runs before onSuccess or onFailure and supplies the list that
        // handleSuccess receives.
        httpClient.get(this, ApiUrls.subscriptionsUrl, ApiClient.getAuthHeaders(this), null,
                new BaseJsonHttpResponseHandler<List<Subscription>>() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          String rawJsonResponse, List<Subscription> errorResponse) {
                        handleFailure(statusCode, headers, throwable, rawJsonResponse,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                                          List<Subscription> response) {
                        handleSuccess(statusCode, headers, rawJsonResponse, response);
                    }

                    @Override
                    protected List<Subscription> parseResponse(String rawJsonData,
                                                               boolean isFailure) throws Throwable {
                        return parseSubscriptions(rawJsonData, isFailure);
                    }

                    public void handleSuccess(int statusCode, Header[] headers, String rawResponse,
                                              List<Subscription> response) {
                        // A null or empty list leaves the stored subscriptions unchanged.
                        if (response != null && response.size() > 0) {
                            SubscriptionDao.getInstance(SyncService.this)
                                    .saveSubscriptions(response);
                        }
                    }

                    // Failures are ignored; the sync goes on with the unread count.
                    public void handleFailure(int statusCode, Header[] headers, Throwable throwable,
                                              String rawJsonResponse,
                                              List<Subscription> errorResponse) {
                    }

                    protected List<Subscription> parseSubscriptions(String jsonData,
                                                                    boolean isFailure)
                            throws Throwable {
                        List<Subscription> subscriptions = null;
                        // A failure response or an empty body gives null, which handleSuccess
                        // skips.
                        if (!isFailure && !TextUtils.isEmpty(jsonData)) {
                            subscriptions = GsonUtils.fromJson(jsonData,
                                    new TypeToken<List<Subscription>>() {
                                    }.getType());
                        }
                        return subscriptions;
                    }
                });
    }

    /**
     * 获取未读文章的数量
     */
    private void fetchUnreadCount() {
        // The count found here decides whether any unread pages are requested at all.
        LogUtils.logDebug("SyncService", "getArticlesCount");
        if (shouldShowProgress()) {
            SyncUtils.showProgressNotification(this, getString(R.string.sync_unread_count),
                    0, 0, true, true);
        }
        // The handler's parseResponse turns the body into a list of Count objects, and
        // handleSuccess picks the overall unread count from it.
        httpClient.get(this, ApiUrls.markerCountsUrl, ApiClient.getAuthHeaders(this)
                , null, new BaseJsonHttpResponseHandler<List<Count>>() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          String rawJsonResponse, List<Count> errorResponse) {
                        handleFailure(statusCode, headers, throwable, rawJsonResponse,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                                          List<Count> response) {
                        handleSuccess(statusCode, headers, rawJsonResponse, response);
                    }

                    @Override
                    protected List<Count> parseResponse(String rawJsonData,
                                                        boolean isFailure) throws Throwable {
                        return parseCounts(rawJsonData, isFailure);
                    }

                    public void handleSuccess(int statusCode, Header[] headers, String rawResponse,
                                              List<Count> response) {
                        // The first Count whose id contains "global.all" sets unreadTotal; if none
                        // matches, unreadTotal keeps the value it already had.
                        if (response != null) {
                            for (Count count : response) { // 解析统计的数量
                                if (count.id.contains("global.all")) {
                                    unreadTotal = count.count;
                                    LogUtils.logDebug("SyncService", "count:" + unreadTotal);
                                    break;
                                }
                            }
                        }
                    }

                    public void handleFailure(int statusCode, Header[] headers, Throwable throwable,
                                              String rawJsonResponse,
                                              List<Count> errorResponse) {
                    }

                    protected List<Count> parseCounts(String jsonData,
                                                      boolean isFailure) throws Throwable {
                        List<Count> counts = null;
                        // The body must contain "unreadcounts"; the array under that key is parsed
                        // with Gson, and any other body gives null.
                        if (!isFailure && !TextUtils.isEmpty(jsonData)
                                && jsonData.contains("unreadcounts")) {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            counts = GsonUtils.getGson().fromJson(
                                    jsonObject.get("unreadcounts").toString(),
                                    new TypeToken<List<Count>>() {
                                    }.getType());
                        }
                        return counts;
                    }
                });
    }

    /**
     * 获取未读的新闻列表
     */
    public void fetchArticles() {
        // Called repeatedly by the paging loop in runSyncSteps; each call requests one page and
        // updates unreadArticles, unreadFetched and unreadContinuation.
        LogUtils.logDebug("SyncService", "getArticles");
        try {
            // The stream id names the account's all-articles category; it is URL-encoded and
            // placed into the stream-contents URL pattern.
            String streamId = String.format("user/%s/category/global.all",
                    AccountUtils.getAccount(this).id);
            String resourceId = URLEncoder.encode(streamId, "utf-8");
            String streamContentsUrl = String.format(ApiUrls.streamContentsUrl, resourceId);

            // Each page asks for at most 30 articles, or for unreadTotal when that is smaller; the
            // count does not shrink as articles are kept, so the handler's break keeps the total
            // exact.
            int numberPerFetch = (unreadTotal < 30) ? unreadTotal : 30;
            final RequestParams params = new RequestParams();
            params.put("count", String.valueOf(numberPerFetch));
            params.put("unreadOnly", "true");
            // The continuation is null on the first page. Only a page with items sets it again.
            params.put("continuation", unreadContinuation);
            // Cleared before the request, so a failed request, an exception or a page with no
            // items ends the paging loop.
            unreadContinuation = null;

            if (shouldShowProgress()) {
                SyncUtils.showProgressNotification(this,
                        getString(R.string.syncing) + " (" + unreadFetched + "/"
                                + unreadTotal + ")", unreadFetched, unreadTotal, false, true);
            }
            // The progress notification shows kept/total counts, for example "(60/100)" after two
            // full pages.
            httpClient.get(this, streamContentsUrl, ApiClient.getAuthHeaders(this),
                    params, new BaseJsonHttpResponseHandler<Stream>() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              String rawJsonResponse, Stream errorResponse) {
                            handleFailure(statusCode, headers, throwable, rawJsonResponse,
                                    errorResponse);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              String rawJsonResponse, Stream response) {
                            handleSuccess(statusCode, headers, rawJsonResponse, response);
                        }

                        @Override
                        protected Stream parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                            return parseStream(rawJsonData, isFailure);
                        }

                        public void handleSuccess(int statusCode, Header[] headers,
                                                  String rawResponse, Stream response) {
                            // A page with no items leaves unreadContinuation null, which stops
                            // paging.
                            if (response != null && response.items != null &&
                                    response.items.size() > 0) {
                                for (Article article : response.items) {
                                    // Articles from streams in syncExcludedIds are skipped and
                                    // do not count toward unreadFetched, so more pages may be
                                    // requested to reach the total.
                                    if (syncExcludedIds.contains(article.origin.streamId)) {
                                        continue;//如果有已被订阅的过滤掉
                                    }
                                    unreadArticles.add(article);
                                    unreadFetched++;
                                    if (unreadFetched >= unreadTotal) {
                                        break;
                                    }
                                }
                                // The continuation is stored even when the loop broke early at the
                                // total; the while condition then stops on the count.
                                unreadContinuation = response.continuation;
                            }

                        }

                        public void handleFailure(int statusCode, Header[] headers,
                                                  Throwable throwable, String rawJsonResponse,
                                                  Stream errorResponse) {
                        }

                        // Returns null for a failure or an empty body; the handler treats null as
                        // a page with no items.
                        protected Stream parseStream(String rawJsonData,
                                                     boolean isFailure) throws Throwable {
                            Stream stream = null;
                            if (!isFailure && !TextUtils.isEmpty(rawJsonData)) {
                                stream = Stream.fromJson(rawJsonData);
                            }
                            return stream;
                        }
                    });
        } catch (Exception e) {
            // Exceptions are only logged; with the continuation already null, the paging loop
            // stops after this call.
            LogUtils.logErrorWithException("SyncService", e.getMessage(), e);
        }

    }

    /**
     * 获取收藏的文章
     */
    public void fetchStarredArticles() {
        // Called repeatedly by the starred loop; each call requests one page of saved articles and
        // updates starredArticles, starredFetched and starredContinuation.
        LogUtils.logDebug("SyncService", "getStarArticles");
        try {
            // Same URL pattern as the unread fetch, but for the account's saved tag.
            String streamId = String.format("user/%s/tag/global.saved",
                    AccountUtils.getAccount(this).id);
            String resourceId = URLEncoder.encode(streamId, "utf-8");
            String streamContentsUrl = String.format(ApiUrls.streamContentsUrl, resourceId);

            final RequestParams params = new RequestParams();
            // The setting is read on the first call of a run; starredTotal is reset to 0 in
            // onHandleIntent's finally block. A non-numeric value throws here and fails the sync.
            if (starredTotal == 0) {
                starredTotal = Integer.parseInt(AppSettings.getSyncStarCount(this));
            }

            // Each page asks for at most 30 and never more than remain: with a setting of 50, the
            // first page asks for 30 and the second for 20.
            int numberPerFetch = Math.min(starredTotal, 30);
            numberPerFetch = Math.min(numberPerFetch, starredTotal - starredFetched);
            params.put("count", numberPerFetch);
            params.put("unreadOnly", "false");
            // Cleared before sending, so a failed request ends the starred loop.
            params.put("continuation", starredContinuation);
            starredContinuation = null;

            if (shouldShowProgress()) {
                SyncUtils.showProgressNotification(this,
                        getString(R.string.syncing_starred_items) +
                                " (" + starredFetched + "/" + starredTotal + ")",
                        starredFetched, starredTotal, false, true);
            }
            httpClient.get(this, streamContentsUrl, ApiClient.getAuthHeaders(this),
                    params, new BaseJsonHttpResponseHandler<Stream>() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              String rawJsonResponse, Stream errorResponse) {
                            handleFailure(statusCode, headers, throwable, rawJsonResponse,
                                    errorResponse);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              String rawJsonResponse, Stream response) {
                            handleSuccess(statusCode, headers, rawJsonResponse, response);
                        }

                        @Override
                        protected Stream parseResponse(String rawJsonData,
                                                       boolean isFailure) throws Throwable {
                            return parseStream(rawJsonData, isFailure);
                        }

                        public void handleSuccess(int statusCode, Header[] headers,
                                                  String rawResponse,
                                                  Stream response) {
                            // Unlike the unread fetch, every returned item is kept and counted,
                            // with no excluded streams and no break at the total.
                            if (response != null && response.items != null) {
                                for (Article article : response.items) {
                                    // The flag is set before saving, so the stored copies are
                                    // marked as starred.
                                    article.star = true; //设置为已收藏的
                                    starredArticles.add(article);
                                }
                                // The fetched count grows by the number returned, not by the
                                // number asked for, so a short page still counts correctly against
                                // starredTotal.
                                starredFetched += response.items.size();
                                // The continuation is stored even for an empty page, so paging
                                // only ends when the server sends no continuation or the count
                                // reaches starredTotal.
                                starredContinuation = response.continuation;
                            }
                        }

                        public void handleFailure(int statusCode, Header[] headers,
                                                  Throwable throwable, String rawJsonResponse,
                                                  Stream errorResponse) {
                        }

                        protected Stream parseStream(String rawJsonData,
                                                     boolean isFailure) throws Throwable {
                            Stream stream = null;
                            if (!isFailure && !TextUtils.isEmpty(rawJsonData)) {
                                stream = Stream.fromJson(rawJsonData);
                            }
                            return stream;
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            // Only the encoding exception is caught here; other exceptions reach onHandleIntent
            // and fail the sync.
            LogUtils.logErrorWithException("SyncService", e.getMessage(), e);
        }
    }

    /**
     * 刷新token
     */
    private void refreshToken() {
        // Called only from fetchTags' failure handler. On success it calls fetchTags again, so the
        // refresh and the second tags request both finish inside the first fetchTags call.
        LogUtils.logDebug("SyncService", "refreshToken");
        // The stored token supplies the refresh token sent in the refresh_token grant.
        final AccessToken accessToken = AccountUtils.getAccessToken(this);
        RequestParams params = new RequestParams();
        params.put("refresh_token", accessToken.refresh_token);
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("grant_type", "refresh_token");
        // The post is synchronous, like the other requests, so the new token is stored before
        // fetchTags returns.
        httpClient.post(this, ApiUrls.tokenUrl,
                ApiClient.getAuthHeaders(this), params, null,
                new BaseJsonHttpResponseHandler<AccessToken>() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          String rawJsonResponse, AccessToken errorResponse) {
                        handleFailure(statusCode, headers, throwable, rawJsonResponse,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                                          AccessToken response) {
                        handleSuccess(statusCode, headers, rawJsonResponse, response);
                    }

                    @Override
                    protected AccessToken parseResponse(String rawJsonData,
                                                        boolean isFailure) throws Throwable {
                        return parseToken(rawJsonData, isFailure);
                    }

                    public void handleSuccess(int statusCode, Header[] headers, String rawResponse,
                                              AccessToken response) {
                        // A null result, whether a failure or an empty body, leaves the stored
                        // token unchanged and the tags unfetched for this run.
                        if (response != null) {
                            // The saved token keeps the refresh token that was sent, replacing
                            // whatever the response held in that field.
                            response.refresh_token = accessToken.refresh_token;
                            AccountUtils.setAccessToken(SyncService.this,
                                    AccessToken.toJson(response));
                            // After a successful refresh the tags are fetched again with the new
                            // token; the run that asked for them goes on with the next steps.
                            fetchTags();
                        }
                    }

                    public void handleFailure(int statusCode, Header[] headers, Throwable throwable,
                                              String rawJsonResponse, AccessToken errorResponse) {

                    }

                    protected AccessToken parseToken(String rawJsonData,
                                                     boolean isFailure) throws Throwable {
                        AccessToken accessToken = null;
                        if (!isFailure && !TextUtils.isEmpty(rawJsonData)) {
                            accessToken = AccessToken.fromJson(rawJsonData);
                        }
                        return accessToken;
                    }
                });
    }

    /**
     * 更新完成后的收尾操作
     */
    private void finishSync(boolean updateFinished) {
        // Called once per finished run, with true only after both lists were saved; the failure
        // paths call it with false.
        LogUtils.logDebug("SyncService", "updateFinished " + updateFinished);
        // A manual sync only removes its progress notification; an automatic one shows the unread
        // notification only after success, when notifications are enabled and AppSettings.isTop
        // reports false.
        if (manualSync) {
            SyncUtils.cancelNotification(this); // 取消通知
        } else if (AppSettings.isNotificationEnabled(this)
                && updateFinished && !AppSettings.isTop(this)) {
            // unreadTotal here is the capped count from runSyncSteps, not the number of articles
            // actually kept.
            SyncUtils.showUnreadNotification(this, unreadTotal); // 显示未读新闻的通知
        }
        if (updateFinished) {
            // The stored time is updated only after a successful sync.
            SyncUtils.setLastRefreshTokenTime(this, System.currentTimeMillis());
            // The offline setting uses the same values as auto-sync: 1 for any network, 2 for
            // Wi-Fi only.
            int offlineType = AppSettings.getAutoOffline(this);
            if (NetworkUtils.isNetworkAvailable(this)) {
                if (offlineType == 1
                        || (NetworkUtils.isWifiConnected(this) && offlineType == 2)) {
                    // For a list held by App, removing the new articles and then adding them moves
                    // repeats to the end: a queue of A, B and new articles B, C gives A, B, C,
                    // with matching done through Article's equals.
                    List<Article> cachedUnreadArticles =
                            ((App) getApplication()).getDownloadQueue();
                    if (cachedUnreadArticles == null) {
                        cachedUnreadArticles = Lists.newArrayList();
                    }
                    // The articles are appended to the list that App holds, each one once.
                    cachedUnreadArticles.removeAll(unreadArticles);
                    cachedUnreadArticles.addAll(unreadArticles);
                }
            } else {
                LogUtils.logError("SyncService", getString(R.string.not_network));
                showMessage(R.string.not_network);
            }
        }

        // A manual sync reports its result on the bus. An automatic sync only marks the app's data
        // as changed.
        if (manualSync) {
            // The bus event carries true only when both lists were saved.
            BusProvider.getBus().post(new BooleanEvent(updateFinished));
        } else {
            ((App) getApplication()).setDataChanged(true);
        }

    }

    /**
     * Toasts must be shown from a thread with a looper, so the message is posted to the main
     * thread instead of being shown from the worker thread.
     */
    private void showMessage(final int messageRes) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(SyncService.this, messageRes);
            }
        });
    }

}
