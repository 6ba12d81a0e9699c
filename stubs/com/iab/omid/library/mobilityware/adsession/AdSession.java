// Stand-in for the OM SDK's ad session: it measures nothing, but keeps its context and
// configuration, the view it was given, whether it started and finished, and the events sent to
// it in order, so that a caller can read them. A session needs a context and a configuration.
package com.iab.omid.library.mobilityware.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class AdSession
{
    /** Every session made, oldest first. */
    public static final List<AdSession> sessions = new ArrayList<AdSession>();

    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    /** Events in the order sent, e.g. "impressionOccurred", "start(30.0, 1.0)". */
    public final List<String> events = new ArrayList<String>();
    public View adView;
    public boolean started;
    public boolean finished;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context)
    {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context)
    {
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("An ad session needs a configuration and a context");
        }
        AdSession session = new AdSession(configuration, context);
        synchronized (sessions) {
            sessions.add(session);
        }
        return session;
    }

    public void registerAdView(View adView)
    {
        this.adView = adView;
    }

    public void start()
    {
        started = true;
    }

    public void finish()
    {
        finished = true;
    }
}
