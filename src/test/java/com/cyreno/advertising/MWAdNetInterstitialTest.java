/*
 * Runs interstitials through MWAdNetController with SDK classes told which IDs give no fill or
 * what to bid, and reads which source showed from the last Ads.AdDismissed message. The tests
 * cover falling back through backfill after errors, replacing an expired ad, session and daily
 * caps kept in SharedPreferences across controllers, minadtime, and a bidder price weighed against
 * a threshold.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.IronSource;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMSDK;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubInterstitial;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class MWAdNetInterstitialTest extends AdTestBase
{
    /**
     * The netid from MP, used as the key that makes MoPub give no fill.
     */
    static final String MP_UNIT = "0123456789abcdef0123456789abcdef";

    private static String lastMessage()
    {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /** Requests and shows interstitials until none is ready; returns how many were shown. */
    private static int showAll(MWAdNetController c)
    {
        c.startRequests();
        idle(0);
        int shown = 0;
        // Each display is followed by an idle so the dismissal and the next request are handled
        // before another display is tried.
        while (c.display()) {
            idle(0);
            shown++;
        }
        return shown;
    }

    @Test public void errorsMoveFromWeightedSourceThroughBackfill() throws Exception
    {
        // mp gets attempts 0 and, like is, has no fill, so mint fills tier t from backfill. Tier
        // u's only backfill, mm, has no fill on zone "plc", so u ends without an ad and logging:1
        // puts that line in the log.
        MWAdNetController c = controller("{'logging':1,'sources':[" + MP.replace("}", ",'attempts':0}") + "," + IS + ","
            + MINT + "," + MM + "],'tiers':[{'name':'t','priority':1,'sources':[{'name':'mp','weight':100}],"
            + "'backfill':['mp','is','mint']},{'name':'u','priority':2,'backfill':['mm']}]}");
        MoPub.noFill.add(MP_UNIT);
        IronSource.noFill.add("0");
        MMSDK.noFill.add("plc");
        c.startRequests();
        idle(0);
        assertFalse(c.getSourcesByName().get("mp").enabled); // past its attempts
        assertTrue(logged().contains("Tier finished without an ad: u"));
        assertTrue(c.display());
        idle(0);
        assertEquals("Ads.AdDismissed(mint)", lastMessage());
    }

    @Test public void expiredAdIsReplacedFromBackfill() throws Exception
    {
        MWAdNetController c = controller("{'sources':[" + MP + "," + MM + "],'tiers':[{'name':'t','priority':1,"
            + "'sources':[{'name':'mp','weight':100}],'backfill':['mp','mm']}]}");
        c.startRequests();
        // Running the clock on by EXPIRY_MS lets the mp ad expire, and the expected dismissal from
        // mm shows the replacement came from backfill.
        idle(MoPubInterstitial.EXPIRY_MS);
        assertTrue(c.display());
        idle(0);
        assertEquals("Ads.AdDismissed(mm)", lastMessage());
    }

    @Test public void sessionAndDailyCapsHoldAcrossRunsUntilANewDay() throws Exception
    {
        String config = "{'sources':[" + MP + "],'tiers':[{'name':'t','priority':1,'sessioncap':2,'dailycap':3,"
            + "'sources':[{'name':'mp','weight':100}]}]}";
        // With sessioncap 2 and dailycap 3 the first run shows 2, and a new controller on the same
        // day shows only the 1 left of 3. Writing an earlier day to "day" in MWAds2 resets the
        // daily count, so 2 are shown again and tTDailyDisplays reads 2.
        assertEquals(2, showAll(controller(config)));
        assertEquals(1, showAll(controller(config))); // same day: 2 of 3 already shown
        activity.getSharedPreferences("MWAds2", 0).edit().putString("day", "19990101").commit();
        assertEquals(2, showAll(controller(config)));
        assertEquals(2, activity.getSharedPreferences("MWAds2", 0).getInt("tTDailyDisplays", -1));
    }

    @Test public void minAdTimeHoldsTheNextRequest() throws Exception
    {
        // With minadtime 10, each pass shows one ad, and 9000 ms later a new pass again shows just
        // one.
        MWAdNetController c = controller("{'sources':[" + MP + "],'tiers':[{'name':'t','priority':1,'minadtime':10,"
            + "'sources':[{'name':'mp','weight':100}]}]}");
        assertEquals(1, showAll(c));
        idle(9000);
        assertEquals(1, showAll(c));
    }

    @Test public void bidderPriceCompetesWithThreshold() throws Exception
    {
        MWAdNetController c = controller("{'sources':[" + MP + "," + MM + "],'tiers':[{'name':'thr','priority':1,"
            + "'thresholdprice':'1.0','sources':[{'name':'mp','weight':100}]},"
            + "{'name':'bid','priority':2,'bidder':1,'sources':[{'name':'mm','weight':100}]}]}");
        // mm bids 2.5 against thr's threshold 1.0, so the bidder tier's mm ad is shown first; the
        // bid then drops to 0.5, under the threshold, so the next display shows mp.
        InterstitialAd.bids.put("plc", "2.5");
        c.startRequests();
        idle(0);
        assertTrue(c.display());
        InterstitialAd.bids.put("plc", "0.5");
        idle(0); // the bidder Tier bids again after the dismissal
        assertEquals("Ads.AdDismissed(mm)", lastMessage());
        assertTrue(c.display());
        idle(0);
        assertEquals("Ads.AdDismissed(mp)", lastMessage());
    }
}
