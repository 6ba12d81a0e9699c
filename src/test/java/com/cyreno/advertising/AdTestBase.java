/*
 * Common set-up for the ad tests: each test starts with the adapters' once-per-process flags
 * reset, the SDK-side fill and bid lists emptied, controller logging off, a fresh Activity and a
 * UnityAdControl named "Ads", whose messages arrive as Ads.Method(argument). Subclasses build a
 * controller from a single-quoted JSON config, advance the main looper with idle, and read the
 * MWAdNetController log through logged and the kept tiers through tierNames.
 */
package com.cyreno.advertising;

import android.app.Activity;

import com.amazon.device.ads.AdRegistration;
import com.ironsource.mediationsdk.IronSource;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMSDK;
import com.mobvista.msdk.MobVistaSDK;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up of the ad tests: a fresh process's SDK state, an Activity, and the game's listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase
{
    /**
     * Source entries for the four adapters, spliced into configs by the tests; this MoPub netid
     * has 32 characters, while MWAdNetConfigTest expects a shorter one to draw a length warning.
     */
    static final String MP = "{'name':'mp','adapter':'mopub','netid':'0123456789abcdef0123456789abcdef'}";
    static final String IS = "{'name':'is','adapter':'ironsource','appid':'app','zoneid':'0','netid':'Default'}";
    static final String MM = "{'name':'mm','adapter':'millennialmedia','netid':'site','zoneid':'plc'}";
    static final String MINT = "{'name':'mint','adapter':'mintegral','appid':'1','appsignature':'sig','netid':'unit'}";
    protected Activity activity;

    @Before public void setUpAds() throws Exception
    {
        // the adapters start their SDKs once per process; each test starts as a new process would
        for (String f : new String[] { "MWIronSourceAdapter.initialized", "MWIronSourceAdapter.IronSourceInProgress",
                "MWMillennialMediaAdapter.initialized", "MWMintegralAdapter.started", "MWMoPubAdapter.initialized",
                "MWMoPubAdapter.sdkReady" }) {
            // Each entry is "Class.field": the part before the dot names an adapter class in this
            // package and the part after it the static boolean set back to false.
            java.lang.reflect.Field field = Class.forName("com.cyreno.advertising." + f.split("\\.")[0])
                    .getDeclaredField(f.split("\\.")[1]);
            field.setAccessible(true);
            field.set(null, false);
        }
        MWAdNetController.logging = false;
        // Tests add ad unit or zone IDs to these sets to make a source report no fill, and bids to
        // InterstitialAd.bids, so all are emptied between tests.
        MoPub.noFill.clear();
        IronSource.noFill.clear();
        MMSDK.noFill.clear();
        MobVistaSDK.noFill.clear();
        AdRegistration.noBid.clear();
        InterstitialAd.bids.clear();
        MoPubRewardedVideos.completeAfterClose = false;
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UnityAdControl("Ads");
    }

    @After public void drainLooper()
    {
        // Runs what is still queued on the main looper so work posted by one test does not run
        // inside the next.
        idle(0);
    }

    /** Builds the controller as the game does; the config may use single quotes. */
    protected MWAdNetController controller(String config) throws Exception
    {
        return new MWAdNetController(activity, config);
    }

    /** Runs the main looper, ms further on. */
    protected static void idle(long ms)
    {
        // Advances the looper's clock by ms and runs every task due by then; idle(0) runs only
        // what is due now.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    protected static List<String> logged()
    {
        List<String> out = new ArrayList<String>();
        // Only messages under the tag MWAdNetController are collected, which is where the config
        // errors and tier results the tests check are logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MWAdNetController")) out.add(item.msg);
        return out;
    }

    protected static List<String> tierNames(MWAdNetController c)
    {
        List<String> out = new ArrayList<String>();
        // Names come out in the controller's tier order, which the tests expect sorted by
        // priority.
        for (MWAdNetTier t : c.tiers) out.add(t.name);
        return out;
    }
}
