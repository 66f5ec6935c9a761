/*
 * Plays a local video file full screen over the activity's content, with an optional skip button
 * in the lower right, and reports through a flag when playback has ended. play checks the file,
 * builds a black FrameLayout holding a VideoView sized to leave room for the button, and registers
 * listeners. Preparation starts playback from the first frame, and both completion and the skip
 * button call stop and then removeView. stop raises the finished flag and releases the VideoView;
 * removeView detaches the layouts and drops the activity and context, so it can run only once per
 * play.
 */
package jp.torrevia.neptune.plugin.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import java.io.File;

import jp.torrevia.neptune.utils.NPResource;

public class VideoViewController {

    /** Activity */
    private Activity mActivity = null;
    /** VideoViewを含むFrameLayout */
    private FrameLayout mVideoViewParent = null;
    /** 再生に使用するVideoViewのインスタンス */
    private VideoView mVideoView = null;
    /** 再生するファイルパス */
    private String mFilePath = null;
    /** 動画を途中でとめるボタンの追加フラグ */
    private boolean mIsTouchFinish = false;
    /** サウンドの有効無効 */
    private boolean mIsSoundEnable = false;
    /** コンテキスト */
    private Context mContext = null;
    /** 動画再生強制終了ボタン */
    private ImageButton mSkipBtn = null;
    /** ボタンフレーム */
    private FrameLayout btnFrame = null;
    /** 再生終了フラグ */
    private boolean finishFlg = false;

    /**
     * 再生
     * @param playPath ファイルパス
     * @param isFinishButton 強制的に飛ばすことが出来るか
     * @param isSoundEnable サウンド付きで再生させるか
     * @param activity アクティビティ
     * @param context コンテキスト
     */
    public void play(String playPath, boolean isFinishButton, boolean isSoundEnable, Activity activity, Context context) {
        // Activityの退避
        mActivity = activity;
        // ファイルパスの退避
        mFilePath = playPath;
        // タッチ終了の退避
        mIsTouchFinish = isFinishButton;
        // サウンドの有効無効を保存
        mIsSoundEnable = isSoundEnable;
        // コンテキストの退避
        mContext = context;
        
        // Cleared on every call so a poller sees this play as running; a missing file sets it
        // straight back to true.
        finishFlg = false;
        
        // まずは指定のパスにファイルが存在するか
        File movie = new File(mFilePath);
        // A missing file produces no view at all, so callers waiting on isPlayFinished are
        // released at once. While a previous VideoView is still held, neither branch builds
        // anything.
        if (!movie.exists()) {
            // 再生終了扱いにする
            finishFlg = true;
        // すでにインスタンスが生成されていたらおかしい
        } else if (mVideoView == null) {
            // インスタンスを生成
            mVideoViewParent = new FrameLayout(mActivity.getApplicationContext());
            // ビューの背景色を黒に
            mVideoViewParent.setBackgroundColor(Color.BLACK);
            // 背面へのクリックを止めておく
            mVideoViewParent.setClickable(true);
            // ビューのインスタンスを生成
            mVideoView = new VideoView(mActivity.getApplicationContext());
            // クリックの無効を解除にしておく
            mVideoView.setClickable(true);

            // 前面に表示する状態にする
            mVideoView.setZOrderOnTop(true);

            // 画面サイズ情報を保持するオブジェクト
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // 現在の画面サイズ情報を取得
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // 現在の幅 px
            int screenWidth = displayMetrics.widthPixels;
            // 現在の高さ px
            int screenHeight = displayMetrics.heightPixels;

            // These defaults describe the layout without a button: the video fills the screen with
            // no bottom margin.
            Bitmap bmp = null;
            int videoViewWidth = screenWidth; // 表示の幅
            int videoViewHeight = screenHeight; // 表示の高さ
            int videoViewMarginBottom = 0; // 表示のマージン下
            int buttonWidth = 0; // ボタンの横の長さ
            int buttonHeight = 0; // ボタンの高さ
            int margin = 10; // 動画とボタンとスクリーンの余白 px

            // 強制終了ボタンを追加
            if (mIsTouchFinish) {
                // リソースの取得
                Resources resources = mActivity.getResources();
                // リソースIDから画像の読み込み
                bmp = BitmapFactory.decodeResource(resources, NPResource.getResourceId("skip", "drawable"));

                // The button is drawn at the bitmap's own pixel size.
                buttonWidth = bmp.getWidth(); // ボタンの横の長さ
                buttonHeight = bmp.getHeight(); // ボタンの高さ

                // Shrinks the video so the button fits underneath: for a 1080x1920 screen and a
                // 200x100 bitmap the video becomes 1080x1810 with a 110 px bottom margin.
                videoViewHeight = screenHeight - buttonHeight - margin; // 表示の高さ
                videoViewMarginBottom = buttonHeight + margin; // 表示のマージン下
            }

            // 動画の下部に余白を空けてボタンを配置する
            FrameLayout.LayoutParams videoViewParam = new FrameLayout.LayoutParams(videoViewWidth, videoViewHeight);
            videoViewParam.gravity = Gravity.CENTER_HORIZONTAL;

            // Horizontal centering plus the bottom margin keeps the video at the top, clear of the
            // button strip.
            videoViewParam.setMargins(0, 0, 0, videoViewMarginBottom);
            // フルスクリーン処理
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 親にVideoViewを追加
            mVideoViewParent.addView(mVideoView, videoViewParam);
            // 親レイヤーに追加する
            mActivity.addContentView(mVideoViewParent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));
            // インスタンスにファイルパスをセットする
            mVideoView.setVideoPath(mFilePath);

            // 終了ボタンの追加
            // Without a context no button is shown; the listeners below are still registered.
            if (mIsTouchFinish && mContext != null) {

                // 終了ボタンの生成
                mSkipBtn = new ImageButton(mContext);
                // Reuses the bitmap decoded above, which is only loaded when the button is
                // requested.
                mSkipBtn.setImageBitmap(bmp);

                // ボタンの背景を消す
                mSkipBtn.setBackgroundDrawable(null);

                // タッチ処理
                mSkipBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same teardown as reaching the end of the video.
                        stop();
                        removeView();
                    }
                });

                // ボタン用のフレームレイアウト
                btnFrame = new FrameLayout(mActivity.getApplicationContext());

                // フレームのレイアウトパラメータ（ボタンの幅と高さ）
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);

                // 画面右下に配置
                param.setMargins(screenWidth - margin - buttonWidth, screenHeight - margin - buttonHeight, margin, margin);
                // With no gravity the margins alone place the frame: in the example above the left
                // margin is 1080-10-200=870 and the top 1920-10-100=1810, leaving the button 10 px
                // from the right and bottom edges.
                param.gravity = Gravity.NO_GRAVITY;

                // フレームレイアウトにボタンを追加
                btnFrame.addView(mSkipBtn);

                // 親に追加
                mActivity.addContentView(btnFrame, param);
            }

            // リスナの登録
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // The natural end of the video takes the same stop-then-remove path as the skip
                // button.
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 動画再生を停止
                    stop();
                    // VideoViewを削除
                    removeView();
                }
            });

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {

                    // stop may already have cleared mVideoView before preparation completes, in
                    // which case playback is not started.
                    if (mVideoView != null) {

                        // サウンドが無効な場合にはボリュームを0に
                        if (!mIsSoundEnable) {
                            // Volume is muted through the MediaPlayer handed to this listener,
                            // which is only available once the video is prepared.
                            mp.setVolume(0, 0);
                        }

                        try {

                            // 最初のフレームから
                            mVideoView.seekTo(0);
                            // 再生を開始
                            mVideoView.start();
                        } catch (Exception e) {
                            // 失敗
                        }
                    }
                }

            });

        }
    }

    /**
     * 動画再生を停止
     */
    public void stop() {
        // 再生完了
        finishFlg = true;
        
        // A second call finds mVideoView null and only raises the flag again.
        if (mVideoView != null) {
            // The reference is dropped in finally so it is cleared even if stopPlayback throws.
            try {
                // 再生を停止
                mVideoView.stopPlayback();
            } catch (Exception e) {
            } finally {
                // 参照の解放
                mVideoView = null;
            }
        }
    }

    /**
     * ビューの削除
     */
    public void removeView() {
        // ルートビューの取得
        FrameLayout rootFrameLayout = (FrameLayout) mActivity.findViewById(android.R.id.content);
        // ビューを削除
        rootFrameLayout.removeView(mVideoViewParent);
        // 後始末
        mVideoViewParent = null;
        // Activityの解放
        mActivity = null;
        // コンテキストの解放
        mContext = null;

        // タッチ終了の場合ボタンを削除
        if (mIsTouchFinish) {
            // The button frame was added to the content view separately from mVideoViewParent, so
            // it needs its own removal.
            rootFrameLayout.removeView(btnFrame);
            mSkipBtn = null;
            btnFrame = null;
        }
    }

    /**
     * Videoの再生終了のリスナ
     * 
     */
    public interface VideoViewEndListener {
        void videoViewEnd();
    }

    /**
     * 動画の再生が終了したか
     */
    public boolean isPlayFinished() {
        // True after stop or when play found no file; each play resets it.
        return finishFlg;
    }

}
