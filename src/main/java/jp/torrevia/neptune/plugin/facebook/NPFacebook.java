/*
 * Static entry points, each marked NPCallable, that forward a string parameter to
 * NPFacebookHelper. Every method posts its work to the given activity's UI thread with
 * runOnUiThread and returns at once. The helper is therefore touched only on that thread, and the
 * calls run in the order they were posted. init is the only call that hands the activity to the
 * helper. getDeepLink calls a static helper method instead of the shared instance.
 */
package jp.torrevia.neptune.plugin.facebook;

import android.app.Activity;

import jp.torrevia.neptune.utils.NPCallable;

/**
 * NPFacebook
 *
 */
public class NPFacebook {
	
	/**
	 * One helper instance, created when the class loads and reused by every method below except
	 * getDeepLink.
	 */
	private static NPFacebookHelper mFacebook = new NPFacebookHelper();
	
	@NPCallable
	public static void init(final String params, final Activity mActivity) {
		// runOnUiThread runs the task at once when already on the UI thread and otherwise queues
		// it, so the caller never waits for the helper.
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mFacebook.init(params,mActivity);
    				}
    			}
		);
	}
	
	@NPCallable
	public static void login(final String params, final Activity mActivity) {
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mFacebook.login(params);
    				}
    			}
		);
	}
	
	@NPCallable
	public static void feedRequest(final String params, final Activity mActivity) {
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mFacebook.feedRequest(params);
    				}
    			}
		);    
	}
	
	@NPCallable
	public static void getDeepLink(final String params, final Activity mActivity) {
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					// Static call on the helper class, so it does not go through mFacebook.
    					NPFacebookHelper.getDeepLink(params);
    				}
    			}
		);
	}
	
	@NPCallable
	public static void appEvent(final String params, final Activity mActivity) {
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mFacebook.appEvent(params);
    				}
    			}
		);
	}
	
	@NPCallable
	public static void publishInstall(final String params, final Activity mActivity) {
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mFacebook.publishInstall(params);
    				}
    			}
		);
	}
	
	@NPCallable
	public static void setLimitEventUsage(final String params, final Activity mActivity) {
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mFacebook.setLimitEventUsage(params);
    				}
    			}
		);
	}
	
	@NPCallable
	public static void logout(final String params, final Activity mActivity) {
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mFacebook.logout(params);
    				}
    			}
		);
	}
	
	@NPCallable
	/**
	 * メッセージリクエスト.
	 * 
	 */
	public static void appRequest(final String params, final Activity mActivity) {
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mFacebook.appRequest(params);
    				}
    			}
		);
	}
}
