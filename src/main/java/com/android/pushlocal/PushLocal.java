/*
 * Entry point that the Unity side calls through the singleton returned by instance(). setContext
 * stores the context and starts CreateJobService without extras, which takes its startup path. The
 * create methods wait 5 seconds on a Handler before building a Calendar and handing the data to a
 * job. createPush sends it to one of the two daily jobs, and createPushNonLoop sends it to the
 * one-shot job.
 */
package com.android.pushlocal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.pushlocal.job.JobManager;

import java.util.Calendar;

public class PushLocal {
    private String listenerName;
    private JobManager mJobManager;
    public Context mContext;

    private static PushLocal instance = null;

    /**
     * Created lazily on first call; later calls return the same object, so a context set once is
     * seen by all callers.
     */
    public static PushLocal instance(){
        if (instance==null){
            instance = new PushLocal();
        }
       return instance;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context _mContext) {
        this.mContext = _mContext;
        // Starting the service with no "task" extra makes onStartCommand treat it as an app start
        // and register PushJobCreator.
        InitJob(mContext);
    }

    public void setListenerName(String _listenerName) {
        this.listenerName = _listenerName;
    }


    private void InitJob(Context _context){
        // Start the service that registers the job creator
        Intent pushServiceIntent = new Intent(_context, CreateJobService.class);
        _context.startService(pushServiceIntent);
    }

    public void createPushLoop(final int index, final String content, final int hour, final int minute, final String packageName, final String title){
        // new Handler() binds to the calling thread's Looper, so run() executes on that thread
        // 5,000 ms later. mContext is read at that point, not when this method is called.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The calendar is taken when run() executes, with only the hour and minute
                // replaced; the jobs keep just those two fields.
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, hour);
                time.set(Calendar.MINUTE, minute);
                createPush(mContext, index, content, time, packageName, title);
            }
        }, 5000);   //5 seconds
    }

    public void createPushNonLoop(final int index, final String content, final int hour, final int minute, final String packageName, final String title){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, hour);
                time.set(Calendar.MINUTE, minute);
                // Always a one-shot job; updateCurrent is true, and the saved entry in
                // "shareJobPushNonLoop" is overwritten by each call.
                JobPushNonLoop job = new JobPushNonLoop();
                job.setContext(mContext);
                job.pushData(index, content, time, packageName, title);
                job.schedule(true);
            }
        }, 5000);   //5 seconds
    }

    /**
     * Indexes below 100 go to JobPushLoop and those from 100 on go to JobPushLoop2. Each job
     * keeps one stored entry, so a new call replaces the previous data for that job.
     */
    public void createPush(Context _context, int index, String content, Calendar calendar, String packageName, String title){
        if(index < 100) {
            JobPushLoop job = new JobPushLoop();
            job.setContext(_context);
            job.pushData(index, content, calendar, packageName, title);
            job.schedule(true);
        } else if(index >= 100) {
            JobPushLoop2 job = new JobPushLoop2();
            job.setContext(_context);
            job.pushData(index, content, calendar, packageName, title);
            job.schedule(true);
        }
    }

}
