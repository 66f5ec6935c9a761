/*
 * Receives the broadcast that an alarm fires for a local push scheduled through
 * PendingIntentManager. It shows the "msg" extra as a notification that opens MainActivity. It
 * then drops the entry under the "id" extra from PendingIntentManager's list, so later bulk
 * cancels no longer include an alarm that has already fired.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import jp.torrevia.neptune.MainActivity;

/**
 * ローカルプッシュを定義したクラス
 */
public class LocalPushReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.i("LocalPushReceiver" ,"onReceive");

		// メッセージを取得

		String msg = intent.getStringExtra("msg");
		// The same key PendingIntentManager stored this alarm under; it is used below to remove
		// that entry.
		String id =   intent.getStringExtra("id");

		Log.i("LocalPushReceiver", msg);
		// notification通知
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent startIntent = new Intent(context, MainActivity.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// 通知タップ時に起動するPendingIntentを生成
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, 0);

		
		String packageName = context.getPackageName();
		int icon = context.getResources().getIdentifier("app_icon", "drawable", packageName);
		int titleId = context.getResources().getIdentifier("app_name", "string", packageName);
		String title = context.getString(titleId);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setTicker(title)
				.setSmallIcon(icon).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setAutoCancel(true).setContentText(msg)
				.setContentIntent(contentIntent);

		NotificationIdManager idManager = NotificationIdManager.getInstance();
		// The ID comes from NotificationIdManager rather than a fixed constant like the one in
		// GCMIntentService.
		int notificationId = idManager.getId();
		
		mNotificationManager.notify(notificationId, mBuilder.build());
		
		// 実行予定リストから当該idを削除する.
		PendingIntentManager intentManager = PendingIntentManager.getInstance();
		intentManager.removePendingIntent(id);

	}

}
