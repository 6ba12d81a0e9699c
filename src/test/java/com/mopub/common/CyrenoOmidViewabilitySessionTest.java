/*
 * Checks CyrenoOmidViewabilitySession against an AdSession whose static sessions list and
 * per-session fields record what was configured, started, finished and sent, and the assertions
 * read the newest session. Display sessions go through create, start, impression and end on a
 * WebView. Video sessions are created from a VastVideoConfig and must be started on a VideoView
 * before any event counts. Failures show up as "OM viewability event: ..." lines under the MoPub
 * log tag.
 */
package com.mopub.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.WebView;
import android.widget.VideoView;

import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.Owner;
import com.iab.omid.library.mobilityware.adsession.VerificationScriptResource;
import com.iab.omid.library.mobilityware.adsession.video.Position;
import com.mopub.common.CyrenoOmidViewabilitySession.VideoEvent;
import com.mopub.mobileads.VastVideoConfig;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CyrenoOmidViewabilitySessionTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The newest session; it throws when none has been made.
     */
    private static AdSession lastSession()
    {
        return AdSession.sessions.get(AdSession.sessions.size() - 1);
    }

    private static boolean logged(String message)
    {
        // Matches the whole message, including the trailing period.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MoPub")) {
            if (item.msg.equals("OM viewability event: " + message + ".")) return true;
        }
        return false;
    }

    @Test public void displaySessionIsStartedOnTheWebViewRecordsAnImpressionAndEnds()
    {
        // true enables the session, and activation happens in the constructor.
        CyrenoOmidViewabilitySession omid = new CyrenoOmidViewabilitySession(app, true);
        assertTrue(omid.isActivated());
        WebView webView = new WebView(app);
        // The version passed here becomes the partner version on the session context.
        omid.createDisplaySession(webView, "5.4.1", false);
        omid.startDisplaySession(webView);
        omid.recordWebImpressionEvent();
        omid.endDisplaySession();

        AdSession session = lastSession();
        assertSame(webView, session.adView);
        assertSame(webView, session.context.webView);
        assertEquals("5.4.1", session.context.partner.version);
        // A display session has no owner for video events.
        assertNull(session.configuration.videoEventsOwner);
        assertTrue(session.started && session.finished);
        assertEquals(Arrays.asList("impressionOccurred"), session.events);
    }

    @Test public void disabledOrNotActivatedNothingReachesTheOmSdk()
    {
        // Sessions made by earlier tests stay in the static list, so only growth from here counts.
        int made = AdSession.sessions.size();
        WebView webView = new WebView(app);
        CyrenoOmidViewabilitySession disabled = new CyrenoOmidViewabilitySession(app, false);
        disabled.createDisplaySession(webView, "1", false);
        disabled.startDisplaySession(webView);
        // A disabled session logs nothing at all under the MoPub tag.
        assertTrue(ShadowLog.getLogsForTag("MoPub").isEmpty());

        // Activation without an application context fails: no context is made, the start fails quietly.
        Context noApp = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return null; }
        };
        CyrenoOmidViewabilitySession inactive = new CyrenoOmidViewabilitySession(noApp, true);
        assertFalse(inactive.isActivated());
        inactive.createDisplaySession(webView, "1", false);
        inactive.startDisplaySession(webView);
        inactive.recordWebImpressionEvent();
        // Neither the create nor the impression adds a session, and the failed start is logged.
        assertEquals(made, AdSession.sessions.size());
        assertTrue(logged("failed to start display session"));
    }

    private static VastVideoConfig vast(String vendorKey, String parameters, String... urls)
    {
        VastVideoConfig config = new VastVideoConfig();
        // The vendor key and parameters are expected on each verification resource made from the
        // URLs.
        config.setmOmidVerndorKey(vendorKey);
        config.setmOmidVerificationParameters(parameters);
        for (String url : urls) config.addOmidJavascriptResource(url);
        return config;
    }

    @Test public void videoSessionSendsEachEventInOrderAfterItsStart()
    {
        CyrenoOmidViewabilitySession omid = new CyrenoOmidViewabilitySession(app, true);
        omid.createVideoSession("5.4.1", vast("vendor", "{\"id\":1}",
                "https://verify.test/a.js", "https://verify.test/b.js"));
        VideoView videoView = new VideoView(app);
        omid.recordVideoEvent(VideoEvent.AD_LOADED);  // before the start: dropped
        omid.startVideoSession(videoView, Position.STANDALONE, 5, 30f);
        // Every VideoEvent value is sent in declaration order after the start; the expected list
        // shows the load carrying skip offset 5, autoplay and position, and the start carrying the
        // 30 duration.
        for (VideoEvent event : VideoEvent.values()) omid.recordVideoEvent(event);
        omid.recordNativeImpressionEvent();
        omid.endVideoSession();

        AdSession session = lastSession();
        assertSame(videoView, session.adView);
        assertTrue(session.started && session.finished);
        // Video sessions report NATIVE as the owner of video events.
        assertEquals(Owner.NATIVE, session.configuration.videoEventsOwner);
        assertEquals(Arrays.asList("loaded(skip 5.0, autoplay true, STANDALONE)", "start(30.0, 1.0)",
                "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "skipped",
                "impressionOccurred"), session.events);
        List<VerificationScriptResource> resources = session.context.verificationScriptResources;
        // Both script URLs become resources, in the order they were added.
        assertEquals(2, resources.size());
        assertEquals("vendor", resources.get(1).vendorKey);
        assertEquals("https://verify.test/b.js", resources.get(1).resourceUrl.toString());
        assertEquals("{\"id\":1}", resources.get(1).verificationParameters);
    }

    @Test public void malformedUrlAbortsTheSetupAndAMissingKeyLeavesNoResources()
    {
        int made = AdSession.sessions.size();
        CyrenoOmidViewabilitySession omid = new CyrenoOmidViewabilitySession(app, true);
        VideoView videoView = new VideoView(app);
        // One malformed script URL stops the whole setup: starting makes no session and logs the
        // failure.
        omid.createVideoSession("1", vast("vendor", "{}", "not a url"));
        omid.startVideoSession(videoView, Position.STANDALONE, 0, 10f);
        assertEquals(made, AdSession.sessions.size());
        assertTrue(logged("failed to start video display session"));

        // Without a vendor key the session still starts, but it has no verification resources.
        omid.createVideoSession("1", vast(null, "{}", "https://verify.test/a.js"));
        omid.startVideoSession(videoView, Position.STANDALONE, 0, 10f);
        assertTrue(lastSession().started);
        assertTrue(lastSession().context.verificationScriptResources.isEmpty());
    }
}
