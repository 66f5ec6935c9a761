/*
 * Holds app-wide constants: status codes reported to the caller, request codes, preference keys
 * and SQLite-related strings. InAppBillingController uses several of the purchase and
 * request-state codes, some by name and some as matching literal numbers.
 */
package jp.torrevia.neptune.constants;

/**
 * Neptuneアプリの固定変数を管理するクラス.
 */
public class NeptuneConstants {

	public static final String BACKKEY_MESSAGE = "アプリを終了しますか？";

	/** COLUMN TYPE */
	public static final int	FIELD_TYPE_NULL = 0;
	/**
	 * Column type tags run from 0 to 4 in the order null, integer, float, string, blob.
	 */
	public static final int FIELD_TYPE_INTEGER = 1;
	public static final int FIELD_TYPE_FLOAT = 2;
	public static final int FIELD_TYPE_STRING = 3;
	public static final int FIELD_TYPE_BLOB = 4;

	/** HTTPステータス */
	public static final int HTTP_CODE_OK = 200;

	/** アプリの種類 **/
	public static final String INSTALLED_APP_TWITTER = "com.twitter.android";

	/** ローカルプッシュのアクション */
	public static final String LOCAL_PUSH_ACTION = "jp.torrevia.neptune.intent.action.LOCALPUSH";
	/** 通知ID **/
	public static final int NOTIFICATION_ID = 1;

	/** 定数 */
	public static final int RESULT_ERROR = 2;
	/**
	 * InAppBillingController uses the same pair of values, as literals, for its item-detail
	 * status: 1 on success and 2 on failure.
	 */
	public static final int RESULT_OK = 1;

	/** 各処理のrequestcode */
	public static final int RC_TWITTER_OAUTH = 30001;
	public static final int RC_SELECT_GALLARY = 20001;
	/** In App BillingのRequest Code **/
	public static final int RC_IN_APP_BILLING = 10001;
	/** get Google Play Service Request Code **/
	public static final int RC_GOOGLE_PLAY_SERVICE = 9002;

	/** リクエストError時 **/
	public static final int VENUS_MAINTENANCE = 3;
	/**
	 * TWEET_SUCCESS and LOCATION_RETRIEVE_SUCCESS both equal HTTP_CODE_OK (200).
	 */
	public static final int TWEET_SUCCESS = 200;
	public static final int TWEET_FAILED = 402;
	public static final int LOCATION_RETRIEVE_SUCCESS = 200;
	public static final int LOCATION_RETRIEVE_FAILED = 401;
	/**
	 * InAppBillingController.purchaseItem writes 100, 400, 402, 405 and 406 as literal numbers, so
	 * changing one of these constants does not change what it reports.
	 */
	public static final int PURCHASE_STATE_ANDROID_PURCHASE_SUCCESS = 100;
	public static final int PURCHASE_STATE_NOT_ALLOWED = 400;
	public static final int PURCHASE_STATE_CANCEL = 402;
	/** 未完了の決済（所持済みアイテム）がある場合 **/
	public static final int PURCHASE_STATE_NOT_FINISHED_TRANSACTION = 405;
	/** Googleからエラーコードが返された場合 **/
	public static final int PURCHASE_STATE_GOOGLE_PLAY_FAILED = 406;
    /** 自サーバからのレスポンスエラー **/
	public static final int REQUEST_STATE_SERVER_MAINTENANCE = 442;
	/**
	 * The 441 code is also compared against the server's status in the billing response handlers,
	 * and on a match the same number is stored. VENUS_MAINTENANCE (3) maps to 442, and any other
	 * server error maps to 443.
	 */
	public static final int REQUEST_STATE_SERVER_NOTIFICATION_FAILED = 441;
	public static final int REQUEST_STATE_ERROR_OTHER = 443;

	/** 設定ファイル関連 */
	public static final String PREF_KEY = "neptune";
	/** Twitter認証情報 **/
	public static final String PREF_TWITTER_TOKEN = "pref_token";
	public static final String PREF_TWITTER_TOKEN_SECRET = "pref_token_secret";
	public static final String PREF_INAPP_RECORD_ID = "pref_recordId";
	public static final String SQLITE_PASSWORD = "neptune";

	public static final String SQLITE_RESPONSE_TYPE_XML = "xml";
	public static final String SQLITE_RESPONSE_TYPE_JSON = "json";
	public static final String SQLITE_SELECT_ARGS_SEPERATOR = ",";
	/**　GooglePlay 認証 **/
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 30001;
}
