/*
 * Posts a tweet, optionally with an image, through twitter4j, authorizing first when no access
 * token is held. All state is static, so the instance built by the constructor only sets the
 * consumer key, secret, callback and activity, and every other method works on the same shared
 * fields. tweet either posts at once or calls authorize, which loads a token from
 * SharedPreferences or starts OAuthActivity. The host activity must forward onActivityResult here
 * so the new token is stored and the saved message is posted. The outcome lands in two flags that
 * the getters expose for polling.
 */
package jp.torrevia.neptune.plugin.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.task.TweetTask;
import jp.torrevia.neptune.utils.StringUtils;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitterのツイートに関するヘルパークラス。
 * 認証、認証完了後のツイート、などの機能を提供します。
 * 
 */
public class TwitterHelper {
    // ログ用のタグ
    private static final String TAG = TwitterHelper.class.getSimpleName();
    // 投稿フラグ
    private static boolean mIsPostFinished = false;
    // 投稿が成功したか
    private static int mIsPostSuccess = NeptuneConstants.TWEET_SUCCESS;

    /**
     * Access token pair, loaded from SharedPreferences by authorize or taken from the OAuth
     * result; an empty token means authorization is still needed.
     */
    private static String token = null;
    private static String token_secret = null;
    /**
     * Set only by authorize and onActivityResult; tweet checks it to choose between posting and
     * authorizing.
     */
    private static boolean isLoggedIn = false;
    /**
     * The pending message and image path, kept so onActivityResult can post them once the OAuth
     * screen returns.
     */
    private static String mMessage = "";
    private static String mImgPath = "";
    private static String mCallback = null;
    private static String mConsumerKey = null;
    private static String mConsumerSecret = null;

    private static Activity mActivity = null;

    /**
     * ツイート完了のリスナ
     */
    private static TweetTask.TweetResponse mTweetResponse = new TweetTask.TweetResponse() {
        // Called when TweetTask ends; both branches mark the post finished so pollers stop
        // waiting, and only the success value differs.
        @Override
        public void successResponse() {
            // 投稿完了
            mIsPostFinished = true;
            // 投稿成功
            mIsPostSuccess = NeptuneConstants.TWEET_SUCCESS;
        }

        @Override
        public void errorResponse() {
            // 投稿完了
            mIsPostFinished = true;
            // 投稿失敗
            mIsPostSuccess = NeptuneConstants.TWEET_FAILED;
        }
    };

    /**
     * コンストラクタ
     * @param activity
     * @param consumerKey
     * @param consumerSecret
     * @param callBack
     */
    public TwitterHelper(Activity activity, String consumerKey, String consumerSecret, String callBack) {
        // Writes static fields, so a second construction replaces the settings used by every later
        // call.
        mActivity = activity;
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
        mCallback = callBack;
    }

    /**
     * 認証します。
     * 既に認証済みの場合は、SharedPreferencesからTOKENとTOKENSECRETを取得してログイン状態にします。
     */
    public static void authorize() {
        // The request code RC_TWITTER_OAUTH must match the check in onActivityResult, or the OAuth
        // result is ignored.
        isLoggedIn = false;
        SharedPreferences sf = mActivity.getSharedPreferences(NeptuneConstants.PREF_KEY, Context.MODE_PRIVATE);
        // The empty defaults make a missing preference read as not authorized.
        token = sf.getString(NeptuneConstants.PREF_TWITTER_TOKEN, "");
        token_secret = sf.getString(NeptuneConstants.PREF_TWITTER_TOKEN_SECRET, "");
        if (token.length() == 0) {
            // The OAuth screen receives the callback and consumer credentials as extras; its
            // result comes back to onActivityResult under RC_TWITTER_OAUTH.
            Intent intent = new Intent(mActivity, OAuthActivity.class);
            intent.putExtra("callback", mCallback);
            intent.putExtra("consumer_key", mConsumerKey);
            intent.putExtra("consumer_secret", mConsumerSecret);
            mActivity.startActivityForResult(intent, NeptuneConstants.RC_TWITTER_OAUTH);
        } else {
            isLoggedIn = true;
        }
    }

    /**
     * ツイートを投稿します。
     * 
     * @param message
     * @param imgPath
     */
    public static void tweet(String message, String imgPath) {
        // Saved before either branch so a post deferred until the OAuth result still has its
        // message and image.
        mMessage = message;
        mImgPath = imgPath;
        // Otherwise this call authorizes first: a stored token posts at once, a new authorization
        // posts from onActivityResult (the finished flag keeps its previous value until then).
        if (isLoggedIn) {
            // 投稿フラグをリセット
            mIsPostFinished = false;
            // 成功にセット（デフォルトは成功）
            mIsPostSuccess = NeptuneConstants.TWEET_SUCCESS;
            // ファイルオブジェクト
            File img = null;
            // アクセストークン生成
            AccessToken accessToken = new AccessToken(token, token_secret);
            // コンフィグレーションの取得
            Configuration conf = getConfiguration();
            // Twitterファクトリの生成
            TwitterFactory twitterfactory = new TwitterFactory(conf);
            // アクセストークンをセットして、Twitterインスタンスを取得
            Twitter twitter = twitterfactory.getInstance(accessToken);
            // 画像をセット
            if (!StringUtils.isEmpty(imgPath)) {
                img = new File(imgPath);
            }
            // ツイートのタスク
            TweetTask tweetTask = new TweetTask(message, img, twitter, mTweetResponse);
            // 実行
            tweetTask.execute(null, null, null);
        } else {
            authorize();
            if (isLoggedIn) {
                // Recurses at most once: authorize has just set isLoggedIn, so the nested call
                // takes the posting branch.
                tweet(message, imgPath);
            }
        }
    }

    /**
     * 認証時のアクティビティの結果を処理します。
     * 
     * @param requestCode リクエストコード
     * @param resultCode レスポンスコード
     * @param intent インテント
     * @param activity アクティビティ
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent intent, Activity activity) {
        // 認証
        if (requestCode == NeptuneConstants.RC_TWITTER_OAUTH && resultCode == Activity.RESULT_OK) {
            // The pair is read from the extras "token" and "token_secret" and persisted so later
            // authorize calls skip the OAuth screen. Other request or result codes leave every
            // flag untouched.
            token = intent.getStringExtra("token");
            token_secret = intent.getStringExtra("token_secret");
            SharedPreferences sf = activity.getSharedPreferences(NeptuneConstants.PREF_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sf.edit();
            editor.putString(NeptuneConstants.PREF_TWITTER_TOKEN, token);
            editor.putString(NeptuneConstants.PREF_TWITTER_TOKEN_SECRET, token_secret);
            editor.commit();
            // Set before replaying the saved tweet so that call posts instead of starting
            // authorization again.
            isLoggedIn = true;
            // ツイートをする
            tweet(mMessage, mImgPath);
        // 認証失敗
        } else if (requestCode == NeptuneConstants.RC_TWITTER_OAUTH && resultCode == Activity.RESULT_CANCELED) {
            // 投稿完了
            mIsPostFinished = true;
            // 投稿失敗
            mIsPostSuccess = NeptuneConstants.TWEET_FAILED;
        }
    }

    /**
     * ツイート処理が終わったか。
     * 
     * @return ツイートが終わったか（ツイートに成功しても、失敗しても終われば true を返します）
     */
    public boolean getIsPostFinished() {
        // Instance getter over a static flag, so any instance reports the latest post.
        return mIsPostFinished;
    }

    /**
     * ツイートに成功したか。
     * 
     * @return ツイートに成功したか（200だと成功、402 だと失敗） 
     */
    public int getIsPostSuccess() {
        return mIsPostSuccess;
    }

    /**
     * ツイッターAPIのコンフィグレーションを構築します。
     * 
     * @return ツイッターAPIのコンフィグレーション
     */
    private static Configuration getConfiguration() {
        // コンフィグレーションビルダーを生成
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
        // OAuthのコンシューマ、シークレットの設定
        confbuilder.setOAuthConsumerKey(mConsumerKey);
        // Only the consumer pair goes into the configuration; the user's access token is supplied
        // separately when the Twitter instance is obtained in tweet.
        confbuilder.setOAuthConsumerSecret(mConsumerSecret);
        // ビルド
        return confbuilder.build();
    }

}
