package jp.torrevia.neptune.plugin.gcm;

/**
 * 通知とPendingIntentのIDを払い出すクラス.
 */
public class NotificationIdManager {

	private static final NotificationIdManager instance = new NotificationIdManager();

	private int mId = 0;

	public static NotificationIdManager getInstance() {
		return instance;
	}

	/**
	 * 呼び出すたびに新しいIDを返す.
	 */
	public synchronized int getId() {
		return ++mId;
	}
}
