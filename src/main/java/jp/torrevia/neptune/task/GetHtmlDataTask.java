/*
 * Posts to a URL on a background thread with the caller's headers and no body, reads the whole
 * response as UTF-8 text, and hands it to a GetHtmlDataResponse callback on the UI thread. The
 * constructor stores the URL, header map and callback, doInBackground sends the request and builds
 * the text, and onPostExecute delivers it.
 */
package jp.torrevia.neptune.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetHtmlDataTask extends AsyncTask<Void, Void, String> {

	private Map<String, String> mHeaders;
	private String mUrl;
	private GetHtmlDataResponse mHtmlResponse;

	public GetHtmlDataTask(String url, Map<String, String> headers, GetHtmlDataResponse htmlResponse) {

		mUrl = url;
		mHeaders = headers;
		mHtmlResponse = htmlResponse;
	}

	@Override
	protected String doInBackground(Void... params) {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(mUrl);
		// Every map entry becomes a request header, so the map must not be null; an empty map
		// sends the POST with no custom headers.
		for (String key : mHeaders.keySet()) {
			Log.i("webview key ", key);
			Log.i("webview value", mHeaders.get(key));
			httppost.setHeader(key, mHeaders.get(key));
		}
		String result = "";
		StringBuilder sb = new StringBuilder();
		try {
			HttpResponse httpResponse = httpclient.execute(httppost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "utf-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();

		result = sb.toString();
		Log.i("WebView html=", result);
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// Exceptions are only printed, so a failed request still reaches successResponse, with an
		// empty string or whatever text was read before the failure.
		mHtmlResponse.successResponse(result);
	}

	public interface GetHtmlDataResponse {
		public void successResponse(String html);
	}
}
