/*
 * Bridges JSON-string calls from Unity to the Facebook SDK. Each public method parses its params
 * with parse, calls the SDK, and reports back through send. Login and dialog outcomes arrive
 * later, through mStatusCallback and DialogListener, not from the calling method. The activity is
 * kept in a static field set by init, and login, the dialogs, appEvent, publishInstall and
 * setLimitEventUsage all pass that field to the SDK, so init has to run before them. SDK and JSON
 * failures are caught and sent to Unity as "error" messages instead of being thrown.
 */
package jp.torrevia.neptune.plugin.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.torrevia.neptune.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook SDKのヘルパークラス。
 * NPFacebookの各呼び出しをSDKに渡し、結果をJSONでUnityの _facebookReceiver に送ります。
 * 送るJSONは {"method":呼び出し名, "result":"success"/"cancel"/"error", ...SDKが返した値} です。
 *
 */
public class NPFacebookHelper {
	// ログ用のタグ
	private static final String TAG = NPFacebookHelper.class.getSimpleName();
	// Unity側の受け取りオブジェクト
	private static final String RECEIVER = "_facebookReceiver";

	// アクティビティ（initで渡されたもの）
	private static Activity mActivity = null;
	// 最新のインテント（ディープリンク用）
	private static Intent mIntent = null;

	/**
	 * セッションの状態変化を受け取るコールバック（ログイン結果）
	 */
	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		// The state is checked before the exception, so an opened session reports success even if
		// an exception is also passed.
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened()) {
				JSONObject result = result("login", "success");
				put(result, "accessToken", session.getAccessToken());
				// The granted permissions are sent as a JSON array built from the session's list.
				put(result, "permissions", new JSONArray(session.getPermissions()));
				send(result);
			} else if (exception instanceof FacebookOperationCanceledException) {
				// Must stay ahead of the generic exception branch, which would otherwise report a
				// cancellation as "error".
				send(put(result("login", "cancel"), "message", exception.getMessage()));
			} else if (exception != null) {
				sendError("login", exception.getMessage());
			}
			// OPENINGやログアウトによるCLOSEDは送らない
		}
	};

	/**
	 * 初期化
	 * @param params {"appId":アプリID}
	 * @param activity アクティビティ
	 */
	public void init(String params, Activity activity) {
		// Stored before parsing, so the activity is kept even when params is not JSON and init
		// returns early.
		mActivity = activity;
		JSONObject json = parse("init", params);
		if (json == null) {
			return;
		}
		// 省略時はSDKの既定（マニフェスト）に任せる
		String appId = json.optString("appId");
		if (!StringUtils.isEmpty(appId)) {
			Settings.setApplicationId(appId);
		}
		send(result("init", "success"));
	}

	/**
	 * ログイン
	 * @param params {"permissions":"カンマ区切りのパーミッション"}
	 */
	public void login(String params) {
		JSONObject json = parse("login", params);
		if (json == null) {
			return;
		}
		List<String> permissions = new ArrayList<String>();
		// Splits on commas, trims each piece and drops blank ones. For example, "email,
		// ,user_friends" gives [email, user_friends], and a missing key gives an empty list.
		for (String permission : json.optString("permissions").split(",")) {
			if (permission.trim().length() > 0) {
				permissions.add(permission.trim());
			}
		}
		// Only errors thrown while starting the login are caught here.
		try {
			// 結果は mStatusCallback に届く
			Session.openActiveSession(mActivity, true, permissions, mStatusCallback);
		} catch (FacebookException e) {
			sendError("login", e.getMessage());
		}
	}

	/**
	 * ログアウト
	 * @param params 使用しない
	 */
	public void logout(String params) {
		// Success is sent even when there is no active session, so calling logout twice is
		// harmless.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		send(result("logout", "success"));
	}

	/**
	 * フィードダイアログ
	 * @param params ダイアログのパラメータ（すべてのキーを渡す）
	 */
	public void feedRequest(String params) {
		// parse has already sent an error when it returns null, and openSession then returns null
		// without sending a second one.
		JSONObject json = parse("feedRequest", params);
		Session session = openSession("feedRequest", json);
		if (session == null) {
			return;
		}
		try {
			// Every key in params goes to the dialog as a string. The listener counts the result
			// as success only when post_id is present.
			new WebDialog.FeedDialogBuilder(mActivity, session, toBundle(json))
					.setOnCompleteListener(new DialogListener("feedRequest", "post_id"))
					.build().show();
		} catch (FacebookException e) {
			sendError("feedRequest", e.getMessage());
		}
	}

	/**
	 * アプリリクエストダイアログ
	 * @param params ダイアログのパラメータ（すべてのキーを渡す）
	 */
	public void appRequest(String params) {
		JSONObject json = parse("appRequest", params);
		Session session = openSession("appRequest", json);
		if (session == null) {
			return;
		}
		try {
			// Same flow as feedRequest, but here success requires a "request" value in the result.
			new WebDialog.RequestsDialogBuilder(mActivity, session, toBundle(json))
					.setOnCompleteListener(new DialogListener("appRequest", "request"))
					.build().show();
		} catch (FacebookException e) {
			sendError("appRequest", e.getMessage());
		}
	}

	/**
	 * アプリイベントの送信
	 * @param params {"eventName":イベント名, "valueToSum":数値（省略可）, その他:イベントのパラメータ}
	 */
	public void appEvent(String params) {
		JSONObject json = parse("appEvent", params);
		if (json == null) {
			return;
		}
		String eventName = json.optString("eventName");
		if (StringUtils.isEmpty(eventName)) {
			sendError("appEvent", "eventName is required");
			return;
		}
		try {
			// eventName and valueToSum are left out, so only the remaining keys reach the SDK as
			// event parameters.
			Bundle parameters = toBundle(json, "eventName", "valueToSum");
			AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
			// has only checks that the key exists. getDouble then converts a number or a numeric
			// string such as "2.5", and throws JSONException otherwise, which becomes the
			// valueToSum error below.
			if (json.has("valueToSum")) {
				logger.logEvent(eventName, json.getDouble("valueToSum"), parameters);
			} else {
				logger.logEvent(eventName, parameters);
			}
			send(result("appEvent", "success"));
		} catch (JSONException e) {
			sendError("appEvent", "valueToSum is not a number");
		} catch (FacebookException e) {
			sendError("appEvent", e.getMessage());
		}
	}

	/**
	 * インストールの通知（アプリの起動を記録）
	 * @param params {"appId":アプリID}
	 */
	public void publishInstall(String params) {
		JSONObject json = parse("publishInstall", params);
		if (json == null) {
			return;
		}
		try {
			AppEventsLogger.activateApp(mActivity, json.optString("appId"));
			send(result("publishInstall", "success"));
		} catch (FacebookException e) {
			sendError("publishInstall", e.getMessage());
		}
	}

	/**
	 * イベントとデータの利用制限
	 * @param params {"limit":true/false}
	 */
	public void setLimitEventUsage(String params) {
		JSONObject json = parse("setLimitEventUsage", params);
		if (json == null) {
			return;
		}
		// A missing limit key reads as false, which turns the limit off.
		Settings.setLimitEventAndDataUsage(mActivity, json.optBoolean("limit"));
		send(result("setLimitEventUsage", "success"));
	}

	/**
	 * ディープリンクを返します。
	 * 最新のインテント（なければ起動時のインテント）のURI、ない場合は空文字を送ります。
	 * @param params 使用しない
	 */
	public static void getDeepLink(String params) {
		// If init has not run, the launch intent is taken from Unity's current activity instead of
		// the stored one.
		Intent intent = mIntent;
		Activity activity = mActivity != null ? mActivity : UnityPlayer.currentActivity;
		if (intent == null && activity != null) {
			intent = activity.getIntent();
		}
		Uri uri = intent != null ? intent.getData() : null;
		send(put(result("getDeepLink", "success"), "url", uri != null ? uri.toString() : ""));
	}

	/**
	 * 最新のインテントを保持します（onNewIntentから呼ばれる）。
	 * @param intent インテント
	 */
	public static void SetIntent(Intent intent) {
		mIntent = intent;
	}

	/**
	 * アクティビティの結果をアクティブなセッションに渡します。
	 * 他のリクエストコードの結果はセッションが無視します。
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without an active session the result is dropped. The activity falls back to Unity's
		// current one when init has not stored one.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(mActivity != null ? mActivity : UnityPlayer.currentActivity,
					requestCode, resultCode, data);
		}
	}

	/**
	 * ダイアログの結果を送るリスナ
	 */
	private static class DialogListener implements WebDialog.OnCompleteListener {
		private final String mMethod;
		// 成功時に返るIDのキー（ない場合はキャンセル）
		private final String mIdKey;

		DialogListener(String method, String idKey) {
			mMethod = method;
			mIdKey = idKey;
		}

		@Override
		public void onComplete(Bundle values, FacebookException error) {
			// Order matters: cancellation, then any other error, then a missing id value (treated
			// as the user closing the dialog), and only then success.
			if (error instanceof FacebookOperationCanceledException) {
				send(put(result(mMethod, "cancel"), "message", error.getMessage()));
			} else if (error != null) {
				sendError(mMethod, error.getMessage());
			} else if (values == null || values.getString(mIdKey) == null) {
				send(result(mMethod, "cancel"));
			} else {
				JSONObject result = result(mMethod, "success");
				// Every returned value is copied as text through String.valueOf, so Unity gets the
				// id along with any other fields the dialog returned.
				for (String key : values.keySet()) {
					put(result, key, String.valueOf(values.get(key)));
				}
				send(result);
			}
		}
	}

	/**
	 * 開いているセッションを返します。ない場合（未ログイン）やパラメータが不正な場合はエラーを送ってnullを返します。
	 */
	private static Session openSession(String method, JSONObject json) {
		if (json == null) {
			return null;
		}
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			sendError(method, "not logged in");
			return null;
		}
		return session;
	}

	/**
	 * パラメータのJSONを解析します。JSONでない場合はエラーを送ってnullを返します。
	 */
	private static JSONObject parse(String method, String params) {
		try {
			// A null params becomes an empty string, which JSONObject rejects. Null is therefore
			// reported as a parse error instead of throwing NullPointerException.
			return new JSONObject(params == null ? "" : params);
		} catch (JSONException e) {
			Log.i(TAG, "Parse Error :" + params);
			sendError(method, "params is not JSON: " + params);
			return null;
		}
	}

	/**
	 * JSONのキーをBundleの文字列にします（除くキーは除外）。
	 */
	private static Bundle toBundle(JSONObject json, String... excluded) {
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// A key equal to any excluded name is skipped; with no excluded names, every key is
			// copied. optString turns numbers and booleans into their string form.
			boolean skip = false;
			for (String ex : excluded) {
				skip |= key.equals(ex);
			}
			if (!skip) {
				bundle.putString(key, json.optString(key));
			}
		}
		return bundle;
	}

	/**
	 * Every message starts with method and result, and callers add further keys with put.
	 */
	private static JSONObject result(String method, String result) {
		JSONObject json = new JSONObject();
		put(json, "method", method);
		put(json, "result", result);
		return json;
	}

	/**
	 * Returns the same object so calls can be chained. A JSONException is only logged, and the key
	 * is left unset.
	 */
	private static JSONObject put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			Log.i(TAG, "JSON Error :" + key);
		}
		return json;
	}

	private static void sendError(String method, String message) {
		send(put(result(method, "error"), "message", message));
	}

	private static void send(JSONObject json) {
		// Unity側のReceiverメソッドを呼ぶ
		UnityPlayer.UnitySendMessage(RECEIVER, "receiver", json.toString());
	}
}
