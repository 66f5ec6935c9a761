package jp.torrevia.neptune.plugin.location;

import android.app.Activity;

import jp.torrevia.neptune.utils.NPCallable;

public class NPLocation {
	private static NPLocationManager mGpsManager;

	/**
	 * 位置情報の取得開始
	 * @param mActivity
	 */
	@NPCallable
	public static void startLocation(Activity mActivity) {
		// One manager is kept, so its listeners are registered again on the UI thread and stop
		// removes them.
		if (mGpsManager == null) {
			mGpsManager = new NPLocationManager(mActivity);
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				mGpsManager.startLocation();
			}
		});
	}

	/**
	 * 位置情報の取得終了
	 * @param mActivity
	 */
	@NPCallable
	public static void stopLocation(Activity mActivity) {
		mActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				mGpsManager.stopLocation();
			}
		});
	}

	/**
	 * 緯度の取得
	 * @return 緯度
	 */
	@NPCallable
	public static String getLatitude() {
		return mGpsManager.GetLatitude();
	}

	/**
	 * 経度の取得
	 * @return 経度
	 */
	@NPCallable
	public static String getLongitude() {
		return mGpsManager.GetLongitude();
	}

	/**
	 * GPS機能が有効かの判定
	 * @param mActivity
	 */
	@NPCallable
	public static boolean isLocationServicesEnabled(Activity mActivity) {
		// Creates the shared manager when none exists yet; a running one keeps its updates.
		if (mGpsManager == null) {
			mGpsManager = new NPLocationManager(mActivity);
		}
		return mGpsManager.chkLocationService();
	}

	/**
	 * GPSのステータスを取得する
	 * @return int GPSステータス
	 */
	@NPCallable
	public static int getGpsEnableState()
	{
		return mGpsManager.getGpsEnableState();
	}

	/**
	 * 位置情報が取得完了しているかどうかを判定する
	 * @return 位置情報取得完了フラグ
	 */
	@NPCallable
	public static boolean getIsFinishGpsEnable()
	{
		return mGpsManager.getIsFinishGpsEnable();
	}
}
