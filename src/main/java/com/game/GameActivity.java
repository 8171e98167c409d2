/*
 * A Cocos2d-x activity that starts a notification service, binds a download service and forwards
 * each lifecycle and result callback to SdkFacade's core, skipping that forwarding when
 * mRepeatCreate is set. Static methods act as a bridge for the game. Download calls go through the
 * bound MyDownloadService once onServiceConnected has stored it, and through the
 * miniDownloadActive flag. Notification calls send startService intents to MyNotificationService,
 * each carrying a SERVICE_START_TYPE value that the service switches on. The remaining static
 * methods check or copy assets, read string resources, or pass strings to SdkFacade and return
 * fixed values.
 */
package com.game;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import com.sdk.api.SdkFacade;
import com.miratra.AppUtils;
import com.miratra.MyDownloadService;
import com.miratra.NotificationInfo;
import com.u8.sdk.U8SDK;

import java.io.File;

import org.cocos2dx.extensions.speech.ActivityHolder;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class GameActivity extends Cocos2dxActivity{

    /**
     * Doubles as the Intent extra key for the serialized NotificationInfo in addLocalNotification,
     * and MyNotificationService reads it back with the same key.
     */
    public static final String MAIN_ACTIVITY_NAME = "com.game.GameActivity";

    /**
     * These are the values of the SERVICE_START_TYPE extra, which
     * MyNotificationService.onStartCommand switches on. A missing extra reads as 0, which is the
     * SERVICE_START_FROM_INIT path.
     */
    public static final int SERVICE_START_FROM_INIT = 0;
    public static final int SERVICE_START_FROM_GAME = 1;
    public static final int SERVICE_ADD_MSG_FROM_GAME = 2;
    public static final int SERVICE_DESTORY_ACTIVITY = 3;
    public static final int SERVICE_REMOVE_NOTIF_MSG = 4;
    public static final int SERVICE_REMOVE_ALL_NOTIFS_MSG = 5;

    public static final int SERVICE_ACTIVITY_BACKGROUND = 6;
    public static final int SERVICE_ACTIVITY_FOREGROUND = 7;

    public static final String SERVICE_START_TYPE = "startType";
    public static final String SERVICE_REMOVE_TAG = "removeTag";

    /**
     * Written by the UI-thread runnable in startMiniDownload and read by whichever thread calls
     * addAImageDownload, hence volatile. stopMiniDownload and a service disconnect clear it.
     */
    private static volatile boolean miniDownloadActive = false;
    /**
     * Null until the bind in onCreate connects and null again after a disconnect. Each static
     * download method checks it before use.
     */
    private static MyDownloadService downloadService = null;

    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds for a binder of type MyDownloadService.DownloadBinder; any
            // other IBinder throws ClassCastException here.
            downloadService = ((MyDownloadService.DownloadBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
            miniDownloadActive = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When mRepeatCreate is set, this method and the lifecycle and callback overrides below
        // stop after their super call or skip their SDK forwarding, so no services, bindings or
        // SDK state are touched.
        if (mRepeatCreate) {
            return;
        }

        Cocos2dxHelper.retrieveAppWorkPath();

        ActivityHolder.setActivity(this);

        this.resetScreenOriatation(6);

        // The flag is written only when the stored value is not already "true", so after the first
        // run the key stays untouched.
        if (!Cocos2dxHelper.getStringForKey("short_cut_xyqlb", "").equals("true")) {
            Cocos2dxHelper.setStringForKey("short_cut_xyqlb", "true");
        }

        // Starts MyNotificationService with SERVICE_START_FROM_GAME, which reloads stored
        // notifications only if its in-memory list is empty.
        startNotificationService();


        Intent bindIntent = new Intent(activity, MyDownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed. downloadService is set only later, in
        // onServiceConnected, so static download calls made before then do nothing.
        activity.bindService(bindIntent, downloadConnection, BIND_AUTO_CREATE); // bind to download service

        // SDK initialisation comes last, after the services are started; onDestroy tears it down
        // before super.onDestroy.
        SdkFacade.initWithActivity(this);
    }


    @Override
    protected void onDestroy()
    {
        // read before super.onDestroy() so both checks see the same value
        boolean repeatCreate = mRepeatCreate;
        if (!repeatCreate)
        {
            // SDK teardown runs before the activity's own super.onDestroy, and unbinding and the
            // destroy broadcast run after it.
            SdkFacade.getCore().onDestroy();
        }

        super.onDestroy();

        if (!repeatCreate) {

            try
            {
                // unbindService throws if the connection is not registered. Such failures are only
                // printed, so the broadcast below still goes out.
                activity.unbindService(downloadConnection);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try {
                // MyBootBroadcastReceiver picks up this broadcast and starts MyNotificationService
                // with SERVICE_DESTORY_ACTIVITY. The service then reloads its list if it is empty
                // and switches to background mode with a 10 second timer.
                this.sendDestroyBroadcast();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mRepeatCreate) {
            return;
        }

        SdkFacade.getCore().onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (mRepeatCreate) {
            return;
        }

        SdkFacade.getCore().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (mRepeatCreate) {
            return;
        }

        SdkFacade.getCore().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!mRepeatCreate) {
            SdkFacade.getCore().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(mRepeatCreate) {
            return;
        }

        // setIntent replaces what getIntent returns, so later reads see this newest intent instead
        // of the one that first launched the activity.
        setIntent(intent);

        SdkFacade.getCore().onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mRepeatCreate) {
            return;
        }

        // Permission results go to a separate SDK singleton, not to SdkFacade's core.
        U8SDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);

        if (mRepeatCreate) {
            return;
        }

        SdkFacade.getCore().onWindowAttributesChanged(params);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (mRepeatCreate) {
            return;
        }

        SdkFacade.getCore().onWindowFocusChanged(hasFocus);
    }
    @Override
    protected void onPause() {

        if (!mRepeatCreate) {
            // Tells MyNotificationService the app is in the background, which gives it a 10 second
            // timer. This happens before the SDK pause and before super.onPause.
            this.notifyBackground();

            SdkFacade.getCore().onPause();
        }

        super.onPause();
    }
    @Override
    protected void onResume() {

        if (!mRepeatCreate) {
            // The foreground notice clears the service's background flag and switches it to a 60
            // second timer, before the SDK resume and super.onResume.
            this.notifyForeground();

            SdkFacade.getCore().onResume();
        }

        super.onResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mRepeatCreate) {
            return;
        }

        SdkFacade.getCore().onRestart();
    }
    @Override
    protected void onStart() {
        super.onStart();

        if (mRepeatCreate) {
            return;
        }

        SdkFacade.getCore().onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();

        if (mRepeatCreate) {
            return;
        }

        SdkFacade.getCore().onStop();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    private void startNotificationService() {
        Intent startIntent = new Intent(activity, MyNotificationService.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra(SERVICE_START_TYPE, SERVICE_START_FROM_GAME);
        activity.startService(startIntent);
    }

    private void sendDestroyBroadcast() {
        // MyBootBroadcastReceiver matches this same action string, so the two must change
        // together.
        final String action = "com.gzzhongw.action.destroy";
        Intent broadcast = new Intent(action);
        // setPackage limits delivery to receivers in this app's own package.
        broadcast.setPackage(activity.getPackageName());
        activity.sendBroadcast(broadcast);
    }

    /**
     * Does nothing while the download service is not bound. While a mini download is active, the
     * enqueue runs on the calling thread; otherwise it is posted to the UI thread. The id, url and
     * addFirst are passed through unchanged.
     */
    public static void addAImageDownload(final long id, final String url, final boolean addFirst) {
        if (downloadService != null) {
            if (miniDownloadActive) {
                downloadService.enqueueDownload(id, url, addFirst);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadService.enqueueDownload(id, url, addFirst);
                    }
                });
            }
        }
    }

    public static boolean startMiniDownload(final int type, final String url, final String name, final String path, int freeSpaceNeed) {
        // The returned value reflects only the storage check and whether the service is bound.
        // Whether startDownload succeeded is known only later, when the posted runnable stores its
        // result in miniDownloadActive.
        boolean result = AppUtils.checkStorageSpace(activity, freeSpaceNeed);
        if (result && downloadService != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    miniDownloadActive = downloadService.startDownload(type, url, name, path);
                }
            });
        } else {
            result = false;
        }
        return result;
    }

    public static boolean stopMiniDownload() {
        // The flag is cleared at once, so addAImageDownload goes back to posting on the UI thread,
        // while stopCurrent runs later on that thread. The method returns true even when no
        // service is bound.
        miniDownloadActive = false;
        if (downloadService != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadService.stopCurrent();
                }
            });
        }
        return true;
    }

    private void notifyBackground() {
        Intent intent = new Intent(activity, MyNotificationService.class);
        intent.putExtra(SERVICE_START_TYPE, SERVICE_ACTIVITY_BACKGROUND);
        activity.startService(intent);
    }
    private void notifyForeground() {
        Intent intent = new Intent(activity, MyNotificationService.class);
        intent.putExtra(SERVICE_START_TYPE, SERVICE_ACTIVITY_FOREGROUND);
        activity.startService(intent);
    }

    /**
     * delay is in seconds: fireTime is the current Unix time in seconds plus delay, so a current
     * time of 1,000,000 and a delay of 600 give 1,000,600. loop becomes repeatType, animated
     * becomes useCustomSound, and tag is the key for later replacement or removal.
     */
    public static void addLocalNotification(int delay,int loop,String title,String msg,boolean animated,String sound,int tag) {
        NotificationInfo notifInfo = new NotificationInfo();
        notifInfo.tag = tag;
        notifInfo.title = title;
        notifInfo.message = msg;
        notifInfo.fireTime = System.currentTimeMillis() / 1000 + delay;
        notifInfo.repeatType = loop;
        notifInfo.useCustomSound = animated;
        notifInfo.soundUri = sound;
        Intent intent = new Intent(activity, MyNotificationService.class);
        intent.putExtra(MAIN_ACTIVITY_NAME, notifInfo);
        intent.putExtra(SERVICE_START_TYPE, SERVICE_ADD_MSG_FROM_GAME);
        activity.startService(intent);
    }

    public static void removeLocalNotification(int tag) {
        // Removes the pending entry with this tag, its stored preference keys and any shown status
        // bar notification whose id equals the tag.
        Intent intent = new Intent(activity, MyNotificationService.class);
        intent.putExtra(SERVICE_START_TYPE, SERVICE_REMOVE_NOTIF_MSG);
        intent.putExtra(SERVICE_REMOVE_TAG, tag);
        activity.startService(intent);
    }

    public static void removeAllLocalNotifications() {
        // Clears the service's pending list and the stored notification data. Notifications
        // already shown stay in the status bar.
        Intent intent = new Intent(activity, MyNotificationService.class);
        intent.putExtra(SERVICE_START_TYPE, SERVICE_REMOVE_ALL_NOTIFS_MSG);
        activity.startService(intent);
    }

    /**
     * This bridge method and the similar ones below pass their string to SdkFacade and return a
     * fixed value ("" or true) whatever the facade does. Several of them ignore their argument.
     */
    public static String channelCenter(String s) {
        SdkFacade.setExtra(s);
        return "";
    }

    public static void chargeStatus(String s) {
        SdkFacade.setUserInfo(s);
    }

    /**
     * Joins sResourcePath and each relative path with no separator, so the resource path must
     * already end with one. Returns true at the first missing entry, for example when only "misc"
     * is absent. Only requiredAssetPaths is checked.
     */
    public static boolean checkNeedCopyAssets() {
        for (int i = 0; i < AssetPaths.requiredAssetPaths.length; ++i) {
            String fullFilePath = Cocos2dxHelper.sResourcePath + AssetPaths.requiredAssetPaths[i];
            File testFile = new File(fullFilePath);
            if (!testFile.exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkSDKInited() {
        // Any nonzero initState counts as initialised.
        return SdkFacade.getCore().initState != 0;
    }

    public static long copyAssetsToDir(String dir) {
        return Cocos2dxHelper.copyAssetsToDirInternal(dir);
    }

    public static String createAccountSDK(String s) {
        SdkFacade.onAccountId(s);
        return "";
    }

    /**
     * createRole and levelUpTo both send the string through submitRoleData. postInfoSDK makes the
     * same call but returns its result.
     */
    public static void createRole(String s) {
        SdkFacade.submitRoleData(s);
    }

    public static String exitGame(String s) {
        SdkFacade.exitActivity();
        return "";
    }

    public static void exitSDK() {
        SdkFacade.exit();
    }

    /**
     * This getter ignores its string argument, as do the next three.
     */
    public static String getChannelParameter1(String s) {
        return SdkFacade.getAppId();
    }

    public static String getChannelParameter2(String s) {
        return SdkFacade.getSdkName();
    }

    public static String getCustomValue(String s) {
        return SdkFacade.getSdkVersion();
    }

    public static String getGameChannelId(String s) {
        return SdkFacade.getChannelId();
    }

    /**
     * Maps 0, 1 and 2 to the app_name, copy_msg and recover_msg string resources, looked up by
     * name; any other value returns an empty string. A name that is not found gives id 0, and
     * getString rejects that with Resources.NotFoundException.
     */
    public static String getProjectString(int types) {
        String msg = "";

        switch (types) {
            case 0:
                int resid = GameActivity.activity.getResources().getIdentifier("app_name", "string", GameActivity.activity.getPackageName());
                msg = GameActivity.activity.getResources().getString(resid);
                break;
            case 1:
                int copymsgid = GameActivity.activity.getResources().getIdentifier("copy_msg", "string", GameActivity.activity.getPackageName());
                msg = GameActivity.activity.getResources().getString(copymsgid);
                break;
            case 2:
                int recovermsgid = GameActivity.activity.getResources().getIdentifier("recover_msg", "string", GameActivity.activity.getPackageName());
                msg = GameActivity.activity.getResources().getString(recovermsgid);
                break;
        }

        return msg;
    }

    public static boolean initSDK(String s) {
        SdkFacade.checkState(s);
        return true;
    }

    /**
     * Returns the facade's login status code as is.
     */
    public static int isInvalidSDK() {
        return SdkFacade.getLoginStatus();
    }

    public static void levelUpTo(String s) {
        SdkFacade.submitRoleData(s);
    }

    public static String loginResultSDK() {
        return SdkFacade.getLoginResult();
    }

    public static void logoutSDK() {
        SdkFacade.logout();
    }

    public static boolean paySDK(String s) {
        SdkFacade.pay(s);
        return true;
    }

    public static String postInfoSDK(String s) {
        return SdkFacade.submitRoleData(s);
    }

    public static String switchAccount(String s) {
        // Account switching goes through the core object instead of a static facade call, and the
        // argument is ignored.
        SdkFacade.getCore().switchAccount();
        return "";
    }
}
