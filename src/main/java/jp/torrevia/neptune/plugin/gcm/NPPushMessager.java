/*
 * Static NPCallable facade over one shared PushMessagerController. The void calls are posted to
 * the activity's UI thread and return at once. The getters read the controller's flags directly,
 * so callers poll them to learn when background work has finished. init stores the activity and
 * server settings that sign-up and server posting use. After signUpPushNotification,
 * getIsOauthFinished turns true once registration ends, whether it succeeded or failed.
 * postServerRequest sends the parameter text that getOauthInfo returns. Its outcome appears
 * through getIsFinishSendServer and getIsSendServerSuccess.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.Activity;

import jp.torrevia.neptune.utils.NPCallable;

public class NPPushMessager {
	/**
	 * Created at class load and shared by every method, so all callers see the same state.
	 */
	public static PushMessagerController mPushMessagerController = new PushMessagerController();
	
	@NPCallable
	public static void init(
			final String mServerUrl,
			final String mSenderId,
			final String mActivityId,
			final String mVerCheckParam, 
			final Activity mActivity) {
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mPushMessagerController.init(mServerUrl, mSenderId, mActivityId, mVerCheckParam, mActivity);
    				}
    			}
		);
	}
	
	@NPCallable
	public static void sendLocalMessage(
			final String msg, 
			final int second, 
			final Activity mActivity){
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					// second is the delay in seconds; the controller schedules an alarm that
    					// many seconds from now.
    					mPushMessagerController.sendLocalMessage(msg, second, mActivity);
    				}
    			}
		);
	}
	
	@NPCallable
	public static void signUpPushNotification(final Activity mActivity){
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() { 
    					mPushMessagerController.signUpPushNotification();
    				}
    			}
		);
	}
	
	@NPCallable
	public static void cancelAllNotification(final Activity mActivity){
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mPushMessagerController.cancelAllNotification();
    				}
    			}
		);
		
	}
	
	@NPCallable
	public static void postServerRequest(final String header, final Activity mActivity){
		mActivity.runOnUiThread(
    			new Runnable() {
    				public void run() {
    					mPushMessagerController.postServerRequest(header);
    				}
    			}
		);
	}
	
	/**
	 * Not posted to the UI thread, so a call made right after signUpPushNotification may still see
	 * the previous state.
	 */
	@NPCallable
	public static boolean getIsOauthFinished(){
		return mPushMessagerController.getIsOauthFinished();
	}
	
	@NPCallable
	public static String getOauthInfo(){
		return mPushMessagerController.getOauthInfo();
	}
	
	@NPCallable
	public static boolean getIsFinishSendServer(){
		return mPushMessagerController.getIsFinishSendServer();
	}
	
	@NPCallable
	public static boolean getIsSendServerSuccess(){
		return mPushMessagerController.getIsSendServerSuccess();
	}
}
