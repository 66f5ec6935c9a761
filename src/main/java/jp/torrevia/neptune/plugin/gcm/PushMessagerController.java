package jp.torrevia.neptune.plugin.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.task.NPTaskBase;
import jp.torrevia.neptune.task.PushServerPostTask;
import jp.torrevia.neptune.task.response.NPHttpResponse;
import jp.torrevia.neptune.utils.StringUtils;

/**
 * PushMessagerController.
 */
public class PushMessagerController {
	// ---------- 定数  ---------------------
	private static String TAG = PushMessagerController.class.getSimpleName();
	/**
	 * Unused in this class and the same value as GCMIntentService.NOTIFICATION_ID.
	 */
	public static final int NOTIFICATION_ID = 1;
	/** プロパティキー：アプリバージョン */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/** プロパティキー：AndroidからPUSHメッセージを受信する際に必要 */
	private static final String PROPERTY_REG_ID = "registration_id";
	
	// ---------------------------------------
	// プロパティ
	// ---------------------------------------
	private Activity mActivity;
	/**
	 * Becomes true in registerInBackground, after mOauthParam is set, or with it unchanged when
	 * the registration failed.
	 */
	private volatile boolean mOauthFlg = false;
	private volatile String mOauthParam = "";
	/** OAuth必須項目1: サーバーURL */
	private String mServerUrl;
	/** OAuth必須項目2: 端末からプッシュメッセージを受信する際に利用する */
	private String mSenderId;
	/** OAuth必須項目: アクティビティ名 */
	private String mActivityId;
	/** OAuth必須項目: バージョンチェックに利用するパラメータ */
	private String mVerCheckParam;
	private boolean mSendServerStatus = false;
	private boolean mIsFinishSendServer = false;
	
	// ---------------------------------------
	// GCM変数
	// ---------------------------------------
	private GoogleCloudMessaging gcm;
    private String regid;
    
	public PushMessagerController(){
		
	}
	
	
	public void init(
			final String serverUrl, 
			final String senderId, 
			final String activityId, 
			final String verCheckParam, 
			final Activity activity) {
		
		// Only stores the values and does no network work. The other methods depend on these
		// fields being set first.
		mActivity = activity;
    					
    					mServerUrl = serverUrl;
    					mSenderId = senderId;
					    mActivityId = activityId;
					    mVerCheckParam = verCheckParam;
		
	}
	
	/**
	 * プッシュ通知の申請.<br>
	 * 
	 *  
	 */
	public void signUpPushNotification() {
		// Resets the server-post flags so a new sign-up is not reported as finished by an earlier
		// post.
		mSendServerStatus = false;
		mIsFinishSendServer = false;
		
		if (checkPlayServices()) {
        	gcm = GoogleCloudMessaging.getInstance(mActivity.getApplicationContext());
        	regid = getRegistrationId(mActivity.getApplicationContext());

        	// Builds the parameter with the stored ID; registers only when no usable one exists,
        	// that is, when none was saved or the app version has changed.
        	registerInBackground();
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
	
	}
	
	
	/**
	 * ローカルプッシュ通信
	 * 
	 * @param msg メッセージ
	 * @param time 何秒後か
	 * @param activity アクティビティ
	 */
	@SuppressLint("SimpleDateFormat")
	public void sendLocalMessage(String msg, int time, Activity activity) {
		Log.i(TAG, "sendLocalMessage");

		// 送信時刻のフォーマッタを作成
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// time秒後に飛ばしたいのでミリ秒に変換
		long sendTime = System.currentTimeMillis() + time * 1000L;
		// 時刻をフォーマット
		sdf.format(sendTime);
		
		PendingIntentManager intentManager = PendingIntentManager.getInstance();
		
		// Also records the intent in the manager, so cancelAllNotification can find it later.
		PendingIntent sender = intentManager.getPendingIntent(msg, activity);
		
		// 共通のAlarmManagerを取得
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// アラームの設定
		am.set(AlarmManager.RTC_WAKEUP, sendTime, sender);
	}
	
	public boolean getIsOauthFinished(){
		return  mOauthFlg; 
	}
	
	public String getOauthInfo(){
		return  mOauthParam; 
	}
	public boolean getIsFinishSendServer(){
		return mIsFinishSendServer;
	}
	public boolean getIsSendServerSuccess(){
		return mSendServerStatus;
	}
	
	
	
	/**
	 * サーバーへのPUSHサインアップリクエストを送信するメソッド
	 *  
	 */
	public void postServerRequest(String header) {
		// Sends whatever mOauthParam holds at the time of the call. It is "" unless
		// registerInBackground has finished first.
		PushServerPostTask postTask = new PushServerPostTask(mServerUrl, mOauthParam, header, mNPResponseInterface);
		postTask.execute();
	}
	
	/**
	 * Google Play Services Checker.
	 * 
	 * @return Google Play Services対応チェック
	 */
	private boolean checkPlayServices() {
		boolean checkResult = true; 
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        // Any result other than SUCCESS returns false. The recoverable case only adds a dialog.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity, 
                        NeptuneConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                checkResult = false;
            }
            checkResult = false;
        }
        return checkResult;
    }
	
	/**
     * デバイス登録を非同期に行う
     * <ul>
     * <li>デバイストークンと各種ステータスからサーバー送信用のパラメータを作成する
     * </ul>
     */
    private void registerInBackground() {
    	Log.i(TAG, "registerInBackground");
    	new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(mActivity.getApplicationContext());
					}
					// register blocks on the network, which is why it runs inside doInBackground.
					if (StringUtils.isEmpty(regid)) {
						regid = gcm.register(mSenderId);
					}
					msg = "Device registered, registration ID=" + regid;

					// Built by string concatenation with no escaping. mVerCheckParam is appended
					// as is, directly after the closing brace.
					String postParams = "activityList={"
							+ "\"" + mActivityId + "\":"
							+ "{"
							+ "\"osType\":2,"
							+ "\"osVersion\":\"" + Build.VERSION.RELEASE + "\","
							+ "\"deviceToken\":\"" + regid + "\""
							+ "}"
							+ "}"
							+ mVerCheckParam
							;
					
					// Replaces every '+' in the whole string, including any inside regid or
					// mVerCheckParam. For example, "a+b" becomes "a b".
					postParams = postParams.replaceAll("\\+", " ");
					mOauthParam = postParams;
					mOauthFlg = true;
					
					// The ID is saved only on success. After an IOException nothing is stored, the
					// sign-up is flagged finished and the method returns the message.
					storeRegistrationId(mActivity.getApplicationContext(), regid);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					mOauthFlg = true;
				}
				return msg;
			}

		}.execute(null, null, null);
    }
    
    /**
     * レジストレーションIDを取得する.<br>
     * <li>なければ空文字列
     * <li>アプリバージョンが変わっていたら空文字列 
     * @return レジストレーションID
     */
    private String getRegistrationId(Context context) {
    	// The preference file name comes from the class of the context. Reading and writing both
    	// pass the application context so they use the same file.
    	SharedPreferences prefs = context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		
		if (registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		
		return registrationId;
	}
	
	/**
	 * 現在の AppBuild Version を取得する
	 * @param context アプリコンテキスト
	 * @return AppBuild Version
	 */
	private static int getAppVersion(Context context) {
	    // Throws instead of returning a default, so a lookup failure stops registration.
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
    	SharedPreferences prefs = context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
    	int appVersion = getAppVersion(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(PROPERTY_REG_ID, regId);
    	editor.putInt(PROPERTY_APP_VERSION, appVersion);
    	// commit writes synchronously. Here it runs on the AsyncTask thread.
    	editor.commit();
    }
    
    
    public void cancelAllNotification() {
        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        PendingIntentManager intentManager = PendingIntentManager.getInstance();
    	List<PendingIntent> intentList = intentManager.getAllPendingIntent();
    	
    	// Cancels the alarms but leaves the entries in the manager, so a later call cancels them
    	// again.
    	for(PendingIntent intent : intentList){
	    	am.cancel(intent);
    	}
	}
	    
	    /**
	     * Both callbacks mark the post as finished. Only mSendServerStatus tells success from
	     * failure.
	     */
	    private NPTaskBase.NPResponseInterface mNPResponseInterface = new NPTaskBase.NPResponseInterface() {
			@Override
			public void successResponse(NPHttpResponse result) {
				Log.i(TAG, "successResponse");
				mSendServerStatus = true;
				mIsFinishSendServer = true;
			}
			@Override
			public void errorResponse(NPHttpResponse result) {
				Log.i(TAG, "errorResponse");
				mSendServerStatus = false;
				mIsFinishSendServer = true;
			}
		};
}
