/*
 * Shows a notification once at the next occurrence of a chosen hour and minute. pushData saves the
 * entry in "shareJobPushNonLoop", and schedule(boolean) reads it and books an exact, persisted job
 * tagged JobPushNonLoop. Unlike the loop jobs, onRunJob only posts the notification and books
 * nothing afterwards, so each notification needs a new pushData and schedule pair. The context
 * must be set before either call, since both use getContext() for preferences.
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

public class JobPushNonLoop extends Job {
    public static final String TAG = "JobPushNonLoop";

    public void createTag(){}

    /**
     * Stores one entry, replacing the previous one; only the hour and the minute of calendar are
     * kept.
     */
    public void pushData(int index, String content, Calendar calendar, String packageName, String title) {
        SharedPreferences pref = getContext().getSharedPreferences("shareJobPushNonLoop", Context.MODE_PRIVATE);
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
        SharedPreferences pref = getContext().getSharedPreferences("shareJobPushNonLoop", Context.MODE_PRIVATE);
        // Absent data falls back to index 0, 00:00 and empty strings, and a job is still booked
        // with those values.
        int index = pref.getInt("index", 0);
        int hour = pref.getInt("hour", 0);
        int minute = pref.getInt("minute", 0);
        String content = pref.getString("content", "");
        String packageName = pref.getString("packageName", "");
        String title = pref.getString("title", "");
        schedule(update, hour, minute, index, content, packageName, title);
        Log.i(TAG, packageName + " : " + hour + "  "+ minute);

    }

    private void schedule(boolean updateCurrent, int hour, int minute, int index, String content, String packageName, String title) {
        Calendar crrCa = Calendar.getInstance();
        // A second getInstance, not a clone, so scheCa keeps its own seconds and milliseconds,
        // read no earlier than crrCa's. For the current minute the difference can then be a few ms
        // above 0 instead of exactly 0. For example, crrCa at 14:30:20.000 and scheCa at
        // 14:30:20.003 for 14:30 give 3 ms, and no day is added.
        Calendar scheCa = Calendar.getInstance();
        scheCa.set(Calendar.HOUR_OF_DAY, hour);
        scheCa.set(Calendar.MINUTE, minute);
        long startMs = (scheCa.getTimeInMillis() - crrCa.getTimeInMillis());
        // A target that has already passed today moves to tomorrow. At 20:00 for 08:00, startMs is
        // -43,200,000, and adding a day gives 43,200,000 ms (12 h).
        if(startMs <= 0) {
            startMs = startMs + TimeUnit.DAYS.toMillis(1);
        }
        Log.i("unity", "unity :" +startMs);
        // The notification fields go into the job's extras under the Constant keys, which is where
        // onHandleIntent looks for them.
        PersistableBundleCompat jobParam = new PersistableBundleCompat();
        jobParam.putInt(Constant.KEY_TYPE, index);
        jobParam.putString(Constant.KEY_CONTENT, content);
        jobParam.putString(Constant.KEY_PACKAGE_NAME, packageName);
        jobParam.putString(Constant.KEY_TITLE, title);

        // Backoff begins at 5,000 ms and grows exponentially. setExact gets the relative delay
        // startMs, and updateCurrent comes from the public schedule call.
        new JobRequest.Builder(JobPushNonLoop.TAG)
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
        // There is no rescheduling here; after this returns, the job is not booked again.
        onHandleIntent(params.getExtras());
        return Result.SUCCESS;
    }

    protected void onHandleIntent(PersistableBundleCompat extras) {
        try {

            // If Unity's activity class cannot be loaded, forName throws, the catch below prints
            // the stack trace, and no notification is posted.
            Class<?> klass = Class.forName("com.unity3d.player.UnityPlayerActivity");
            Log.i(TAG, klass == null? "Null class": "ok men");
            Context context = getContext();
            int index = extras.getInt(Constant.KEY_TYPE, 0);
            String content = extras.getString(Constant.KEY_CONTENT, "");
            String packageName = extras.getString(Constant.KEY_PACKAGE_NAME, "");
            String title = extras.getString(Constant.KEY_TITLE, "");
            Intent push = new Intent(context, klass);
            push.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A request code taken from the current time in ms separates this PendingIntent from
            // earlier ones.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context,requestID,push,PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText = bigText.bigText(content);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getIdentifier gives 0 for a missing resource, so the mipmap "ic_launcher" of
            // packageName is tried next.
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
            // index is the notification id; reusing it replaces an earlier notification with the
            // same id.
            mNotificationManager.notify(index, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
