/*
 * Retargets each received intent at GCMIntentService in this package and starts that service as a
 * wakeful service, which holds a wake lock while the service works. It then marks the broadcast
 * result as OK.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCMのメッセージを受け取り、GCMIntentServiceに渡す.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
