/*
 * Stand-in for the Cocos2d-x engine's helper (outside code, not this project's). The members that
 * Android can serve do their small real work here: preferences, paths, free space, network state,
 * opening a URL, copying the app's assets, the error dialog. The native* members and LogToEngine
 * stand for the game's C++ side: they log what they receive under the tag "Cocos2dxHelper".
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Cocos2dxHelper {

    private static final String TAG = "Cocos2dxHelper";
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";

    private static Activity sActivity = null;

    /** The game's work folder; always ends with a separator. */
    public static String sResourcePath = "";

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void retrieveAppWorkPath() {
        sResourcePath = getCocos2dxWritablePath() + File.separator;
        new File(sResourcePath).mkdirs();
    }

    public static String getCocos2dxWritablePath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    private static SharedPreferences prefs() {
        return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getAvailableInternalStorageSize() {
        return sActivity.getFilesDir().getUsableSpace();
    }

    public static long getAvailableExternalStorageSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static boolean isEnableWIFI() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isEnableInternet() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Unlike Cocos2d-x's helper, whose openURL catches a failure to start the activity and returns
     * false, this stub returns nothing, so an exception from startActivity, such as no app
     * handling the URL, reaches the caller.
     */
    public static void openURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sActivity.startActivity(intent);
    }

    /** Copies every asset of the app into dir, keeping the folders; answers the count of files. */
    public static long copyAssetsToDirInternal(String dir) {
        try {
            return copyAssets(sActivity.getAssets(), "", new File(dir));
        } catch (IOException e) {
            Log.e(TAG, "copyAssetsToDir failed: " + e);
            return -1;
        }
    }

    private static long copyAssets(AssetManager assets, String path, File dest) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            if (path.isEmpty()) {
                return 0;
            }
            dest.getParentFile().mkdirs();
            InputStream in = assets.open(path);
            OutputStream out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return 1;
        }
        long count = 0;
        for (String child : children) {
            count += copyAssets(assets, path.isEmpty() ? child : path + "/" + child, new File(dest, child));
        }
        return count;
    }

    public static void showDialogAndExit(final String title, final String message) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(sActivity).setTitle(title).setMessage(message).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sActivity.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).create().show();
            }
        });
    }

    public static void LogToEngine(String msg) {
        Log.d(TAG, "LogToEngine " + msg);
    }

    public static void nativeLogToEngine(String msg) {
        Log.d(TAG, "nativeLogToEngine " + msg);
    }

    public static void nativeSDKResultCallback(String json) {
        Log.d(TAG, "nativeSDKResultCallback " + json);
    }

    public static void nativeTerminateGame(boolean force) {
        Log.d(TAG, "nativeTerminateGame " + force);
    }

    public static void nativeDownloadAImage(String name) {
        Log.d(TAG, "nativeDownloadAImage " + name);
    }

    public static void nativeUnzipProgressCallback(float progress) {
        Log.d(TAG, "nativeUnzipProgressCallback " + progress);
    }

    public static void nativeUnzipFinishCallback(boolean success, String info) {
        Log.d(TAG, "nativeUnzipFinishCallback " + success + " " + info);
    }

    public static void nativeWebBrowserCloseClick(int id) {
        Log.d(TAG, "nativeWebBrowserCloseClick " + id);
    }
}
