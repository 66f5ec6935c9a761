/*
 * Static entry points to one shared VideoViewController: playVideo builds and starts the
 * full-screen player on the UI thread, and getIsPlayFinished lets the caller poll for its end.
 */
package jp.torrevia.neptune.plugin.video;

import android.app.Activity;
import android.content.Context;

import jp.torrevia.neptune.utils.NPCallable;

public class NPVideoView {

    public static VideoViewController mVideoViewController = new VideoViewController();

    /**
     * UnityActivityにVideoViewを追加する
     * @param playPath 再生ファイルパス
     * @param isFinishButton 強制終了ボタンの表示
     * @param isSoundEnable サウンドの有効無効
     * @param mActivity アクティビティ
     * @param mContext コンテキスト
     */
    @NPCallable
    public static void playVideo(final String playPath, final boolean isFinishButton, final boolean isSoundEnable,
            final Activity mActivity, final Context mContext) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoViewController.play(playPath, isFinishButton, isSoundEnable, mActivity, mContext);
            }
        });
    }

    @NPCallable
    public static boolean getIsPlayFinished() {
        // Read directly on the caller's thread; because playVideo is posted, this can still return
        // the previous play's value until the UI thread has run play.
        return mVideoViewController.isPlayFinished();
    }
}
