/*
 * Manages Google Play games sign-in for an activity by connecting the requested clients one at a
 * time. Three bitmasks hold the state: the clients requested in setup, those connected and the one
 * currently connecting. connectNextClient picks the first pending client, games before app state,
 * and declares sign-in once none remain. onConnected adds the connecting bit and chains on to the
 * next client. onConnectionFailed either starts the resolution screen, whose result returns
 * through onActivityResult with RC_RESOLVE, or gives up by disconnecting everything and reporting
 * failure. setup must run before onStart or any sign-in call, because the clients are created
 * there.
 */
package jp.torrevia.neptune.helper.game;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;

import jp.torrevia.neptune.constants.NeptuneConstants;

/**
 * Google Play ゲームサービスのサインインを管理するヘルパークラス。
 * setup で選んだクライアント（ゲーム、アプリステート）を一つずつ接続し、すべて接続できたら
 * リスナに onSignInSucceeded を伝えます。解決手段のある接続失敗（サインイン画面など）は
 * その画面を起動し、結果は onActivityResult で受け取ります。解決手段のない失敗は
 * onSignInFailed になります。
 */
public class GameHelper implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * サインイン結果のリスナ
     */
    public interface GameHelperListener {
        /** サインインに失敗した、またはユーザーがキャンセルした */
        void onSignInFailed();

        /** 選んだすべてのクライアントが接続された */
        void onSignInSucceeded();
    }

    /** クライアントのビットマスク。2 (Google+) に当たるクライアントはないので無視します。 */
    public static final int CLIENT_NONE = 0x00;
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_APPSTATE = 0x04;
    /**
     * Equals 0x05 and is used to mask the value passed to setup.
     */
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_APPSTATE;

    /**
     * サインイン画面（接続失敗の解決）のリクエストコード。MainActivity はすべての結果を
     * 各ハンドラに渡すので、他のコード（9002, 10001, 20001, 30001）と重ならない値にします。
     */
    static final int RC_RESOLVE = 9001;

    /**
     * Replaced on each onStart. Used to build the clients in setup and to launch the resolution
     * screen.
     */
    private Activity mActivity;
    private GameHelperListener mListener = null;

    private boolean mDebugLog = false;
    private String mDebugTag = "GameHelper";

    /**
     * Stays null unless the client was requested in setup.
     */
    private GamesClient mGamesClient = null;
    private AppStateClient mAppStateClient = null;

    /** setup で求められたクライアント */
    private int mRequestedClients = CLIENT_NONE;
    /** 接続済みのクライアント */
    private int mConnectedClients = CLIENT_NONE;
    /** いま接続中のクライアント（なければ CLIENT_NONE） */
    private int mClientCurrentlyConnecting = CLIENT_NONE;

    /**
     * True only after connectNextClient finds nothing pending. Disconnecting, reconnecting and
     * onDisconnected clear it.
     */
    private boolean mSignedIn = false;
    /** サインイン画面の結果待ち */
    private boolean mExpectingResolution = false;

    public GameHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * デバッグログの出力を設定します。
     */
    public void enableDebugLog(boolean enabled, String tag) {
        mDebugLog = enabled;
        mDebugTag = tag;
    }

    /**
     * リスナと使うクライアントを設定し、クライアントを作成します。
     * @param listener サインイン結果のリスナ
     * @param clients CLIENT_GAMES, CLIENT_APPSTATE のビットマスク
     */
    public void setup(GameHelperListener listener, int clients) {
        mListener = listener;
        // Unknown bits are dropped, so 0x07 becomes 0x05.
        mRequestedClients = clients & CLIENT_ALL;
        debugLog("setup: clients " + mRequestedClients);

        if ((mRequestedClients & CLIENT_GAMES) != 0) {
            // The helper is both connection callback and failure listener, so both outcomes arrive
            // at onConnected or onConnectionFailed here.
            mGamesClient = new GamesClient.Builder(mActivity, this, this).create();
        }
        if ((mRequestedClients & CLIENT_APPSTATE) != 0) {
            mAppStateClient = new AppStateClient.Builder(mActivity, this, this).create();
        }
    }

    public GamesClient getGamesClient() {
        return mGamesClient;
    }

    public AppStateClient getAppStateClient() {
        return mAppStateClient;
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    /**
     * Activity の onStart から呼びます。クライアントを接続します。
     * サインイン画面の結果待ちの間は接続せず、onActivityResult を待ちます。
     */
    public void onStart(Activity activity) {
        mActivity = activity;
        // Reconnecting is left to onActivityResult, which clears this flag first.
        if (mExpectingResolution) {
            debugLog("onStart: waiting for the sign-in result");
            return;
        }
        connectClients();
    }

    /**
     * Activity の onStop から呼びます。すべてのクライアントを切断します。
     */
    public void onStop() {
        debugLog("onStop: disconnecting clients");
        // Also clears the connected and connecting bits, so the next onStart begins again with the
        // first client.
        disconnectClients();
    }

    /**
     * Google Play Services が使えるか確認します。ユーザーが直せるエラーならそのダイアログを表示します。
     * @return 使えるなら true
     */
    public boolean checkPlayServices() {
        // Both recoverable and unsupported results return false. The dialog uses
        // PLAY_SERVICES_RESOLUTION_REQUEST, which onActivityResult here ignores because it is not
        // RC_RESOLVE.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
                    NeptuneConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            debugLog("This device is not supported.");
        }
        return false;
    }

    /**
     * ユーザー操作によるサインイン。サインイン済みなら成功をそのまま伝え、
     * 接続中や画面の結果待ちなら何もしません。
     */
    public void beginUserInitiatedSignIn() {
        if (mSignedIn) {
            debugLog("beginUserInitiatedSignIn: already signed in");
            // If already signed in, the listener is told of success again, synchronously.
            notifyListener(true);
            return;
        }
        if (mClientCurrentlyConnecting != CLIENT_NONE || mExpectingResolution) {
            debugLog("beginUserInitiatedSignIn: sign-in already in progress");
            return;
        }
        connectClients();
    }

    /**
     * サインアウトしてすべてのクライアントを切断します。
     */
    public void signOut() {
        // Only the games client is signed out, and only while it is connected. Then every client
        // is disconnected.
        if (mGamesClient != null && mGamesClient.isConnected()) {
            debugLog("signOut: signing out from games");
            mGamesClient.signOut();
        }
        disconnectClients();
    }

    /**
     * 指定したクライアントをつなぎ直します。すべて接続されるとまた onSignInSucceeded が届きます。
     * @param clients CLIENT_GAMES, CLIENT_APPSTATE のビットマスク
     */
    public void reconnectClients(int clients) {
        // The target is limited to the requested clients, so clients never created are never
        // touched. For example, requested 0x05 and clients 0x01 give target 0x01: games is
        // reconnected while app state stays connected, and success is reported again.
        int target = clients & mRequestedClients;
        debugLog("reconnectClients: " + target);
        if ((target & CLIENT_GAMES) != 0) {
            mGamesClient.disconnect();
        }
        if ((target & CLIENT_APPSTATE) != 0) {
            mAppStateClient.disconnect();
        }
        // If the reconnected client was mid-connect, that state is dropped so it can be restarted.
        // If another client is mid-connect, its onConnected will chain on to this one.
        if ((mClientCurrentlyConnecting & target) != 0) {
            mClientCurrentlyConnecting = CLIENT_NONE;
        }
        mConnectedClients &= ~target;
        mSignedIn = false;
        if (mClientCurrentlyConnecting == CLIENT_NONE) {
            connectNextClient();
        }
    }

    /**
     * Activity の onActivityResult から呼びます。サインイン画面の結果だけを扱い、
     * RESULT_OK ならもう一度接続し、それ以外はサインイン失敗とします。
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Other request codes belong to other handlers, because MainActivity forwards every result
        // here.
        if (requestCode != RC_RESOLVE) {
            return;
        }
        mExpectingResolution = false;
        if (responseCode == Activity.RESULT_OK) {
            debugLog("onActivityResult: sign-in resolved, connecting again");
            connectClients();
        } else {
            debugLog("onActivityResult: sign-in not resolved (" + responseCode + ")");
            // A cancelled or failed sign-in screen disconnects everything and reports failure.
            giveUp();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // A callback that arrives when no client is connecting is ignored, for example after
        // reconnectClients has cleared that state.
        if (mClientCurrentlyConnecting == CLIENT_NONE) {
            return;
        }
        debugLog("onConnected: client " + mClientCurrentlyConnecting);
        mConnectedClients |= mClientCurrentlyConnecting;
        mClientCurrentlyConnecting = CLIENT_NONE;
        connectNextClient();
    }

    @Override
    public void onDisconnected() {
        debugLog("onDisconnected");
        // One client's disconnect clears all connected bits and the signed-in flag, and the
        // listener is not told.
        mConnectedClients = CLIENT_NONE;
        mSignedIn = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("onConnectionFailed: " + result);
        mClientCurrentlyConnecting = CLIENT_NONE;
        if (!result.hasResolution()) {
            giveUp();
            return;
        }
        // A second failure while a resolution screen is already open is ignored; its result will
        // reconnect.
        if (mExpectingResolution) {
            return;
        }
        // Set before the screen starts, so an onStart during the screen does not try to connect.
        mExpectingResolution = true;
        try {
            result.startResolutionForResult(mActivity, RC_RESOLVE);
        } catch (IntentSender.SendIntentException e) {
            Log.e(mDebugTag, "could not start the sign-in resolution", e);
            mExpectingResolution = false;
            giveUp();
        }
    }

    /** まだ接続されていないクライアントの接続を始めます。 */
    private void connectClients() {
        // Prevents two clients from connecting at once.
        if (mClientCurrentlyConnecting != CLIENT_NONE) {
            return;
        }
        connectNextClient();
    }

    /** 未接続のクライアントを一つ接続します。残りがなければサインイン成功です。 */
    private void connectNextClient() {
        // For example, requested 0x05 and connected 0x01 give pending 0x04, so the app state
        // client connects next.
        int pending = mRequestedClients & ~mConnectedClients;
        if ((pending & CLIENT_GAMES) != 0) {
            mClientCurrentlyConnecting = CLIENT_GAMES;
            mGamesClient.connect();
        } else if ((pending & CLIENT_APPSTATE) != 0) {
            mClientCurrentlyConnecting = CLIENT_APPSTATE;
            mAppStateClient.connect();
        } else {
            debugLog("all clients connected");
            mSignedIn = true;
            notifyListener(true);
        }
    }

    private void disconnectClients() {
        if (mGamesClient != null) {
            mGamesClient.disconnect();
        }
        if (mAppStateClient != null) {
            mAppStateClient.disconnect();
        }
        mConnectedClients = CLIENT_NONE;
        mClientCurrentlyConnecting = CLIENT_NONE;
        mSignedIn = false;
    }

    /** サインインをあきらめ、クライアントを切断して失敗を伝えます。 */
    private void giveUp() {
        // Disconnecting before notifying lets the listener call beginUserInitiatedSignIn again
        // from a clean state.
        disconnectClients();
        notifyListener(false);
    }

    private void notifyListener(boolean success) {
        // With no listener, results are dropped silently.
        if (mListener == null) {
            return;
        }
        if (success) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(mDebugTag, "GameHelper: " + message);
        }
    }
}
