/*
 * Keeps the raw purchase JSON and its signature as given, and reads the SKU and token out of that
 * JSON once in the constructor. Malformed JSON makes the constructor throw JSONException.
 */
package jp.torrevia.neptune.plugin.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Playから返された購入情報 (INAPP_PURCHASE_DATA のJSONとその署名).
 */
public class Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		// Reads "token" first and falls back to "purchaseToken". If neither key exists, optString
		// gives an empty string rather than null.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}
}
