/*
 * Handles push message intents passed on by GCMBroadcastReceiver, on the IntentService worker
 * thread. When the intent has extras, it posts a notification whose text is the "key2" extra. In
 * every case it then releases the wake lock that the receiver took. Tapping the notification
 * brings MainActivity forward. Every notification uses NOTIFICATION_ID, so a newer message
 * replaces one still shown.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.torrevia.neptune.MainActivity;

/**
 * GCM Service.
 */
public class GCMIntentService extends IntentService {

	public final static String TAG = "GCMIntentService";

	public static final int NOTIFICATION_ID = 1;

	/**
	 * コンストラクタ
	 */
	public GCMIntentService() {
        // The name given to the service's worker thread.
        super("GcmIntentService");
	}
	
	
	/**
	 * Intent Service 起動
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        Log.i("GcmBroadcastReceiver" ,"onHandleIntent");
        Bundle extras = intent.getExtras();

	
        // An intent without extras posts nothing but still reaches the wake-lock release below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // If "key2" is absent the text is null, and the notification still shows the title.
            sendNotification(extras.getString("key2"));
            Log.i(TAG, "Received: " + extras.toString() );
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);		

	}

	/**
	 * 通知送信.
	 * 
	 * @param msg メッセージ
	 */
    private void sendNotification(String msg) {
    	Context context = getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent startIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its task instead
        // of stacking a new copy.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 通知タップ時に起動するPendingIntentを生成
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent,0);

        
        String packageName = context.getPackageName();
		// The icon and title are looked up by resource name at run time, so the app package must
		// contain a drawable "app_icon" and a string "app_name".
		int icon = context.getResources().getIdentifier("app_icon", "drawable", packageName);
		int titleId = context.getResources().getIdentifier("app_name", "string", packageName);
		String title = context.getString(titleId);
        
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                .setTicker(title)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setContentText(msg)
                .setContentIntent(contentIntent);

        // The fixed ID means a second message overwrites the first instead of adding a
        // notification.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
