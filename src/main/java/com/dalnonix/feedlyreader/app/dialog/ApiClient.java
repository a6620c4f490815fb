/*
 * Wraps one shared AsyncHttpClient in static GET, POST, PUT and DELETE helpers. Each helper first
 * returns null for an empty URL or a null context, then sends the request only when NetworkUtils
 * reports a connection. Otherwise it shows the not_network toast and returns a null handle, so
 * callers must accept null. getAuthHeaders builds the Authorization header that callers pass into
 * these helpers. Requests are registered under the context passed in, which lets cancelRequests
 * drop every request for that context at once.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.content.Context;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.model.AccessToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class ApiClient {
	/**
	 * Every helper and cancelRequests use this one static instance, so the timeouts set below
	 * apply to every request in the app.
	 */
	public static AsyncHttpClient client = new AsyncHttpClient();

	static {
		// The static initializer runs before any helper can be called, so all three limits (30000
		// ms each) are already in place for the first request.
		client.setTimeout(30000);
		client.setConnectTimeout(30000);
		client.setResponseTimeout(30000);
	}

	public static RequestHandle get(Context context, String url,
			Header[] headers, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		return get(context, url, headers, params, null, responseHandler);
	}

	public static RequestHandle get(Context context, String url,
			Header[] headers, RequestParams params, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		RequestHandle handle = null;
		// Bails out before the network check, so an empty URL or null context gives null without a
		// toast; a null context could not show one anyway.
		if (TextUtils.isEmpty(url) || context == null) {
			return null;
		}
		// When offline the handler is never invoked, so no onStart, onFinish or failure callback
		// runs, and the caller sees only the null handle.
		if (NetworkUtils.isNetworkAvailable(context)) {
			handle = client.get(context, url, headers, params, responseHandler);
		} else {
			ToastUtils.showToast(context, R.string.not_network);
		}
		return handle;
	}

	public static RequestHandle post(Context context, String url,
			Header[] headers, RequestParams params, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		RequestHandle handle = null;
		if (TextUtils.isEmpty(url) || context == null) {
			return null;
		}
		if (NetworkUtils.isNetworkAvailable(context)) {
			handle = client.post(context, url, headers, params, contentType,
					responseHandler);
		} else {
			ToastUtils.showToast(context, R.string.not_network);
		}
		return handle;
	}

	public static RequestHandle post(Context context, String url,
			Header[] headers, HttpEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		return post(context, url, headers, entity, contentType, true,
				responseHandler);
	}

	/**
	 * showError lets a caller skip the offline toast; the overload above always passes true.
	 */
	public static RequestHandle post(Context context, String url,
			Header[] headers, HttpEntity entity, String contentType,
			boolean showError, AsyncHttpResponseHandler responseHandler) {
		RequestHandle handle = null;
		if (TextUtils.isEmpty(url) || context == null) {
			return null;
		}
		if (NetworkUtils.isNetworkAvailable(context)) {
			handle = client.post(context, url, headers, entity, contentType,
					responseHandler);
		} else if (showError) {
			ToastUtils.showToast(context, R.string.not_network);
		}
		return handle;
	}

	public static RequestHandle put(Context context, String url,
			Header[] headers, HttpEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		RequestHandle handle = null;
		if (TextUtils.isEmpty(url) || context == null) {
			return null;
		}
		if (NetworkUtils.isNetworkAvailable(context)) {
			handle = client.put(context, url, headers, entity, contentType,
					responseHandler);
		} else {
			ToastUtils.showToast(context, R.string.not_network);
		}
		return handle;
	}

	public static RequestHandle delete(Context context, String url,
			Header[] headers, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		RequestHandle handle = null;
		if (TextUtils.isEmpty(url) || context == null) {
			return null;
		}
		if (NetworkUtils.isNetworkAvailable(context)) {
			handle = client.delete(context, url, headers, params,
					responseHandler);
		} else {
			ToastUtils.showToast(context, R.string.not_network);
		}
		return handle;
	}

	/**
	 * Returns null when no token is stored or its access_token is empty, and callers then send the
	 * request with null headers; otherwise the value is the auth_header string resource formatted
	 * with the token.
	 */
	public static Header[] getAuthHeaders(Context context) {
		AccessToken accessToken = AccountUtils.getAccessToken(context);
		Header[] headers = null;
		if (accessToken != null
				&& !TextUtils.isEmpty(accessToken.access_token)) {
			headers = new BasicHeader[] { new BasicHeader("Authorization",
					context.getString(R.string.auth_header,
							accessToken.access_token)) };
		}
		return headers;
	}

	public static void cancelRequests(Context context) {
		// Passing true allows requests that are already running to be interrupted, not only queued
		// ones.
		client.cancelRequests(context, true);
	}

}
