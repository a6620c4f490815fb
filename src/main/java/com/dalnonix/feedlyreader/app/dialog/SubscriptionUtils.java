/*
 * Handles feed subscriptions: builds favicon URLs, marks a feed read, unsubscribes, syncs the
 * subscription list, and reads unread counts. markFeedAsRead updates the database, the in-memory
 * article list, the event bus and the widgets before it posts the marker to the server.
 * Unsubscribing asks for confirmation, sends a DELETE, and on success removes the feed's local
 * articles and resyncs. syncSubscriptions fetches the list as JSON and saves it through
 * SubscriptionDao when it is not empty. Network calls go through ApiClient with the stored auth
 * headers.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.database.ArticleDao;
import com.dalnonix.feedlyreader.app.database.SubscriptionDao;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.database.model.Subscription;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.BooleanEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.MarkReadFinishedEvent;
import com.dalnonix.feedlyreader.app.event.RefreshDrawerEvent;
import com.dalnonix.feedlyreader.app.model.MarkFeedRequeset;
import com.dalnonix.feedlyreader.app.ui.dialog.ThemedDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class SubscriptionUtils {

	public static String getFaviconUrl(String url) {
		// The host comes from the favicon.base system property, falling back to the Google host;
		// url is appended as-is, without encoding, as the domain parameter.
		return System.getProperty("favicon.base", "https://www.google.com") + "/s2/favicons?domain=" + url + "&alt=feed";
	}

	public static String getPlusFaviconUrl(String url) {
		return System.getProperty("plus.favicon.base", "https://plus.google.com") + "/_/favicon?domain=" + url + "/";
	}

	public static void markFeedAsRead(final Context context,
			final String subscriptionId) {
		try {
			// The DAO and the server request both take a list, so the single id is wrapped in a
			// one-element list.
			List<String> subscriptionIds = new ArrayList<String>();
			subscriptionIds.add(subscriptionId);
			// 数据库中标记已读
			ArticleDao.getInstance(context).markSubscriptionsRead(subscriptionIds);
			// 内存中标记为已读
			for (Article article : ((App) context.getApplicationContext()).getArticles()) {
				// Only articles of this subscription in the app's shared in-memory list are
				// marked, so screens showing that list agree with the database before the server
				// answers.
				if (article.subscription.id.equals(subscriptionId)) {
					article.unread = false;
				}
			}
			// 发送事件通知
			BusProvider.getBus().post(new ArticleEvent());
			BusProvider.getBus().post(new RefreshDrawerEvent());
			WidgetUtils.refreshWidgets(context);
			// 服务器标记为已读
			StringEntity payload = new StringEntity(new MarkFeedRequeset(
					"markAsRead",
					"feeds",
					subscriptionIds,
					ArticleUtils.getStreamContinuation(context))
					.toJson(), "utf-8");
			// The local steps above have already run when this is sent. When offline, ApiClient
			// returns null and never calls the handler, so MarkReadFinishedEvent is not posted in
			// that case.
			ApiClient.post(
					context,
					ApiUrls.markersUrl,
					ApiClient.getAuthHeaders(context),
					payload,
					null,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
						}

						// onFinish follows both success and failure, so listeners get
						// MarkReadFinishedEvent whatever the server answered; both outcomes are
						// otherwise ignored.
						@Override
						public void onFinish() {
							BusProvider.getBus().post(new MarkReadFinishedEvent());
						}
					});
		} catch (Exception e) {
			// An exception from any step lands here and skips every step after it, including the
			// server request.
			LogUtils.logErrorWithException("SubscriptionUtils",
					e.getMessage(),
					e);
		}
	}

	public static void unsubscribe(final Context context,
			final Subscription subscription) {
		// The dialog text is the unsubscribe_message format string filled with the subscription
		// title; only the positive button starts the request.
		ThemedDialog dialog = DialogUtils
				.createTitledDialog(context,
						R.string.unsubscribe,
						android.R.string.ok)
				.setContent(
						String.format(context.getString(R.string.unsubscribe_message),
								subscription.title)).build();
		dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
			@Override
			public void onPositive() {
				try {
					// The wait dialog is created here but shown in onStart and dismissed in
					// onFinish, so it stays up only while the request is in flight.
					final Dialog pd = DialogUtils.createWaitDialog(context);
					// The id is URL-encoded so that it forms a single path segment after
					// subscriptionsUrl.
					ApiClient.delete(context,
							ApiUrls.subscriptionsUrl + "/"
									+ URLEncoder.encode(subscription.id, "utf-8"),
							ApiClient.getAuthHeaders(context),
							null, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers,
										byte[] responseBody) {
									try {
										// After the server confirms, the feed's local articles are
										// deleted, a BooleanEvent(true) is posted, and the list is
										// fetched again. A SQLException skips the event and the
										// resync.
										ArticleDao.getInstance(context).deleteBySubscription(
												subscription.id);
										BusProvider.getBus().post(new BooleanEvent(true));
										syncSubscriptions(context);
									} catch (SQLException e) {
										LogUtils.logErrorWithException("SubscriptionUtils",
												e.getMessage(), e);
									}
								}

								@Override
								public void onStart() {
									pd.show();
								}

								@Override
								public void onFinish() {
									pd.dismiss();
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
										byte[] responseBody, Throwable error) {
									// Shows the failure toast every time, but logs only when the
									// error has a non-empty message.
									ToastUtils.showToast(context, R.string.unsubscribe_failure);
									if (error != null
											&& !TextUtils.isEmpty(error.getMessage())) {
										LogUtils.logErrorWithException("SubscriptionUtils",
												error.getMessage(), error);
									}
								}
							});
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, ApiClient.delete is never called, so no request is sent
					// and no wait dialog appears.
					LogUtils.logErrorWithException("SubscriptionUtils",
							e.getMessage(),
							e);
				}
			}

			@Override
			public void onNeutral() {
			}

			@Override
			public void onNegative() {
			}
		});
		dialog.show();
	}

	public static void saveSubscription(Context context,
			Subscription subscription) {
		SubscriptionDao.getInstance(context).saveSubscription(subscription);
	}

	public static void saveSubscriptions(Context context,
			List<Subscription> subscriptions) {
		SubscriptionDao.getInstance(context).saveSubscriptions(subscriptions);
	}

	public static List<String> getSyncExcludedIds(Context context)
			throws SQLException {
		return SubscriptionDao.getInstance(context).getSyncExcludedIds();
	}

	public static int getOfflineContent(Context context,
			Subscription subscription) throws SQLException {
		return SubscriptionDao.getInstance(context).getOfflineContent(
				subscription);
	}

	/**
	 * Fetches the user's subscriptions and shows a wait dialog while the request runs. The library
	 * calls parseResponse to turn the body into a list and then passes that list to onSuccess or
	 * onFailure.
	 */
	public static void syncSubscriptions(final Context context) {
		final Dialog pd = DialogUtils.createWaitDialog(context);
		ApiClient.get(context, ApiUrls.subscriptionsUrl,
				ApiClient.getAuthHeaders(context), null,
				new BaseJsonHttpResponseHandler<List<Subscription>>() {

					@Override
					public void onStart() {
						pd.show();
					}

					@Override
					public void onFinish() {
						pd.dismiss();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
							List<Subscription> response) {
						handleSuccess(statusCode, headers, rawJsonResponse, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawJsonData, List<Subscription> errorResponse) {
						handleFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
					}

					public void handleSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, List<Subscription> subscriptions) {
						// A null or empty list leaves the database and drawer as they were, so an
						// empty reply never clears stored subscriptions here.
						if (subscriptions != null && subscriptions.size() > 0) {
							saveSubscriptions(context, subscriptions);
							BusProvider.getBus().post(new RefreshDrawerEvent());
						}

					}

					public void handleFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawJsonData, List<Subscription> errorResponse) {
						// Logs the raw body together with the error message, then tells the user
						// that the sync failed.
						LogUtils.logError(
								SubscriptionUtils.class.getSimpleName(),
								rawJsonData + "\n" + throwable.getMessage());
						ToastUtils.showToast(context, R.string.sync_subscription_failure);
					}

					@Override
					protected List<Subscription> parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						return parseSubscriptions(rawJsonData, isFailure);
					}

					protected List<Subscription> parseSubscriptions(
							String rawJsonData, boolean isFailure) throws Throwable {
						List<Subscription> subscriptions;
						// isFailure is true when parsing a failure response, and then no list is built.
						// An empty body also yields null.
						if (isFailure || TextUtils.isEmpty(rawJsonData)) {
							subscriptions = null;
						} else {
							subscriptions = GsonUtils
									.fromJson(rawJsonData,
											new TypeToken<List<Subscription>>() {
											}.getType());
						}

						return subscriptions;
					}
				});
	}

	/**
	 * Returns 0 when the DAO throws SQLException, so a database error looks the same as a feed
	 * with no unread articles.
	 */
	public static int getUnreadCount(Context context, String id) {
		int count = 0;
		try {
			count = ArticleDao.getInstance(context).countUnread(id);
		} catch (SQLException e) {
		}
		return count;
	}
}
