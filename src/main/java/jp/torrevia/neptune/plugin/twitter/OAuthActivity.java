/*
 * Runs a two-step OAuth flow around a WebView. A first background task fetches a request token and
 * loads its authorization page. The WebView client then catches the redirect to the callback URL,
 * and a second task trades the verifier for an access token. mRequestToken is set only after the
 * first task succeeds, and onCallback will not continue without it. Every outcome ends through
 * finishWithResult.
 */
package jp.torrevia.neptune.plugin.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.torrevia.neptune.utils.StringUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * ツイッターのOAuth認証を行うアクティビティ。
 * リクエストトークンを取得して認証ページをWebViewに表示し、コールバックURLに戻ってきたら
 * アクセストークンを取得して、トークンとトークンシークレットを呼び出し元に返します。
 * ユーザーが拒否した場合やエラーの場合は RESULT_CANCELED で終了します。
 */
public class OAuthActivity extends Activity {
    // ログ用のタグ
    private static final String TAG = OAuthActivity.class.getSimpleName();

    // コールバックURL
    private String mCallback = null;
    // ツイッターのインスタンス（アクセストークンなし）
    private Twitter mTwitter = null;
    // リクエストトークン
    private RequestToken mRequestToken = null;
    // 認証ページを表示するWebView
    private WebView mWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The callback, consumer key and consumer secret all come from the launching intent's
        // extras. A null callback turns off the redirect check in the WebView client.
        mCallback = intent.getStringExtra("callback");

        // コンフィグレーションの生成（エンドポイントは twitter4j の設定に従う）
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
        confbuilder.setOAuthConsumerKey(intent.getStringExtra("consumer_key"));
        confbuilder.setOAuthConsumerSecret(intent.getStringExtra("consumer_secret"));
        // リクエストトークンの取得にはアクセストークンなしのインスタンスを使う
        mTwitter = new TwitterFactory(confbuilder.build()).getInstance();

        mWebView = new WebView(this);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // コールバックURLに戻ってきたら認証結果を処理する
                if (mCallback != null && url.startsWith(mCallback)) {
                    onCallback(url);
                    return true;
                }
                return false;
            }
        });
        setContentView(mWebView);

        // リクエストトークンの取得（通信はUIスレッド外で行う）
        new AsyncTask<Void, Void, RequestToken>() {
            @Override
            protected RequestToken doInBackground(Void... params) {
                try {
                    // The callback URL is passed along so the service redirects there after the
                    // user authorizes.
                    return mTwitter.getOAuthRequestToken(mCallback);
                } catch (TwitterException e) {
                    Log.e(TAG, "request token: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RequestToken requestToken) {
                // A null token means the request failed and was already logged in doInBackground.
                if (requestToken == null) {
                    finishWithResult(RESULT_CANCELED, null);
                    return;
                }
                mRequestToken = requestToken;
                // 認証ページを表示
                mWebView.loadUrl(requestToken.getAuthorizationURL());
            }
        }.execute();
    }

    /**
     * コールバックURLを処理します。
     * oauth_verifier があればアクセストークンを取得し、なければ（ユーザーが拒否した）失敗で終了します。
     *
     * @param url コールバックURL
     */
    private void onCallback(String url) {
        // verifier is final so the anonymous task below can capture it.
        final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
        // The second check covers a callback that arrives before onPostExecute has stored the
        // request token.
        if (StringUtils.isEmpty(verifier) || mRequestToken == null) {
            finishWithResult(RESULT_CANCELED, null);
            return;
        }
        // アクセストークンの取得（通信はUIスレッド外で行う）
        new AsyncTask<Void, Void, AccessToken>() {
            @Override
            protected AccessToken doInBackground(Void... params) {
                try {
                    return mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                } catch (TwitterException e) {
                    Log.e(TAG, "access token: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                if (accessToken == null) {
                    finishWithResult(RESULT_CANCELED, null);
                    return;
                }
                // The caller reads the extras "token" and "token_secret" from the returned intent.
                Intent data = new Intent();
                data.putExtra("token", accessToken.getToken());
                data.putExtra("token_secret", accessToken.getTokenSecret());
                finishWithResult(RESULT_OK, data);
            }
        }.execute();
    }

    /**
     * 結果をセットして終了します。
     */
    private void finishWithResult(int resultCode, Intent data) {
        // setResult must come before finish, or the result may not reach the caller.
        setResult(resultCode, data);
        finish();
    }
}
