/*
 * Stand-in for the U8 SDK aggregation framework (outside code, not this project's): a small
 * working replacement of the members that the project calls.
 */
package com.u8.sdk;

import android.content.Intent;
import android.content.res.Configuration;

/** The host activity's lifecycle as U8SDK hands it to a plug-in; each step does nothing unless overridden. */
public class ActivityCallbackAdapter {
    public void onCreate() {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onRestart() {}
    public void onDestroy() {}
    public void onNewIntent(Intent intent) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {}
}
