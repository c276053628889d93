package com.android.pushlocal.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets a request's alarm and runs its job; after BOOT_COMPLETED it arms the kept requests again.
 */
public class JobReceiver extends BroadcastReceiver {
    static final String EXTRA_ID = "com.android.pushlocal.job.EXTRA_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        JobManager manager = JobManager.create(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            manager.rescheduleAfterBoot();
        } else {
            manager.run(intent.getIntExtra(EXTRA_ID, 0));
        }
    }
}
