/*
 * Routes a user who already has an account straight to MainActivity; otherwise it hosts
 * LoginFragment, which runs an authorization-code login inside a WebView. The WebView loads the
 * authorization page. When navigation reaches the redirect page, the fragment stops loading, takes
 * the code from the query and posts it to the token endpoint. A non-empty token response is
 * stored, then the profile is fetched with the auth headers built from it. A profile containing
 * "id" is stored as the account and MainActivity is started. The requesting flag is shared by
 * these callbacks so that only one token exchange runs at a time.
 */
package com.dalnonix.feedlyreader.app.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.dialog.AccountUtils;
import com.dalnonix.feedlyreader.app.dialog.ApiClient;
import com.dalnonix.feedlyreader.app.dialog.ToastUtils;
import com.dalnonix.feedlyreader.app.ui.fragment.BaseFragment;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.Header;

public class AccountActivity extends ActionBarActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        if (AccountUtils.isLoggedIn(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP drops any activities stacked above an existing MainActivity. finish
            // removes the login screen so that back does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
            if (toolbar != null) {
                toolbar.setTitle(R.string.login);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            // The navigation icon comes from a theme attribute so it follows the current theme;
            // getResourceId falls back to 0 if the attribute is not set.
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.loginNavigationIcon});
            toolbar.setNavigationIcon(a.getResourceId(0, 0));
            a.recycle();
            // The fragment is added only on first creation. After recreation the fragment manager
            // restores it, and adding it again would stack a second login WebView.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new LoginFragment()).commit();
            }
        }
    }

    public static class LoginFragment extends BaseFragment {

        private static final String TAG = LoginFragment.class.getSimpleName();
        /**
         * Set when a token exchange starts and cleared on the failure paths. It stops
         * onPageStarted from posting the same code again if the redirect page starts loading more
         * than once.
         */
        private boolean requesting;

        @Override protected int getLayoutResId() {
            return R.layout.fragment_account;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            WebView login = (WebView) view.findViewById(R.id.login);

            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The query may carry the authorization code, so it is not logged
                    int queryStart = url.indexOf('?');
                    Log.d(TAG, queryStart >= 0 ? url.substring(0, queryStart) : url);
                    // The redirect page is never shown: loading is stopped as soon as it starts,
                    // and only its URL is used to get the code.
                    if (url.startsWith("https://cloud.feedly.com/feedly.html")) {
                        view.stopLoading();
                        final String code = parseAuthCode(url);
                        // parseAuthCode returns null when the query has no usable code parameter;
                        // that value is passed on as it is.
                        if (!requesting) requestAccessToken(code);
                    }
                }
            };

            // The windowBackground attribute resolves to a resource id, which is read as a string
            // and parsed with Color.parseColor. That method throws IllegalArgumentException for a
            // string it does not recognize as a color.
            final TypedArray bg = getActivity().obtainStyledAttributes(
                    new int[] {android.R.attr.windowBackground});
            login.setBackgroundColor(
                    Color.parseColor(
                            getActivity().getResources().
                                    getString(bg.getResourceId(0, 0))));
            bg.recycle();

            login.setWebViewClient(webViewClient);
            // Form data is not saved and the cache is cleared, so a new login does not reuse
            // earlier pages or entries. JavaScript is enabled for the login page.
            login.getSettings().setSaveFormData(false);
            login.getSettings().setJavaScriptEnabled(true);
            login.clearCache(true);
            login.loadUrl(ApiUrls.authUrl + buildAuthUrl());
        }

        /**
         * Builds the query appended to ApiUrls.authUrl: client id, URL-encoded redirect URI and
         * scope, and response_type=code. The redirect URI here must match the one sent in
         * requestAccessToken. If the encoding exception is raised, a toast is shown and null is
         * returned.
         */
        private String buildAuthUrl() {
            String authQuery = null;
            try {
                authQuery = "?client_id=YOUR_CLIENT_ID"
                        + "&redirect_uri=" + URLEncoder.encode("https://cloud.feedly.com/feedly.html", "utf-8") +
                        "&scope=" + URLEncoder.encode("https://cloud.feedly.com/subscriptions", "utf-8") +
                        "&response_type=" + "code";
            } catch (UnsupportedEncodingException e) {
                ToastUtils.showToast(getActivity(), e.getMessage());
            }
            return authQuery;
        }

        /**
         * Returns the value of the first query parameter whose text contains "code=". Example: the
         * query "state=x&code=abc" splits into "state=x" and "code=abc"; the second splits on "="
         * into two parts, so "abc" is returned. A parameter such as "code=a=b" splits into three
         * parts, so null is returned. The loop stops at the first match either way.
         */
        private String parseAuthCode(String url) {
            String code = null;
            try {
                URL pUrl = new URL(url);
                String query = pUrl.getQuery();
                if (query.contains("code=")) {
                    String[] params = query.split("&");
                    for (String param : params) {
                        if (param.contains("code=")) {
                            if (param.split("=").length == 2) {
                                code = param.split("=")[1];
                            }
                            break;
                        }
                    }
                }
            } catch (MalformedURLException e) {
                ToastUtils.showToast(getActivity(), e.getMessage());
            }
            return code;
        }

        /**
         * Posts the code with the authorization_code grant. The raw response body is stored as the
         * access token, then a second request, a GET, fetches the profile with headers built from
         * that token.
         */
        private void requestAccessToken(String code) {
            requesting = true;
            RequestParams params = new RequestParams();
            params.put("client_id", "YOUR_CLIENT_ID");
            params.put("client_secret", "YOUR_CLIENT_SECRET");
            params.put("grant_type", "authorization_code");
            params.put("redirect_uri", "https://cloud.feedly.com/feedly.html");
            params.put("code", code);

            ApiClient.post(getActivity(), ApiUrls.tokenUrl, null, params, null, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String res) {
                    // An empty body counts as a failure: a toast is shown and requesting is
                    // cleared so a later redirect can retry.
                    if (!TextUtils.isEmpty(res)) {
                        AccountUtils.setAccessToken(getActivity(), res);
                        Header[] authHeaders = ApiClient.getAuthHeaders(getActivity());
                        // If no headers can be built from the stored token, no profile request is
                        // made.
                        if (authHeaders != null) {
                            ApiClient.get(getActivity(), ApiUrls.profileUrl,
                                    authHeaders, null, new TextHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int i, Header[] headers, String res) {
                                            // Any response whose text contains "id" is accepted as
                                            // the profile and stored as it is.
                                            if (!TextUtils.isEmpty(res) && res.contains("id")) {
                                                // The fragment may be detached by the time this
                                                // callback runs, and getActivity then returns null.
                                                if (getActivity() != null) {
                                                    AccountUtils.setAccount(getActivity(), res);
                                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                                    intent.putExtra("is_first", true);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    getActivity().startActivity(intent);
                                                    getActivity().finish();
                                                }
                                            } else {
                                                ToastUtils.showToast(getActivity(), getString(R.string.get_data_fail));
                                            }
                                        }

                                        @Override
                                        public void onFailure(int i, Header[] headers, String res, Throwable throwable) {
                                            ToastUtils.showToast(getActivity(), R.string.not_network);
                                            requesting = false;
                                        }
                                    });
                        }
                    } else {
                        ToastUtils.showToast(getActivity(), getString(R.string.get_data_fail));
                        requesting = false;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    ToastUtils.showToast(getActivity(), R.string.not_network);
                    requesting = false;
                }
            });
        }
    }
}
