/*
 * Parses one item-detail JSON string into five string fields in the constructor. A missing key
 * becomes an empty string through optString, and malformed JSON throws JSONException.
 */
package jp.torrevia.neptune.plugin.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Playから返されたアイテムの詳細情報 (DETAILS_LIST の1件).
 * getterの名前が JSON.encode で出力される項目名になる.
 */
public class SkuDetails {

	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// The SKU comes from the same productId key that Purchase reads, so details and purchases
		// can be matched through getSku.
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
