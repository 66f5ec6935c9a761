/*
 * Collects purchases and item details in two maps keyed by SKU. The package-private add methods
 * fill the maps, and the getters hand out list copies in insertion order.
 */
package jp.torrevia.neptune.plugin.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * queryInventoryAsyncの結果。所持している購入情報と、問い合わせたアイテムの詳細情報を持つ.
 */
public class Inventory {

	/**
	 * A second purchase with the same SKU replaces the first one but keeps its original place in
	 * iteration order.
	 */
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
	private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuDetails.put(details.getSku(), details);
	}

	/**
	 * Returns a new list on each call, so a caller can change the list without touching the map.
	 */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases.values());
	}

	public List<SkuDetails> getAllSkuDetails() {
		return new ArrayList<SkuDetails>(mSkuDetails.values());
	}
}
