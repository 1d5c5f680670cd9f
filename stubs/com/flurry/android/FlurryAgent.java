// Stand-in for the Flurry analytics SDK: it is not rebuilt here. It keeps the members the app
// calls, sends nothing and records nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {}

    public static class Builder {
        private boolean logEnabled;
        private boolean captureUncaughtExceptions;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            this.captureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        /** Starts no session: there is no analytics service here. */
        public void build(Context context, String apiKey) {
        }
    }
}
