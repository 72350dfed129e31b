/*
 * Performs blocking HTTP GET and POST calls on the shared client from SalesApplication and returns
 * the body as a string. Both calls add client and app_version parameters and apply a connection
 * timeout to that client. Failures are never thrown: non-200 statuses and caught exceptions come
 * back as strings starting with a fixed error prefix, which callers tell apart by content.
 */
package com.elbevo.ccwk.util;

import android.util.Log;

import com.elbevo.ccwk.sales.SalesApplication;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class Util {
	/**
	 * Connection timeout in milliseconds, written into the shared client's params before each
	 * request.
	 */
	public static int HTTP_REQUEST_TIMEOUT = 10000;

	public static class Request {

		public static String get(String url) {
			String str = "";
			try {
				URI uri = null;
				HttpGet httpGet = null;
				HttpClient client = null;

				HttpResponse response = null;

				// Appends with "&", so the URL must already hold a query: "h/p?a=1" becomes
				// "h/p?a=1&client=android&app_version=1.4.0".
				String urlstr = url + "&client=" + "android" + "&"
						+ "app_version" + "="
						+ "1.4.0";

				uri = new URI(urlstr);
				httpGet = new HttpGet(uri);

				Log.e("Util getDataFromNet URL", urlstr);

				httpGet.addHeader("Content-Type", "text/xml");
				httpGet.addHeader("charset", "UTF-8");
				client = SalesApplication.getHttpClient();
				// This changes the params of the client that every caller shares, not just this
				// request.
				HttpConnectionParams.setConnectionTimeout(
						client.getParams(), HTTP_REQUEST_TIMEOUT);
				response = client.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					str = EntityUtils.toString(response.getEntity());
				} else {
					// Any status other than 200 returns the prefix and code, e.g. 500, without
					// reading the body.
					str = "错误信息:" + statusCode;
				}
				return str;
			} catch (IOException exp) {
				exp.printStackTrace();
				// IOException messages get an extra "socket" marker after the prefix. toString
				// keeps the exception class name.
				str = "错误信息:socket" + exp.toString();
			} catch (Exception exp) {
				exp.printStackTrace();
				str = "错误信息:" + exp.toString();
			}
			return str;
		}

		public static String post(String url, String[] Names, String[] Values) {

			// Read before the try, so a null Names array throws out of this method instead of
			// becoming an error string.
			int count = Names.length;
			String str = "";
			try {

				URI uri = null;
				HttpPost request = null;
				UrlEncodedFormEntity formEntity = null;
				HttpClient client = null;
				HttpResponse response = null;

				uri = new URI(url);
				request = new HttpPost(uri);
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				// If Values is shorter than Names, the index error is caught below and returned as
				// an error string.
				for (int i = 0; i < count; i++) {
					parameters.add(new BasicNameValuePair(Names[i],
							Values[i]));
				}
				// These two pairs are added after the caller's fields, so the form also carries
				// any same-named fields the caller passed.
				parameters.add(new BasicNameValuePair("client",
						"android"));
				parameters.add(new BasicNameValuePair(
						"app_version", "1.4.0"));
				// UTF-8 encoding of names and values. The URL itself is not changed.
				formEntity = new UrlEncodedFormEntity(
						parameters, "UTF-8");
				request.setEntity(formEntity);
				client = SalesApplication.getHttpClient();
				HttpConnectionParams.setConnectionTimeout(
						client.getParams(), HTTP_REQUEST_TIMEOUT);
				response = client.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					str = EntityUtils.toString(response.getEntity());
				} else {
					str = "错误信息:" + statusCode;
				}
				return str;
			} catch (IOException exp) {
				exp.printStackTrace();
				str = "错误信息:socket" + exp.toString();
			} catch (Exception exp) {
				exp.printStackTrace();
				str = "错误信息:" + exp.toString();
			}

			return str;
		}
	}
}
