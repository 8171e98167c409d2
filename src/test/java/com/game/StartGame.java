package com.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as Android would and prints its log: mvn -q test -Dtest=StartGame */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        System.out.println("== create, start, resume");
        ActivityController<GameActivity> game = GameHost.launch();
        System.out.println("== SDK initialised: " + GameActivity.checkSDKInited());
        System.out.println("== pause, stop, destroy");
        game.pause().stop().destroy();
    }
}
