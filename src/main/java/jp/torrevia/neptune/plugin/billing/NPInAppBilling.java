/*
 * Static entry points that give Unity access to a single shared InAppBillingController. Methods
 * that start work are posted to the given Activity's UI thread, so they return at once and run
 * later in posting order. The getters and setRequestItem call the controller directly on the
 * caller's thread. A caller therefore starts an operation, polls the matching getIs...Finished
 * getter, and then reads status and data. onActivityResult and purchaseDestroy are not marked
 * NPCallable.
 */
package jp.torrevia.neptune.plugin.billing;

import android.app.Activity;
import android.content.Intent;

import jp.torrevia.neptune.utils.NPCallable;

/**<p>
 *   InAppBillingをUnityから呼び出すためのプラグイン
 * </p>
 */
public class NPInAppBilling {

	/**
	 * One controller is created when the class loads, so every call shares its state, and a second
	 * init replaces its helper.
	 */
	private static InAppBillingController mInAppBillingController = new InAppBillingController();

	/**
	 * <p>
     *   In App BillingのIabHelperを生成
     * </p>
     *
     * @param publicKey 　InAppBillingPublicKey
     * @param url       　POSTするURL
     * @param mActivity 　起動Activity
     */
    @NPCallable
	public static void init(final String publicKey, final String url,
			final String activityId, final String verCheckParam, final Activity mActivity) {
    	// init returns before setup even starts. A purchaseItem posted right after it runs after
    	// init, but can still run before the asynchronous setup result and so report 400.
    	mActivity.runOnUiThread(new Runnable() {
            public void run() {
            	// setting
            	mInAppBillingController.init(publicKey, url, activityId, verCheckParam, mActivity);
            }
    	});
	}

	/**
	 * <p>
	 * In App Billing 新しく決済する
	 * </p>
	 * 
	 * @param sku  　決済対象アイテムのSKU
	 * @param mActivity 　起動Activity
	 */
	@NPCallable
	public static void purchaseItem(final String sku, final Activity mActivity) {
		// Whatever happens, poll getIsOauthFinished to learn the outcome.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mInAppBillingController.purchaseItem(sku);
			}
		});
	}

	/**
	 * <p>
	 * 所持している消費型アイテムを整理する。
	 * </p>
	 * 
	 * @param mActivity 　起動Activity
	 */
	@NPCallable
	public static void consumeOwnedItems(Activity mActivity) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mInAppBillingController.consumeOwnedItems();
			}
		});
	}

	/**
	 * <p>
	 * Google Playを利用して、アイテムのリスト情報を取得する
	 * </p>
	 * 
	 * @param mActivity 　起動Activity
	 */
	@NPCallable
	public static void getItemDetails(Activity mActivity) {
		// Add SKUs with setRequestItem first, then read the results through
		// getIsGetDetailsFinished, getDetailStatus and getItemDetailsInfo.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mInAppBillingController.getItemDetails();
			}
		});
	}

	/**
	 * <p>
	 * oAuthServerにリクエスト送信する。
	 * </p>
	 * 
	 * @param mActivity 　起動Activity
	 */
	@NPCallable
	public static void postServerRequest(final String header, final Activity mActivity) {
		// The Authorization header is passed through unchanged, and the posted parameters are
		// those from the latest purchase or retry.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
			    // Authorizationヘッダーを渡して送信
			    mInAppBillingController.postServerRequest(header);
			}
		});
	}

    @NPCallable
	public static void postServerRetryRequest(final String header, final Activity mActivity) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
			    // Authorizationヘッダーを渡して送信
			    mInAppBillingController.postServerRetryRequest(header);
			}
		});
	}

	/**
	 * 所持している消費してないアイテムを取得し、サーバーへ送信する
	 */
    @NPCallable
	public static void retryServerRequest(final Activity mActivity) {
		// The retry parameters come back to Unity through UnitySendMessage, not through a polled
		// getter.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mInAppBillingController.retryServerRequest();
			}
		});
	}

    @NPCallable
    public static void setRequestItem(String sku){
    	// Runs on the caller's thread without posting, so call it before getItemDetails.
    	mInAppBillingController.setRequestItem(sku);
    }

    @NPCallable
	public static boolean getIsPurchaseFinished() {
    	// Clears the flag on read, so read the status and info after a true result.
    	return mInAppBillingController.getIsPurchaseFinished();
	}

    @NPCallable
	public static int getPurchaseStatus() {
    	return mInAppBillingController.getPurchaseStatus();
	}

    @NPCallable
	public static int getDetailStatus(){
    	return mInAppBillingController.getDetailStatus();
    }

    @NPCallable
    public static boolean getIsGetDetailsFinished(){
    	// Not cleared on read.
    	return mInAppBillingController.getIsGetDetailsFinished();
    }

    @NPCallable
	public static String getItemDetailsInfo() {
    	return mInAppBillingController.getItemDetailsInfo();
	}


    @NPCallable
	public static String getPurchasedInfo() {
    	return mInAppBillingController.getPurchasedInfo();
	}

    @NPCallable
	public static boolean getIsInAppBillingV3Support() {
    	return mInAppBillingController.getIsInAppBillingV3Support();
	}

    @NPCallable
	public static boolean getIsSubscriptionSupport() {
    	return mInAppBillingController.getIsSubscriptionSupport();
	}

    /**
     * 再取得処理が完了しているかを返します。
     * 
     * @return boolean  完了したか
     */
    @NPCallable
	public static boolean getIsRetryFinished() {
    	return mInAppBillingController.getIsRetryFinished();
	}


    /**
     * retryServerRequest()を実行したアイテムの処理結果のステータスを取得します。
     * 
     * @return int リトライのステータス
     */
    @NPCallable
	public static int getRetryStatus(){
    	return mInAppBillingController.getRetryStatus();
	}

    /**
     * retryServerRequest()を実行したアイテムのサーバーからの結果情報を取得します。
     * 
     * @return String リトライの結果情報
     */
    @NPCallable
	public static String getRetryInfo(){
    	return mInAppBillingController.getRetryInfo();
    }

    /**
     * サーバに送信する準備ができているかを返します。
     * 
     * @return boolean サーバに送信するか
     */
    @NPCallable
	public static boolean getIsOauthFinished(){
    	// Read-once; after a true result, check getPurchaseStatus and getOauthInfo.
    	return mInAppBillingController.getIsOauthFinished();
    }

    /**
     * purcaseItemが終了した際の結果情報を取得します。
     * 
     * @return String 購入情報
     */
    @NPCallable
	public static String getOauthInfo(){
    	return mInAppBillingController.getOauthInfo();
    }

    /**
     * consumeOwnedItemsが終了しているかを取得します。
     * 
     * @return boolean 終了しているか
     */
    @NPCallable
	public static boolean getIsConsumeFinish() {
	    return mInAppBillingController.getIsConsumeFinish();
	}

    /**
     * consumeOwnedItemsが成功したかを取得します。
     * 
     * @return boolean 成功したか
     */
    @NPCallable
	public static boolean getIsConsumeSuccess() {
	    return mInAppBillingController.getIsConsumeSuccess();
	}


    /**
     * @param requestCode
     * @param resultCode
     * @param data
     *
     * InAppBillingの成功/失敗結果を受け取る処理
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(mInAppBillingController != null){
    		mInAppBillingController.onActivityResult(requestCode, resultCode, data);
    	}
    }

    /**
     * InAppBillingのリソース開放
     */
    public static void purchaseDestroy() {
    	// Needs init to have run already, or the controller's helper is null.
    	mInAppBillingController.purchaseDestroy();
    }
}
