/*
 * Category-level operations: subscribing to a feed, saving a category, summing a category's unread
 * count and marking a category read. markCategoryRead updates the database, then App's in-memory
 * articles (directly for global.all, or through a SubscriptionLoader pass for a single category),
 * posts ArticleEvent and ArticleListEvent, and refreshes widgets. It then posts a MarkAllRequest
 * to the markers endpoint and announces completion with MarkReadFinishedEvent. Network results
 * show dialogs or toasts or start a subscription sync, and they do not undo local changes.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.loader.SubscriptionLoader;
import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.CategoryDao;
import com.dalnonix.feedlyreader.app.database.SubscriptionDao;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.Category;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.MarkReadFinishedEvent;
import com.dalnonix.feedlyreader.app.event.ArticleListEvent;
import com.dalnonix.feedlyreader.app.model.FeedRequest;
import com.dalnonix.feedlyreader.app.model.MarkAllRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class CategoryUtils {
    public static void markCategoryArticlesRead(Context context, String categoryId) throws SQLException {
        ArticleDao.getInstance(context).markCategoryRead(categoryId);
    }

    public static void subscribeFeed(final Context context, FeedRequest request) throws UnsupportedEncodingException {

        // The wait dialog is shown in onStart and dismissed in onFinish, which the handler runs
        // after either success or failure.
        final Dialog progressDialog = DialogUtils.createWaitDialog(context);
        StringEntity entity = new StringEntity(request.toJson(), "utf-8");
        ApiClient.post(context, ApiUrls.subscriptionsUrl, ApiClient.getAuthHeaders(context), entity, null, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Once the server accepts, syncSubscriptions refreshes the local subscription list
                // so the new feed can appear.
                SubscriptionUtils.syncSubscriptions(context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The throwable's message is used when there is one. A null error falls back to
                // the generic get_data_fail string.
                String message = error != null ? error.getMessage() : context.getString(R.string.get_data_fail);
                ToastUtils.showToast(context, message);
                if (error != null) {
                    LogUtils.logErrorWithException("CategoryUtils", error.getMessage(),error);
                }
            }

            @Override
            public void onFinish() {
                progressDialog.dismiss();
            }
        });
    }

    public static void saveCategory(FragmentActivity activity, Category category) {
        CategoryDao.getInstance(activity).saveCategory(category);
    }

    public static void markCategoryRead(final FragmentActivity activity, final String categoryId) {
        try {
            final List<Article> articles = ((App)activity.getApplicationContext()).getArticles();
            // The global.all test has to come first. An id such as "user/abc/category/global.all"
            // also contains "/category/" and would otherwise take the single-category path.
            if(categoryId.contains("category/global.all")) {
                ArticleUtils.markAllRead(activity);
                for (Article article : articles) {
                    article.unread = false;
                }
                BusProvider.getBus().post(new ArticleEvent());
                BusProvider.getBus().post(new ArticleListEvent());
                WidgetUtils.refreshWidgets(activity);
            } else if (categoryId.contains("/category/")) {
                CategoryUtils.markCategoryArticlesRead(activity, categoryId);
                WidgetUtils.refreshWidgets(activity);
                // Loader 10013 lists the category's subscriptions and is passed the inverse of the
                // show-all preference as its flag. In-memory articles whose subscription appears
                // in that list are then marked read.
                activity.getSupportLoaderManager().restartLoader(10013, null, new LoaderManager.LoaderCallbacks<List<Subscription>>(){

                    @Override
                    public Loader<List<Subscription>> onCreateLoader(int id, Bundle args) {
                        return new SubscriptionLoader(activity, !ArticleUtils.isShowAllArticles(activity), categoryId);
                    }

                    @Override
                    public void onLoadFinished(Loader<List<Subscription>> loader, List<Subscription> data) {
                        handleLoadFinished(loader, data);
                    }

                    @Override
                    public void onLoaderReset(Loader<List<Subscription>> loader) {

                    }

                    public void handleLoadFinished(Loader<List<Subscription>> loader, List<Subscription> data) {
                        if (data != null && data.size() > 0) {
                            for (Article article : articles) {
                                // Matching uses List.contains, so it relies on Subscription
                                // equality.
                                if (data.contains(article.subscription)) {
                                    article.unread = false;
                                }
                            }
                            BusProvider.getBus().post(new ArticleEvent());
                            BusProvider.getBus().post(new ArticleListEvent());
                        }
                        // The loader is destroyed even when the list is empty, so this callback
                        // does not run again for later results.
                        activity.getSupportLoaderManager().destroyLoader(10013);
                    }
                });
            }

            // Ids that match neither pattern get no local change, but this request is still sent
            // for them.
            List<String> categoryIds = new ArrayList<String>();
            categoryIds.add(categoryId);
            MarkAllRequest request = new MarkAllRequest(
                    categoryIds,
                    "categories",
                    "markAsRead",
                    ArticleUtils.getStreamContinuation(activity));
            StringEntity entity = new StringEntity(request.toJson(), "utf-8");
            ApiClient.post(activity, ApiUrls.markersUrl, ApiClient.getAuthHeaders(activity), entity, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] data) {
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                    ToastUtils.showToast(activity, R.string.not_network);
                }

                @Override
                public void onFinish() {
                    BusProvider.getBus().post(new MarkReadFinishedEvent());
                }
            });
        } catch (Exception e) {
            // An exception from the database calls skips the request, so MarkReadFinishedEvent is
            // not posted in that case.
            LogUtils.logErrorWithException("CategoryUtils", e.getMessage(),e);
        }
    }

    public static int getCategoryUnreadCount(Context context, String key) {
        // Sums the count field of each subscription stored under the key: counts 3 and 5 give 8. A
        // failed query is thrown before any addition, so it logs the error and returns 0.
        int count = 0;
        try {
            List<Subscription> subscriptions = SubscriptionDao.getInstance(context).getSubscriptionsByCategory(key);
            for (Subscription subscription : subscriptions) {
                count += subscription.count;
            }
        } catch (SQLException e) {
            LogUtils.logErrorWithException("CategoryUtils", e.getMessage(),e);
        }
        return count;
    }
}
