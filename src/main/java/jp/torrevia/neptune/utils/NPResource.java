package jp.torrevia.neptune.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * アプリのリソースIDを名前から取得するクラス.
 */
public class NPResource {

	/**
	 * @param name リソース名
	 * @param type リソースの種類 (drawable, string...)
	 * @return リソースID、見つからない場合は0
	 */
	public static int getResourceId(String name, String type) {
		Activity activity = UnityPlayer.currentActivity;
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}
}
