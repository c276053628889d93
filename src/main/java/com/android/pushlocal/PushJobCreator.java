/*
 * Maps a job tag to a new instance of the matching job class (JobPushLoop, JobPushLoop2 or
 * JobPushNonLoop) and returns null for any other tag. AddReceiver registers a PushJobCreator with
 * the JobManager that it is given.
 */
package com.android.pushlocal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.pushlocal.job.Job;
import com.android.pushlocal.job.JobCreator;
import com.android.pushlocal.job.JobManager;

public class PushJobCreator implements JobCreator {
    @Override
    public Job create(@NonNull String tag) {
        Job crrJob;
        // Each call returns a fresh job object; a tag matching none of the three TAG constants
        // falls to the default branch and yields null.
        switch (tag) {
            case JobPushLoop.TAG:
                crrJob = new JobPushLoop();
                break;
            case JobPushLoop2.TAG:
                crrJob = new JobPushLoop2();
                break;
            case JobPushNonLoop.TAG:
                crrJob = new JobPushNonLoop();
                break;
            default:
                crrJob = null;
        }
        return crrJob;
    }

    public static final class AddReceiver extends AddJobCreatorReceiver {
        @Override
        protected void addJobCreator(@NonNull Context context, @NonNull JobManager manager) {
            manager.addJobCreator(new PushJobCreator());
        }
    }
}
