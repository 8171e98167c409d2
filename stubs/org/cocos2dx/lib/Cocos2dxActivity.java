/*
 * Stand-in for the Cocos2d-x engine's activity (outside code, not this project's): no renderer.
 * It keeps the running activity (also after it is destroyed, as the game's onDestroy uses it),
 * flags a second instance while the first still runs as a repeated create, and shows the view that
 * the game's onCreateView gives.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {

    public static Cocos2dxActivity activity = null;

    protected boolean mRepeatCreate = false;

    public static Context getContext() {
        return activity;
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public void resetScreenOriatation(int orientation) {
        setRequestedOrientation(orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity != null && activity != this && !activity.isFinishing() && !activity.isDestroyed()) {
            mRepeatCreate = true;
            finish();
            return;
        }
        activity = this;
        Cocos2dxHelper.init(this);
        setContentView(onCreateView());
    }
}
