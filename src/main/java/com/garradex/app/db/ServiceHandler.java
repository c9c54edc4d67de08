/*
 * Performs a blocking HTTP GET and returns the response body as a string.
 */
package com.garradex.app.db;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Plain HTTP requests to the operator's web services.
 */
public class ServiceHandler {

	/**
	 * The response body, whatever the status. Callers use method 1 (GET) only.
	 */
	public String makeServiceCall(String url, int method) throws IOException {
		// The method argument is ignored and a new client is built for each call. Bodies with
		// non-2xx status come back like any other, and I/O errors propagate to the caller.
		return EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
	}
}
