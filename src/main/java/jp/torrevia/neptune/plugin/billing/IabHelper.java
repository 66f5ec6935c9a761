/*
 * Talks to the Play Store in-app billing service through its AIDL binder. startSetup binds the
 * service and stores it in the volatile mService only after the inapp support check passes, so
 * every later call treats a null mService as not set up; dispose clears it again. Inventory
 * queries and consumption run on their own threads and post listener calls to the main looper
 * through mHandler. launchPurchaseFlow runs on the caller's thread and records the request code
 * and listener, which handleActivityResult takes over once. Every purchase, whether from the owned
 * list or a finished flow, passes verifyPurchase before it becomes a Purchase.
 */
package jp.torrevia.neptune.plugin.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play の In App Billing (version 3) サービスを利用するためのヘルパー.
 * <p>
 * startSetup でサービスに接続し、所持アイテムと詳細情報の取得 (queryInventoryAsync)、
 * 購入 (launchPurchaseFlow + handleActivityResult)、消費 (consumeAsync) を行う。
 * 購入情報の署名は、コンストラクタで渡された公開鍵で検証 (SHA1withRSA) し、
 * 検証できない購入は受け付けない。扱うアイテムの種類は消費型 ("inapp") のみ。
 * </p>
 */
public class IabHelper {

	/** Google Play の応答コード */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/** IabHelper 自身のエラーコード */
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_NOT_SET_UP = -1008;

	/**
	 * Passed to every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Used only to probe for subscription support; no call here buys or lists subscriptions.
	 */
	private static final String ITEM_TYPE_SUBS = "subs";
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";

	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String RESPONSE_DETAILS_LIST = "DETAILS_LIST";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	private static final String TAG = IabHelper.class.getSimpleName();

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so listeners called from worker threads run on the UI thread
	 * whichever thread created the helper.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mDebugLog = false;
	/**
	 * Written on the main thread and read from worker threads. Each method copies it to a local
	 * once, so a dispose in the middle of a call does not null it under that call.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * Non-null only while a bind is outstanding, and dispose unbinds only in that case.
	 */
	private ServiceConnection mServiceConn;
	private boolean mSubscriptionsSupported = false;

	// 購入フローの結果待ち
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * @param ctx             サービスに接続するContext
	 * @param base64PublicKey Google Play の公開鍵 (Base64, X.509)。購入情報の署名検証に使う
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * 課金サービスに接続し、v3 のサポートを確認する。結果はリスナーに通知される.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Later calls report IABHELPER_NOT_SET_UP until onServiceConnected runs again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					int response = billing.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					// If inapp billing is not supported, setup ends with the service's own code
					// and mService stays null.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response,
								"Error checking for billing v3 support."));
						return;
					}
					// Subscription support only sets a flag and never fails setup.
					mSubscriptionsSupported = billing.isBillingSupported(API_VERSION, packageName,
							ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				// Assigned only after the checks, so the success callback always follows a usable
				// service.
				mService = billing;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		// setPackage limits the lookup to the Play Store package. If nothing resolves or
		// bindService returns false, the listener is called synchronously with code 3.
		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty()
				&& mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// 結果は onServiceConnected で通知される
			return;
		}
		mServiceConn = null;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable on device."));
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	/**
	 * 所持している購入情報と (querySkuDetails のとき) moreSkus の詳細情報を
	 * 別スレッドで取得し、リスナーをUIスレッドで呼ぶ。
	 * 署名の検証に失敗した購入があれば、問い合わせ全体を失敗とする.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The listener receives inv even on failure, holding whatever was added before the
				// error.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv);
					// SKU details are fetched only when the purchase query succeeded.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, moreSkus);
					}
					result = response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Inventory refresh successful.")
							: new IabResult(response, "Error refreshing inventory.");
				} catch (RemoteException e) {
					// Other exceptions are not caught here; they end the worker thread.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}, "IabHelper-query").start();
	}

	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// Local copy, so a concurrent dispose cannot null the service between pages.
		IInAppBillingService service = mService;
		if (service == null) {
			return IABHELPER_NOT_SET_UP;
		}
		boolean verificationFailed = false;
		String continuation = null;
		// Pages through owned purchases. The first request sends a null token, and the loop stops
		// when the service returns no token or an empty one.
		do {
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuation);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Data and signatures are paired by index, so lists of different length are rejected
			// as a whole.
			if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < dataList.size(); i++) {
				// A bad signature does not stop the other purchases from being added, but it fails
				// the overall result. For example, three purchases with one bad signature leave
				// two in inv and return -1003.
				if (verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification FAILED, purchase refused: " + dataList.get(i));
					verificationFailed = true;
				}
			}
			continuation = owned.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continuation));
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		IInAppBillingService service = mService;
		if (service == null) {
			return IABHELPER_NOT_SET_UP;
		}
		Bundle query = new Bundle();
		// Every requested SKU goes in a single getSkuDetails call.
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(moreSkus));
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> list = details.getStringArrayList(RESPONSE_DETAILS_LIST);
		if (list == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		for (String json : list) {
			// A malformed entry throws JSONException, which queryInventoryAsync reports as
			// IABHELPER_BAD_RESPONSE.
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * 購入画面を開く。結果は handleActivityResult に渡された時にリスナーへ通知される。
	 * 購入画面を開けない場合は、すぐにリスナーへ失敗を通知する.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IInAppBillingService service = mService;
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			// extraData is sent to the service with the buy request.
			Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buy);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
			if (pendingIntent == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent"), null);
				return;
			}
			// Stored before the screen starts, so that a result arriving afterwards matches this
			// flow.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The three zeros are the flags mask, flag values and extra flags, so no intent flags
			// change.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			// Clearing the listener makes handleActivityResult ignore this request code, so the
			// failure is reported only here.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * 購入画面の結果を処理する。launchPurchaseFlow の requestCode でなければ何もしない.
	 *
	 * @return 購入フローの結果として処理したか
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for other codes, or when no flow is pending such as after dispose, so the
		// caller can pass the result on elsewhere.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so each flow reports once even if the listener starts
		// another purchase.
		mPurchaseListener = null;

		if (resultCode == Activity.RESULT_CANCELED) {
			logDebug("Purchase canceled.");
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		// Any result code other than OK or CANCELED, or missing data, counts as an unknown
		// response.
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
			return true;
		}
		// A missing response code counts as success, as in getResponseCode.
		int response = getResponseCode(data.getExtras());
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		if (purchaseData == null || signature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
					"IAB returned null purchaseData or dataSignature"), null);
			return true;
		}
		if (!verifyPurchase(mSignatureBase64, purchaseData, signature)) {
			Log.w(TAG, "Purchase signature verification FAILED, purchase refused: " + purchaseData);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed."), null);
			return true;
		}
		Purchase purchase;
		try {
			// The signature is checked first, so only verified data is parsed into a Purchase.
			purchase = new Purchase(purchaseData, signature);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * 購入済みアイテムを別スレッドで消費し、リスナーをUIスレッドで呼ぶ.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				IInAppBillingService service = mService;
				if (service == null) {
					result = new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
				} else {
					try {
						// The purchase is identified to the service by its token alone.
						int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku()
								: "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
								"Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
					}
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	/**
	 * サービスとの接続を切り、購入フローの結果待ちを取り消す.
	 */
	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		// Worker threads that already copied the service keep using it until they finish.
		mService = null;
		// A purchase result that arrives later is then ignored by handleActivityResult.
		mPurchaseListener = null;
	}

	/**
	 * 応答コードを取り出す。無い場合は成功とみなす (Google Play は成功時に省略することがある).
	 */
	private static int getResponseCode(Bundle b) {
		// A null bundle is also treated as success. A Long or any other type gives
		// IABHELPER_BAD_RESPONSE.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * 購入データの署名 (SHA1withRSA, Base64) を公開鍵で検証する.
	 * 鍵や署名が空、または読めない場合は検証失敗とする.
	 */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// An empty key, empty data or empty signature fails at once, without reaching the crypto
		// calls.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is read as an X.509 SubjectPublicKeyInfo encoding of an RSA key.
			byte[] keyBytes = android.util.Base64.decode(base64PublicKey, android.util.Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string as received.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
