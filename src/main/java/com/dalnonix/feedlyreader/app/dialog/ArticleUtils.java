/*
 * Static helpers that keep three copies of article state in step: the local database through
 * ArticleDao, the in-memory Article objects held by App, and the remote markers and tags endpoints
 * through ApiClient. Read, unread and star changes follow one order: queue the database write on a
 * background thread, change the model objects at once, post bus events and refresh widgets, then
 * send the HTTP request. The shown response handlers only log or toast and never undo the local
 * change. Preference accessors hold the show-all flag and page index. confirmMarkAllRead chooses a
 * category, feed, tag or starred path from App's current drawer item.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.loader.StreamLoader;
import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.Tag;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.ArticlesEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.MarkReadFinishedEvent;
import com.dalnonix.feedlyreader.app.event.ArticleListEvent;
import com.dalnonix.feedlyreader.app.event.StarChangedEvent;
import com.dalnonix.feedlyreader.app.model.MarkEntriesRequest;
import com.dalnonix.feedlyreader.app.ui.dialog.ThemedDialog;
import com.dalnonix.feedlyreader.app.ui.drawer.item.Item;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class ArticleUtils {
    public static void setShowAllArticles(Context context, boolean showAll) {
        if (context == null) {
            return;
        }

        // A null context skips the write. apply() commits in the background, but a read right
        // after this already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_all_articles", showAll).apply();
    }

    public static boolean isShowAllArticles(Context context) {
        if (context == null) {
            // A null context reports true, the same as the stored default, so callers fall back to
            // showing all articles.
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_all_articles", true);
    }

    public static void setPageIndex(Context context, int index) {
        if (context == null) {
            return;
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("page_index", index).apply();
    }
    public static int getPageIndex(Context context) {
        if (context == null) {
            // Returns page 0 for a null context or when nothing has been stored yet.
            return 0;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("page_index", 0);
    }

    public static void reloadArticles(final FragmentActivity activity, final boolean resetPage, final boolean notifyAll) {
        final App app = (App)activity.getApplication();
        // restartLoader with the fixed id 10008 drops any load still running under that id, so
        // only the latest call's flags and selection reach these callbacks.
        activity.getSupportLoaderManager().restartLoader(10008, null, new LoaderManager.LoaderCallbacks<List<Article>>() {
            @Override
            public Loader<List<Article>> onCreateLoader(int id, Bundle args) {
                // The reset happens inside onCreateLoader, so the index is already 0 when the
                // debug line reads it back and when the StreamLoader is built.
                if (resetPage) {
                    ArticleUtils.setPageIndex(activity, 0);
                }
                LogUtils.logDebug("ArticleUtils", "onCreateLoader page:" + ArticleUtils.getPageIndex(activity));
                // The loader captures App's selection, search query and last sync time at
                // creation. Later changes to them need another reloadArticles call.
                return new StreamLoader(activity, app.getSelection(), app.getSearchQuery(), app.getLastSyncTime());
            }

            @Override
            public void onLoadFinished(Loader<List<Article>> loader, List<Article> data) {
                handleLoadFinished(loader, data);
            }

            @Override
            public void onLoaderReset(Loader<List<Article>> loader) {

            }

            public void handleLoadFinished(Loader<List<Article>> loader, List<Article> data) {
                // Results are posted on the bus, not returned. The loader is destroyed after a
                // delivery so it stops reporting for this call. A null result posts nothing and
                // leaves the loader registered.
                if (data != null) {
                    LogUtils.logDebug("ArticleUtils", "onLoadFinished count:" + data.size());
                    BusProvider.getBus().post(new ArticlesEvent(resetPage, data));
                    if (notifyAll) {
                        BusProvider.getBus().post(new ArticleListEvent());
                    }
                    activity.getSupportLoaderManager().destroyLoader(10008);
                }
            }
        });
    }

    public static void setArticlesUnreadAndRefresh(final Context context, List<Article> articles,    final boolean unread, boolean refreshList, boolean refreshArticle) {
        if (articles == null || articles.isEmpty()) {
            return;
        }

        // The ids are collected once because both the background database task and the API request
        // need them.
        final List<String> articleIds = new ArrayList<String>();
        for (Article article : articles) {
            articleIds.add(article.id);
        }

        try {
            // save to database
            AsyncTask.execute(new Runnable() {
                @Override public void run() {
                    try {
                        ArticleDao.getInstance(context).setUnread(articleIds, unread);
                    } catch (SQLException e) {
                        LogUtils.logErrorWithException("ArticleUtils", e.getMessage(),e);
                    }
                }
            });
            // update model
            for (Article article : articles) {
                article.unread = unread;
            }

            if (refreshArticle) {
                BusProvider.getBus().post(new ArticleEvent());
            }
            if (refreshList) {
                BusProvider.getBus().post(new ArticleListEvent());
            }
            WidgetUtils.refreshWidgets(context);
            // api call to mark read or unread
            MarkEntriesRequest request = new MarkEntriesRequest(
                    articleIds,
                    unread ? "keepUnread" : "markAsRead",
                    "entries");
            // An exception from here on lands in the outer catch after the model and database task
            // have already been changed and queued.
            StringEntity entity = new StringEntity(request.toJson());
            ApiClient.post(context, ApiUrls.markersUrl, ApiClient.getAuthHeaders(context), entity, null,  unread, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    LogUtils.logDebug("ArticleUtils", "markReadOrUnread " + String.valueOf(statusCode));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } catch (Exception e) {
            LogUtils.logErrorWithException("ArticleUtils", e.getMessage(),e);
        }
    }
    public static void setArticlesUnread(final Context context, List<Article> articles, final boolean unread) {
        // Convenience form that always refreshes both the list and the open article.
        setArticlesUnreadAndRefresh(context, articles, unread, true, true);
    }

    /**
     * Any exception, including a SQLException from marking read or the id query, is logged before the
     * request is sent, so MarkReadFinishedEvent is not posted in that case.
     */
    public static void markStarredArticlesRead(final Context context) {
        try {
            // The ids are read before markStarredRead changes the database, so the request lists
            // the starred unread entries as they were before this call.
            List<String> articleIds = ArticleUtils.getStarredUnreadArticleIds(context);
            markStarredRead(context);
            List<Article> articles = ((App) context.getApplicationContext()).getArticles();
            // Only loaded Article objects with star set are changed. Other articles keep their
            // unread flag.
            for (Article article : articles) {
                if (article.star) {
                    article.unread = false;
                }
            }
            BusProvider.getBus().post(new ArticleEvent());
            BusProvider.getBus().post(new ArticleListEvent());
            WidgetUtils.refreshWidgets(context);
            MarkEntriesRequest request = new MarkEntriesRequest(articleIds, "markAsRead", "entries");
            StringEntity requestEntity = new StringEntity(request.toJson(), "utf-8");
            ApiClient.post(context, ApiUrls.markersUrl, ApiClient.getAuthHeaders(context), requestEntity, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    ToastUtils.showToast(context, R.string.not_network);
                }

                @Override
                public void onFinish() {
                    // onFinish runs after either success or failure, so anything waiting for
                    // MarkReadFinishedEvent is released in both cases.
                    BusProvider.getBus().post(new MarkReadFinishedEvent());
                }
            });
        } catch (Exception e) {
            LogUtils.logErrorWithException("ArticleUtils", e.getMessage(),e);
        }

    }

    public static void addStar(final Activity activity, final Article article) {
        ArticleUtils.addStar(activity, article, true, true);
    }

    public static void addStar(final Activity activity, final Article article, boolean refreshList, boolean refreshArticle) {
        LogUtils.logDebug("ArticleUtils", "addStar");
        try {
            // Same order as the unread path: the database write is queued, then the model flag,
            // events and widgets are updated before the network call.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArticleDao.getInstance(activity).setStarred(article.id, true);
                    } catch (SQLException e) {
                        LogUtils.logErrorWithException("ArticleUtils", e.getMessage(),e);
                    }
                }
            });
            article.star = true;
            // StarChangedEvent is posted every time, whatever the two refresh flags say.
            BusProvider.getBus().post(new StarChangedEvent());
            if (refreshArticle) {
                BusProvider.getBus().post(new ArticleEvent());
            }
            if (refreshList) {
                BusProvider.getBus().post(new ArticleListEvent());
            }
            WidgetUtils.refreshWidgets(activity);
            // The body names the single entry to tag, for example {"entryId":"e1"} for article id
            // "e1".
            StringEntity requestEntity = new StringEntity(String.format("{\"entryId\":\"%s\"}", article.id));
            // Account id "abc" gives "user/abc/tag/global.saved". URLEncoder turns this into
            // "user%2Fabc%2Ftag%2Fglobal.saved" so that it sits in a single path segment after
            // tagsUrl.
            String globalSavedLabel = String.format("user/%s/tag/global.saved", AccountUtils.getAccount(activity).id);
            ApiClient.put(activity, ApiUrls.tagsUrl + "/" + URLEncoder.encode(globalSavedLabel, "utf-8"),
                    ApiClient.getAuthHeaders(activity), requestEntity, null, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            ToastUtils.showToast(activity, R.string.not_network);
                        }
                    });
        } catch(Exception e) {
            // Any exception here, including one from the account lookup or the encoding, is shown
            // as a toast of its message. The queued database task and the model change are not
            // undone.
            ToastUtils.showToast(activity, e.getMessage());
        }
    }

    public static void removeStar(final Activity activity, final Article article) {
        removeStar(activity, article, true, true);
    }

    public static void removeStar(final Activity activity, final Article article, boolean refreshList, boolean refreshArticle) {
        LogUtils.logDebug("ArticleUtils", "cancelStar");

        try {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArticleDao.getInstance(activity).setStarred(article.id, false);
                    } catch (SQLException e) {
                        LogUtils.logErrorWithException("ArticleUtils", e.getMessage(),e);
                    }
                }
            });
            article.star = false;
            BusProvider.getBus().post(new StarChangedEvent());
            if (refreshArticle) {
                BusProvider.getBus().post(new ArticleEvent());
            }
            if (refreshList) {
                BusProvider.getBus().post(new ArticleListEvent());
            }
            WidgetUtils.refreshWidgets(activity);
            String globalSavedLabel = String.format("user/%s/tag/global.saved", AccountUtils.getAccount(activity).id);
            // Unstarring sends a DELETE to tagsUrl/<encoded label>/<encoded article id> with no
            // body. The article id is encoded too, because it becomes its own path segment.
            ApiClient.delete(activity, ApiUrls.tagsUrl + "/" + URLEncoder.encode(globalSavedLabel, "utf-8") +"/" + URLEncoder.encode(article.id, "utf-8"),
                    ApiClient.getAuthHeaders(activity), null, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            ToastUtils.showToast(activity, R.string.not_network);
                        }
                    });
        } catch(Exception e) {
            ToastUtils.showToast(activity, e.getMessage());
        }
    }

    /**
     * A null currentItem is handled like type 0, the account-wide global.all category. Type 1 marks a
     * category by id, 2 marks the starred unread set, 3 a feed, 4 a tag; any other type does
     * nothing.
     */
    private static void markCurrentItemRead(FragmentActivity activity) {
        Item currentItem = ((App)activity.getApplication()).getCurrentItem();
        if (currentItem == null) {
            CategoryUtils.markCategoryRead(activity,  String.format("user/%s/category/global.all", AccountUtils.getAccount(activity).id));
        } else {
            switch (currentItem.getType())
            {
                case 0:
                    String key = String.format("user/%s/category/global.all", AccountUtils.getAccount(activity).id);
                    CategoryUtils.markCategoryRead(activity, key);
                    break;
                case 1:
                    CategoryUtils.markCategoryRead(activity, currentItem.getId());
                    break;
                case 2:
                    markStarredArticlesRead(activity);
                    break;
                case 3:
                    SubscriptionUtils.markFeedAsRead(activity, currentItem.getId());
                    break;
                case 4:
                    TagUtils.markTagRead(activity, currentItem.getId());
                    break;
                default:
                    break;
            }
        }
    }

    public static void confirmMarkAllRead(final FragmentActivity activity, final MenuItem menuItem) {
        // Confirmation is on unless the user has set this preference to false.
        boolean markReadConfirm = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("mark_read_confirm", true);
        // The progress layout is inflated before the branch so that both paths can put it in place
        // as the menu item's action view.
        final View progressView = LayoutInflater.from(activity).inflate(R.layout.action_progressbar, null);
        if (markReadConfirm) {
            String defaultTitle = activity.getString(R.string.all_items);
            Item currentItem = ((App)activity.getApplication()).getCurrentItem();
            // With no current drawer item, the title falls back to the all-items string. This
            // matches markCurrentItemRead's global.all fallback.
            String title = currentItem == null ? defaultTitle : currentItem.getTitle();
            ThemedDialog dialog = DialogUtils.createTextDialog(activity, title, activity.getString(android.R.string.ok))
                    .setContent(activity.getString(R.string.confirm_mark_all_entries_read))
                    .build();
            dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
                @Override
                public void onPositive() {
                    // The spinner is shown only after the user confirms. Cancelling leaves the
                    // menu item as it was.
                    if (menuItem != null && progressView != null) {
                        menuItem.setActionView(progressView);
                    }
                    markCurrentItemRead(activity);
                }

                @Override
                public void onNegative() {
                }

                @Override
                public void onNeutral() {
                }
            });
            dialog.show();
        } else {
            if (menuItem != null && progressView != null) {
                menuItem.setActionView(progressView);
            }
            markCurrentItemRead(activity);
        }
    }

    public static List<String> getUnreadArticleIdsByTag(Context context, String tagId) throws SQLException {
        return ArticleDao.getInstance(context).getUnreadIdsByTag(tagId);
    }

    public static List<String> getStarredUnreadArticleIds(Context context) throws SQLException {
        return ArticleDao.getInstance(context).getStarredUnreadIds();
    }

    public static String getStreamContinuation(Context context) {
        String lastCache = null;
        ArticleDao articleDao = ArticleDao.getInstance(context);
        try {
            // The newest stored article id serves as the continuation for mark-all requests. null
            // is returned when the query fails.
            lastCache = articleDao.getLatestArticleId();
        } catch (SQLException e) {
            LogUtils.logErrorWithException("ArticleUtils", e.getMessage(), e);
        }
        return lastCache;
    }

    public static void markAllRead(Context context) throws SQLException {
        ArticleDao.getInstance(context).markAllRead();
    }

    public static void markStarredRead(Context context) throws SQLException {
        ArticleDao.getInstance(context).markStarredRead();
    }
    public static void clearStars(Context context) throws SQLException {
        ArticleDao.getInstance(context).clearStars();
    }

    public static int getStarredUnreadCount(Context context) {
        int count = 0;
        try {
            // A failed query logs the error and yields 0.
            count = ArticleDao.getInstance(context).countStarredUnread();
        } catch (SQLException e) {
            LogUtils.logErrorWithException("ArticleUtils", e.getMessage(),e);
        }
        return count;
    }

    public static String joinTagLabels(Article article) {
        StringBuilder builder = new StringBuilder();
        // A null article, null tags or an empty tag list all give an empty string.
        if (article == null || article.tags == null || article.tags.size() <= 0) {
            return builder.toString();
        }

        int index = 0;
        for(Tag tag : article.tags) {
            index++;
            // Null tags and tags with empty labels are skipped, so they leave no empty slot
            // between commas.
            if (tag == null || TextUtils.isEmpty(tag.label)) {
                continue;
            }

            builder.append(tag.label).append(",");
        }

        // Removes the trailing comma: labels "a" and "b" build "a,b," (length 4, end 3), and "a,b"
        // is returned. With no usable label the builder is empty, end is -1, and nothing is
        // deleted.
        int end = builder.toString().length() - 1;
        if (end > 0) {
            builder.deleteCharAt(end);
        }
        return builder.toString();
    }

    public static void setCached(Context context, String articleId, int cached) throws SQLException {
        ArticleDao.getInstance(context).setCached(articleId, cached);
    }

    public static void clearLocalDataAsync(final Activity activity) throws SQLException, IOException {
        final ProgressDialog progressDialog = DialogUtils.createWaitDialog(activity);
        // executeParallel runs the task on the thread-pool executor, not on the serial one used by
        // AsyncTask.execute above, so clearing does not wait behind queued read or star writes.
        // The activity is passed in as the Context parameter.
        AsyncTaskCompat.executeParallel (new AsyncTask<Context, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Context... params) {
                try {
                    // Any failure is logged and onPostExecute still runs, so the wait dialog is
                    // dismissed either way.
                    ArticleDao.getInstance(params[0]).clearCached();
                    ArticleDownloadUtils.clearArticleCache();
                } catch (Exception e) {
                    LogUtils.logErrorWithException("ArticleUtils", e.getMessage(),e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                dismissProgress(aVoid);
            }

            protected void dismissProgress(Void aVoid) {
                progressDialog.dismiss();
            }
        }, activity);
    }

    /**
     * Returns 0 when the query fails, the same as an article with nothing cached.
     */
    public static int getCached(Context context, String articleId) {
        int count = 0;
        try {
            count = ArticleDao.getInstance(context).getCached(articleId);
        } catch (SQLException e) {
            LogUtils.logErrorWithException("ArticleUtils", e.getMessage(),e);
        }
        return count;
    }

    public static boolean hasArticle(Context context, String articleId) {
        return ArticleDao.getInstance(context).hasArticle(articleId);
    }

    public static void markOnlyUnread(Context context, List<String> ids) throws SQLException {
        ArticleDao.getInstance(context).markOnlyUnread(ids);
    }

    public static void markOnlyStarred(Context context, List<String> ids) throws SQLException {
        ArticleDao.getInstance(context).markOnlyStarred(ids);
    }
}
