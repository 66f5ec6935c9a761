/*
 * Wraps IabHelper for Google Play in-app billing and reports results through fields that the
 * caller polls, not through callbacks. init starts an asynchronous setup. purchaseItem,
 * getItemDetails and retryServerRequest each reset their own fields and start an asynchronous
 * query, and the listeners later fill in a status, data and a completion flag. Most completion
 * getters clear their flag when read, so the caller polls the flag first and then reads status and
 * data. After a purchase, the parameter string built by generateParams is read through
 * getOauthInfo and sent with postServerRequest. That request's response handler records the server
 * result and consumes the purchase.
 */
package jp.torrevia.neptune.plugin.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.plugin.billing.IabHelper.OnConsumeFinishedListener;
import jp.torrevia.neptune.plugin.billing.IabHelper.OnIabPurchaseFinishedListener;
import jp.torrevia.neptune.plugin.billing.IabHelper.QueryInventoryFinishedListener;
import jp.torrevia.neptune.task.InAppBillingPostTask;
import jp.torrevia.neptune.task.InAppBillingRetryTask;
import jp.torrevia.neptune.task.NPTaskBase.NPResponseInterface;
import jp.torrevia.neptune.task.response.InAppBillingPostResponse;
import jp.torrevia.neptune.task.response.NPHttpResponse;

import net.arnx.jsonic.JSON;

public class InAppBillingController {

	/**
	 * Passed to launchPurchaseFlow, and equal to NeptuneConstants.RC_IN_APP_BILLING (10001).
	 */
	static final int RC_REQUEST = 10001;

	// Debug TAG
	private static final String TAG = InAppBillingController.class
			.getSimpleName();

	/**
	 * Null until init runs. onActivityResult and the consume runnables check it first, but
	 * purchaseDestroy does not, so purchaseDestroy needs init to have run.
	 */
	private IabHelper mHelper;

	// 自動操作用のActivity
	private Activity mActivity;

	/**
	 * Set by init. mUrl is the post target for both server tasks, mActivityId becomes the key of
	 * the JSON object built in generateParams, and mVCheckParam is appended verbatim after that
	 * object.
	 */
	private String mUrl = "";
	private String mActivityId = "";
	private String mVCheckParam = "";

	//Get_Detail用アイテムSku
	private List<String> mSkuList = new ArrayList<String>();

	//Purchaseアイテムの情報
	private String mSku = "";

	//Purchase 変数
	//購入完了
	private boolean mPurchaseFlg = false;
	//購入時の状態
	private String mPurchaseData ="";
	//購入時のステータス
	private int mPurchaseStatus = 0;


	// In App Billing V3 のサポート有無のフラグ
	private boolean mIsInAppBillingV3Support = false;
	// サービスのサブスクリプションの有効性を確認するためのフラグ
	private boolean mIsSubscriptionSupport = false;
	// getItemDetailsFlg 情報の取得状況のフラグ
	private int mGetDetailStatus = 0;
	//取得完了フラグ
	private boolean mGetDetailFlg = false;

	// getItemDetailsで取得したアイテムの詳細情報(JSON)
	private String mItemDetails = "";



	// アイテムの再取得用フラグ
	private boolean mRetryFlg = false;
	//リトライ時の状態
	private int mRetryStatus = 0;
	//アイテム再取得の結果データ
	private String mRetryData ="";


	//消費の成功/失敗の状況フラグ
	private boolean mIsConsumeFinish = false;
	/**
	 * Both consume flags are set to true only by consumeOwnedItems, and each is cleared by its own
	 * getter when read.
	 */
	private boolean mIsConsumeSuccess = false;

	//Oauth用 パラメータ
	private boolean mOauthFlg = false;
	//OAUTH通信用パラメータ
	//oAuth通信用のパラメータ格納変数
	private String mOauthParam = "";

	// purchase pay load data 一時格納
	private Purchase mPurchase = null;
	// retry用Purchase pay load data 一時格納
	private Purchase mRetryPurchase = null;

	public interface OnSendServerFinishedListener {
		public void onSendFinished(Purchase purchase, int result, String data);
	}

	/**
	 * Until the setup listener runs, mIsInAppBillingV3Support stays false. A purchaseItem or
	 * getItemDetails call made before then reports 400 immediately instead of waiting.
	 */
	public void init(final String publicKey, final String url,
			final String activityId, final String verCheckParam, final Activity activity) {
		mActivity = activity;
		mUrl = url;
		mActivityId = activityId;
		mVCheckParam = verCheckParam;

		mHelper = new IabHelper(mActivity, publicKey);

		mHelper.enableDebugLogging(true);

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, result.getMessage());
					mIsInAppBillingV3Support = false;
					mIsSubscriptionSupport = false;
				} else {
					mIsInAppBillingV3Support = true;
					// Subscription support is only queried after a successful setup. On failure
					// both flags are forced to false, which also clears them on a re-init after an
					// earlier success.
					mIsSubscriptionSupport = mHelper.subscriptionsSupported();
				}
			}
		});

	}

	/**
	 * Every outcome, including each result of the purchase flow, ends by setting mOauthFlg. A
	 * caller polls that flag, then uses mPurchaseStatus and mOauthParam to decide whether to post
	 * to the server.
	 */
	public void purchaseItem(final String sku) {

		mSku = sku;
		//再購入のフラグをリセット
		mPurchaseFlg = false;
		mPurchaseData ="";
		mPurchaseStatus = 0;
		//サーバーに送信する前に、続行できる時だけTRUEになる
		mOauthFlg = false;
		mOauthParam = "";

		// V3のサポートがない場合には処理しない
		if (!mIsInAppBillingV3Support) {

			Log.d(TAG, "Purchase failed.400");
			mPurchaseStatus = 400;
			// mOauthFlg true with an empty mOauthParam means no server post is needed, and status
			// 400 tells the caller why.
			mOauthFlg = true;
			mPurchaseData = "";
		} else {
			// すでに開始した消費型のIn App Billingのの決済処理を確保する:mHelper.queryInventryAsync
			mHelper.queryInventoryAsync(false, new QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if (result.isSuccess()) {
						List<Purchase> purchaseList = inv.getAllPurchases();

						// Any owned, unconsumed purchase blocks a new one. For example, an earlier
						// purchase whose server post never succeeded leaves one owned item, so
						// this call reports 405 and retryServerRequest is the path that resends
						// it.
						if (purchaseList.size() == 0) {
							Log.i(TAG, "purchase start");
							String payload = "";

							mHelper.launchPurchaseFlow(mActivity, sku,	RC_REQUEST,
									new OnIabPurchaseFinishedListener() {
										public void onIabPurchaseFinished(IabResult result, Purchase info) {
											if (result.isFailure()) {
												// Handle error
												Log.d(TAG, "Purchase failed.");
												// The codes match NeptuneConstants: 402 is
												// PURCHASE_STATE_CANCEL, 405 is
												// PURCHASE_STATE_NOT_FINISHED_TRANSACTION and 406 is
												// PURCHASE_STATE_GOOGLE_PLAY_FAILED.
												if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
													mPurchaseStatus = 402;
												} else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
													mPurchaseStatus = 405;
												} else {
													mPurchaseStatus = 406;
												}

												//サーバーに送信する前に、続行できるようにセットする
												mOauthFlg = true;

												mPurchaseData = "";
											} else {
												Log.d(TAG, "Purchase successful.");
												// The original purchase JSON is Base64-encoded
												// before it goes into the hand-built JSON string, so
												// its quotes never appear raw. The signature is
												// inserted as is.
												String postParams = generateParams(
														mSku,
														info.getSignature(),
														Base64.encode(info.getOriginalJson().getBytes()), false);

												//生成したパラメータをピュアコードに渡して、oAuth通信を行う
												//サーバーに送信する前に、続行できるようにセットする
												mOauthFlg = true;
												mOauthParam = postParams;

												// Status 100 only marks local success. mPurchase is
												// kept so that postServerRequest can pass it to the
												// post task, whose success handler consumes it.
												mPurchaseStatus = 100;
												mPurchase = info;
											}
										}
									}, payload);
						} else {
							//未消費の購入済みアイテムが存在する
							Log.i(TAG, "purchase item exist");
							mPurchaseStatus = 405;
							mPurchaseData = "";
							//サーバーに送信する前に、続行できるようにセットする
							mOauthFlg = true;
						}
					} else {
						//購入済みアイテムの問い合わせに失敗
						mPurchaseStatus = 406;
						mPurchaseData = "";
						//サーバーに送信する前に、続行できるようにセットする
						mOauthFlg = true;
					}
				}
			});
		}
	}

	/**
	 * 決済と再取得の成功のPOST生成
	 * @param sku : アイテムSKU
	 * @param signature : 署名
	 * @param signedData :データBase64エンコード
	 */
	public String generateParams(final String sku, final String signature, final String signedData, boolean isRetry) {
		//バージョン取得
		PackageManager packMgmr = mActivity.getPackageManager();
		// If the package lookup fails, versionName stays empty and the request is still built.
		String versionName = "";
		try {
			PackageInfo packageInfo = packMgmr.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		//リクエスト種別（通常:1, リトライ:2）
		int requestType = 1;
		// requestType is sent as the quoted string "1" for a new purchase or "2" for a retry.
		if(isRetry){
			requestType = 2;
		}

		//リクエストパラメータ作成
		String postParams = "activityList={\"" + mActivityId + "\":"
				+ "{\"productId\":\"" + sku + "\","
				+ "\"osVersion\":\"" + Build.VERSION.RELEASE + "\","
				+ "\"signature\":\"" + signature + "\","
				+ "\"signedData\":\"" + signedData + "\","
				+ "\"requestType\":\"" + requestType + "\","
				+ "\"appVersionName\":\"" + versionName + "\"" + "}"
				+ "}" + mVCheckParam;

		// Every '+' in the whole string becomes a space, including any that Base64 produced in
		// signedData or that appear in the signature. For example, "ab+c/=" is sent as "ab c/=".
		postParams = postParams.replaceAll("\\+", " ");

		return postParams;
	}

	/**
	 * 所持している消費型アイテムの消費を行う
	 */
	public void consumeOwnedItems() {
		// Sets both consume flags to true at once. The consumption itself is started in the
		// server-response handlers through mConsumeFinishedListener.
		mIsConsumeSuccess = true;
		mIsConsumeFinish = true;
	}

	/**
	 * Shared by both consume calls. It only logs, so whether a consume succeeds never reaches any
	 * status field.
	 */
	OnConsumeFinishedListener mConsumeFinishedListener =
            new OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                Log.i(TAG, "mConsumeFinishedListener success");
            }
            else {
                Log.i(TAG, "mConsumeFinishedListener failed : "  + result.getResponse());
            }
        }
    };

	/**
	 * Read-once: it returns true once after each consumeOwnedItems call, then clears the flag.
	 */
	public boolean getIsConsumeSuccess(){
		if(mIsConsumeSuccess){
			mIsConsumeSuccess = false;
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Read-once in the same way as getIsConsumeSuccess.
	 */
	public boolean getIsConsumeFinish(){
		if(mIsConsumeFinish){
			mIsConsumeFinish = false;
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 現在利用可能なアイテムの一覧の情報を取得<br>
	 * そのアイテムの購入動作が走るようにする
	 */
	public void getItemDetails() {
		// 変数をリセットする
		mGetDetailFlg = false;
		// mItemDetails is not cleared here, so until the query finishes getItemDetailsInfo still
		// returns the previous result. Poll getIsGetDetailsFinished first.
		mGetDetailStatus = 0;

		// V3のサポートがない場合には処理しない
		if (!mIsInAppBillingV3Support) {
			Log.d(TAG, "Purchase failed.400");
			mGetDetailStatus = 400;
			mGetDetailFlg = true;
			mItemDetails = "";
		} else {
			/*
			 * 指定されたSKU 情報を取得する :mHelper.queryInventryAsync(例外処理：queryInventryAsync,
			 * IllegalArgumentExceptionといNullPointerException)
			 */
			mHelper.queryInventoryAsync(true, mSkuList, new QueryInventoryFinishedListener() {
				// Queries every SKU ever added through setRequestItem. That list is only ever
				// appended to, so repeated additions accumulate.
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					if(result.isSuccess()) {
						// Status is 0 while pending, 1 on success, 2 on failure and 400 without
						// billing support. On success the SKU details are serialized to JSON with
						// JSONIC.
						mGetDetailStatus = 1;
						mItemDetails = JSON.encode(inv.getAllSkuDetails());
					}else{
						mGetDetailStatus = 2;
						mItemDetails = "";
					}
					// Unlike the purchase and retry flags, this flag is not cleared on read; only
					// the next getItemDetails call resets it.
					mGetDetailFlg = true;
				}
			});
		}
	}

	/**
	 * 渡されたヘッダーAuthorizationを付けて、サーバーと通信を行う
	 * @param header
	 */
	public void postServerRequest(String header) {
		// Posts whatever mOauthParam holds. purchaseItem and retryServerRequest both overwrite it,
		// so the most recent of the two decides what is sent.
		InAppBillingPostTask task = new InAppBillingPostTask(mPurchase, mUrl, mOauthParam, header, mNPResponseInterface);
		task.execute();
	}

	/**
	 * 渡されたヘッダーAuthorizationを付けて、サーバーと通信を行う（再アイテム取得行＆サーバーで管理されてないアイテム）
	 * @param header
	 */
	public void postServerRetryRequest(String header) {
		Log.i(TAG, "postServerRetryRequest");
		// The retry task gets no Purchase. The item to consume is the mRetryPurchase stored by
		// retryServerRequest.
		InAppBillingRetryTask task = new InAppBillingRetryTask(mUrl, mOauthParam, header, mNPRetryResponseInterface);
		task.execute();
	}

	/**
	 * Sets no completion flag itself. mRetryFlg only becomes true after postServerRetryRequest
	 * gets a response, so getIsRetryFinished keeps returning false when billing is unsupported, no
	 * item is owned or the query fails.
	 */
	public void retryServerRequest() {
		//変数初期化
		mRetryFlg =false;
		mRetryStatus = 0;
		mRetryData = "";

		Log.i(TAG, "start retryServerRequest");
		// V3のサポートがない場合には処理しない
		if (!mIsInAppBillingV3Support) {
			Log.i(TAG, "labHelper is null");
		} else {
			// すでに開始した消費型のIn App Billingの決済処理を確保する:mHelper.queryInventryAsync
			// mIsInAppBillingV3SupportがTrueあるかぎり、mHelperが存在する
			mHelper.queryInventoryAsync(false,new QueryInventoryFinishedListener() {
								public void onQueryInventoryFinished(IabResult result, Inventory inv) {
									if (result.isSuccess()) {
										List<Purchase> purchaseList = inv.getAllPurchases();
										if (purchaseList.size() == 0) {
											Log.i(TAG, "no item");
										} else {
											//アイテム性質上、一つしかないはずだ。未完了のアイテムから情報を取得する
											Iterator<Purchase> it = purchaseList.iterator();
											// Only the first owned purchase is taken; any others
											// wait for a later retry.
											if(it.hasNext()){
												Purchase purchase = it.next();
												mRetryPurchase = purchase;
												Log.i("mRetryPurchase","QueryInventoryFinishedListener mRetryPurchase : "+ mRetryPurchase.getSku());
												//もう一回サーバーに送るために、生成したパラメータを送る
												Log.i(TAG, "retryServerRequest retryStart");
												String postParams = generateParams(
														purchase.getSku(),
														purchase.getSignature(),
														Base64.encode(purchase.getOriginalJson().getBytes()), true);
												mOauthParam = postParams;
												// 送信パラメータの追加
												UnityPlayer.UnitySendMessage("receiver_","receiver", mOauthParam);
											}
										}
									}
								}
					});
		}
	}

	/**
	 * InAppBilling Result
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The null check lets activity results that arrive before init pass without failing.
		if (mHelper != null){
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}



	//Oauthリクエストリスナー
	private NPResponseInterface mNPResponseInterface = new NPResponseInterface() {
		@Override
		public void successResponse(NPHttpResponse result) {

			final InAppBillingPostResponse responseData = (InAppBillingPostResponse)result;
			Log.i(TAG, "ownserver successResponse");
			// Status 1 marks server acceptance and replaces the 100 set after the Google Play
			// step.
			mPurchaseStatus = 1;
			mPurchaseData = responseData.getResponseDetail();

			// 消費
			if (responseData.getPurchase() != null) {
				// The consume call is posted to the UI thread, using the Purchase carried by the
				// response.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if(mHelper != null){
							Log.i("TAG", "consume sku : " + responseData.getPurchase().getSku());
							mHelper.consumeAsync(responseData.getPurchase(), mConsumeFinishedListener);
						}else{
							Log.i("TAG","consumeAsync Failed! mHelper null");
						}
					}
				});
			}

			// The flag is raised once the consume is queued, not when it finishes, so a poller can
			// see completion while consumption is still pending.
			mPurchaseFlg = true;
		}

		@Override
		public void errorResponse(NPHttpResponse result) {
			Log.i(TAG, "ownserver errorResponse");
			//InAppBillingPostResponseで更新されたパラメータ使う
			final InAppBillingPostResponse responseData = (InAppBillingPostResponse) result;

			// For example, a server status of 3 yields 442, 441 yields 441, and 5 yields 443.
			if(result.getVenusStatus() == NeptuneConstants.VENUS_MAINTENANCE){
				//メンテ
				mPurchaseStatus = NeptuneConstants.REQUEST_STATE_SERVER_MAINTENANCE;
			} else if(result.getVenusStatus() == NeptuneConstants.REQUEST_STATE_SERVER_NOTIFICATION_FAILED){
				mPurchaseStatus = NeptuneConstants.REQUEST_STATE_SERVER_NOTIFICATION_FAILED;
			} else {
				//その他のVenusエラー
				mPurchaseStatus = NeptuneConstants.REQUEST_STATE_ERROR_OTHER;
			}
			mPurchaseData = responseData.getResponseDetail();
			mPurchaseFlg = true;
		}
		
	};
	
	
	/**
	 * Mirrors the purchase listener but writes the retry fields and always consumes
	 * mRetryPurchase.
	 */
	private NPResponseInterface mNPRetryResponseInterface = new NPResponseInterface() {
		@Override
		public void successResponse(NPHttpResponse result) {
			Log.i(TAG, "retry　successResponse");
			//取得成功
			mRetryStatus = 1;
			mRetryData = result.getResponseDetail();
			
			
			// 消費
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if(mHelper != null){
						Log.i("TAG", "consume sku : " + mRetryPurchase.getSku());
						mHelper.consumeAsync(mRetryPurchase, mConsumeFinishedListener);
					}else{
						Log.i("TAG","consumeAsync Failed! mHelper null");
					}
				}
			});
			
			
			// Like the purchase path, the flag is raised before the queued consume has run.
			mRetryFlg = true;
		}

		@Override
		public void errorResponse(NPHttpResponse result) {
			Log.i(TAG, "retry errorResponse");
			//失敗
			if(result.getVenusStatus() == NeptuneConstants.VENUS_MAINTENANCE){
				//メンテ
				mRetryStatus = NeptuneConstants.REQUEST_STATE_SERVER_MAINTENANCE;
			} else if(result.getVenusStatus() == NeptuneConstants.REQUEST_STATE_SERVER_NOTIFICATION_FAILED){
				//サーバー通知失敗
				mRetryStatus = NeptuneConstants.REQUEST_STATE_SERVER_NOTIFICATION_FAILED;
			} else {
				//その他のVenusエラー
				mRetryStatus = NeptuneConstants.REQUEST_STATE_ERROR_OTHER;
			}
			mRetryData = result.getResponseDetail();
			mRetryFlg = true;
		}
		
	};

	/************************************************************************
	 * ここから、各IAP値を参照するためのメソッド
	 ************************************************************************/
	public void setRequestItem(String sku){
		// Appends without removing duplicates; every later getItemDetails call queries the whole
		// list.
		mSkuList.add(sku);
	}

	//アイテムの詳細情報,getItemDetailsの実行完了フラグ
	public boolean getIsGetDetailsFinished() {
		return mGetDetailFlg;
	}

	//アイテムの詳細情報の取得STATE
	public int getDetailStatus() {
		return mGetDetailStatus;
	}

	//アイテムの詳細情報の値
	public String getItemDetailsInfo() {
		return mItemDetails;
	}
	//購入完了フラグ
	public boolean getIsPurchaseFinished(){
		// Read-once: it returns true once per server response to postServerRequest, then clears
		// the flag.
		if(mPurchaseFlg){
			mPurchaseFlg = false;
			return true;
		} else {
			return false;
		}
	}

	//購入STATE
	public int getPurchaseStatus(){
		// 0 means no result yet, 100 a local purchase success, 1 a server success, 400/402/405/406
		// a local failure and 441–443 a server error.
		return mPurchaseStatus;
	}

	// インアプ V3サポート確認
	public boolean getIsInAppBillingV3Support() {
		return mIsInAppBillingV3Support;
	}

	// サブスクリプションサポート確認
	public boolean getIsSubscriptionSupport() {
		return mIsSubscriptionSupport;
	}
	
	//Purchased情報
	public String getPurchasedInfo(){
		return mPurchaseData;
	}
	

	//リトライ完了FLG
	public boolean getIsRetryFinished() {
		// Read-once in the same way as getIsPurchaseFinished.
		boolean returnFlg = false;
		if (mRetryFlg) {
			returnFlg = mRetryFlg;
			mRetryFlg = false;
		}
		return returnFlg;
	}

	//リトライのSTATE
	public int getRetryStatus(){
		return mRetryStatus;
	}


	//リトライ情報
	public String getRetryInfo(){
		return mRetryData;
	}

	//サーバーに送るかないかフラグ
	public boolean getIsOauthFinished(){
		// Read-once: it returns true once per purchaseItem outcome. Afterwards, status 100 with a
		// non-empty getOauthInfo means a server post is due.
		if(mOauthFlg){
			mOauthFlg = false;
			return true;
		} else {
			return false;
		}
	}

	//購入情報
	public String getOauthInfo(){
		return mOauthParam;
	}

	//デストロイ処理
	public void purchaseDestroy() {
		// Needs init to have run; otherwise mHelper is null.
		mHelper.dispose();
	}
}
