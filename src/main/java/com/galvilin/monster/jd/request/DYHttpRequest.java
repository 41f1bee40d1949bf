/*
 * Builds a fresh Apache DefaultHttpClient on each call, with one millisecond limit set for both
 * connecting and socket reads.
 */
package com.galvilin.monster.jd.request;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DYHttpRequest {

	/** An HttpClient whose connect and socket timeouts are timeout ms. */
	public static HttpClient getNewInstance(Context context, int timeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		// The socket timeout limits each wait for incoming data, not the whole exchange.
		HttpConnectionParams.setSoTimeout(params, timeout);
		return new DefaultHttpClient(params);
	}
}
