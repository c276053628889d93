/*
 * Uses the same mechanism as JobPushLoop, but with its own preferences file and job tag, so
 * bookings made through one never overwrite the other's. pushData saves one entry, and
 * schedule(boolean) turns that entry into an exact, persisted JobRequest tagged JobPushLoop2.
 * onRunJob first shows the notification carried in the job's extras, then books the next day's run
 * from the saved entry. A context has to be set on the instance before pushData or schedule is
 * called, since both read preferences through getContext().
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

/**
 * Second daily notification job, kept separately in "shareJobPushLoop2". PushLocal uses it for
 * indexes from 100 on, so it runs alongside JobPushLoop.
 */
public class JobPushLoop2 extends Job {
    public static final String TAG = "JobPushLoop2";

    public void createTag(){}

    /**
     * Each call replaces the single saved entry. Only HOUR_OF_DAY and MINUTE are taken from
     * calendar, so a calendar for 18:45:30 on any date is stored as 18 and 45.
     */
    public void pushData(int index, String content, Calendar calendar, String packageName, String title) {
        SharedPreferences pref = getContext().getSharedPreferences("shareJobPushLoop2", Context.MODE_PRIVATE);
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
        SharedPreferences pref = getContext().getSharedPreferences("shareJobPushLoop2", Context.MODE_PRIVATE);
        // The defaults apply when pushData has never run: the job is still booked, for 00:00, with
        // index 0 and empty text.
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
     * scheCa copies crrCa, so the current seconds carry over and a run in its own minute waits a
     * whole day. For example, at 23:50:10 for 00:05, startMs is -85,500,000, and adding a
     * day gives 900,000 ms (15 min).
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

        // These extras are what onHandleIntent receives at run time; the stored preferences are
        // read again only when the next run is booked.
        PersistableBundleCompat jobParam = new PersistableBundleCompat();
        jobParam.putInt(Constant.KEY_TYPE, index);
        jobParam.putString(Constant.KEY_CONTENT, content);
        jobParam.putString(Constant.KEY_PACKAGE_NAME, packageName);
        jobParam.putString(Constant.KEY_TITLE, title);

        // The delay handed to setExact is the relative startMs, always above zero after the day
        // adjustment. A retry waits 5,000 ms at first and longer after each further failure.
        new JobRequest.Builder(JobPushLoop2.TAG)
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
        // Because onHandleIntent swallows Exceptions, this path returns SUCCESS whether or not the
        // notification was posted, and finally always books the next day. If the run arrives two
        // minutes late, at 07:02 for 07:00, startMs is about -120,000 and a day is added, giving
        // 86,280,000 ms.
        try {
            onHandleIntent(params.getExtras());
            return Result.SUCCESS;
        } finally {
            schedule(false);
        }
    }

    protected void onHandleIntent(PersistableBundleCompat extras) {
        try {

            // Failing to find Unity's activity ends up in the catch block, so nothing is posted.
            Class<?> klass = Class.forName("com.unity3d.player.UnityPlayerActivity");
            Log.i(TAG, klass == null? "Null class": "ok men");
            Context context = getContext();
            int index = extras.getInt(Constant.KEY_TYPE, 0);
            String content = extras.getString(Constant.KEY_CONTENT, "");
            String packageName = extras.getString(Constant.KEY_PACKAGE_NAME, "");
            String title = extras.getString(Constant.KEY_TITLE, "");
            Intent push = new Intent(context, klass);
            push.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The time-based request code keeps this PendingIntent apart from the one made by a
            // previous run.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context,requestID,push,PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText = bigText.bigText(content);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Falls back to mipmap "ic_launcher" when drawable "app_icon" does not exist in
            // packageName, because getIdentifier reports a missing resource as 0.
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
            // Notifications share ids through index, so a later notification with the same index
            // replaces this one.
            mNotificationManager.notify(index, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
