/*
 * Hosts the Unity player and connects it to Play Games sign-in, achievements, leaderboards and
 * cloud state, OBB expansion downloads, the advertising ID, and activity results for billing,
 * Facebook, gallery and Twitter helpers. onCreate registers the activity, builds GameHelper and
 * starts the advertising ID lookup, and onStart and onStop forward to GameHelper. Achievements and
 * leaderboards are loaded into lists on each successful sign-in and are served later as JSON
 * strings. Reading cloud state is polled: getStateFromCloud resets mStateData and mLoadFlg, the
 * callback fills them, and the caller checks getIsStateDataFinish before calling
 * getStateDataWhenFinish. Most game actions run only when signed in; otherwise they begin
 * user-initiated sign-in and skip the action.
 */
package jp.torrevia.neptune;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.helper.game.GameHelper;
import jp.torrevia.neptune.plugin.billing.NPInAppBilling;
import jp.torrevia.neptune.plugin.etc.NPDevice;
import jp.torrevia.neptune.plugin.etc.NPGallary;
import jp.torrevia.neptune.plugin.facebook.NPFacebookHelper;
import jp.torrevia.neptune.plugin.twitter.TwitterHelper;
import jp.torrevia.neptune.utils.GeneralActivityManager;
import jp.torrevia.neptune.utils.NPCallable;
import jp.torrevia.neptune.utils.NPObbDownloaderActivity;

import net.arnx.jsonic.JSON;

import org.apache.commons.io.FileUtils;

public class MainActivity extends UnityPlayerActivity implements GameHelper.GameHelperListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; stays null until the background lookup in
     * getAdvertisingId finishes, and getGuid maps null to an empty string.
     */
    private static String adId = null;

    private GameHelper mGameHelper = null;

    /**
     * True here, so onCreate always turns on GameHelper debug logging under mDebugTag unless this
     * is changed.
     */
    private boolean mDebugLog = true;
    protected String mDebugTag = "Neptune";

    /**
     * Filled only by loadAchievements and loadLeaderBoards after sign-in; a read through the load
     * methods before that callback runs sees an empty list.
     */
    private List<Achievement> mAchievementList = new ArrayList<Achievement>();
    private List<Leaderboard> mLeaderBoardList = new ArrayList<Leaderboard>();
    /**
     * mStateData holds the last cloud state string and mLoadFlg marks that the current
     * getStateFromCloud request has ended; both are reset at the start of each request.
     */
    private String mStateData = "";
    private boolean mLoadFlg = false;

    private Intent obbDownloadIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Paired with removeActivity in onDestroy, so the manager holds this activity only while
        // it exists.
        GeneralActivityManager.addActivity(this);

        Log.i(TAG,"obbDownloadIntent finish");

        mGameHelper = new GameHelper(this);
        if (mDebugLog) {
            mGameHelper.enableDebugLog(mDebugLog, mDebugTag);
        }
        // Must run in onCreate, before onStart hands this activity to mGameHelper.onStart.
        mGameHelper.setup(this, 7);

        // Asynchronous; getGuid returns an empty string until the lookup completes.
        getAdvertisingId(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        mGameHelper.onStart(this);

        mGameHelper.checkPlayServices();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGameHelper.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        GeneralActivityManager.removeActivity(this);
    }

    // Facebook機能
    @Override
    public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      NPFacebookHelper.SetIntent(intent);
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {

        super.onActivityResult(request, response, data);
        // The request code is not checked here, so every result goes to GameHelper and to each
        // helper below in turn, including results meant for another one.
        if (mGameHelper != null) {
            mGameHelper.onActivityResult(request, response, data);
        }

        NPInAppBilling.onActivityResult(request, response, data);

        // Facebook機能
        NPFacebookHelper.onActivityResult(request, response, data);

        NPGallary.onActivityResult(request, response, data);

        // Twitter
        TwitterHelper.onActivityResult(request, response, data,this);

    }

    /**
     * OBBダウンロードインテントを開始します。
     */
    public void startDownloadObb( String filePath ) {

        Log.i(TAG, "startDownloadObb");

        // For example, version code 12 and package jp.torrevia.neptune give
        // "main.12.jp.torrevia.neptune.obb".
        String obbFileName = "main." + NPDevice.getVersionCode(this) + "." + getApplicationContext().getPackageName() +".obb";
        Log.i(TAG, obbFileName );

        // filePath is joined without a separator, so it must end with a slash for this path to be
        // well formed.
        String downLoadPath = filePath + "asset/android/Obb/" + obbFileName;
        Log.i(TAG, downLoadPath );

        // Standard expansion file location on external storage:
        // /Android/obb/<package>/<obbFileName>.
        String obbFilePath  = Environment.getExternalStorageDirectory().toString()
                + "/Android/obb/" + getPackageName() + "/" + obbFileName;

        // 空のファイルは削除
        if(NPObbDownloaderActivity.isFileExist(obbFilePath) &&
                NPObbDownloaderActivity.isFileEmpty(obbFilePath)){
            NPObbDownloaderActivity.fileDelete(obbFilePath);
        }

        if(NPObbDownloaderActivity.isFileExist(obbFilePath)){
            Log.i(TAG, "obb file exist" );
            // Tells the Unity object ObbManager through OnObbSetuped, with an empty argument, that
            // the file is ready, and skips the downloader.
            UnityPlayer.UnitySendMessage("ObbManager", "OnObbSetuped", ""); // obbの設定が終わったと伝える

            return;
        }else{
            Log.i(TAG, "obb file not exist" );
        }

        Log.i("MainActivity", "obbDownloadIntent" );

        // obbフォルダの中身全て削除
        final File downloadFolder = new File( Environment.getExternalStorageDirectory().toString()
                + "/Android/obb/" + getPackageName() + "/");

        // Removes the whole package OBB folder, including files from other version codes, before
        // downloading; an IOException is only logged and the download still starts.
        if (downloadFolder.isDirectory() == true) {
            try {
                FileUtils.deleteDirectory(downloadFolder);
            } catch (IOException e) {
                Log.i(TAG, "Old obb file remove" );
            }
        }

        // NPObbDownloaderActivity receives the file name and source path through the extras
        // "obbFileName" and "downloadPath".
        obbDownloadIntent = new Intent(MainActivity.this, NPObbDownloaderActivity.class);
        obbDownloadIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        obbDownloadIntent.putExtra("obbFileName", obbFileName);
        obbDownloadIntent.putExtra("downloadPath", downLoadPath);

        MainActivity.this.startActivity(obbDownloadIntent);
    }


    /** GPGS signIn */
    @NPCallable
    public void signIn() {
        mGameHelper.beginUserInitiatedSignIn();
    }

    /**
     * サインアウト
     */
    protected void signOut() {
        mGameHelper.signOut();
    }

    /**
     * ランキング一覧表示
     */
    @NPCallable
    public void showLeaderboards() {
        if (mGameHelper.isSignedIn()) {

            // The result returns through onActivityResult with this request code, which forwards
            // it to GameHelper.
            startActivityForResult(mGameHelper.getGamesClient().getAllLeaderboardsIntent(), NeptuneConstants.RC_GOOGLE_PLAY_SERVICE);
        } else {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * 特定のランキング画面表示
     */
    @NPCallable
    public void showLeaderBoardsFromId(
            String leaderboardId) {
        if (mGameHelper.isSignedIn()) {
            startActivityForResult(mGameHelper.getGamesClient().getLeaderboardIntent(leaderboardId), NeptuneConstants.RC_GOOGLE_PLAY_SERVICE);
        } else {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * ランキング一覧取得
     */
    @NPCallable
    public String loadAllLeaderboardMetadata() {
        // Encodes whatever the last sign-in load put in the list, so it is empty until that load's
        // callback has run.
        return JSON.encode(mLeaderBoardList);
    }

    /**
     * スコア送信
     * @param leaderboardId サブミットデータ
     * @param score サブミットデータ
     */
    @NPCallable
    public void submitScore(String leaderboardId,long score) {

        if (mGameHelper.isSignedIn()) {
            // The outcome is only logged; the caller gets no success or failure signal.
            mGameHelper.getGamesClient().submitScoreImmediate(
                    new OnScoreSubmittedListener() {

                        @Override
                        public void onScoreSubmitted(int statusCode, SubmitScoreResult result) {
                            if (statusCode == GamesClient.STATUS_OK) {
                                Log.i(MainActivity.TAG, "SubmitScore success");
                            } else {
                                Log.i(MainActivity.TAG, "SubmitScore failed with code " + statusCode);
                            }
                        }
                    }, leaderboardId, score);
        } else {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * ランキング情報の読み込み
     */
    private void loadLeaderBoards() {

        // Cleared before each request, so a load after a later sign-in replaces the entries rather
        // than adding duplicates.
        mLeaderBoardList.clear();

        mGameHelper.getGamesClient().loadLeaderboardMetadata(
                new OnLeaderboardMetadataLoadedListener() {
                    @Override
                    public void onLeaderboardMetadataLoaded(int statusCode,
                                                            LeaderboardBuffer leaderBoards)
                    {

                        if (statusCode == GamesClient.STATUS_OK) {

                            // Copies each entry out of the buffer into the shared list when the
                            // callback runs, after this method has returned.
                            for (int a = 0; a < leaderBoards.getCount(); a++) {

                                mLeaderBoardList.add(leaderBoards.get(a));
                            }

                        } else {

                            // A status outside the cases below is logged as its number.
                            String result = String.valueOf(statusCode);

                            // Names are used only for the log line; no status is reported to the
                            // caller.
                            switch (statusCode) {
                                case 1:
                                    result = "STATUS_INTERNAL_ERROR";
                                    break;
                                case 7:
                                    result = "STATUS_LICENSE_CHECK_FAILED";
                                    break;
                                case 2:
                                    result = "STATUS_CLIENT_RECONNECT_REQUIRED";
                                    break;
                                case 3:
                                    result = "STATUS_NETWORK_ERROR_STALE_DATA";
                                    break;
                            }
                            Log.i(MainActivity.TAG, result);
                        }

                    }
                } , true);
    }

    /**
     * 実績画面表示
     */
    @NPCallable
    public void showAchievements() {
        if (mGameHelper.isSignedIn()) {
            startActivityForResult(mGameHelper.getGamesClient().getAchievementsIntent(), NeptuneConstants.RC_GOOGLE_PLAY_SERVICE);
        } else {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * 実績の解除
     * @param achievementId 実績ID
     */
    @NPCallable
    public void unlockAchievement(final String achievementId) {
        if (mGameHelper.isSignedIn()) {
            mGameHelper.getGamesClient().unlockAchievement(achievementId);
        } else {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * 実績の加算
     * @param achievementId 実績ID
     */
    @NPCallable
    public void incrementAchievement(String achievementId,int numSteps) {
        if (mGameHelper.isSignedIn()) {
            mGameHelper.getGamesClient().incrementAchievement(achievementId,numSteps);
        } else {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * 実績一覧取得
     */
    @NPCallable
    public String loadAllAchievementMetadata() {
        return JSON.encode(mAchievementList);
    }

    /**
     * 実績の公開
     * @param achievementId 実績ID
     */
    @NPCallable
    public void revealAchievementFromId(String achievementId) {
        if (mGameHelper.isSignedIn()) {
            mGameHelper.getGamesClient().revealAchievement(achievementId);
        } else {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * 実績の取得
     */
    private void loadAchievements() {

        // Cleared before each request so repeated sign-ins do not duplicate achievements.
        mAchievementList.clear();

        mGameHelper.getGamesClient().loadAchievements(
                new OnAchievementsLoadedListener() {
                    @Override
                    public void onAchievementsLoaded(int statusCode,
                                                     AchievementBuffer achievements)
                    {

                        if (statusCode == GamesClient.STATUS_OK) {
                            for (int a = 0; a < achievements.getCount(); a++) {

                                mAchievementList.add(achievements.get(a));
                            }
                        } else {

                            // A status outside the cases below is logged as its number.
                            String result = String.valueOf(statusCode);

                            // Unlike the leaderboard callback, this switch also names status 4.
                            switch (statusCode) {
                                case 1:
                                    result = "STATUS_INTERNAL_ERROR";
                                    break;
                                case 7:
                                    result = "STATUS_LICENSE_CHECK_FAILED";
                                    break;
                                case 2:
                                    result = "STATUS_CLIENT_RECONNECT_REQUIRED";
                                    break;
                                case 3:
                                    result = "STATUS_NETWORK_ERROR_STALE_DATA";
                                    break;
                                case 4:
                                    result = "STATUS_NETWORK_ERROR_NO_DATA";
                                    break;
                            }
                            Log.i(MainActivity.TAG, result);
                        }

                    }
                }, true);
    }

    /**
     * 指定のステートキーにデータを保存します。
     *
     * @param stateKey
     * @param data
     */
    @NPCallable
    public void saveStateToCloud(int stateKey, String data) {
        if (mGameHelper.isSignedIn()) {
            // Stored with the platform default charset; onStateLoaded decodes with new String,
            // which uses the same default, so the two must match.
            mGameHelper.getAppStateClient().updateState(stateKey, data.getBytes());
        } else {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * 指定のステートキーのデータを削除します。
     * @param stateKey
     */
    @NPCallable
    public void delStateToCloud(int stateKey) {
        if (mGameHelper.isSignedIn()) {
            // Writes null for this key; a later load treats null or empty data as deleted and
            // leaves mStateData empty.
            mGameHelper.getAppStateClient().updateState(stateKey, null);
        } else {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    /**
     * 指定のステートキーのデータを読み込みます。
     * @param stateKey
     */
    @NPCallable
    public void getStateFromCloud(final int stateKey) {
        // Reset first, so a poller never sees the previous request's flag or data as this
        // request's result.
        mLoadFlg = false;
        mStateData = "";
        if (!mGameHelper.isSignedIn()) {
            // Like the other actions this asks for sign-in; the load finishes with no data.
            mGameHelper.beginUserInitiatedSignIn();
            // Marks the request finished at once with empty data, so a poller stops waiting
            // instead of looping.
            mLoadFlg = true;
            return;
        }
        mGameHelper.getAppStateClient().loadState(new OnStateLoadedListener() {

            @Override
            public void onStateConflict(int stateKeyA, String resolvedVersion,
                                        byte[] localData, byte[] serverData) {
                // 競合時はサーバー側のデータを採用
                mGameHelper.getAppStateClient().resolveState(this, stateKeyA, resolvedVersion, serverData);
            }

            @Override
            public void onStateLoaded(int statusCode, int stateKeyA,
                                      byte[] localData) {
                // For null or empty data mStateData keeps the empty string set at the start of the
                // request.
                if (localData != null && localData.length != 0) {
                    String result = new String(localData);
                    mStateData = result;
                    Log.i(MainActivity.TAG,result);

                } else {
                    Log.i(MainActivity.TAG, "the data has been deleted." );
                }
                // Set before the status is checked, so a poller sees the request as finished even
                // on an error status, with whatever data arrived.
                mLoadFlg = true;
                switch (statusCode) {
                    case AppStateClient.STATUS_OK:

                        break;
                    case 2:
                        // Status 2 reconnects only the app state client; the load is not re-issued
                        // here, so the caller must call getStateFromCloud again.
                        mGameHelper.reconnectClients(GameHelper.CLIENT_APPSTATE);
                        break;
                    default:
                }
            }
        }, stateKey);
    }

    /**
     * ステートデータを返します。
     * @return データ
     */
    @NPCallable
    public String getStateDataWhenFinish(){
        // Meaningful once getIsStateDataFinish returns true; before that it returns the empty
        // string set when the request began.
        return mStateData;
    }

    /**
     * ステートデータ取得終了判定
     */
    @NPCallable
    public boolean getIsStateDataFinish(){
        Log.i(MainActivity.TAG,"mLoadFlg" + mLoadFlg);
        return mLoadFlg;
    }

    @Override
    public void onSignInFailed() {
        Log.i(TAG,"Sign In Failed");
    }

    @Override
    public void onSignInSucceeded() {
        Log.i(TAG,"Sign In Succeeded");
        // Both loads start on every successful sign-in, so the cached lists refresh each time.
        loadAchievements();
        loadLeaderBoards();
    }

    /**
     * 広告IDを返す
     */
    public String getGuid(){
        // Returns an empty string both while the lookup is pending and after it failed.
        if(adId != null) return adId;

        return "";
    }

    /**
     * 広告IDを取得
     * @param context
     */
    public void getAdvertisingId(Context context){
        // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs in
        // doInBackground and onPostExecute stores the result.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Any caught exception leaves this empty string, which is then stored in adId.
                String advertisingId = "";
                try {
                    advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
                return advertisingId;
            }

            @Override
            protected void onPostExecute(String result) {
                adId = result;
            }
        }.execute(null, null, null);
    }
}
