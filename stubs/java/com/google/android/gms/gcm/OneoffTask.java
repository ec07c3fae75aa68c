// Stands in for Google Play services' OneoffTask: one run of a GcmTaskService under a tag, due when its execution window opens.
package com.google.android.gms.gcm;

public class OneoffTask {

    final Class<? extends GcmTaskService> mService;
    final String mTag;
    final long mWindowStartSeconds;

    private OneoffTask(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mWindowStartSeconds = builder.mWindowStartSeconds;
    }

    public static class Builder {

        private Class<? extends GcmTaskService> mService;
        private String mTag;
        private long mWindowStartSeconds;

        public Builder setService(Class<? extends GcmTaskService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        /**
         * This stub drops the window end, unlike Play services, whose task may run any time up to
         * it.
         */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            mWindowStartSeconds = windowStartDelaySeconds;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
