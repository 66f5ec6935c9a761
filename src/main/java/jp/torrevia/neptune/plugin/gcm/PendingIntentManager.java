/*
 * Process-wide registry of scheduled local-push alarms, keyed by a text ID. getPendingIntent
 * builds a one-shot broadcast aimed at LocalPushReceiver and records it under a new ID.
 * LocalPushReceiver removes that ID when the alarm fires. cancelAllNotification in the controller
 * reads the remaining entries to cancel their alarms.
 */
package jp.torrevia.neptune.plugin.gcm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.torrevia.neptune.constants.NeptuneConstants;

/**
 * PendingIntentManager
 */
public class PendingIntentManager {
	
	/**
	 * The static initializer runs while instance is still null, so this call creates the single
	 * object.
	 */
	private static PendingIntentManager instance = getInstance();
	
	private Map<String, PendingIntent> intentList;
	
	private PendingIntentManager(){
		intentList = new HashMap<String, PendingIntent>();
	}
	
	public static synchronized PendingIntentManager getInstance() {
	    // After class initialization instance is set, so later calls return that same object.
	    return (instance == null) ? new PendingIntentManager() : instance;
	}
	
	/* ローカルプッシュに使用するPendingIntentを取得するメソッド */
	public PendingIntent getPendingIntent(String msg, Activity activity){
	    
	    // The key is the current time in milliseconds and a new notification ID, so a second call
	    // in the same millisecond keeps its own entry.
	    long time = System.currentTimeMillis();
		String id = time + "_" + NotificationIdManager.getInstance().getId();
		Log.i("PendingIntentManager", id);
		// ローカルプッシュに必要なIntentの作成
		Intent intent = new Intent(activity, LocalPushReceiver.class);
		// メッセージをputExtraで詰め込む
		intent.putExtra("msg", msg);
		// An extra keyed by the ID itself, besides the "id" extra that LocalPushReceiver reads.
		intent.putExtra(id, "1");
		intent.putExtra("id", id);
		// ローカルプッシュの通知でフィルタリングできるようにActionを決めておく
		intent.setAction(NeptuneConstants.LOCAL_PUSH_ACTION);
		// getBroadcastでレシーバを実装
		NotificationIdManager idManager = NotificationIdManager.getInstance();
		// Extras take no part in matching PendingIntents, so the request code is what tells these
		// broadcasts apart. FLAG_ONE_SHOT lets each one be sent only once.
		PendingIntent sender = PendingIntent.getBroadcast(activity, 
				idManager.getId(), 
				intent, 
				PendingIntent.FLAG_ONE_SHOT);
		// The stored PendingIntent is the one the caller hands to AlarmManager, so cancelling it
		// later cancels that alarm.
		intentList.put(id, sender);
		
		return sender;
	}
	
	/**
	 * Removes the entry whose key equals id; an unknown id leaves the map unchanged.
	 */
	public void removePendingIntent(String id){
		Iterator<Map.Entry<String, PendingIntent>> it = intentList.entrySet().iterator();
		while (it.hasNext()) {
		    Map.Entry<String, PendingIntent> entry = it.next();
		    if(entry.getKey().equals(id)){
		    	it.remove(); 
		    }
		}
	}
	
	/**
	 * Only forgets the entries; alarms already set remain scheduled.
	 */
	public void removeAll(){
		intentList.clear();
	}

	/**
	 * Returns a new list, so later removals do not change a list a caller is iterating.
	 */
	public List<PendingIntent> getAllPendingIntent(){
		return new ArrayList<PendingIntent>(intentList.values());
	}
	
}
