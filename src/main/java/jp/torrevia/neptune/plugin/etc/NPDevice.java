/*
 * Static helpers that report device and app facts: OS release, free space on the data and external
 * storage directories, whether external storage is mounted, the package's version name and code,
 * build identifiers, the active network type and the locale's currency. Most methods read platform
 * state directly. Several turn lookup failures into defaults, such as an empty string or version
 * code 1. popup is the one method that shows UI; it posts to the activity's UI thread, so it can
 * be called from any thread. A static cancel-key value is kept between calls through its getter
 * and setter.
 */
package jp.torrevia.neptune.plugin.etc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Currency;

import jp.torrevia.neptune.utils.NPCallable;

/**
 * NPDevice
 *
 */
public class NPDevice {

	/**
	 * 
	 * OS Version
	 * @return OSバージョン
	 */
	@NPCallable
	public static String getDeviceOSVersion(){
		return android.os.Build.VERSION.RELEASE;
	}

	/**
     * 空きストレージサイズ.
     * 
     * @return 空きストレージサイズ
     */
	public static String getFreeStorageSpace(){
		// Free space of the internal data partition, as megabytes in text form; see getUsableMem
		// for the conversion.
		return getUsableMem(Environment.getDataDirectory());        
	}
	
	/**
	 * 空きストレージサイズ(TF).
	 * 
	 * @return 空きストレージサイズ(TF)
	 */
	public static String getFreeStorageSpaceForSDCard(){
		// If this directory names no partition, File.getFreeSpace reports 0, so the result is
		// "0.0" rather than an empty string.
		return getUsableMem(Environment.getExternalStorageDirectory());        
	}
	
	/**
	 * 空きメモリサイズ. (MByte) 
	 * 
	 * @param extraPath 
	 * <ul>
	 * <li>Environment.getDownloadCacheDirectory(); 
	 * <li>Environment.getExternalStorageDirectory(); 
	 * <li>Environment.getDataDirectory(); 
	 * </ul>
	 * @return メモリサイズ
	 */
	private static String getUsableMem(File extraPath){
		String sizeSt = "";
		try {
			long size          = extraPath.getFreeSpace();
			// Integer division drops the remainder before the float cast, so 5,500,000,000 bytes
			// becomes 5245 and the text "5245.0"; the fraction is always .0.
			long megFreeSpace  = size / 1024 / 1024;
			sizeSt = String.valueOf((float) megFreeSpace);
		} catch (IllegalArgumentException e) {
			//指定したパスの空き容量を取得できない場合
			Log.d("NPDevice", "can't get size.");
		}
		// Stays empty only when getFreeSpace threw the caught exception.
		return sizeSt;
	} 
	
	/**
	 * SDCardが入っているか.
	 * 
	 * @return SDCard差込有無
	 */
	public static boolean getIsSDCardEnable(){
		boolean isSDCardEnable = false;
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; a read-only mount or a missing card gives false.
		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			isSDCardEnable = true;
		}

		return isSDCardEnable;
	}	
	
	/**
	 * アプリバージョン取得<br>
	 * 
	 * コンパイル時AndroidManifest.xmlに書くバージョン
	 * @return APPバージョン
	 */
	public static String getVersion(Context context){
		PackageManager pm = context.getPackageManager();
		String version = "";
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		}catch(PackageManager.NameNotFoundException e){
			Log.d("NPDevice", "can't get version.");
		}
		return version;
	}
	
	/**
	 * アプリバージョンコード取得<br>
	 * 
	 * コンパイル時AndroidManifest.xmlに書くバージョン 
	 * @return APPバージョン
	 */
	public static int getVersionCode(Context context){
		PackageManager pm = context.getPackageManager();
		// Returned unchanged when the package lookup fails, so callers get 1 rather than an error.
		int version = 1;
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionCode;
		}catch(PackageManager.NameNotFoundException e){
			Log.d("NPDevice", "can't get version.");
		}
		return version;
	}
	
	/**
	 * プラットフォーム取得<br> 
	 * 端末メーカー, 端末型番
	 * @return プラットフォーム
	 */
	public static String getPlatform(){
		// Joins brand, manufacturer, model and build ID in that order, with an underscore between
		// each.
		return Build.BRAND + "_" 
		 + Build.MANUFACTURER + "_" 
		 + Build.MODEL + "_" 
		 + Build.ID;
	}
	
	/**
	 * プロダクト名取得<br>
	 * 
	 * 例: GalaxyS2→GT-I9100
	 * @return プロダクト名
	 */
	public static String getProduct(){
		return Build.PRODUCT;
	}

	/**
	 * デバイス名取得<br>
	 * 
	 * 例: GalaxyS2→GT-I9100
	 * @return デバイス名
	 */
	public static String getDevice(){
		return Build.DEVICE;
	}
	
	/**
	 * The ordinals 0, 1 and 2 are the numbers getConnectStatus returns, so reordering these
	 * constants changes what callers receive.
	 */
	enum CONNECT_LIST {
		NONE,
		MOBILE,
		WIFI;
	}

	public static int getConnectStatus(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio, or without Wi-Fi, has no info for that type.
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo   = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null info is treated as UNKNOWN, so a missing radio counts as not connected rather
		// than throwing.
		NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
		NetworkInfo.State wifi   = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();

		int status = CONNECT_LIST.NONE.ordinal();
		if (mobile != NetworkInfo.State.CONNECTED && wifi != NetworkInfo.State.CONNECTED) {
			status = CONNECT_LIST.NONE.ordinal();
		} else if (wifi == NetworkInfo.State.CONNECTED) {
			status = CONNECT_LIST.WIFI.ordinal();
		} else if (mobile == NetworkInfo.State.CONNECTED) {
			status = CONNECT_LIST.MOBILE.ordinal();
		} 

		return status;
	}
	
	
	/**
	 * Process-wide static value that only the getter and setter below read and write.
	 */
	static int mCancelKey = 0;
	
	/**
	 * The dialog is built inside the posted task because it must be created on the UI thread; the
	 * OK button has no listener, so it only dismisses.
	 */
	public static void popup(final Activity activity, final String title, final String message){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// タイトルとメッセージをダイアログで表示
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}
	
	public static int getIsCancelKey(){
		return mCancelKey;
	}
	
	public static void setIsCancelKey(int cancelKey){
		mCancelKey = cancelKey;
	}
	
	public static String getCurrencyCode(Activity activity){
		// Currency.getInstance throws IllegalArgumentException when the locale's country has no
		// currency, for example a language-only locale.
		Currency c = Currency.getInstance(activity.getResources().getConfiguration().locale);
		return c.getCurrencyCode();
	}
	
}
