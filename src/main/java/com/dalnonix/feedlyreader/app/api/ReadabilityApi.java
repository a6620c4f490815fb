/*
 * Talks to Readability through OAuth 1.0a requests that OAuthHttpClient signs with the consumer
 * key and secret from resources. login uses xAuth: it sends the user name and password as form
 * fields of a signed POST and reads oauth_token and oauth_token_secret from the form-encoded
 * reply. Those two values are stored together with the user name. sendToReadability signs a
 * bookmark POST with the stored token and secret, so it depends on an earlier successful login.
 * Results show up as a flag on the article, an event and a toast.
 */
package com.dalnonix.feedlyreader.app.api;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.database.model.Article;
import com.dalnonix.feedlyreader.app.dialog.OAuthHttpClient;
import com.dalnonix.feedlyreader.app.dialog.ToastUtils;
import com.dalnonix.feedlyreader.app.event.ArticleEvent;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.ReadabilityAuthFinishedEvent;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.http.HttpParameters;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Readability: xAuth login and bookmarks, both signed OAuth 1.0a POSTs through OAuthHttpClient.
 * The base is the system property readability.api.base (default the real host). Token, secret and
 * user name live in the default shared preferences.
 */
public class ReadabilityApi {

    public static String base() {
        // Read on each call; ArticleFragment also uses it for the parser request, so both calls go
        // to the same host.
        return System.getProperty("readability.api.base", "https://www.readability.com");
    }

    private static OAuthConsumer consumer(Context context) {
        // A fresh consumer is built on every call, so a token set for a bookmark send does not
        // carry over to a later login, which is signed without a token.
        return new CommonsHttpOAuthConsumer(context.getString(R.string.readability_consumer_key),
                context.getString(R.string.readability_consumer_secret));
    }

    public static boolean isLoggedIn(Context context) {
        // Only the token is checked, not its secret.
        return !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("readability_token", null));
    }

    public static String getUserName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("readability_username", "");
    }

    public static void clearCredentials(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("readability_token").remove("readability_token_secret").remove("readability_username").apply();
    }

    /**
     * xAuth: trades user name and password for a token and secret, then posts
     * ReadabilityAuthFinishedEvent.
     */
    public static void login(final Activity activity, final String username, String password) throws UnsupportedEncodingException {
        List<NameValuePair> form = new ArrayList<>();
        // These three x_auth fields make up the xAuth request; no token is set on this consumer,
        // so the request is signed with the consumer credentials alone.
        form.add(new BasicNameValuePair("x_auth_username", username));
        form.add(new BasicNameValuePair("x_auth_password", password));
        form.add(new BasicNameValuePair("x_auth_mode", "client_auth"));
        new OAuthHttpClient(consumer(activity)).postSigned(activity, base() + "/api/rest/v1/oauth/access_token/",
                new UrlEncodedFormEntity(form, "utf-8"), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The reply is a form-encoded string such as "oauth_token=a&oauth_token_secret=b",
                // decoded into parameters by signpost.
                HttpParameters params = OAuth.decodeForm(responseString);
                String token = params.getFirst(OAuth.OAUTH_TOKEN);
                // A success reply without a token counts as a failed login and stores nothing.
                if (TextUtils.isEmpty(token)) {
                    ToastUtils.showToast(activity, R.string.readlater_login_failed);
                    return;
                }
                // The stored user name comes from the login argument, not from the reply.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString("readability_token", token)
                        .putString("readability_token_secret", params.getFirst(OAuth.OAUTH_TOKEN_SECRET))
                        .putString("readability_username", username).apply();
                BusProvider.getBus().post(new ReadabilityAuthFinishedEvent());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtils.showToast(activity, R.string.readlater_login_failed);
            }
        });
    }

    public static void sendToReadability(final Activity activity, final Article article) throws UnsupportedEncodingException {
        OAuthConsumer consumer = consumer(activity);
        // Both values were stored by login; with them the consumer signs the bookmark request for
        // that user.
        consumer.setTokenWithSecret(
                PreferenceManager.getDefaultSharedPreferences(activity).getString("readability_token", null),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("readability_token_secret", null));
        List<NameValuePair> form = new ArrayList<>();
        // Only the article url is sent; the title is not.
        form.add(new BasicNameValuePair("url", article.url));
        new OAuthHttpClient(consumer).postSigned(activity, base() + "/api/rest/v1/bookmarks",
                new UrlEncodedFormEntity(form, "utf-8"), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Any 2xx reply counts as bookmarked; the body is not read.
                article.isAddedReadability = true;
                BusProvider.getBus().post(new ArticleEvent());
                ToastUtils.showToast(activity, activity.getString(R.string.readlater_added, activity.getString(R.string.readability)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtils.showToast(activity, activity.getString(R.string.readlater_add_failed, activity.getString(R.string.readability)));
            }
        });
    }
}
