/*
 * Hands out increasing int IDs from one shared instance. getId is synchronized, so concurrent
 * callers never receive the same value.
 */
package jp.torrevia.neptune.plugin.gcm;

/**
 * 通知とPendingIntentのIDを払い出すクラス.
 */
public class NotificationIdManager {

	private static final NotificationIdManager instance = new NotificationIdManager();

	// 起動時の時刻 (秒) から数え始め、新しいプロセスでも以前のプロセスが払い出したIDを繰り返さない
	private int mId = (int) (System.currentTimeMillis() / 1000);

	public static NotificationIdManager getInstance() {
		return instance;
	}

	/**
	 * 呼び出すたびに新しいIDを返す.
	 */
	public synchronized int getId() {
		// Pre-increments, so the first ID is one above the starting seconds value.
		return ++mId;
	}
}
