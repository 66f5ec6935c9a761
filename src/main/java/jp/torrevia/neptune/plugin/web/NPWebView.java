/*
 * Static entry points from the host to one shared WebViewController. Each method that touches the
 * view is posted to the UI thread, through the given activity or, for cleanCache, the main looper,
 * so these calls run in the order they were posted; the status getters instead read the controller
 * directly on the caller's thread. init must be posted before loadUrl, since the controller
 * creates its views from the stored activity, and setPosition must come before the loadUrl that
 * first creates the view to take effect.
 */
package jp.torrevia.neptune.plugin.web;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import jp.torrevia.neptune.utils.NPCallable;

public class NPWebView {

    // ウェブビューコントローラ
    public static WebViewController mWebViewController = new WebViewController();

    @NPCallable
    public static void init(final Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewController.init(mActivity);
            }
        });
    }

    @NPCallable
    public static void loadUrl(final String requestUrl,final String header,final String param, final Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewController.LoadURL(requestUrl,header,param);
            }
        });
    }

    @NPCallable
    public static void unLoadUrl(final Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewController.destroy();
            }
        });
    }

    @NPCallable
    public static void reLoadUrl(final Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewController.reLoad();
            }
        });
    }

    @NPCallable
    public static void setPosition(final int x, final int y, final int width, final int height, final Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewController.setPosition(x, y, width, height);
            }
        });
    }

    @NPCallable
    public static boolean getIsLoadFinished() {
        // Polled by the caller; reflects the flags the web view client sets when a page finishes
        // or fails.
        return mWebViewController.getIsLoadFinished();
    }

    @NPCallable
    public static String getIsLoadSuccess() {
        return mWebViewController.getIsLoadSuccess();
    }
    
    /**
     * Takes no activity, so it is posted to the UI thread through the main looper.
     */
    public static void cleanCache() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mWebViewController.cleanCache();
            }
        });
    }
    
    public static void isHiddenWebView(final boolean isHidden, Activity mActivity) {
        // A null activity makes the call do nothing.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebViewController.isHiddenWebView(isHidden);
                }
            });
        }
    }
    
    /**
     * Because init is posted, this can return false right after init returns, until the UI thread
     * has run it.
     */
    public static boolean isInitialized() {
        return mWebViewController.isInitialized();
    }

}
