/*
 * Posts a caller-supplied form-encoded parameter string to a server with an Authorization header
 * and reports the result to an NPResponseInterface. doInBackground writes the parameters, parses
 * the first response line as JSON, and records the HTTP code, venus_status and raw body in an
 * InAppBillingRetryResponse; onPostExecute chooses the callback from those two codes.
 */
package jp.torrevia.neptune.task;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.torrevia.neptune.task.response.InAppBillingRetryResponse;
import jp.torrevia.neptune.task.response.NPHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingRetryTask extends NPTaskBase {

	private String mParams;
	private String mUrl;
	private NPResponseInterface mResponseInterface;
	private String mHeader;
	private static String TAG = InAppBillingRetryTask.class.getSimpleName();

	/**
	 * コンストラクタ
	 * 
	 * @param url
	 * @param params
	 */
	public InAppBillingRetryTask(String url, String params, String header, NPResponseInterface responseInterface) {
		mUrl = url;
		mParams = params;
		mHeader = header;
		mResponseInterface = responseInterface;
	}

	/**
	 * 非同期処理
	 */
	@Override
	protected NPHttpResponse doInBackground(Void... params) {
		URL server;
		try {
			server = new URL(mUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + mUrl);
		}

		Log.v(TAG, "Posting '" + mParams + "' to " + mUrl);
		// getBytes uses the platform default charset, and the resulting length is the
		// Content-Length given to setFixedLengthStreamingMode.
		byte[] bytes = mParams.getBytes();

		HttpURLConnection conn = null;
		InAppBillingRetryResponse retryResponse = new InAppBillingRetryResponse();

		try {
			conn = (HttpURLConnection) server.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);

			// Method and headers are set before getOutputStream, because the connection opens at
			// that point and request properties can no longer change.
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Authorization", mHeader);

			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String responseBody = br.readLine();

			// A first line that is not a JSON object throws JSONException, leaving the response
			// without its HTTP code, status or body.
			JSONObject json = new JSONObject(responseBody);
			retryResponse.setHttpCode(conn.getResponseCode());
			retryResponse.setVenusStatus(json.getInt("venus_status"));
			retryResponse.setResponseDetail(responseBody);

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return retryResponse;
	}

	/**
	 * 非同期処理終了後
	 */
	@Override
	protected void onPostExecute(NPHttpResponse result) {
		Log.i(TAG, "onPostExecute");
		// Only HTTP 200 together with venus_status 1 counts as success; every other pair goes to
		// errorResponse.
		if (result.getHttpCode() == 200 && result.getVenusStatus() == 1)
			mResponseInterface.successResponse(result);
		else
			mResponseInterface.errorResponse(result);
	}
}
