/*
 * Activity that downloads an OBB file with the system DownloadManager and moves it into the app's
 * Android/obb directory, showing a progress panel and a retry panel. onCreate reads the file name
 * and URL from the intent. onResume starts the download and registers a completion receiver, while
 * a background thread polls the download row to drive CustomProgressDialog. The receiver moves the
 * finished file, sends OnObbSetuped to Unity's ObbManager and finishes. The pending download id is
 * kept in SharedPreferences, so a second download is not enqueued while one is recorded, and
 * onPause cancels it and finishes all registered activities.
 */
package jp.torrevia.neptune.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class NPObbDownloaderActivity extends Activity {
    private static final String TAG =
            NPObbDownloaderActivity.class.getSimpleName();
    private DownloadManager manager;
    private CustomProgressDialog mProgressDialog = null;
    private CustomAlertDialog mDialog = null;
    private String obbFileName = "";
    private String downloadPath = "";
    private long mDownloadId = 0;
    /**
     * Read by the polling thread and written both by the UI thread and by that thread, hence
     * volatile. Clearing it ends the poll loop.
     */
    private volatile boolean downloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Registering lets GeneralActivityManager.finishAll close this activity; onDestroy removes
        // it again.
        GeneralActivityManager.addActivity(this);
        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // make the background transparent
        getWindow().getDecorView().setBackgroundColor(0);

        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Intent intent = getIntent();
        // obbFileName is both the DownloadManager destination name and the final name under
        // Android/obb; downloadPath is the URL to fetch.
        obbFileName = intent.getStringExtra("obbFileName");
        Log.i(TAG, obbFileName);
        downloadPath = intent.getStringExtra("downloadPath");
        Log.i(TAG, downloadPath);
    }

    public void startDownload() {
        // check the current download
        if (getDownloadId() == -1) {
            Log.i(TAG, "startDownload");
            String obbFilePath = Environment.getExternalStorageDirectory().
                    toString() + "/Android/obb/" + getPackageName() + "/" + obbFileName;
            String downloadsfilePath =
                    getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).
                            toString() + "/" + obbFileName;

            File obbDir = new File(Environment.getExternalStorageDirectory().
                    toString() + "/Android/obb/" + getPackageName());
            File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // Canonical-path checks reject a name that resolves outside either directory, such as
            // one containing ../ segments. In that case nothing is deleted or enqueued.
            if (!isWithin(obbDir, new File(obbFilePath))
                    || !isWithin(downloadsDir, new File(downloadsfilePath))) {
                Log.i(TAG, "invalid obbFileName");
                return;
            }

            // Old copies are removed first because FileUtils.moveFile later fails when the target
            // already exists.
            fileDelete(obbFilePath);
            fileDelete(downloadsfilePath);

            Uri uri = Uri.parse(downloadPath);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);

            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, obbFileName);

            // make sure the path manually exists
            request.setShowRunningNotification(false);
            File pathExternalDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            pathExternalDir.mkdirs();
            request.setShowRunningNotification(true);
            request.setVisibleInDownloadsUi(true);

            // The id is kept both in the field that the poller and receiver query and in
            // preferences. There it blocks another enqueue until resetDownload or deleteDownloadId
            // clears it.
            mDownloadId = manager.enqueue(request);
            setDownloadId(mDownloadId);
            downloading = true;

            progressDialogStart();
        }
    }

    /**
     * progressDialogStart
     * 進捗表示
     */
    private void progressDialogStart() {
        Log.i(TAG, "progressDialogStart");
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(this);
        }

        // Queries the DownloadManager row in a loop with no delay until downloading is cleared or
        // the activity is finishing. Progress is posted with runOnUiThread because the panel's
        // views may only change on the UI thread.
        Thread th = new Thread(new Runnable() {
            public void run() {
                while (downloading && !isFinishing()) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(mDownloadId);
                    final Cursor cursor = manager.query(q);

                    //ダウンロードが完成しているかチェック
                    if (cursor.moveToFirst()) {
                        long bytes_downloaded = cursor.getLong(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long bytes_total = cursor.getLong(cursor
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Success only stops polling; moving the file and messaging Unity
                            // happen in downloadReceiver.
                            downloading = false;
                        }

                        // The total is -1 until it is known.
                        final int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100l) / bytes_total) : 0;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // downloadError may have dismissed and cleared the panel before
                                // this runs.
                                if (mProgressDialog != null) {
                                    mProgressDialog.setProgress(dl_progress);
                                }
                            }
                        });
                    }

                    //カーソルを閉じる
                    cursor.close();
                }
            }
        });
        th.start();
    }

    /**
     * isFileExist
     * ファイルが存在するかチェック
     */
    public static Boolean isFileExist(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * isFileEmpty
     * ファイルが(ファイルサイズ 0byte)かチェック
     */
    public static Boolean isFileEmpty(String filePath) {
        File file = new File(filePath);
        return (file.length() == 0);
    }

    private static boolean isWithin(File baseDir, File file) {
        try {
            // Appending the separator means the directory itself, or a sibling such as obbX, does
            // not count as inside it. getCanonicalPath resolves .. segments and symbolic links
            // before the prefix test.
            String base = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public static void fileDelete(String filePath) {
        Log.i(TAG, "fileDelete");
        File file = new File(filePath);
        if (isFileExist(filePath)) {
            Log.i(TAG, "fileDelete start");
            // The result of delete is ignored, so a file that cannot be removed stays where it is
            // without any error.
            file.delete();
        } else {
            Log.i(TAG, "file not exist");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GeneralActivityManager.removeActivity(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The Back down event is never passed to the default handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // startDownload runs on every resume but only enqueues when no id is stored; the receiver
        // is then registered for completion broadcasts.
        startDownload();
        IntentFilter intentFilter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Leaving the screen cancels the download and clears its id, and it stops the poller.
        // Unless the activity is already finishing, it also finishes every registered activity,
        // this one included.
        unregisterReceiver(downloadReceiver);
        resetDownload();
        downloading = false;
        if (!isFinishing()) {
            GeneralActivityManager.finishAll();
        }
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive");
            DownloadManager.Query q = new DownloadManager.Query();
            // The broadcast's own download id is not read; the row for mDownloadId is queried
            // whichever download finished.
            q.setFilterById(mDownloadId);
            Cursor cursor = manager.query(q);
            if (cursor.moveToFirst()) {
                Log.i(TAG, "wduan cursor has next");
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                Log.d("status", Integer.toString(status));
                Log.d("reason", Integer.toString(reason));
                switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Log.i(TAG, " download STATUS_PAUSED");
                    break;
                case DownloadManager.STATUS_PENDING:
                    Log.i(TAG, " download STATUS_PENDING");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Log.i(TAG, " download STATUS_RUNNING");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.i(TAG, " download STATUS_SUCCESSFUL");
                    //ダウンロード成功
                    deleteDownloadId();

                    String filePath =
                            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).
                                    toString() + "/" + obbFileName;
                    File pathExternalDir = new File(filePath);

                    String moveFileDir = Environment.getExternalStorageDirectory().
                            toString() + "/Android/obb/" + context.getPackageName() + "/";
                    File movePathExternalDir = new File(moveFileDir);
                    movePathExternalDir.mkdirs();
                    File originalFile = new File(movePathExternalDir, obbFileName);
                    try {
                        // If no file exists at the requested name, the DownloadManager title
                        // column is used as the file name in the downloads directory instead.
                        if (!pathExternalDir.isFile()) {
                            String downloadFileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                            Log.i(TAG, "download file not exist!" + downloadFileName);
                            filePath =
                                    getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).
                                            toString() + "/" + downloadFileName;
                            pathExternalDir = new File(filePath);
                        } else {
                            Log.i(TAG, "download file is  exist!");
                        }

                        // Both paths are checked again because the title-based name comes from the
                        // download row rather than the intent.
                        if (!isWithin(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), pathExternalDir)
                                || !isWithin(movePathExternalDir, originalFile)) {
                            throw new IOException("file outside of target directory");
                        }

                        // moveFile copies and deletes when a rename is not possible, and throws if
                        // the target exists. Any IOException shows the retry panel and leaves the
                        // switch case.
                        FileUtils.moveFile(pathExternalDir, originalFile);
                    } catch (IOException e) {
                        Log.i(TAG, "moveFile Exception");
                        downloadError();
                        e.printStackTrace();
                        break;
                    }

                    String action = intent.getAction();
                    int res = action.indexOf("DOWNLOAD_COMPLETE");

                    if (res != -1) {
                        Log.i(TAG, "Unity SendMessage");
                        downloadSuccess();
                        // After finish, onPause sees isFinishing, so it skips finishAll, and its
                        // resetDownload finds no id to remove.
                        finish();
                    } else {
                        downloadError();
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.i(TAG, " download STATUS_FAILED");
                    // ダウンロード失敗しました
                    downloadError();
                    break;
                default:
                    Log.i(TAG, " default");
                    break;
                }
            }
            cursor.close();

        }
    };

    private void downloadSuccess() {
        Log.i(TAG, "downloadSuccess");
        // Sends OnObbSetuped with an empty argument to the Unity GameObject named ObbManager.
        UnityPlayer.UnitySendMessage("ObbManager", "OnObbSetuped", "");
    }

    /**
     * Cancels and clears the stored download, then replaces the progress panel with the retry
     * panel. Retry dismisses that panel and calls startDownload, which enqueues again because the
     * id is now gone. An existing retry panel is kept instead of a second one being added.
     */
    private void downloadError() {
        Log.i(TAG, "downloadError");
        resetDownload();
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "activity startDownload");
                // download error to act startDownload
                mDialog.dismiss();
                mDialog = null;
                startDownload();
            }
        };

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mDialog == null) {
            mDialog = new CustomAlertDialog(this, listener);
        }
    }

    public void setDownloadId(long downloadId) {
        Log.i(TAG, "setDownloadId " + downloadId);
        // The preferences name "donwloadData" and key "downloadId" must match across all three id
        // methods, so the id outlives a recreated activity. commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("donwloadData", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("downloadId", downloadId);
        e.commit();
    }

    public long getDownloadId() {
        SharedPreferences prefs =
                getSharedPreferences("donwloadData", MODE_PRIVATE);
        // Returns -1 when nothing is stored; startDownload and resetDownload treat that as no
        // download.
        return prefs.getLong("downloadId", -1L);
    }

    public void deleteDownloadId() {
        SharedPreferences prefs = getSharedPreferences("donwloadData", MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.remove("downloadId");
        e.commit();
    }

    public void resetDownload() {
        long downloadId = getDownloadId();
        if (downloadId != -1L) {
            Log.i(TAG, "remove current download" + downloadId);
            // DownloadManager.remove cancels the download if it is still running and deletes its
            // file.
            manager.remove(downloadId);
        }
        // initial the downloadId
        deleteDownloadId();
    }
}
