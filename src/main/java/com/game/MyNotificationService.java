/*
 * Keeps a static list of pending local notifications and mirrors each one in private
 * SharedPreferences. Each notification's fields are stored under keys suffixed by its tag, and
 * notif_alltags holds all tags joined by underscores. onStartCommand adds, removes or reloads
 * entries according to the startType extra sent by GameActivity or the boot receiver, and switches
 * the timer period between background and foreground. A timer thread checks the list every 120
 * seconds: it shows entries that became due within the last hour, moves repeating ones forward and
 * drops the rest. All list access takes the lock on the list itself.
 */
package com.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.miratra.NotificationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyNotificationService extends Service {

    /**
     * Shared by every instance in the process and guarded by synchronizing on the list itself. It
     * holds at most one entry per tag as long as entries are added through addPendingNotification.
     */
    private static List<NotificationInfo> pendingNotifications = new ArrayList<NotificationInfo>();//未响铃的NotificationInfo
    /**
     * Static, so each scheduleBackgroundTimer call can cancel the previous timer before creating a
     * new one, leaving one active timer per call.
     */
    private static Timer backgroundTimer = null;
    /**
     * Unix seconds of the last due-check. Starting at 0 makes the first timer tick check at once.
     * Rescheduling the timer does not reset it.
     */
    private long lastCheckTime = 0;
    private long lastCleanupTime = 0;
    /**
     * Set by the background and destroy commands and cleared by the foreground command or by the
     * timer after 300 seconds. It is written from onStartCommand and read on the timer thread,
     * hence volatile.
     */
    private volatile boolean inBackground = false;
    private volatile long backgroundSinceTime = 0;

    public MyNotificationService() {

    }

    public MyNotificationService(Context context) {

    }

    /**
     * Rebuilds notif_alltags from the pending list as tags joined by underscores, so tags 3, 7 and
     * 12 give "3_7_12". An empty list stores an empty string, and null entries are skipped. Every
     * caller holds the list lock.
     */
    private void saveNotificationTags()
    {
        //save all notifs' tag
        int notifCount = pendingNotifications.size();
        if (notifCount == 0)
        {
            this.putPreference("notif_alltags", "");
        }
        else
        {
            String allNotifTags = "";

            for (int i = 0; i < notifCount; i++) {
                NotificationInfo notifInfo = pendingNotifications.get(i);
                if (notifInfo != null) {
                    String notifTag;
                    try {
                        notifTag = String.valueOf(notifInfo.tag);
                    } catch (Exception e) {
                        continue;
                    }

                    if (allNotifTags.isEmpty()) {
                        allNotifTags = notifTag;
                    } else {
                        allNotifTags += ("_" + notifTag);
                    }
                }
            }

            this.putPreference("notif_alltags", allNotifTags);
        }
    }
    //当接收的时间间隔太长的时候，需要做一个检测，然后发起对时间的检测，找到响铃的时机；

    private void scheduleBackgroundTimer(final float interval) {

        // Replaces any existing timer with one that ticks every interval seconds, starting
        // immediately; 10 becomes a 10000 ms period. The due-check inside is gated to 120 seconds
        // since the last one, so a shorter period makes checks more punctual, not more frequent.
        if (backgroundTimer != null)
        {
            backgroundTimer.cancel();
            backgroundTimer.purge();
            backgroundTimer = null;
        }

        // true makes the timer thread a daemon, so it does not keep the process alive on its own.
        backgroundTimer = new Timer(true);
        backgroundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis() / 1000;
                // All times are Unix seconds. For example, with backgroundSinceTime at 1000,
                // background mode ends on the first tick at or after 1300.
                if (inBackground && (backgroundSinceTime + 300) <= currentTime)
                {
                    inBackground = false;
                    backgroundSinceTime = currentTime;
                    Log.d("System.out", "background run terminate");
                }

                if ((lastCheckTime + 120) <= currentTime) // default 2 minutes checkin
                {
                    checkAndShowDueNotifications(currentTime);
                    lastCheckTime = currentTime;

                }
                if ( (lastCleanupTime + 240) <= currentTime)
                {
                    lastCleanupTime = currentTime;
                }
            }
        }, 0, (long)(interval * 1000));
    }

    /**
     * Removes only the first entry whose tag matches, then stops. An absent tag or an empty list
     * leaves the list unchanged.
     */
    private void removePendingByTag(int tag)
    {
        //MUST IN sync context
        if (pendingNotifications.size() > 0) {
            int count = pendingNotifications.size();
            NotificationInfo notifInfo = null;
            for (int i = 0; i < count; i++) {
                notifInfo = pendingNotifications.get(i);
                if (notifInfo != null) {
                    if (tag == notifInfo.tag) {
                        //delete this one and save
                        pendingNotifications.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the timer thread under the list lock. It marks entries for removal during the scan
     * and removes them only afterwards.
     */
    private void checkAndShowDueNotifications(long now) {

        synchronized(pendingNotifications)
        {
            if (pendingNotifications.size() > 0)
            {
                NotificationInfo notifInfo = null;
                List<NotificationInfo> deletedlist = new ArrayList<NotificationInfo>();
                boolean needsave = false;

                //遍历模式; 遍历每个通知，然后获取通知信息，比对时间；
                for (int i = 0, notifCount = pendingNotifications.size();i < notifCount; i++) {
                    notifInfo = pendingNotifications.get(i);

                    if (notifInfo != null) {
                        long lineSecond = 3600;
                        long nowSeconds = now - notifInfo.fireTime;
                        // nowSeconds is how late the entry is. A negative value means it is not
                        // yet due and is left alone; 0 to 3599 shows it; 3600 or more drops it
                        // unshown. With fireTime 1000, a now of 1500 shows it and a now of 5000
                        // drops it.
                        if (lineSecond <= nowSeconds) {
                            deletedlist.add(notifInfo);
                        } else if (0 <= nowSeconds && nowSeconds < lineSecond) {
                            this.showNotification(notifInfo);
                            Log.d("System.out", "showNotification");

                            // Repeating types set fireTime to now plus the period in seconds,
                            // rewrite the stored fields and keep the entry in the list. The next
                            // time counts from when the entry was shown, not from its old
                            // fireTime.
                            switch (notifInfo.repeatType) {
                                case 1: //每年
                                    notifInfo.fireTime = now + 31536000;
                                    this.persistNotification(notifInfo);
                                    break;
                                case 2: //每月
                                    notifInfo.fireTime = now + 2592000;//30 days
                                    this.persistNotification(notifInfo);

                                    break;
                                case 3: //每天
                                    notifInfo.fireTime = now + 86400;
                                    this.persistNotification(notifInfo);
                                    break;
                                case 4: //每小时
                                    notifInfo.fireTime = now + 3600;
                                    this.persistNotification(notifInfo);
                                    break;
                                case 5:
                                    notifInfo.fireTime = now + 60;//测试用1分钟
                                    this.persistNotification(notifInfo);
                                    break;
                                case 6:
                                    notifInfo.fireTime = now + 1;
                                    this.persistNotification(notifInfo);
                                    break;
                                case 7: //每周
                                    notifInfo.fireTime = now + 604800;
                                    this.persistNotification(notifInfo);
                                    break;
                                case 8: //每三个月
                                    notifInfo.fireTime = now + 7776000; // 90天
                                    this.persistNotification(notifInfo);
                                    break;
                                // Type 0 and any unknown type fire once: the stored fields are
                                // removed and the entry is marked for removal from the list.
                                default:
                                {
                                    //delete this one from storage
                                    String allNotifTags = this.getPreference("notif_alltags", "");
                                    if (!allNotifTags.isEmpty())
                                    {
                                        String tempTag;
                                        try {
                                            tempTag = String.valueOf(notifInfo.tag);
                                        }
                                        catch(Exception e)
                                        {
                                            tempTag = "";
                                        }

                                        if (!tempTag.isEmpty() && allNotifTags.contains(tempTag))
                                        {
                                            this.removePersistedNotification(tempTag);
                                        }
                                    }

                                    deletedlist.add(notifInfo);
                                }
                                    break;
                            }
                        }
                    }
                }

                // Removal waits until after the scan because removing inside the indexed loop
                // would shift later entries past the cached count. The tag list is rewritten only
                // when something was removed.
                for (int i = 0, count = deletedlist.size(); i < count; i++) {
                    notifInfo = deletedlist.get(i);
                    pendingNotifications.remove(notifInfo);
                    needsave = true;
                }

                if (needsave) {
                    this.saveNotificationTags();
                }
            }
            else
            {
                Log.d("System.out", "no push message");
            }
        }
    }

    /**
     * With refresh false, stored data is read only when the in-memory list is empty, so entries
     * added since start are not overwritten.
     */
    private void loadNotifications(boolean refresh)
    {
        //load all notifications
        synchronized(pendingNotifications) {

            if (refresh || pendingNotifications.size() == 0) {
                //real load
                pendingNotifications.clear();
                String allNotifTags = this.getPreference("notif_alltags", "");
                if (allNotifTags != null && allNotifTags.length() > 0) {
                    String delims = "_";
                    // "5_9" yields tags 5 and 9. An empty piece from a doubled underscore is
                    // skipped below.
                    String[] tags = allNotifTags.split(delims);
                    String notifTitle, notifMsg, notifLoop = "", notifTime, soundPath = "";
                    long msgTime;
                    int loop = 0, tag;
                    long now = System.currentTimeMillis() / 1000;

                    for (String nTag : tags) {
                        if (nTag != null && nTag.length() > 0) {
                            try {
                                tag = Integer.parseInt(nTag);
                            } catch (NumberFormatException e) {
                                Log.d("System.out", "notifTag:" + nTag + "parseInt error");
                                continue;
                            }

                            notifTitle = this.getPreference("notif_title_" + nTag, "");
                            notifMsg = this.getPreference("notif_msg_" + nTag, "");
                            // Entries with no message or no time are skipped, but the title may be
                            // empty.
                            if (notifMsg == null || notifMsg.length() <= 0) {
                                continue;
                            }

                            notifTime = this.getPreference("notif_time_" + nTag, "");
                            if (notifTime == null || notifTime.length() <= 0) {
                                continue;
                            }

                            try {
                                msgTime = Long.parseLong(notifTime);
                            } catch (NumberFormatException e) {
                                // An unreadable time falls back to now, which makes the entry due
                                // on the next check.
                                msgTime = now;
                            }

                            notifLoop = this.getPreference("notif_repeat_" + nTag, "");
                            if (notifLoop == null || notifLoop.length() <= 0) {
                                // A missing or unreadable repeat type becomes 0, which means a
                                // one-shot notification.
                                loop = 0;
                            } else {
                                try {
                                    loop = Integer.parseInt(notifLoop);
                                } catch (NumberFormatException e) {
                                    loop = 0;
                                }
                            }

                            // Reloaded entries get useCustomSound true with an empty sound path,
                            // and showNotification turns that into the default sound.
                            NotificationInfo notifInfo = new NotificationInfo(notifTitle, notifMsg, msgTime, loop, true, soundPath, tag);

                            // Runs under the lock taken above, as addPendingNotification requires.
                            // A repeated tag replaces the earlier entry.
                            this.addPendingNotification(notifInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the title, message, fire time and repeat type under keys suffixed with the tag, such
     * as notif_time_7. It does not update notif_alltags, so a new entry is only reloaded after
     * saveNotificationTags runs. Write errors are swallowed.
     */
    private void persistNotification(NotificationInfo notifInfo)
    {
        //save one single notif
        String notifTag = "";
        try {
            notifTag = String.valueOf(notifInfo.tag);
        }
        catch (Exception e) {
            Log.d("System.out", "saveNotifMsg error");
            return;
        }

        try
        {
            this.putPreference("notif_title_" + notifTag, notifInfo.title);
            this.putPreference("notif_msg_" + notifTag, notifInfo.message);
            this.putPreference("notif_time_" + notifTag, String.valueOf(notifInfo.fireTime));
            this.putPreference("notif_repeat_" + notifTag, String.valueOf(notifInfo.repeatType));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Removes the four keys that persistNotification writes. Removing a key that is not there
     * changes nothing.
     */
    private void removePersistedNotification(String ctag) {
        this.removePreference("notif_title_" + ctag);
        this.removePreference("notif_msg_" + ctag);
        this.removePreference("notif_time_" + ctag);
        this.removePreference("notif_repeat_" + ctag);
    }

    private void addPendingNotification(NotificationInfo notifInfo)
    {
        //must in sync context

        //remove if already has
        this.removePendingByTag(notifInfo.tag);

        // The entry is appended, so a replaced tag moves to the end of the list and later to the
        // end of notif_alltags.
        pendingNotifications.add(notifInfo);
    }

    /**
     * Posts a status bar notification for one entry; tapping it opens GameActivity.
     */
    public void showNotification(NotificationInfo notifInfo) {
        Intent intent = new Intent(this, GameActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are updated each time. Because of SINGLE_TOP, a tap reuses
        // an instance already on top of the task.
        PendingIntent pit = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Looks up a drawable named icon; if none exists the id is 0.
        int resid = getResources().getIdentifier("icon", "drawable", getPackageName());
        Notification notification = null;
        // Before Jelly Bean, setLatestEventInfo is called through reflection. A failure is only
        // printed, and the notification is still posted with its icon, auto-cancel and ticker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification();
            final Class clazz = notification.getClass();
            try {
                clazz.getDeclaredMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class).invoke(notification, this, notifInfo.title, notifInfo.message, pit);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            notification.icon = resid;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.tickerText = notifInfo.message;
        }
        else {
            notification = new Notification.Builder(this).setAutoCancel(true).setContentTitle(notifInfo.title).setContentText(notifInfo.message).setContentIntent(pit).setSmallIcon(resid).setTicker(notifInfo.message).build();
        }

        notification.when = System.currentTimeMillis();

        // A custom sound URI is used only when useCustomSound is set and soundUri is non-empty;
        // every other case uses the default sound. The int tag is the id passed to notify, so a
        // later notification with the same tag replaces the shown one, and the remove command
        // cancels by that id.
        if (notifInfo.useCustomSound) {
            if (!TextUtils.isEmpty(notifInfo.soundUri)) {
                notification.sound = Uri.parse(notifInfo.soundUri);
            }
            else {
                notification.defaults = Notification.DEFAULT_SOUND;
            }
        }
        else {
            notification.defaults = Notification.DEFAULT_SOUND;
        }
        ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifInfo.tag, notification);
    }
    public void removePreference(final String key) {
        // commit writes synchronously.
        SharedPreferences pref = getSharedPreferences("EnginePrefsName_", MODE_PRIVATE);
        SharedPreferences.Editor localEditor = pref.edit();
        localEditor.remove(key);
        localEditor.commit();
    }
    /**
     * Writes to the same EnginePrefsName_ file as removePreference and getPreference.
     */
    public void putPreference(final String key, final String value) {
        SharedPreferences.Editor localEditor = this.getSharedPreferences("EnginePrefsName_", MODE_PRIVATE).edit();
        localEditor.putString(key, value);
        localEditor.commit();
    }
    /**
     * Returns defValue when the key is absent.
     */
    public String getPreference(final String key, final String defValue) {
        SharedPreferences pref = this.getSharedPreferences("EnginePrefsName_", MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A new instance reloads everything from preferences before the first timer tick and
        // discards whatever the static list held.
        this.loadNotifications(true);
        // Starts with the 10 second period used in background mode; later commands can change it.
        scheduleBackgroundTimer(10);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate schedules a new timer when the service is created again.
        if (backgroundTimer != null)
        {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as the system may deliver when it restarts a START_STICKY service, skips
        // every command. A missing startType reads as 0 and loads notifications.
        if (intent != null)
        {
            int startType = intent.getIntExtra(GameActivity.SERVICE_START_TYPE, 0);
            switch(startType)
            {
                case GameActivity.SERVICE_START_FROM_INIT:
                case GameActivity.SERVICE_START_FROM_GAME:
                {
                    this.loadNotifications(false);
                }
                break;
                case GameActivity.SERVICE_ADD_MSG_FROM_GAME:
                {
                    //add a message
                    synchronized (pendingNotifications) {
                        NotificationInfo notifInfo = null;
                        try
                        {
                            // Reads the NotificationInfo that GameActivity.addLocalNotification
                            // serialized under the same key. Any failure leaves it null, and the
                            // command is then ignored.
                            notifInfo = (NotificationInfo) intent.getSerializableExtra(GameActivity.MAIN_ACTIVITY_NAME);
                        }
                        catch (Exception ex)
                        {
                            ;
                        }
                        if (notifInfo != null)
                        {
                            //cache it
                            this.addPendingNotification(notifInfo);

                            // The steps run in order: the entry goes into the list, its fields are
                            // stored, and then notif_alltags is rebuilt from the list so it
                            // includes the new tag.
                            this.persistNotification(notifInfo);

                            this.saveNotificationTags();
                        }
                    }
                }
                    break;
                case GameActivity.SERVICE_DESTORY_ACTIVITY:
                {
                    //destroy activity
                    this.loadNotifications(false);

                    // Behaves like the background command, after first reloading the stored data
                    // if the list is empty.
                    inBackground = true;
                    backgroundSinceTime = System.currentTimeMillis() / 1000;
                    scheduleBackgroundTimer(10);
                }
                break;
                case GameActivity.SERVICE_ACTIVITY_BACKGROUND:
                {
                    inBackground = true;
                    backgroundSinceTime = System.currentTimeMillis() / 1000;
                    scheduleBackgroundTimer(10);
                }
                break;
                case GameActivity.SERVICE_ACTIVITY_FOREGROUND:
                {
                    // Foreground mode slows ticks to 60 seconds. Due-checks still wait for 120
                    // seconds since the last one, so they fall on every second tick.
                    inBackground = false;
                    backgroundSinceTime = 0;
                    scheduleBackgroundTimer(60);
                }
                    break;
                case GameActivity.SERVICE_REMOVE_NOTIF_MSG:
                {
                    //remove notif
                    synchronized (pendingNotifications) {
                        // A missing tag extra reads as 0.
                        int tag = intent.getIntExtra(GameActivity.SERVICE_REMOVE_TAG, 0);

                        this.removePendingByTag(tag);

                        String strTag = "";
                        try {
                            strTag = String.valueOf(tag);
                        }
                        catch (Exception e)
                        {
                            ;
                        }
                        if (!strTag.isEmpty())
                        {
                            this.removePersistedNotification(strTag);
                        }

                        //delete from status bar
                        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag);

                        this.saveNotificationTags();
                    }
                }
                break;
                case GameActivity.SERVICE_REMOVE_ALL_NOTIFS_MSG:
                {
                    synchronized (pendingNotifications) {

                        // Clears memory first, then removes the stored fields for each tag in
                        // notif_alltags and blanks that key. Shown notifications are not
                        // cancelled.
                        pendingNotifications.clear();

                        //load all ids from storage
                        String allNotifTags = this.getPreference("notif_alltags", "");
                        if (allNotifTags != null && allNotifTags.length() > 0) {
                            String delims = "_";
                            String[] tags = allNotifTags.split(delims);
                            for (String nTag : tags)
                            {
                                if (nTag != null && nTag.length() > 0) {
                                    //remove persistent
                                    this.removePersistedNotification(nTag);
                                }
                            }
                            this.putPreference("notif_alltags", "");
                        }
                    }
                }
                break;
            }
        }

        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed. The result of
        // super.onStartCommand is discarded.
        return START_STICKY;
    }
}
