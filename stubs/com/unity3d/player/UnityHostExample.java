package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.android.pushlocal.CreateJobService;
import com.android.pushlocal.PushLocal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/**
 * Example start, not part of the plug-in: it does a Unity game's part (Unity is the host and is not
 * rebuilt) and lets Android, here Robolectric, do its own, then prints what came of it. It asserts
 * nothing, and surefire's default run does not pick it up: README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void run() throws Exception {
        int index = Integer.getInteger("index", 7);
        String title = System.getProperty("title", "Daily reward");
        String content = System.getProperty("content", "Your reward is waiting");
        int hour = Integer.getInteger("hour", 9);
        int minute = Integer.getInteger("minute", 30);
        boolean daily = !"once".equals(System.getProperty("repeat", "daily"));
        String packageName = System.getProperty("packageName", app.getPackageName());

        // The game's part.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PushLocal.instance().setContext(activity);
        PushLocal.instance().setListenerName("PushLocalListener");
        if (daily) {
            PushLocal.instance().createPushLoop(index, content, hour, minute, packageName, title);
        } else {
            PushLocal.instance().createPushNonLoop(index, content, hour, minute, packageName, title);
        }

        // Android's part: the service that setContext started, the 5 s wait, then each alarm.
        Robolectric.buildService(CreateJobService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int run = 0; run < (daily ? 2 : 1); run++) {
            ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
            System.out.println("alarm set: " + describe(alarm));
            shadowOf(alarmManager).fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            printNotifications();
        }
        List<ScheduledAlarm> left = shadowOf(alarmManager).getScheduledAlarms();
        System.out.println("left scheduled:" + (left.isEmpty() ? " nothing" : ""));
        for (ScheduledAlarm alarm : left) {
            System.out.println("  " + describe(alarm));
        }
    }

    /** The alarm's time, and the tag of the request that the plug-in keeps under its id. */
    private String describe(ScheduledAlarm alarm) throws Exception {
        int id = shadowOf(alarm.operation).getRequestCode();
        String request = app.getSharedPreferences("pushlocal_job_requests", Context.MODE_PRIVATE)
                .getString(String.valueOf(id), null);
        String tag = request == null ? "no request " + id : new JSONObject(request).getString("tag");
        return tag + " at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(alarm.getTriggerAtMs()));
    }

    private void printNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId()
                    + ": title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\", text \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\", icon " + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId())
                    + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}
