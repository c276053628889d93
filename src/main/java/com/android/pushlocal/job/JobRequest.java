package com.android.pushlocal.job;

import com.android.pushlocal.job.util.support.PersistableBundleCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One run of a tagged job at an exact time. JobManager keeps it in the app's storage until it runs.
 */
public final class JobRequest {

    public enum BackoffPolicy {
        EXPONENTIAL
    }

    int id;
    final String tag;
    PersistableBundleCompat extras = new PersistableBundleCompat();
    long exactMs;
    // The wall-clock time it runs at, fixed when it is first scheduled; 0 before that.
    long time;
    boolean persisted;
    // Only for its first scheduling: it is not stored, so a kept request armed again replaces nothing.
    boolean updateCurrent;

    private JobRequest(String tag) {
        this.tag = tag;
    }

    public void schedule() {
        JobManager.instance().schedule(this);
    }

    String saveToJson() throws JSONException {
        return new JSONObject()
                .put("tag", tag)
                .put("extras", extras.saveToJson())
                .put("time", time)
                .put("persisted", persisted)
                .toString();
    }

    static JobRequest fromJson(int id, String json) throws JSONException {
        JSONObject values = new JSONObject(json);
        JobRequest request = new JobRequest(values.getString("tag"));
        request.id = id;
        request.extras = new PersistableBundleCompat(values.getString("extras"));
        request.time = values.getLong("time");
        request.persisted = values.getBoolean("persisted");
        return request;
    }

    public static final class Builder {
        private final JobRequest request;

        public Builder(String tag) {
            request = new JobRequest(tag);
        }

        /**
         * Result has no failure to retry, so the criteria are accepted and never used.
         */
        public Builder setBackoffCriteria(long backoffMs, BackoffPolicy backoffPolicy) {
            return this;
        }

        public Builder setExtras(PersistableBundleCompat extras) {
            request.extras = extras;
            return this;
        }

        /**
         * The request runs this many milliseconds after it is first scheduled.
         */
        public Builder setExact(long exactMs) {
            request.exactMs = exactMs;
            return this;
        }

        /**
         * A persisted request is armed again after the device restarts.
         */
        public Builder setPersisted(boolean persisted) {
            request.persisted = persisted;
            return this;
        }

        /**
         * Scheduling cancels the pending requests of the same tag first.
         */
        public Builder setUpdateCurrent(boolean updateCurrent) {
            request.updateCurrent = updateCurrent;
            return this;
        }

        public JobRequest build() {
            return request;
        }
    }
}
