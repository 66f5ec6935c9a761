/*
 * Shows a web page in a positioned FrameLayout over the activity and relays page results and
 * in-page commands to Unity. init stores the activity, setPosition stores the frame's origin and
 * size, and LoadURL builds the frame, WebView and progress bar on first use, then loads the URL
 * with extra headers. The WebViewClient sets the volatile load flags that pollers read and sends
 * status or command data to the Unity object "_webViewReceiver" through its "receiver" method.
 * destroy tears the views down so the next LoadURL builds them again; WebView calls need the UI
 * thread, which is why NPWebView posts them.
 */
package jp.torrevia.neptune.plugin.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import jp.torrevia.neptune.plugin.etc.NPDevice;
import jp.torrevia.neptune.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewコントローラ
 *
 */
public class WebViewController {
    /**
     * Static, so it is shared by every controller. destroy empties it and detaches it from the
     * content view.
     */
    private static FrameLayout layout = null;
    /** Activity */
    private Activity mActivity = null;
    /** 表示に使用するwebViewのインスタンス */
    private WebView mWebView = null;
    /** 読み込み中のプログレスバー */
    private ProgressBar mProgress;

    /**
     * Frame origin in pixels, used as the left and top margins when the frame is created.
     */
    private int mX = 0;
    private int mY = 0;

    /**
     * Frame size; both start at 0, so a LoadURL without a prior setPosition creates a frame with
     * zero width and height.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    // 読み込み完了フラグ
    private volatile boolean mIsLoadFinished = false;

    // 読み込み成功フラグ
    private volatile String mIsLoadSuccess = "error";

    /**
     * 初期化
     * @param activity アクティビティ
     */
    public void init(Activity activity) {
        mActivity = activity;
    }
    /**
     * 破棄
     */
    public void destroy() {
        // Without a WebView nothing is attached, so repeated destroy calls do nothing.
        if (mWebView != null) {
            // Removes the web view and progress bar, detaches the frame and destroys the web view.
            // The next LoadURL builds and attaches a new frame.
            layout.removeAllViews();
            ((ViewGroup) layout.getParent()).removeView(layout);
            mWebView.destroy();
            mWebView = null;
            mProgress = null;
        }
    }

    /**
     * ページ読み込み
     * @param url URL
     * @param header Authorizationヘッダの値
     * @param param URLに付加するパラメータ
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void LoadURL(final String url, final String header, final String param) {

        // 読み込み完了フラグ
        mIsLoadFinished = false;

        // 読み込み成功フラグ
        mIsLoadSuccess = "error";

        // Starts from the bare URL so the parameters can be appended below.
        String postUrl = url;

        // Views are built only once; later loads reuse the same WebView, so position changes after
        // this point do not move it.
        if (mWebView == null) {

            // フレームレイアウトのインスタンス
            layout = new FrameLayout(mActivity);

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight,
                        Gravity.NO_GRAVITY);
            // With NO_GRAVITY only the left and top margins matter, placing the frame's top-left
            // corner at (mX, mY).
            params.setMargins(mX, mY, 0, 0);
            // 親に追加
            mActivity.addContentView(layout, params);
            layout.setLayoutParams(params);
            // Focusable so the requestFocus calls before each load can move focus into the frame.
            layout.setFocusable(true);
            layout.setFocusableInTouchMode(true);

            // インスタンス生成
            mWebView = new WebView(mActivity);

            // webViewをセットする
            layout.addView(mWebView);

            WebSettings webSettings = mWebView.getSettings();
            // ズームを無効にする
            webSettings.setSupportZoom(false);
            // JavaScriptを有効にする
            webSettings.setJavaScriptEnabled(true);

            // HTMLのテキストエンコーディングをUTF-8に設定
            webSettings.setDefaultTextEncodingName("utf-8");

            mWebView.setWebViewClient(mWebViewClient);

            mProgress = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleSmall);

            layout.addView(mProgress, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));

            mProgress.setMax(100);
            // Starts hidden; the chrome client shows it while progress is below 100.
            mProgress.setVisibility(View.GONE);
            
          mWebView.setWebChromeClient(new WebChromeClient() {
              @Override
              public void onProgressChanged(WebView view, int progress) {
                // The progress meter is hidden when we reach 100%
                if (progress < 100) {

                    // 表示
                    if (mProgress != null){
                        // The null check covers progress reported after destroy has dropped the
                        // bar.
                        mProgress.setVisibility(View.VISIBLE);
                        mProgress.setProgress(progress);
                    }
                } else {

                    if (mProgress != null){
                        mProgress.setVisibility(View.GONE);
                    }
                }
              }
          });
          
        }

        // パラムがある場合はつける
        if (!StringUtils.isEmpty(param) && param != null) {
            // The parameters are joined after "/?", so a base of "base" with param "a=1" loads
            // "base/?a=1".
            postUrl += "/?" + param;
        }

        Map<String, String> extraHeaders = new HashMap<String, String>();
        // Every load sends the device OS version as X-AppVer; Authorization is added only for a
        // non-empty header.
        extraHeaders.put("X-AppVer", NPDevice.getDeviceOSVersion());

        // トークンがある場合にはヘッダにつける
        if (!StringUtils.isEmpty(header) && header != null) {
            extraHeaders.put("Authorization", header);
        }

        // ロード
        // webViewを表示
        mWebView.setVisibility(View.VISIBLE);
        // Focus goes to the frame and then the WebView so the page ends up with focus.
        layout.requestFocus();
        mWebView.requestFocus();
        // Loading is asynchronous; the flags reset at the top of this method change again only
        // when the client's callbacks fire.
        mWebView.loadUrl(postUrl, extraHeaders);

    }

    /**
     * リロードする
     */
    public void reLoad() {
        if (mWebView != null) {
            // The load flags are not reset here, so they change only when the client callbacks
            // fire for the reloaded page.
            mWebView.reload();
        }
    }

    /**
     * postion設定
     */
    public void setPosition(int x, int y, int width, int height) {

        // Stored only; it takes effect when LoadURL next creates the frame.
        mX = x;
        mY = y;

        mWidth = width;
        mHeight = height;
    }

    /**
     * 読み込み完了フラグの状態 
     * @return 読み込み完了フラグ
     */
    public boolean getIsLoadFinished() {
        return mIsLoadFinished;
    }

    /**
     * 読み込み成功フラグの状態 
     * @return 読み込み成功フラグ
     */
    public String getIsLoadSuccess() {
        return mIsLoadSuccess;
    }

    public void isHiddenWebView(boolean isHidden) {
        if (mWebView != null) {
            // Only VISIBLE and INVISIBLE are swapped; a view in any other state, such as GONE, is
            // left as it is.
            if (isHidden == true) {
                if (mWebView.getVisibility() == View.VISIBLE) {
                    mWebView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (mWebView.getVisibility() == View.INVISIBLE) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    public boolean isInitialized() {
        // True once init has stored an activity.
        return mActivity != null;
    }

    /**
     * webViewのクライアント
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        // Shared across loads: set by an error and consumed by the next page start or finish, so a
        // failed page does not also report success.
        boolean hasError = false;

        /**
         * URLロードの動き（これでC#のメソッド実行をもできる）
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean shouldOverride = false;

            if (url.startsWith("neptune://")) {
                shouldOverride = true;

                try {

                    // 初期化
                    JSONObject jsonData = null;

                    final String[] urlParts = url.split("\\?\\?\\?");
                    if (urlParts.length >= 2 && urlParts[1] != null) {
                        final String[] params = urlParts[1].split("\\&\\&\\&");
                        if (params.length > 0) {
                            // jsonデータを生成
                            jsonData = new JSONObject();
                            for(String param : params){
                                if(param != null && !param.equals("")){
                                    final String[] key_val = param.split("\\=\\=\\=");
                                    // キーバリューのチェック
                                    if(key_val.length >= 2 && key_val[0] != null && key_val[1] != null && !key_val[0].equals("") && !key_val[1].equals("")){
                                        // Pairs with an empty key or value are skipped, text after
                                        // a second "===" is ignored, and a repeated key keeps its
                                        // last value.
                                        jsonData.put(key_val[0], key_val[1]);
                                    }
                                }
                            }



                        }
                    } else {
                        // Without a "???" section nothing is parsed and Unity still receives "{}".
                        Log.i("WebViewController", "Parse Error :" + url);
                    }

                    // jsonデータがnullの場合
                    String sendString = "{}";

                    // jsonデータが存在する場合には
                    if (jsonData != null){
                        sendString = jsonData.toString();
                    }

                    // Unity側のReceiverメソッドを呼ぶ
                    UnityPlayer.UnitySendMessage("_webViewReceiver", "receiver", sendString);

                } catch (JSONException e) {
                    Log.i("WebViewController", "Parse Error :" + url);
                }

                // 読み込み停止
                mWebView.stopLoading();

            } else {
                shouldOverride = false;
            }

            // shouldOverrideUrlLoadingでfalseを返した場合はwebViewに処理を渡す
            return shouldOverride;
        }

        /**
         * エラー
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // 読み込み成功フラグ
            mIsLoadSuccess = "error";

            // 読み込み完了
            mIsLoadFinished = true;

            // Marks the load so the onPageFinished that follows reports no success.
            hasError = true;
            if(!failingUrl.startsWith("neptune://")){
            	try {
					JSONObject jsonData = new JSONObject();
					jsonData.put("Tag", "Error");
					jsonData.put("Code", String.valueOf(errorCode));
					jsonData.put("Description", description);
					UnityPlayer.UnitySendMessage("_webViewReceiver", "receiver", jsonData.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }

        /**
         * ロード完了
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            
            // エラーが発生した場合は読み込み完了を実行しなかったことにするため、ここで戻す
            if (hasError){
                // Consumes the error mark so the next page load reports normally.
                hasError = false;
            } else {

                // 読み込み成功フラグ
                mIsLoadSuccess = "success";
    
                // 読み込み完了
                mIsLoadFinished = true;
    
                // Unity receives the plain string "success" here, unlike the JSON sent for errors
                // and commands.
                if(!url.startsWith("neptune://")){
                	// 成功した場合
                   UnityPlayer.UnitySendMessage("_webViewReceiver", "receiver", mIsLoadSuccess);
                }
            }
        }

        /**
         * ロード開始
         */
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // エラーが発生した場合は読み込み中を実行しなかったことにするため、ここで戻す
            if (hasError){
                // A new page start clears an error mark left by an earlier load.
                hasError = false;
            }
        }
    };
    
    /**
     * キャッシュのクリア
     */
    public void cleanCache(){
        if (mWebView != null) {
            // Passing true also clears the cached files on disk, not only the in-memory cache.
            mWebView.clearCache(true);
        }
    }


}
