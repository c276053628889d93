package com.android.pushlocal;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Builds a notification from intent extras. It uses the context stored in PushLocal both to build
 * it and as the tap target, when that context is an Activity.
 */
public class SchedulingIntentService extends IntentService {
    public SchedulingIntentService() {
        super(SchedulingIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            // The tap opens the Activity given to PushLocal.setContext. Without one (a new process,
            // or another kind of context) it opens Unity's activity, as the jobs do, and a missing
            // context leaves this service to build the notification.
            Context context = PushLocal.instance().mContext;
            Class<?> target = context instanceof Activity ? context.getClass() : Class.forName("com.unity3d.player.UnityPlayerActivity");
            if (context == null) {
                context = this;
            }
            String sname = target.getName();
            Log.i("Unity noty", sname);
            int index = intent.getIntExtra(Constant.KEY_TYPE, 0);
            // Missing string extras stay null here, unlike the jobs, which default to empty
            // strings.
            String content = intent.getStringExtra(Constant.KEY_CONTENT);
            String packageName = intent.getStringExtra(Constant.KEY_PACKAGE_NAME);
            String title = intent.getStringExtra(Constant.KEY_TITLE);
            Intent push = new Intent(context, target);
            push.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The truncated current time gives each PendingIntent its own request code.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context,requestID,push,PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText = bigText.bigText(content);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // 0 means the resource is absent, so the mipmap ic_launcher is tried.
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
            notification.flags |= Notification.FLAG_AUTO_CANCEL; // 터치 시 상태바에서 사라지게 하려면 notify전에 setFlags 추가할 것
            // index is the notification id, so the same index replaces an existing notification.
            mNotificationManager.notify(index, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
