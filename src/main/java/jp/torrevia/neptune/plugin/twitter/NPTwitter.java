/*
 * Exposes Twitter posting to the host through static @NPCallable entry points backed by
 * TwitterHelper. init must run first, since it sets the activity and helper that every other
 * method dereferences. The two tweet methods hop onto the UI thread to start a post, and callers
 * then poll getIsPostFinished and afterwards getIsPostSuccess for the outcome.
 */
package jp.torrevia.neptune.plugin.twitter;

import android.app.Activity;

import jp.torrevia.neptune.utils.NPCallable;

/**
 * Neptuneからツイッターにアクセスするプラグイン。
 * ツイッターのAPIを使いやすく包み込むインタフェースを提供します。
 * 
 */
public class NPTwitter {

    // アクティビティ
    private static Activity mActivity = null;
    // ツイートのヘルパークラス
    private static TwitterHelper mHelper = null;

    /**
     * ツイッターを初期化します。
     * 
     * @param consumerKey
     *            ツイッターAPIのコンシューマキー
     * @param consumerSecret
     *            ツイッターAPIのコンシューマシークレット
     * @param callBack
     *            コールバック
     * @param activity
     *            アクティビティ
     */
    @NPCallable
    public static void init(String consumerKey, String consumerSecret, String callBack, Activity activity) {
        mActivity = activity;
        // The helper's constructor stores the key, secret and callback in static fields that
        // TwitterHelper's static methods read, so building it is what configures posting.
        mHelper = new TwitterHelper(activity, consumerKey, consumerSecret, callBack);
    }

    /**
     * メッセージを書いてツイートします。
     * 
     * @param message 投稿するメッセージ
     */
    @NPCallable
    public static void tweet(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty image path tells the helper to post text only.
                TwitterHelper.tweet(message, "");
            }
        });
    }

    /**
     * 画像つきでツイートします。
     * 
     * @param message
     *            メッセージ
     * @param imagePath
     *            画像のパス
     */
    @NPCallable
    public static void tweetWithImage(final String message, final String imagePath) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TwitterHelper.tweet(message, imagePath);
            }
        });
    }

    /**
     * ツイート処理が終わったか。
     * 
     * @return ツイートが終わったか（ツイートに成功しても、失敗しても終われば true を返します）
     */
    @NPCallable
    public static boolean getIsPostFinished() {
        // Read on the caller's thread; the helper resets it to false only when a post actually
        // starts, so its value during authorization is the one left by the previous post.
        return mHelper.getIsPostFinished();
    }

    /**
     * ツイートに成功したか。
     * 
     * @return ツイートに成功したか（200だと成功、402 だと失敗） 
     */
    @NPCallable
    public static int getIsPostSuccess() {
        // Only meaningful once getIsPostFinished reports true.
        return mHelper.getIsPostSuccess();
    }
}
