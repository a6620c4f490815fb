/*
 * Runs Pocket's sign-in and add flow as JSON POSTs whose X-Accept header asks for JSON replies.
 * Sign-in takes two calls that must run in order. authorize stores a request token under
 * pocket_code and opens the browser; after the browser returns through REDIRECT_URI,
 * fetchAccessToken trades that stored token for the access token and user name and removes
 * pocket_code. sendToPocket uses the stored access token and reports through ArticleEvent and
 * toasts. Every failure path ends in a toast, and nothing is retried.
 */
package com.dalnonix.feedlyreader.app.api;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.dialog.AndroidUtils;
import com.dalnonix.feedlyreader.app.dialog.ApiClient;
import com.dalnonix.feedlyreader.app.dialog.ArticleUtils;
import com.dalnonix.feedlyreader.app.dialog.GsonUtils;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.ToastUtils;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.PocketAuthFinishedEvent;
import com.dalnonix.feedlyreader.app.model.PocketAddRequest;
import com.dalnonix.feedlyreader.app.model.PocketAddResponse;
import com.dalnonix.feedlyreader.app.model.PocketAuthReponse;
import com.dalnonix.feedlyreader.app.model.PocketAuthRequest;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Pocket: request token, browser authorization, access token, add. The base is the system
 * property pocket.api.base (default the real host). Token and user name live in the default
 * shared preferences.
 */
public class PocketApi {

    /**
     * Sent both in the request-token body and, URL-encoded, in the authorize page url, so both
     * requests carry the same value.
     */
    public static final String REDIRECT_URI = "pocketappfeedlyreader:authorizationFinished";
    private static final String JSON = "application/json; charset=UTF-8";

    /**
     * Read on each call, so a run can point Pocket traffic at another host without a restart.
     */
    private static String base() {
        return System.getProperty("pocket.api.base", "https://getpocket.com");
    }

    private static Header[] headers() {
        // Asks for JSON replies, which the success handlers parse with GsonUtils.
        return new Header[]{new BasicHeader("X-Accept", "application/json")};
    }

    public static boolean isLoggedIn(Context context) {
        // The null default plus the isEmpty check means a missing token and an empty token both
        // count as logged out.
        return !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("pocket_access_token", null));
    }

    public static String getUserName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pocket_username", "");
    }

    public static void clearCredentials(Context context) {
        // Also removes any pending request token, so an interrupted sign-in leaves nothing for a
        // later fetchAccessToken to use.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("pocket_code").remove("pocket_access_token").remove("pocket_username").apply();
    }

    /**
     * Gets a request token, keeps it for fetchAccessToken and opens the authorize page in the
     * browser, which returns to REDIRECT_URI.
     */
    public static void authorize(final Activity activity) {
        // Hand-built JSON holding the consumer key from resources and the fixed redirect uri.
        String body = "{\"consumer_key\":\"" + activity.getString(R.string.pocket_consumer_key)
                + "\",\"redirect_uri\":\"" + REDIRECT_URI + "\"}";
        ApiClient.post(activity, base() + "/v3/oauth/request", headers(), new StringEntity(body, "utf-8"), JSON, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The reply is read into a raw Map; a null parse result or a missing or empty
                // "code" entry is treated as a failed login.
                Map response = GsonUtils.fromJson(responseString, Map.class);
                String code = response == null ? null : (String) response.get("code");
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showToast(activity, R.string.readlater_login_failed);
                    return;
                }
                // Saved before the browser opens, because fetchAccessToken reads the token from
                // preferences rather than getting it as an argument.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pocket_code", code).apply();
                try {
                    // The redirect uri is URL-encoded because it becomes a query parameter; the
                    // request token is appended exactly as received.
                    AndroidUtils.openUrl(activity, base() + "/auth/authorize?request_token=" + code
                            + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    LogUtils.logErrorWithException("PocketApi", e.getMessage(), e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtils.showToast(activity, R.string.readlater_login_failed);
            }
        });
    }

    /**
     * Trades the request token kept by authorize for the access token and user name, then posts
     * PocketAuthFinishedEvent.
     */
    public static void fetchAccessToken(final Activity activity) throws UnsupportedEncodingException {
        // Null if authorize never stored a token or an earlier exchange already removed it; the
        // request is sent with that value anyway.
        String code = PreferenceManager.getDefaultSharedPreferences(activity).getString("pocket_code", null);
        PocketAuthRequest request = new PocketAuthRequest(activity.getString(R.string.pocket_consumer_key), code);
        ApiClient.post(activity, base() + "/v3/oauth/authorize", headers(), new StringEntity(request.toJson(), "utf-8"), JSON, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PocketAuthReponse response = GsonUtils.fromJson(responseString, PocketAuthReponse.class);
                // A 2xx reply without an access token still counts as a failed login, and
                // pocket_code is kept in that case.
                if (response == null || TextUtils.isEmpty(response.access_token)) {
                    ToastUtils.showToast(activity, R.string.readlater_login_failed);
                    return;
                }
                // One editor removes the request token and stores the token and user name
                // together, so the user name is saved alongside the token in the same change.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .remove("pocket_code")
                        .putString("pocket_access_token", response.access_token)
                        .putString("pocket_username", response.username).apply();
                // Posted only on success; failures show a toast and post nothing.
                BusProvider.getBus().post(new PocketAuthFinishedEvent());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtils.showToast(activity, R.string.readlater_login_failed);
            }
        });
    }

    public static void sendToPocket(final Activity activity, final Article article) throws UnsupportedEncodingException {
        PocketAddRequest request = new PocketAddRequest();
        request.url = article.url;
        request.title = article.title;
        // Tags come from ArticleUtils.joinTagLabels, so the article's local tag labels go along
        // with it.
        request.tags = ArticleUtils.joinTagLabels(article);
        request.consumer_key = activity.getString(R.string.pocket_consumer_key);
        // Null when the user is not logged in; the request is still sent with that value.
        request.access_token = PreferenceManager.getDefaultSharedPreferences(activity).getString("pocket_access_token", null);
        ApiClient.post(activity, base() + "/v3/add", headers(), new StringEntity(request.toJson(), "utf-8"), JSON, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PocketAddResponse response = GsonUtils.fromJson(responseString, PocketAddResponse.class);
                // Only status 1 counts as added; any other value, or a body that does not parse,
                // shows the add-failed toast even though the HTTP call succeeded.
                if (response != null && response.status == 1) {
                    article.isAddedPocket = true;
                    BusProvider.getBus().post(new ArticleEvent());
                    ToastUtils.showToast(activity, activity.getString(R.string.readlater_added, activity.getString(R.string.pocket)));
                } else {
                    ToastUtils.showToast(activity, activity.getString(R.string.readlater_add_failed, activity.getString(R.string.pocket)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtils.showToast(activity, activity.getString(R.string.readlater_add_failed, activity.getString(R.string.pocket)));
            }
        });
    }
}
