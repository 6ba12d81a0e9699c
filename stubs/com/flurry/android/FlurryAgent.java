// Stand-in for the Flurry analytics SDK: build() starts a session and tells the listener; logged
// events are recorded (name, then its parameters when given) for the caller to read.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
    public static final List<String> events = new ArrayList<String>();
    public static String apiKey;

    public static void logEvent(String name)
    {
        events.add(name);
    }

    public static void logEvent(String name, Map<String, String> parameters)
    {
        events.add(name + " " + parameters);
    }

    public static class Builder
    {
        private FlurryAgentListener listener;

        public Builder withListener(FlurryAgentListener l) { listener = l; return this; }
        public Builder withLogEnabled(boolean enabled) { return this; }
        public Builder withLogLevel(int level) { return this; }
        public Builder withPulseEnabled(boolean enabled) { return this; }
        public Builder withContinueSessionMillis(long millis) { return this; }
        public Builder withCaptureUncaughtExceptions(boolean capture) { return this; }

        public void build(Context context, String key)
        {
            apiKey = key;
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
