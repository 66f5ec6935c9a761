/*
 * Stand-in for the Play Store app's in-app billing service (version 3), which can't be had here.
 * It answers UNPAID by default: billing ("inapp" and "subs") is supported, details come back for the
 * SKUs asked with their id and type only (no price, title or description it can't know), nothing is
 * owned, and a buy request answers that the user did not pay (response 1). Only a test's own call to
 * setPaid(true) makes it paid: a buy request then returns a buy intent and the item is listed as
 * bought (owned until consumed), always with an EMPTY signature, since the stand-in holds no key, so
 * a client that verifies signatures refuses it.
 *
 * The buy intent starts a "purchase screen" intent (action com.android.vending.billing.PURCHASE)
 * whose extras are what that screen hands back when the user pays: RESPONSE_CODE 0,
 * INAPP_PURCHASE_DATA (the purchase JSON) and INAPP_DATA_SIGNATURE (""). No such screen runs here; a
 * test delivers it as the activity result itself.
 *
 * It is registered (by the test or example side, this file does not depend on Robolectric) as the
 * service that resolves for action ACTION in package PACKAGE, e.g.:
 *   ComponentName cn = new ComponentName(PlayStoreStandIn.PACKAGE, PlayStoreStandIn.class.getName());
 *   ShadowPackageManager pm = shadowOf(app.getPackageManager());
 *   pm.addServiceIfNotPresent(cn);
 *   pm.addIntentFilterForService(cn, new IntentFilter(PlayStoreStandIn.ACTION));
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 *           PlayStoreStandIn.bindIntent(), cn, new PlayStoreStandIn(app));
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private volatile boolean paid;
    private int orders;
    /** purchase token -> {type, sku, purchase JSON} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    /** The intent a client binds the billing service with. */
    public static Intent bindIntent() {
        return new Intent(ACTION).setPackage(PACKAGE);
    }

    /** For a test's own call only: true makes buy requests succeed (unsigned). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            details.add(json("productId", sku, "type", type));
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (!paid) {
            answer.putInt("RESPONSE_CODE", USER_CANCELED);
            return answer;
        }
        for (String[] item : owned.values()) {
            if (item[1].equals(sku)) {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        int order = ++orders;
        String token = "standin-token-" + order;
        String data = json("orderId", "standin-order-" + order, "packageName", packageName,
                "productId", sku, "purchaseTime", System.currentTimeMillis(),
                "purchaseState", 0, "developerPayload", developerPayload == null ? "" : developerPayload,
                "purchaseToken", token);
        owned.put(token, new String[] {type, sku, data});

        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE);
        screen.putExtra("RESPONSE_CODE", OK);
        screen.putExtra("INAPP_PURCHASE_DATA", data);
        screen.putExtra("INAPP_DATA_SIGNATURE", "");
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, order, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] item : owned.values()) {
            if (item[0].equals(type)) {
                skus.add(item[1]);
                data.add(item[2]);
                signatures.add("");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static String json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
