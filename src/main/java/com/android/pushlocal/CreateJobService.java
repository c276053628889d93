/*
 * Keeps the scheduled notification jobs alive across app start and task removal. An intent with no
 * "task" extra, which is what PushLocal sends, registers PushJobCreator with JobManager. A
 * TASK_SYNC intent, or a null intent on a sticky restart, registers it again and hands every
 * stored JobRequest back to schedule. Removing the app from recents sets an alarm that restarts
 * this service with TASK_SYNC five seconds later. The static startedFromActivity flag is set only
 * by the startup path, and it decides whether the service asks to be restarted.
 */
package com.android.pushlocal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.pushlocal.job.JobManager;
import com.android.pushlocal.job.JobRequest;

public class CreateJobService extends Service {

    static final int TASK_APP_STARTUP = 0;
    static final int TASK_SYNC = 1;

    /**
     * Static, so it lasts as long as the process; once a startup intent has arrived, every later
     * start in that process returns START_STICKY.
     */
    private static boolean startedFromActivity;

    private void InitJob(Context context) {
        JobManager.create(context).addJobCreator(new PushJobCreator());
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("unity", "start service");

        // A missing extra means startup (value 0). A null intent, which Android passes when it
        // restarts a sticky service, means sync.
        int task = (intent != null)?intent.getIntExtra("task", TASK_APP_STARTUP):TASK_SYNC;
        if (task == TASK_APP_STARTUP) {
            // App started: register the job creator
            startedFromActivity = true;
            InitJob(this);
        } else if (task == TASK_SYNC) {
            // Started by the alarm or restarted without an intent: reschedule the stored jobs
            doSync();
        }

        boolean startInTheBackground = !startedFromActivity;
        return startInTheBackground ? START_NOT_STICKY : START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null; // Not using binding
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        onTaskRemoved(this);
    }

    static void onTaskRemoved(Service service) {
        // App removed from the recents list of apps - scheduling a task for 5 seconds ahead of now
        Log.i("unity", "Starting SyncService:onTaskRemoved.");
        scheduleServiceSyncTask(service, System.currentTimeMillis() + 5000);
    }


    static void scheduleServiceSyncTask(Context context, long beginAtMillis) {
        Intent intent = new Intent(context, CreateJobService.class);
        intent.putExtra("task", TASK_SYNC);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // a second AlarmManager.set replaces the pending alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, beginAtMillis, pendingIntent);
    }

    private void doSync() {
        Log.i("unity", "Starting SyncService doSync");

        // Both branches do the same work: they register the creator and pass each request returned
        // by getAllJobRequests back to schedule.
        if (startedFromActivity) {
            doForegroundSync();
        } else {
            doBackgroundSync();
        }
    }

    private void doForegroundSync() {
        Log.i("unity", "Starting SyncService doForegroundSync");

        JobManager.create(this).addJobCreator(new PushJobCreator());
        for(JobRequest request: JobManager.instance().getAllJobRequests()){
            JobManager.instance().schedule(request);
        }
    }

    private void doBackgroundSync() {
        Log.i("unity", "Starting SyncService doBackgroundSync");

        JobManager.create(this).addJobCreator(new PushJobCreator());
        for(JobRequest request: JobManager.instance().getAllJobRequests()){
            JobManager.instance().schedule(request);
        }
    }
}
