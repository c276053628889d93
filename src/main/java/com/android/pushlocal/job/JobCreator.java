package com.android.pushlocal.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Makes the Job for a tag, or gives null for a tag it does not know.
 */
public interface JobCreator {

    /**
     * The action of the manifest's AddJobCreatorReceivers; JobManager.create calls each of them.
     */
    String ACTION_ADD_JOB_CREATOR = "com.android.pushlocal.job.ADD_JOB_CREATOR";

    Job create(String tag);

    /**
     * Declared in the manifest, it adds the app's creators to a JobManager made in a new process.
     */
    abstract class AddJobCreatorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            addJobCreator(context, JobManager.create(context));
        }

        protected abstract void addJobCreator(Context context, JobManager manager);
    }
}
