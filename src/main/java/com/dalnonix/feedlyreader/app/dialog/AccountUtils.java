/*
 * Keeps the signed-in session in default shared preferences: the chosen account as JSON under
 * "chosen_account" and the OAuth token as JSON under "auth_token". isLoggedIn and refreshToken
 * both go through getAccessToken, so a stored token that parses to a non-null object counts as a
 * session. confirmLogout tears the session down behind a confirmation dialog. refreshToken
 * exchanges the stored refresh token at the token endpoint and writes the new token back. The four
 * preference accessors do nothing or return null when given a null context.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.App;
import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.model.AccessToken;
import com.dalnonix.feedlyreader.app.model.Account;
import com.dalnonix.feedlyreader.app.service.DownloadService;
import com.dalnonix.feedlyreader.app.service.SyncingService;
import com.dalnonix.feedlyreader.app.ui.AccountActivity;
import com.dalnonix.feedlyreader.app.ui.MainActivity;
import com.dalnonix.feedlyreader.app.ui.dialog.ThemedDialog;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class AccountUtils {
    /**
     * False for a null context; otherwise true exactly when AccessToken.fromJson returns non-null
     * for the stored value.
     */
    public static boolean isLoggedIn(Context context) {
        return getAccessToken(context) != null;
    }

    /**
     * Returns null for a null context or when nothing, or an empty string, is stored; otherwise
     * the stored JSON goes through Account.fromJson.
     */
    public static Account getAccount(Context context) {
        Account account = null;
        if (context != null) {
            String json = PreferenceManager.getDefaultSharedPreferences(context).getString("chosen_account", null);
            if (!TextUtils.isEmpty(json)) {
                account = Account.fromJson(json);
            }
        }
        return account;
    }

    /**
     * Stores the string unchanged, so it should be in the form Account.fromJson reads back; apply
     * writes to disk asynchronously.
     */
    public static void setAccount(Context context, String account) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("chosen_account", account).apply();
        }
    }

    /**
     * Unlike getAccount, a missing value is not filtered out here: fromJson receives null when no
     * token is stored.
     */
    public static AccessToken getAccessToken(Context context) {
        AccessToken accessToken = null;
        if (context != null) {
            String token = PreferenceManager.getDefaultSharedPreferences(context).getString("auth_token", null);
            accessToken = AccessToken.fromJson(token);
        }
        return accessToken;
    }

    /**
     * Expects the token already serialised, as handleSuccess does with AccessToken.toJson.
     */
    public static void setAccessToken(Context context, String accessToken) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auth_token", accessToken).apply();
        }
    }

    /**
     * A null activity is ignored.
     */
    public static void openAccount(Activity activity) {
        if (activity != null) {
            AndroidUtils.startActivityWithSlide(activity, new Intent(activity, AccountActivity.class));
        }
    }

    /**
     * Only the positive button logs out, and the dialog is dismissed only after MainActivity has
     * been started.
     */
    public static void confirmLogout(final Activity activity) {
        ThemedDialog.ThemedDialogBuilder builder = DialogUtils.createTitledDialog(activity, R.string.logout, android.R.string.ok)
                .setContent(activity.getString(R.string.logout_message));
        final ThemedDialog dialog = builder.build();
        dialog.setCallback(new ThemedDialog.ThemedDialogCallback() {
            @Override
            public void onPositive() {
                // disable sync
                SyncUtils.cancelSchedule(activity);
                // stop sync
                SyncingService.stopSync(activity);
                // stop download
                DownloadService.stopDownloading(activity);
                // clear articles

                List<Article> articles = ((App) activity.getApplication()).getArticles();
                // Empties the App's shared in-memory article list in place; a null list is
                // skipped.
                if (articles != null) {
                    articles.clear();
                }

                // clear access token
                PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("auth_token").commit();
                // clear cache
                try {
                    // Both cleanups share one try block, so if cleanupAllItems throws,
                    // clearLocalDataAsync is skipped. Either failure is only logged, and
                    // navigation still proceeds.
                    CacheUtils.cleanupAllItems(activity);
                    ArticleUtils.clearLocalDataAsync(activity);
                } catch (Exception e) {
                    LogUtils.logErrorWithException("AccountUtils", e.getMessage(), e);
                }

                // start activity
                Intent intent = new Intent(activity, MainActivity.class);
                // CLEAR_TOP finishes the activities above an existing MainActivity in the task
                // before it is brought to the front.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AndroidUtils.startActivityWithSlide(activity, intent);
                dialog.dismiss();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {

            }
        });
        dialog.show();
    }

    /**
     * Does nothing unless logged in. The token read here is final so that handleSuccess can copy
     * its refresh_token onto the new token.
     */
    public static void refreshToken(final Context context) {
        if (isLoggedIn(context)) {
            LogUtils.logDebug("AccountUtils", "refreshToken");

            final AccessToken accessToken = getAccessToken(context);
            RequestParams params = new RequestParams();
            // Form fields for an OAuth refresh_token grant, posted with the usual auth headers to
            // the token URL.
            params.put("refresh_token", accessToken.refresh_token);
            params.put("client_id", "YOUR_CLIENT_ID");
            params.put("client_secret", "YOUR_CLIENT_SECRET");
            params.put("grant_type", "refresh_token");
            ApiClient.post(context, ApiUrls.tokenUrl, ApiClient.getAuthHeaders(context), params, null, new BaseJsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object response) {
                    handleFailure(statusCode, headers, throwable, rawJsonData, (AccessToken) response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
                    handleSuccess(statusCode, headers, rawJsonResponse, (AccessToken) response);
                }

                @Override
                protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                    // This is the library hook that turns the raw body into the response object
                    // handed to onSuccess or onFailure; here it yields an AccessToken or null.
                    return parseToken(rawJsonData, isFailure);
                }

                public void handleSuccess(int statusCode, Header[] headers, String rawJsonResponse, AccessToken response) {
                    // The stored token is replaced, and the refresh time recorded, only when a
                    // non-null token was parsed.
                    if (response != null) {
                        // keep the existing refresh token
                        response.refresh_token = accessToken.refresh_token;
                        AccountUtils.setAccessToken(context, AccessToken.toJson(response));
                        SyncUtils.setLastRefreshTokenTime(context, System.currentTimeMillis());
                    }
                }

                public void handleFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, AccessToken response) {
                    // A failed refresh leaves the stored token untouched and only logs the raw
                    // body.
                    LogUtils.logError("AccountUtils", rawJsonData);
                }

                protected AccessToken parseToken(String rawJsonData, boolean isFailure) throws Throwable {
                    // Example: a failure, or a success with an empty body, gives null, which
                    // handleSuccess then ignores.
                    return !isFailure && !TextUtils.isEmpty(rawJsonData) ? AccessToken.fromJson(rawJsonData) : null;
                }
            });
        }
    }
}
