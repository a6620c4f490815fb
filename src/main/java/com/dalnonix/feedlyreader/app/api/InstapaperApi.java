/*
 * Sends an article to Instapaper's simple API as a form-encoded POST and keeps the user's
 * credentials in the default shared preferences. saveCredentials stores both values already
 * URL-encoded, which is why sendToInstapaper places them in the body as they are; the article url
 * and title are encoded at send time. A successful add flags the article, posts ArticleEvent so
 * views redraw, and shows a toast. A failed add only shows a toast, with its own message for a
 * 403.
 */
package com.dalnonix.feedlyreader.app.api;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.dialog.ApiClient;
import com.dalnonix.feedlyreader.app.dialog.LogUtils;
import com.dalnonix.feedlyreader.app.dialog.ToastUtils;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

/**
 * Instapaper simple API: the credentials are stored URL-encoded and checked by the service on each
 * add (201 added, 403 wrong credentials). The base is the system property instapaper.api.base
 * (default the real host).
 */
public class InstapaperApi {

    public static String base() {
        // Read on every call, unlike ApiUrls.BASE, so the host can change while the process runs;
        // ArticleFragment also uses it to build the text-view url.
        return System.getProperty("instapaper.api.base", "https://www.instapaper.com");
    }

    public static void saveCredentials(Context context, String username, String password) {
        try {
            // Encoding before storing makes the stored value ready for the form body; for example
            // "a b&c" is saved as "a+b%26c".
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("instapaper_username", URLEncoder.encode(username, "utf-8"))
                    .putString("instapaper_password", URLEncoder.encode(password, "utf-8")).apply();
        } catch (UnsupportedEncodingException e) {
            LogUtils.logErrorWithException("InstapaperApi", e.getMessage(), e);
        }
    }

    public static boolean isLoggedIn(Context context) {
        // Only the user name is checked, so an empty stored password still counts as logged in.
        return !TextUtils.isEmpty(getUserName(context));
    }

    /**
     * URL-encoded, as stored.
     */
    public static String getUserName(Context context) {
        // Returns an empty string rather than null when nothing is stored, so isLoggedIn's empty
        // check covers both cases.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("instapaper_username", "");
    }

    public static void clearCredentials(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("instapaper_username").remove("instapaper_password").apply();
    }

    public static void sendToInstapaper(final Activity activity, final Article article) {
        try {
            // The body is joined by hand as application/x-www-form-urlencoded text; a null title
            // becomes an empty title rather than the text "null".
            String body = "username=" + getUserName(activity)
                    + "&password=" + PreferenceManager.getDefaultSharedPreferences(activity).getString("instapaper_password", "")
                    + "&url=" + URLEncoder.encode(article.url, "utf-8")
                    + "&title=" + URLEncoder.encode(article.title == null ? "" : article.title, "utf-8");
            // No extra headers are passed; the content type travels as its own argument next to
            // the entity.
            ApiClient.post(activity, base() + "/api/add", null, new StringEntity(body, "utf-8"),
                    "application/x-www-form-urlencoded", new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Sets the flag on the shared Article object itself, so every view holding
                    // that object sees it after ArticleEvent.
                    article.isAddedInstapaper = true;
                    BusProvider.getBus().post(new ArticleEvent());
                    ToastUtils.showToast(activity, activity.getString(R.string.readlater_added, activity.getString(R.string.instapaper)));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A 403 gets the login-failed message instead of the add-failed one, since the
                    // class overview ties that code to wrong credentials.
                    if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        ToastUtils.showToast(activity, R.string.readlater_login_failed);
                    } else {
                        ToastUtils.showToast(activity, activity.getString(R.string.readlater_add_failed, activity.getString(R.string.instapaper)));
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            LogUtils.logErrorWithException("InstapaperApi", e.getMessage(), e);
        }
    }
}
