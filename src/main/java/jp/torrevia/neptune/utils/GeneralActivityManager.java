/*
 * Keeps one static, process-wide list of activities so they can be finished together. Callers add
 * an activity when it is created and remove it when it is destroyed. finishAll calls finish on
 * every listed activity and then empties the list. Every method synchronizes on the class.
 */
package jp.torrevia.neptune.utils;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * GeneralActivityManager class
 * activityの管理
 */
public class GeneralActivityManager {
    /**
     * activitiesリスト
     */
    private static List<Activity> activities = new ArrayList<Activity>();

    /**
     * addActivity
     * activityのリストに追加する
     * @param activity activity
     */
    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * removeActivity
     * activityをリストから削除する
     * @param activity activity
     */
    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static final synchronized List<Activity> getActivities() {
        // Returns the list itself rather than a copy, so changes made through it alter the
        // registry and are not covered by the class lock.
        return activities;
    }

    /**
     * finishAll
     * すべてのactivityを終了し、リストをクリアする
     */
    public static synchronized void finishAll() {
        Log.i("NPObbDownloaderActivity", "finishAll");
        for (Activity activity : activities) {
            Log.i("NPObbDownloaderActivity", activity.getLocalClassName());
            if (!activity.isChild() && !activity.isFinishing()) {
        	Log.i("NPObbDownloaderActivity", "no a child");
                activity.finish();
            } else {
        	Log.i("NPObbDownloaderActivity", "is a child");
        	activity.finish();
            }
        }
        activities.clear();
    }
}
