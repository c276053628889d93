package com.android.pushlocal.job;

import android.content.Context;

import com.android.pushlocal.job.util.support.PersistableBundleCompat;

/**
 * Work that JobManager runs when its request's time comes. A JobCreator makes it from the tag.
 */
public abstract class Job {

    public enum Result {
        SUCCESS
    }

    public static final class Params {
        private final PersistableBundleCompat extras;

        Params(PersistableBundleCompat extras) {
            this.extras = extras;
        }

        public PersistableBundleCompat getExtras() {
            return extras;
        }
    }

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    protected abstract Result onRunJob(Params params);
}
