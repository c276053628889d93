/*
 * Shows one daily notification and keeps it repeating. pushData stores a single entry (index,
 * hour, minute, text, package, title) in the "shareJobPushLoop" preferences, overwriting any
 * earlier one. schedule(boolean) reads that entry back and books an exact, persisted job tagged
 * JobPushLoop for the next time that hour and minute come round. When the job runs, onRunJob posts
 * the notification from the job's extras and then, in a finally block, books the next day's run
 * from the stored entry. Callers set the context first, because both pushData and schedule reach
 * the preferences through getContext().
 */
package com.android.pushlocal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.pushlocal.job.Job;
import com.android.pushlocal.job.JobRequest;
import com.android.pushlocal.job.util.support.PersistableBundleCompat;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class JobPushLoop extends Job {
    public static final String TAG = "JobPushLoop";

    public void createTag(){}

    /**
     * Only hour and minute are kept from calendar; the seconds and the date are dropped. apply()
     * updates the in-memory preferences at once, so a schedule call made right after sees the new
     * values.
     */
    public void pushData(int index, String content, Calendar calendar, String packageName, String title) {
        SharedPreferences pref = getContext().getSharedPreferences("shareJobPushLoop", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();//Editor를 preferences에 쓰기 위해 오픈
        edit.putInt("index", index); //입력
        edit.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
        edit.putInt("minute", calendar.get(Calendar.MINUTE));
        edit.putString("content", content);
        edit.putString("packageName", packageName);
        edit.putString("title", title);
        edit.apply(); //파일에 최종 반영함
    }

    public void schedule(boolean update) {
        SharedPreferences pref = getContext().getSharedPreferences("shareJobPushLoop", Context.MODE_PRIVATE);
        // With nothing stored, the defaults give index 0, 00:00 and empty strings, and a job is
        // still booked.
        int index = pref.getInt("index", 0);
        int hour = pref.getInt("hour", 0);
        int minute = pref.getInt("minute", 0);
        String content = pref.getString("content", "");
        String packageName = pref.getString("packageName", "");
        String title = pref.getString("title", "");
        schedule(update, hour, minute, index, content, packageName, title);
        Log.i(TAG, packageName + " : " + hour + "  "+ minute);
    }

    /**
     * scheCa is a copy of crrCa, so seconds and milliseconds keep their current values and a run in
     * its own minute gives exactly 0, not a few milliseconds. For example, at 14:30:20 with hour 9
     * and minute 0, scheCa is 09:00:20, so startMs is -19,800,000; adding a day gives 66,600,000 ms
     * (18.5 h).
     */
    private void schedule(boolean updateCurrent, int hour, int minute, int index, String content, String packageName, String title) {
        Calendar crrCa = Calendar.getInstance();
        Calendar scheCa = (Calendar) crrCa.clone();
        scheCa.set(Calendar.HOUR_OF_DAY, hour);
        scheCa.set(Calendar.MINUTE, minute);
        long startMs = (scheCa.getTimeInMillis() - crrCa.getTimeInMillis());
        if(startMs <= 0) {
            startMs = startMs + TimeUnit.DAYS.toMillis(1);
        }
        Log.i("unity", "unity :" +startMs);
        Log.i("unity", "unity :" +crrCa.toString());
        Log.i("unity", "unity :" +scheCa.toString());
        // The notification data travels in the job's extras under the Constant keys, and
        // onHandleIntent reads it from there; the preferences only feed the next booking.
        PersistableBundleCompat jobParam = new PersistableBundleCompat();
        jobParam.putInt(Constant.KEY_TYPE, index);
        jobParam.putString(Constant.KEY_CONTENT, content);
        jobParam.putString(Constant.KEY_PACKAGE_NAME, packageName);
        jobParam.putString(Constant.KEY_TITLE, title);

        // Backoff starts at 5,000 ms and grows exponentially. setExact receives the delay computed
        // above, not a clock time. updateCurrent is true when a caller stores new data and false
        // when the job reschedules itself.
        new JobRequest.Builder(JobPushLoop.TAG)
                .setBackoffCriteria(5_000L, JobRequest.BackoffPolicy.EXPONENTIAL)
                .setExtras(jobParam)
                .setExact(startMs)
                .setPersisted(true)
                .setUpdateCurrent(updateCurrent)
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(Params params) {
        // onHandleIntent catches every Exception, so SUCCESS is returned even when no notification
        // appeared, and the finally block reschedules either way. A run at 09:00:00.4 for 09:00
        // gives a startMs of 0, which becomes 86,400,000 ms, the same time the next day.
        try {
            onHandleIntent(params.getExtras());
            return Result.SUCCESS;
        } finally {
            schedule(false);
        }
    }

    protected void onHandleIntent(PersistableBundleCompat extras) {
        try {

            // Class.forName throws ClassNotFoundException when Unity's activity is absent; the
            // catch below swallows it and no notification is shown.
            Class<?> klass = Class.forName("com.unity3d.player.UnityPlayerActivity");
            Log.i(TAG, klass == null? "Null class": "ok men");
            Context context = getContext();
            int index = extras.getInt(Constant.KEY_TYPE, 0);
            String content = extras.getString(Constant.KEY_CONTENT, "");
            String packageName = extras.getString(Constant.KEY_PACKAGE_NAME, "");
            String title = extras.getString(Constant.KEY_TITLE, "");
            Intent push = new Intent(context, klass);
            push.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Casting the current time in ms to int gives a request code that changes between
            // runs, so each notification gets its own PendingIntent instead of updating an earlier
            // one.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context,requestID,push,PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText = bigText.bigText(content);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getIdentifier returns 0 when nothing matches, so the lookup falls back from drawable
            // "app_icon" to mipmap "ic_launcher" in packageName.
            int drawableIcon = context.getResources().getIdentifier("app_icon", "drawable", packageName);
            if (drawableIcon == 0) {
                drawableIcon = context.getResources().getIdentifier("ic_launcher", "mipmap", packageName);
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(drawableIcon)
                            .setStyle(bigText)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setAutoCancel(true)
                            .setSound(alarmSound)
                            .setContentIntent(contentIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The stored index is used as the notification id, so a later notification with the
            // same index replaces this one in the status bar.
            mNotificationManager.notify(index, notification);

            } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
