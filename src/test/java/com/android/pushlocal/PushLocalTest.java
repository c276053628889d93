/*
 * Robolectric tests drive the plug-in the way the game and Android would: setUp clears the static
 * singletons so each test starts like a new process, startGame hands the activity to PushLocal and
 * runs the service that call starts, and the helpers fire the shadow alarm manager's alarms and
 * idle the main looper so the receivers run. Each test then checks the scheduled alarms, the
 * JobManager store, or the posted notification's title, text, icon and tap target.
 */
package com.android.pushlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.pushlocal.job.JobManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushLocalTest {
    /**
     * Passed as the package-name argument, and also used to look up the app_icon drawable in
     * assertNotification.
     */
    private static final String PACKAGE = "com.android.pushlocal";

    private Application app;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    /**
     * Built through setup, so it has been created, started and resumed before the tests hand it to
     * PushLocal as the game's context.
     */
    private UnityPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test class shares one sandbox: start each test as a new process.
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * Only static fields are reset, not preferences or shadow alarms, so stored requests survive
     * it; the next JobManager.create then builds a new manager and queries the manifest's
     * AddJobCreatorReceivers again, as a new process would.
     */
    private static void resetStatics() throws Exception {
        setStatic(PushLocal.class, "instance", null);
        setStatic(JobManager.class, "instance", null);
        setStatic(CreateJobService.class, "startedFromActivity", false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the fields are private, as JobManager.instance is; a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The game's start: setContext, then Android runs the service it started. */
    private void startGame() {
        PushLocal.instance().setContext(activity);
        runStartedService();
    }

    private void runStartedService() {
        // getNextStartedService removes and returns the oldest recorded startService intent, so
        // each call consumes one; with none left it gives null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CreateJobService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the service is built from the
        // captured intent and sent one start command.
        Robolectric.buildService(CreateJobService.class, started).create().startCommand(0, 1);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private ScheduledAlarm onlyAlarm() {
        assertEquals(1, alarms().size());
        return alarms().get(0);
    }

    /**
     * The broadcast to JobReceiver is delivered on the main looper, so idling it makes
     * JobManager.run finish before the caller asserts.
     */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarmManager).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Cancelling by each alarm's PendingIntent drops the alarms, as a restart would, while the
     * requests stay in the store.
     */
    private void clearAlarms() {
        for (ScheduledAlarm alarm : alarms()) {
            alarmManager.cancel(alarm.operation);
        }
    }

    private static Calendar inMinutes(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        return time;
    }

    /**
     * The tests expect the notification id to equal the index given to PushLocal; the tap target
     * is checked through the component class of the content intent's saved intent.
     */
    private void assertNotification(int id, String title, String text, Class<?> opens) {
        Notification notification = shadowOf(notificationManager).getNotification(id);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getResources().getIdentifier("app_icon", "drawable", PACKAGE),
                notification.getSmallIcon().getResId());
        assertEquals(opens.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Expected times are computed apart from the plug-in's own clock reads, hence a 10 000 ms
     * window: expected 1 000 000 with actual 1 009 999 passes, with 1 010 000 it fails.
     */
    private static void assertNear(long expected, long actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 10_000);
    }

    @Test
    public void setContextStartsTheServiceThatRegistersTheCreator() {
        PushLocal.instance().setContext(activity);
        Intent started = shadowOf(app).getNextStartedService();
        // The intent from setContext is expected to carry no task extra; running its service is
        // what lets the later alarm find a creator for the request.
        assertFalse(started.hasExtra("task"));
        Robolectric.buildService(CreateJobService.class, started).create().startCommand(0, 1);

        PushLocal.instance().createPush(activity, 3, "Started", inMinutes(30), PACKAGE, "Game");
        fire(onlyAlarm());

        assertNotification(3, "Game", "Started", UnityPlayerActivity.class);
    }

    @Test
    public void dailyNotificationPostsAtItsTimeAndSetsTheNextRun() {
        startGame();
        Calendar time = inMinutes(120);
        PushLocal.instance().createPushLoop(7, "Your energy is full", time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), PACKAGE, "Come back");
        // Nothing is armed at once: the request is expected only after the main looper has run for
        // 5 seconds.
        assertTrue(alarms().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertNear(time.getTimeInMillis(), onlyAlarm().getTriggerAtMs());
        fire(onlyAlarm());

        assertNotification(7, "Come back", "Your energy is full", UnityPlayerActivity.class);
        // The fired request was taken out of the store by run, so the one alarm and one request
        // left must be the next day's run.
        assertEquals(1, alarms().size());
        assertEquals(1, JobManager.instance().getAllJobRequests().size());
    }

    @Test
    public void indexesFrom100GoToTheSecondDailyJob() {
        startGame();
        SharedPreferences second = app.getSharedPreferences("shareJobPushLoop2", Context.MODE_PRIVATE);
        PushLocal.instance().createPush(activity, 100, "Second", inMinutes(30), PACKAGE, "Game");
        // Indexes of 100 and up are expected in shareJobPushLoop2, each call overwriting the
        // stored index, 100 and then 150, while shareJobPushLoop gets none.
        assertEquals(100, second.getInt("index", 0));
        PushLocal.instance().createPush(activity, 150, "Third", inMinutes(30), PACKAGE, "Game");
        assertEquals(150, second.getInt("index", 0));

        assertFalse(app.getSharedPreferences("shareJobPushLoop", Context.MODE_PRIVATE).contains("index"));
        // The second createPush replaced the first request, so one alarm remains and it posts
        // index 150.
        fire(onlyAlarm());
        assertNotification(150, "Game", "Third", UnityPlayerActivity.class);
    }

    @Test
    public void aDailyRunInItsOwnMinuteSetsTheNextRunADayAhead() {
        startGame();
        PushLocal.instance().createPush(activity, 7, "Now", Calendar.getInstance(), PACKAGE, "Game");
        PushLocal.instance().createPush(activity, 107, "Now", Calendar.getInstance(), PACKAGE, "Game");
        // The list is copied because firing changes the scheduled alarms; every alarm, the first
        // ones included, must lie over 23 hours ahead, since a run armed for its own minute would
        // fire again at once and the 100 rounds would never settle.
        for (int run = 0; run < 100; run++) {
            for (ScheduledAlarm alarm : new ArrayList<>(alarms())) {
                assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + Duration.ofHours(23).toMillis());
                fire(alarm);
            }
        }
        assertNotification(107, "Game", "Now", UnityPlayerActivity.class);
    }

    @Test
    public void oneTimeNotificationPostsOnceAndLeavesNothingScheduled() {
        startGame();
        Calendar time = inMinutes(45);
        PushLocal.instance().createPushNonLoop(9, "Gift ready", time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), PACKAGE, "Once");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fire(onlyAlarm());

        assertNotification(9, "Once", "Gift ready", UnityPlayerActivity.class);
        // A one-time request leaves neither an alarm nor a stored request once it has run.
        assertTrue(alarms().isEmpty());
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());
    }

    @Test
    public void schedulingATagAgainReplacesItsEarlierRequest() {
        startGame();
        PushLocal.instance().createPush(activity, 7, "First", inMinutes(30), PACKAGE, "Game");
        PushLocal.instance().createPush(activity, 8, "Second", inMinutes(60), PACKAGE, "Game");

        // Both calls go to one tag, so the second replaced the first: one request remains and
        // index 7 is never posted.
        assertEquals(1, JobManager.instance().getAllJobRequests().size());
        fire(onlyAlarm());
        assertNotification(8, "Game", "Second", UnityPlayerActivity.class);
        assertNull(shadowOf(notificationManager).getNotification(7));
    }

    @Test
    public void aTimeAlreadyPastTodayRunsTomorrow() {
        startGame();
        Calendar time = inMinutes(-1);
        PushLocal.instance().createPush(activity, 7, "Late", time, PACKAGE, "Game");

        // A time one minute back is moved a day ahead: set at 10:00 for 09:59, the alarm is
        // expected near 09:59 the next day.
        assertNear(time.getTimeInMillis() + Duration.ofDays(1).toMillis(), onlyAlarm().getTriggerAtMs());
    }

    @Test
    public void aRequestFiringInANewProcessPostsThroughTheManifestHook() throws Exception {
        startGame();
        PushLocal.instance().createPush(activity, 7, "Closed", inMinutes(30), PACKAGE, "Game");
        // With the singletons cleared, JobReceiver's JobManager.create must add the creator again
        // through the manifest hook before run can make the job.
        resetStatics();

        fire(onlyAlarm());

        assertNotification(7, "Game", "Closed", UnityPlayerActivity.class);
    }

    @Test
    public void bootArmsTheKeptRequestsAgainAtTheirTime() throws Exception {
        startGame();
        PushLocal.instance().createPush(activity, 7, "Rebooted", inMinutes(30), PACKAGE, "Game");
        long triggerAt = onlyAlarm().getTriggerAtMs();
        // Stands for the alarms lost in a restart, while the stored request stays.
        clearAlarms();
        resetStatics();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        // The kept request keeps its stored time, because schedule fills the time only when it is
        // 0, and its updateCurrent is not stored, so arming it removes nothing; the trigger is
        // therefore the same to the millisecond.
        assertEquals(triggerAt, onlyAlarm().getTriggerAtMs());
        fire(onlyAlarm());
        assertNotification(7, "Game", "Rebooted", UnityPlayerActivity.class);
    }

    @Test
    public void swipingFromRecentsArmsTheKeptRequestsAgain() throws Exception {
        startGame();
        PushLocal.instance().createPush(activity, 7, "Swiped", inMinutes(30), PACKAGE, "Game");
        long triggerAt = onlyAlarm().getTriggerAtMs();
        clearAlarms();
        // Removing the task is expected to arm one alarm about 5 seconds ahead; firing it starts
        // the service, which arms the kept request again at its own time.
        Robolectric.buildService(CreateJobService.class).create().get().onTaskRemoved((Intent) null);
        resetStatics();

        ScheduledAlarm sync = onlyAlarm();
        assertNear(System.currentTimeMillis() + 5000, sync.getTriggerAtMs());
        fire(sync);
        runStartedService();

        assertEquals(triggerAt, onlyAlarm().getTriggerAtMs());
    }

    /** IntentService works on its own thread: Android runs it, then the service stops. */
    private void runIntentService(Intent intent) {
        Robolectric.buildService(SchedulingIntentService.class, intent).create().startCommand(0, 1);
        // An IntentService handles its intent on its own looper thread, so every looper is idled,
        // not only the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void schedulingIntentServicePostsFromExtrasWithOrWithoutTheGameContext() {
        Intent intent = new Intent(app, SchedulingIntentService.class)
                .putExtra(Constant.KEY_TYPE, 11)
                .putExtra(Constant.KEY_CONTENT, "From intent")
                .putExtra(Constant.KEY_PACKAGE_NAME, PACKAGE)
                .putExtra(Constant.KEY_TITLE, "Game");
        PushLocal.instance().setContext(activity);
        runIntentService(intent);
        assertNotification(11, "Game", "From intent", UnityPlayerActivity.class);

        // A new process: setContext has not run, or was given no Activity.
        for (Context context : new Context[] {null, app}) {
            // Cleared so the next assert sees a notification posted in this round, not the one
            // left by the round before.
            notificationManager.cancelAll();
            // Set straight on the field to stand for a process where setContext never ran (null)
            // or got the application instead of an Activity.
            PushLocal.instance().mContext = context;
            runIntentService(intent);
            assertNotification(11, "Game", "From intent", UnityPlayerActivity.class);
        }
    }
}
