/*
 * Keeps one process-wide list of activities in the order they were added, treating the last one as
 * the top. All list access is synchronized on the single instance, and finishTop removes the top
 * activity and finishes it.
 */
package com.sdk.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack {
    private static ActivityStack mInstance; // 栈管理实例
    private static byte[] lock = new byte[0];
    // 管理的Activity列表
    private List<Activity> activities = new LinkedList<>();

    /**
     * 无参构造
     */
    private ActivityStack() {
    }

    /**
     * 获取栈实例
     *
     * @return 栈管理器实例
     */
    public static ActivityStack getInstance() {
        // Created on first use; the lock and the second null check keep two threads from both
        // creating an instance.
        if (mInstance == null) {
            synchronized (lock) {
                if (mInstance == null) {
                    mInstance = new ActivityStack();
                }
            }
        }
        return mInstance;
    }

    /**
     * 添加一个
     *
     * @param activity
     *            activity类
     */
    public synchronized void add(Activity activity) {
        if (activities != null){
            activities.add(activity);
        }
    }

    /**
     * 移除一个
     *
     * @param activity
     *            activity类
     */
    public synchronized void remove(Activity activity) {
        if (activities != null){
            // Only the first equal entry is removed, and the loop stops right after so iteration
            // does not continue over the changed list.
            for (Activity activity1:activities){
                if (activity1.equals(activity)){
                    activities.remove(activity);
                    break;
                }
            }
        }
    }

    /**
     * 结束最新的一个
     */
    public synchronized void finishTop() {
        if (activities.size() > 0) {
            Activity topActivity = activities.get(activities.size()-1);
            // Removed before finish so the list no longer holds it; remove runs under the monitor
            // this thread already holds.
            remove(topActivity);
            topActivity.finish();
        }
    }

}
