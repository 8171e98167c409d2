/*
 * Drives MyNotificationService by hand under Robolectric: the test creates service instances,
 * delivers queued started-service intents through startCommand and reads the outcome from
 * SharedPreferences and the shadow NotificationManager. Stored entries live under notif_alltags, a
 * "_"-joined tag list in add order, plus notif_title_, notif_msg_, notif_time_ and notif_repeat_
 * keys per tag, all held as strings. The service's first timer tick runs on creation, so creating
 * a fresh instance is how each test forces a due-check. Most tests launch the host first, so
 * GameActivity is there to send intents; the boot test clears the activity instead.
 */
package com.game;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.xyqlb.lhh.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications through MyNotificationService, with Android's part (starting the service) done here. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Application app;
    private ShadowApplication shadowApp;
    private SharedPreferences prefs;
    /**
     * JUnit builds a new instance per test, so start ids restart at 1 in each test.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Mode 0 is private mode; this is the file the service reads and writes its entries in.
        prefs = app.getSharedPreferences("EnginePrefsName_", 0);
    }

    private long now() {
        // Epoch seconds, the unit the seeded notif_time_ values use here.
        return System.currentTimeMillis() / 1000;
    }

    /** Android creates the service; its first timer tick checks at once, and the next check is two minutes on. */
    private ServiceController<MyNotificationService> createService() throws Exception {
        // Clearing the log lets the wait below see only output from this instance's first tick.
        ShadowLog.clear();
        ServiceController<MyNotificationService> service = Robolectric.buildService(MyNotificationService.class).create();
        // Waits up to 100 × 20 ms = 2 seconds for anything under System.out, and returns the
        // service even if nothing came.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("System.out").isEmpty(); i++) {
            Thread.sleep(20);
        }
        return service;
    }

    /** Android hands the intents that were sent to the running service. */
    private List<Intent> deliver(ServiceController<MyNotificationService> service) {
        List<Intent> delivered = new ArrayList<Intent>();
        Intent intent;
        // Drains the whole started-service queue; intents for other services are dropped, not
        // delivered.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MyNotificationService.class.getName())) {
                service.withIntent(intent).startCommand(0, ++startId);
                delivered.add(intent);
            }
        }
        return delivered;
    }

    private void seed(int tag, String title, long time, int repeat) {
        // Writes one entry straight into prefs, replacing notif_alltags with just this tag; commit
        // is synchronous, so a service created next reads it.
        prefs.edit().putString("notif_alltags", tag + "").putString("notif_title_" + tag, title)
                .putString("notif_msg_" + tag, title + " text").putString("notif_time_" + tag, time + "")
                .putString("notif_repeat_" + tag, repeat + "").commit();
    }

    private Notification shown(int tag) throws Exception {
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls for up to 2 seconds, so a null result makes a "not shown" assertion cost the full
        // wait.
        for (int i = 0; i < 100; i++) {
            Notification notification = manager.getNotification(tag);
            if (notification != null) {
                // the timer's check shows, then stores the outcome, all under the list's lock
                Field list = MyNotificationService.class.getDeclaredField("pendingNotifications");
                list.setAccessible(true);
                // Taking the same lock makes the test wait until that store has finished, so prefs
                // checks after shown() see it.
                synchronized (list.get(null)) {
                    return notification;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void addedNotificationIsShownWhenDue() throws Exception {
        GameHost.launch();
        ServiceController<MyNotificationService> service = createService();
        // Repeat type 0 makes tag 7 a one-shot entry under the NotificationInfo rule.
        GameActivity.addLocalNotification(0, 0, "Energy", "Your energy is full", false, "", 7);
        deliver(service);
        assertEquals("7", prefs.getString("notif_alltags", null));
        assertEquals("Energy", prefs.getString("notif_title_7", null));
        // Nothing is shown yet: the running instance's first tick came before the add was
        // delivered.
        assertNull(shown(7));

        // the service comes back (a restart, or the two-minute check): the entry is due
        createService();
        Notification notification = shown(7);
        assertNotNull(notification);
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // a one-shot entry leaves the list and the prefs
        assertEquals("", prefs.getString("notif_alltags", null));
        assertNull(prefs.getString("notif_msg_7", null));
    }

    @Test
    public void aSecondAddWithTheSameTagReplacesTheFirst() throws Exception {
        GameHost.launch();
        ServiceController<MyNotificationService> service = createService();
        GameActivity.addLocalNotification(3600, 0, "First", "one", false, "", 5);
        // The second add for tag 5 replaces title and repeat type, and tag 5 keeps its first place
        // in "5_6".
        GameActivity.addLocalNotification(3600, 3, "Second", "two", false, "", 5);
        GameActivity.addLocalNotification(3600, 0, "Other", "three", false, "", 6);
        deliver(service);
        assertEquals("5_6", prefs.getString("notif_alltags", null));
        assertEquals("Second", prefs.getString("notif_title_5", null));
        assertEquals("3", prefs.getString("notif_repeat_5", null));
    }

    @Test
    public void aRepeatingEntryIsRescheduledAndALateOneDroppedUnshown() throws Exception {
        // Due ten seconds ago, with repeat type 3.
        long time = now() - 10;
        seed(3, "Daily", time, 3);
        createService();
        assertNotNull(shown(3));
        assertEquals("3", prefs.getString("notif_alltags", null));
        long next = Long.parseLong(prefs.getString("notif_time_3", null));
        // With T the time at seeding, next lies between T + 86400 and now + 86400: the next firing
        // is set a day on from the check, not from the old fire time.
        assertTrue(next >= time + 10 + 86400 && next <= now() + 86400);

        // An entry 3700 seconds overdue is dropped without being shown, leaving no tags.
        seed(4, "Late", now() - 3700, 3);
        createService();
        assertNull(shown(4));
        assertEquals("", prefs.getString("notif_alltags", null));
    }

    @Test
    public void removeDropsOneAndRemoveAllDropsEverything() throws Exception {
        GameHost.launch();
        // Due now with repeat type 4, so it is shown and still listed afterwards, as "8_9" shows.
        seed(8, "Shown", now(), 4);
        ServiceController<MyNotificationService> service = createService();
        assertNotNull(shown(8));
        GameActivity.addLocalNotification(3600, 0, "Later", "later", false, "", 9);
        deliver(service);
        assertEquals("8_9", prefs.getString("notif_alltags", null));

        // Removing tag 8 deletes its prefs keys and also cancels its visible notification.
        GameActivity.removeLocalNotification(8);
        deliver(service);
        assertEquals("9", prefs.getString("notif_alltags", null));
        assertNull(prefs.getString("notif_title_8", null));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8));

        GameActivity.addLocalNotification(7200, 0, "Much later", "x", false, "", 10);
        // Tag 10, added just before in the same batch, is dropped as well.
        GameActivity.removeAllLocalNotifications();
        deliver(service);
        assertEquals("", prefs.getString("notif_alltags", null));
        assertNull(prefs.getString("notif_title_9", null));
        assertNull(prefs.getString("notif_title_10", null));
        // nothing is left in the list either: a new tick stores nothing back
        createService();
        // A default of "" makes a missing key count as an empty list.
        assertEquals("", prefs.getString("notif_alltags", ""));
    }

    @Test
    public void afterBootTheServiceReloadsAndShowsWithoutAGameActivity() throws Exception {
        // No activity exists, as after a boot with the game not running.
        Cocos2dxActivity.activity = null;
        seed(11, "Boot", now() - 5, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowApp.getNextStartedService();
        assertEquals(GameActivity.SERVICE_START_FROM_INIT, start.getIntExtra(GameActivity.SERVICE_START_TYPE, -1));
        // A fresh instance gets the boot intent, reloads from prefs and shows the overdue entry.
        createService().withIntent(start).startCommand(0, 1);
        Notification notification = shown(11);
        assertNotNull(notification);
        assertEquals("Boot", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theActivityTellsTheServiceOfBackgroundForegroundAndDestroy() {
        ActivityController<GameActivity> game = GameHost.launch();
        List<Integer> types = new ArrayList<Integer>();
        // setup already sent FROM_GAME and FOREGROUND; then pause gives BACKGROUND, resume
        // FOREGROUND, pause BACKGROUND again, stop adds nothing and destroy gives
        // DESTORY_ACTIVITY.
        game.pause().resume().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MyNotificationService.class.getName())) {
                types.add(intent.getIntExtra(GameActivity.SERVICE_START_TYPE, -1));
            }
        }
        assertEquals(List.of(GameActivity.SERVICE_START_FROM_GAME, GameActivity.SERVICE_ACTIVITY_FOREGROUND,
                GameActivity.SERVICE_ACTIVITY_BACKGROUND, GameActivity.SERVICE_ACTIVITY_FOREGROUND,
                GameActivity.SERVICE_ACTIVITY_BACKGROUND, GameActivity.SERVICE_DESTORY_ACTIVITY), types);
        assertFalse(types.isEmpty());
    }
}
