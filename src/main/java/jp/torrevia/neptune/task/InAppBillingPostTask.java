/*
 * Sends a purchase record to a server as a form-encoded POST and reports the outcome to an
 * NPResponseInterface. doInBackground writes the stored parameter string with Authorization and
 * X-AppVer headers, parses the first response line as JSON, and packs the HTTP code, venus_status,
 * raw body, purchase and request data into an InAppBillingPostResponse. onPostExecute then picks
 * successResponse or errorResponse from that object.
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

import jp.torrevia.neptune.plugin.billing.Purchase;
import jp.torrevia.neptune.plugin.etc.NPDevice;
import jp.torrevia.neptune.task.response.InAppBillingPostResponse;
import jp.torrevia.neptune.task.response.NPHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingPostTask extends NPTaskBase {

	private String mParams;
	private String mUrl;
	private NPResponseInterface mResponseInterface;
	private Purchase mPurchaseInfo;
	private String mHeader;
	private static String TAG = InAppBillingPostTask.class.getSimpleName();

	/**
	 * コンストラクタ
	 * 
	 * @param url
	 * @param params
	 */
	public InAppBillingPostTask(Purchase purchaseInfo, String url, String params, String header, NPResponseInterface responseInterface) {
		mParams = params;
		mUrl = url;
		mResponseInterface = responseInterface;
		mPurchaseInfo = purchaseInfo;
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
			// A malformed URL does not become an error response; the exception leaves
			// doInBackground.
			throw new IllegalArgumentException("invalid url: " + mUrl);
		}

		Log.v(TAG, "Posting '" + mParams + "' to " + mUrl);
		byte[] bytes = mParams.getBytes();

		HttpURLConnection conn = null;
		InAppBillingPostResponse postResponse = new InAppBillingPostResponse();

		try {
			conn = (HttpURLConnection) server.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The fixed length must equal the number of bytes written below, so the byte array is
			// measured once and used for both.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Authorization", mHeader);
			conn.setRequestProperty("X-AppVer", NPDevice.getDeviceOSVersion());

			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			// Only the first line of the body is read, so the JSON must fit on one line.
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			String responseBody = br.readLine();
			JSONObject json = new JSONObject(responseBody);
			// A venus_status of 2 carries a message field, which is only logged; the status itself
			// is still stored in the response.
			if (json.getInt("venus_status") == 2) {
				String message = json.getString("message");
				Log.i(TAG, message);
			}
			postResponse.setHttpCode(conn.getResponseCode());
			postResponse.setVenusStatus(json.getInt("venus_status"));
			postResponse.setResponseDetail(responseBody);
			postResponse.setPurchase(mPurchaseInfo);
			postResponse.setRequestParams(mParams);
			postResponse.setHeader(mHeader);

		} catch (IOException ex) {
			// After a caught exception the partly filled response is still returned, with fields
			// after the failure point left as the response class creates them.
			ex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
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

		// Success needs both HTTP 200 and venus_status 1; for example HTTP 200 with venus_status 2
		// goes to errorResponse.
		if (result.getHttpCode() == 200 && result.getVenusStatus() == 1) {
			mResponseInterface.successResponse(result);
		} else {
			mResponseInterface.errorResponse(result);
		}
	}
}
