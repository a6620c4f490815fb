/*
 * Sends POST requests signed by an OAuth consumer through the async client's request pipeline.
 * postSigned builds an HttpPost around the entity, signs it, and passes it to the inherited
 * sendRequest. It supplies a new DefaultHttpClient and BasicHttpContext on each call rather than a
 * configured shared client.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class OAuthHttpClient extends AsyncHttpClient {
	private OAuthConsumer consumer;

	public OAuthHttpClient(OAuthConsumer consumer) {
		this.consumer = consumer;
	}

	public void postSigned(Context context, String url, HttpEntity entity,
			AsyncHttpResponseHandler handler) {
		HttpPost request = new HttpPost(url);
		request.setEntity(entity);
		// Signing must come after the entity is set and before sendRequest, because the signature
		// is added to this request object.
		signRequest(request);
		sendRequest(new DefaultHttpClient(), new BasicHttpContext(), request,
				null, handler, context);
	}

	private void signRequest(HttpRequest request) {
		// A null consumer, or a signing exception that is only printed, still lets postSigned send
		// the request without a signature.
		if (consumer != null) {
			try {
				consumer.sign(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
