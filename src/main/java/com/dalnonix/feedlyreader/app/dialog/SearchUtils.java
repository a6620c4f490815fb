/*
 * Sends a feed search request and reports the result through the bus or a toast. The URL carries
 * the query URL-encoded as UTF-8 and n set to 50, and it goes out with auth headers through
 * ApiClient. A wait dialog shows from onStart until onFinish. A parsed success posts a FeedsEvent
 * with the response's results.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.dalnonix.feedlyreader.app.R;
import com.dalnonix.feedlyreader.app.api.ApiUrls;
import com.dalnonix.feedlyreader.app.event.BusProvider;
import com.dalnonix.feedlyreader.app.event.FeedsEvent;
import com.dalnonix.feedlyreader.app.model.FeedResponse;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;

public class SearchUtils {
	
	public static RequestHandle searchFeedly(final Context ctx, String q) throws UnsupportedEncodingException {
		final Dialog waitDialog = DialogUtils.createWaitDialog(ctx);
		
		String url = ApiUrls.searchFeedsUrl+"?q="+URLEncoder.encode(q, "utf-8")+"&n="+50;
        // The returned RequestHandle lets the caller cancel the request.
        return ApiClient.get(ctx, url, ApiClient.getAuthHeaders(ctx), null, new BaseJsonHttpResponseHandler<FeedResponse>() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String errorResponse, FeedResponse response) {
				handleFailure(statusCode, headers, throwable, errorResponse, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, FeedResponse response) {
				handleSuccess(statusCode, headers, rawJsonResponse, response);
			}

			@Override
			protected FeedResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				return parseFeed(rawJsonData, isFailure);
			}
			
			public void handleSuccess(int statusCode, Header[] headers, String rawJsonResponse, FeedResponse response) {
				if (response != null) {
					FeedsEvent event = new FeedsEvent(response.results);
					BusProvider.getBus().post(event);
				} else {
					ToastUtils.showToast(ctx, R.string.get_data_fail);
				}
			}

			public void handleFailure(int statusCode, Header[] headers, Throwable throwable, String errorResponse, FeedResponse response) {
				String error = "";
				// Shows the server's error body when there is one, otherwise the exception's
				// message.
				if (TextUtils.isEmpty(errorResponse)) {
					error = throwable.getMessage();
				} else {
					error = errorResponse;
				}
				
				ToastUtils.showToast(ctx, error);
			}
			
			protected FeedResponse parseFeed(String rawJsonData, boolean isFailure) throws Throwable {
				FeedResponse fr = null;
				// Failure responses and empty bodies are not parsed and give null, which
				// handleSuccess reports with the get_data_fail toast.
				if (!isFailure && !TextUtils.isEmpty(rawJsonData)) {
					fr = GsonUtils.fromJson(rawJsonData, FeedResponse.class);
				}
				
				return fr;
			}
			
			@Override
			public void onStart() {
				waitDialog.show();
			}
			
			@Override
            public void onFinish() {
            	waitDialog.dismiss();
            }
			
		});
	}

}
