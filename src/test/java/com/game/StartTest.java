/*
 * Launches the game once and checks its startup: the SDK reports initialised, the resource path
 * ends with a separator, and the shortcut flag is stored as "true". MyNotificationService is
 * started with the from-game start type, exactly one service connection is bound, and the activity
 * keeps running.
 */
package com.game;

import android.app.Application;
import android.content.Intent;

import com.miratra.MyDownloadService;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startInitialisesTheSdkAndBothServices() {
        GameActivity game = GameHost.launch().get();

        assertTrue(GameActivity.checkSDKInited());
        assertTrue(Cocos2dxHelper.sResourcePath.endsWith(File.separator));
        assertEquals("true", Cocos2dxHelper.getStringForKey("short_cut_xyqlb", ""));

        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // getNextStartedService takes the earliest started service not yet read, so the
        // notification service must be the first one started.
        Intent started = app.getNextStartedService();
        assertEquals(MyNotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals(GameActivity.SERVICE_START_FROM_GAME, started.getIntExtra(GameActivity.SERVICE_START_TYPE, -1));
        assertEquals(1, app.getBoundServiceConnections().size());
        assertFalse(game.isFinishing());
    }
}
