package com.android.pushlocal.job;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps each pending JobRequest in a preferences file, arms an exact alarm for it, and runs its job
 * through the registered JobCreators when JobReceiver gets the alarm.
 */
public final class JobManager {
    private static final String TAG = "JobManager";

    private static JobManager instance;

    private final Context context;
    private final SharedPreferences store;
    private final List<JobCreator> creators = new ArrayList<>();

    private JobManager(Context context) {
        this.context = context;
        store = context.getSharedPreferences("pushlocal_job_requests", Context.MODE_PRIVATE);
    }

    /**
     * The first call in a process makes the manager and lets the manifest's
     * AddJobCreatorReceivers add their creators.
     */
    public static synchronized JobManager create(Context context) {
        if (instance == null) {
            instance = new JobManager(context.getApplicationContext());
            Intent intent = new Intent(JobCreator.ACTION_ADD_JOB_CREATOR).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                try {
                    JobCreator.AddJobCreatorReceiver receiver = (JobCreator.AddJobCreatorReceiver)
                            Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
                    receiver.addJobCreator(instance.context, instance);
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "Cannot create " + info.activityInfo.name, e);
                }
            }
        }
        return instance;
    }

    public static JobManager instance() {
        return instance;
    }

    public void addJobCreator(JobCreator creator) {
        creators.add(creator);
    }

    /**
     * A copy of the pending requests, read from the store.
     */
    public List<JobRequest> getAllJobRequests() {
        List<JobRequest> requests = new ArrayList<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            try {
                requests.add(JobRequest.fromJson(Integer.parseInt(entry.getKey()), (String) entry.getValue()));
            } catch (JSONException e) {
                Log.e(TAG, "Cannot read request " + entry.getKey(), e);
            }
        }
        return requests;
    }

    /**
     * Stores the request and arms its alarm. A kept request keeps its id and time.
     */
    public void schedule(JobRequest request) {
        if (request.time == 0) {
            request.time = System.currentTimeMillis() + request.exactMs;
        }
        if (request.updateCurrent) {
            for (JobRequest pending : getAllJobRequests()) {
                if (pending.tag.equals(request.tag)) {
                    getAlarmManager().cancel(alarmIntent(pending.id));
                    store.edit().remove(String.valueOf(pending.id)).apply();
                }
            }
        }
        if (request.id == 0) {
            request.id = 1;
            for (String key : store.getAll().keySet()) {
                request.id = Math.max(request.id, Integer.parseInt(key) + 1);
            }
        }
        try {
            store.edit().putString(String.valueOf(request.id), request.saveToJson()).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        getAlarmManager().setExact(AlarmManager.RTC_WAKEUP, request.time, alarmIntent(request.id));
    }

    /**
     * After a restart the alarms are gone: the persisted requests are armed again, the others
     * dropped.
     */
    void rescheduleAfterBoot() {
        for (JobRequest request : getAllJobRequests()) {
            if (request.persisted) {
                schedule(request);
            } else {
                store.edit().remove(String.valueOf(request.id)).apply();
            }
        }
    }

    /**
     * Takes the request out of the store and runs the job that a creator makes for its tag.
     */
    void run(int id) {
        String json = store.getString(String.valueOf(id), null);
        if (json == null) {
            return;
        }
        store.edit().remove(String.valueOf(id)).apply();
        try {
            JobRequest request = JobRequest.fromJson(id, json);
            Job job = createJob(request.tag);
            if (job == null) {
                Log.w(TAG, "No JobCreator knows the tag " + request.tag);
                return;
            }
            job.setContext(context);
            job.onRunJob(new Job.Params(request.extras));
        } catch (JSONException e) {
            Log.e(TAG, "Cannot read request " + id, e);
        }
    }

    private Job createJob(String tag) {
        for (JobCreator creator : creators) {
            Job job = creator.create(tag);
            if (job != null) {
                return job;
            }
        }
        return null;
    }

    private PendingIntent alarmIntent(int id) {
        Intent intent = new Intent(context, JobReceiver.class).putExtra(JobReceiver.EXTRA_ID, id);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
