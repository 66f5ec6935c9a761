/*
 * Posts a form-encoded parameter string to a server with Authorization and X-AppVer headers and
 * reports the outcome to an NPResponseInterface. doInBackground sends the body, reads the first
 * response line, and fills a plain NPHttpResponse either from that line's JSON or, when the line
 * is empty, with the HTTP code and a venus_status of 1. onPostExecute compares the result with
 * NeptuneConstants.HTTP_CODE_OK and status 1 to choose successResponse or errorResponse.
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

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.plugin.etc.NPDevice;
import jp.torrevia.neptune.task.response.NPHttpResponse;
import jp.torrevia.neptune.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServerPostTask extends NPTaskBase {

	private String mParams;
	private String mUrl;
	private NPResponseInterface mResponseInterface;
	private String mHeader;
	private static String TAG = PushServerPostTask.class.getSimpleName();

	/**
	 * コンストラクタ
	 * 
	 * @param url
	 * @param params
	 */
	public PushServerPostTask(String url, String params, String header, NPResponseInterface responseInterface) {
		mParams = params;
		mUrl = url;
		mResponseInterface = responseInterface;
		mHeader = header;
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
			// The URL is checked before any connection opens, and a bad one escapes as
			// IllegalArgumentException instead of reaching the error callback.
			throw new IllegalArgumentException("invalid url: " + mUrl);
		}

		Log.v(TAG, "Posting '" + mParams + "' to " + mUrl);
		byte[] bytes = mParams.getBytes();

		HttpURLConnection conn = null;
		NPHttpResponse postResponse = new NPHttpResponse();

		try {
			conn = (HttpURLConnection) server.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Authorization", mHeader);
			conn.setRequestProperty("X-AppVer", NPDevice.getDeviceOSVersion());

			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String responseBody = br.readLine();
			// An empty first line with an HTTP code equal to HTTP_CODE_OK still ends in
			// successResponse; no response detail is stored in that case.
			if (StringUtils.isEmpty(responseBody)) {
				// レスポンスが無かったのだから、これでサーバー処理が成功したとする
				postResponse.setHttpCode(conn.getResponseCode());
				postResponse.setVenusStatus(1);
			} else {
				JSONObject json = new JSONObject(responseBody);
				// Status 2 has its message logged; the status itself is stored unchanged and so
				// leads to errorResponse.
				if (json.getInt("venus_status") == 2) {
					String message = json.getString("message");
					Log.i(TAG, message);
				}
				postResponse.setHttpCode(conn.getResponseCode());
				postResponse.setVenusStatus(json.getInt("venus_status"));
				postResponse.setResponseDetail(responseBody);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// disconnect runs both on success and after caught exceptions, releasing the
			// connection before the response is returned.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return postResponse;
	}

	/**
	 * 非同期処理終了後
	 */
	@Override
	protected void onPostExecute(NPHttpResponse result) {
		Log.i(TAG, "onPostExecute");
		if (result.getHttpCode() == NeptuneConstants.HTTP_CODE_OK && result.getVenusStatus() == 1)
			mResponseInterface.successResponse(result);
		else
			mResponseInterface.errorResponse(result);
	}
}
