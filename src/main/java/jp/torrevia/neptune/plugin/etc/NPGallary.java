/*
 * Forwards the URI of a gallery pick to Unity as a string, only for the gallery request code with
 * RESULT_OK and non-null data; any other result sends nothing.
 */
package jp.torrevia.neptune.plugin.etc;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.torrevia.neptune.constants.NeptuneConstants;

/**
 * ギャラリーで選択した画像をUnityに渡す.
 */
public class NPGallary {

	public static void onActivityResult(int request, int response, Intent data) {
		if (request == NeptuneConstants.RC_SELECT_GALLARY && response == Activity.RESULT_OK && data != null && data.getData() != null) {
			UnityPlayer.UnitySendMessage("_gallaryReceiver", "receiver", data.getData().toString());
		}
	}
}
