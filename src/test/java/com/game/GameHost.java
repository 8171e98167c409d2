package com.game;

import android.app.Application;
import android.content.ComponentName;

import com.miratra.MyDownloadService;
import com.sdk.SdkCore;
import com.sdk.util.DataCache;
import com.u8.sdk.U8SDK;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part for a test: Android's binding of the download service, then the game's activity. */
public class GameHost {

    public static MyDownloadService downloadService;

    public static ActivityController<GameActivity> launch() {
        freshProcess();
        return start();
    }

    /** A fresh process: nothing of an earlier run is left in the statics. */
    public static void freshProcess() {
        Cocos2dxActivity.activity = null;
        SdkCore.getInstance().initState = 0;
        SdkCore.getInstance().loginPending = false;
        SdkCore.getInstance().setSid(null);
        DataCache.getInstance().remove("loginRet");
        try {
            Field u8 = U8SDK.class.getDeclaredField("instance");
            u8.setAccessible(true);
            u8.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static ActivityController<GameActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        downloadService = Robolectric.setupService(MyDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyDownloadService.class), downloadService.onBind(null));
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** The messages logged under a tag, in order: the stand-ins log there what they receive. */
    public static List<String> logged(String tag) {
        List<String> msgs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }
}
