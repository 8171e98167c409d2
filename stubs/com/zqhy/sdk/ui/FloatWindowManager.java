/*
 * Plain stand-in for the channel's sign-in and billing SDK (outside code and service, not this
 * project's): it lets the project's plug-ins run, with no remote account or payment behind it.
 */
package com.zqhy.sdk.ui;

import android.app.Activity;
import android.util.Log;

/** The channel's floating account button; here it only logs what is asked of it. */
public class FloatWindowManager {
    private static FloatWindowManager instance;

    public static synchronized FloatWindowManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    public void showFloat() {
        Log.d("FloatWindowManager", "showFloat");
    }

    public void hideFloat() {
        Log.d("FloatWindowManager", "hideFloat");
    }

    public void destroyFloat() {
        Log.d("FloatWindowManager", "destroyFloat");
    }
}
