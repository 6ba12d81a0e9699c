/*
 * Creates the viewability helper on the application and runs a display session on a WebView
 * through creation, start, impression and end. It then builds a video session from a VAST config
 * that carries a vendor key, verification parameters and a script URL. After each session it
 * prints the last AdSession kept in AdSession.sessions, with its view type, start and finish flags
 * and events.
 */
package com.mopub.common;

import android.app.Application;
import android.webkit.WebView;
import android.widget.VideoView;

import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.video.Position;
import com.mopub.common.CyrenoOmidViewabilitySession.VideoEvent;
import com.mopub.mobileads.VastVideoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the ad views' part: a display session on a WebView, then a video session from a VAST config. */
@RunWith(RobolectricTestRunner.class)
public class ViewabilityExample
{
    @Test public void run()
    {
        Application app = RuntimeEnvironment.getApplication();
        CyrenoOmidViewabilitySession omid = new CyrenoOmidViewabilitySession(app, true);
        System.out.println("OM SDK activated: " + omid.isActivated());

        WebView banner = new WebView(app);
        omid.createDisplaySession(banner, "5.4.1", false);
        omid.startDisplaySession(banner);
        omid.recordWebImpressionEvent();
        omid.endDisplaySession();
        print("display");

        VastVideoConfig vast = new VastVideoConfig();
        vast.setmOmidVerndorKey("vendor.example");
        vast.setmOmidVerificationParameters("{\"campaign\":7}");
        vast.addOmidJavascriptResource("https://verification.example/omid.js");
        omid.createVideoSession("5.4.1", vast);
        VideoView player = new VideoView(app);
        omid.startVideoSession(player, Position.STANDALONE, 5, 30f);
        // Events go in playback order: loaded before started, the three quartiles in sequence, and
        // complete last.
        for (VideoEvent event : new VideoEvent[] {VideoEvent.AD_LOADED, VideoEvent.AD_STARTED,
                VideoEvent.AD_FIRST_QUARTILE, VideoEvent.AD_MIDPOINT, VideoEvent.AD_THIRD_QUARTILE,
                VideoEvent.AD_COMPLETE}) {
            omid.recordVideoEvent(event);
        }
        omid.endVideoSession();
        AdSession video = print("video");
        // Prints the vendor key and script URL given to the VAST config above, as read from the
        // video session's first verification resource.
        System.out.println("  verification: " + video.context.verificationScriptResources.get(0).vendorKey
                + " " + video.context.verificationScriptResources.get(0).resourceUrl);
    }

    /** Prints what the OM SDK stand-in kept of the last session made. */
    private static AdSession print(String kind)
    {
        // Takes the last session in the list, so print has to run right after the session it
        // reports on has been made.
        AdSession session = AdSession.sessions.get(AdSession.sessions.size() - 1);
        System.out.println(kind + " session on " + session.adView.getClass().getSimpleName()
                + ": started " + session.started + ", finished " + session.finished + ", events " + session.events);
        return session;
    }
}
