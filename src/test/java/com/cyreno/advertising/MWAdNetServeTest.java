/*
 * Drives MWAdNetController from single-quoted JSON configs, then checks in order the messages each
 * served, rewarded, clicked or dismissed ad leaves in UnityPlayer.messages. Each test builds a
 * controller with the inherited controller helper and the IS, MM, MINT and MP source constants. It
 * then starts requests or asks for a banner, and calls idle before checking results. Static
 * switches such as MoPub.noFill and MoPubRewardedVideos.completeAfterClose change how the network
 * classes answer between steps.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MWAdNetServeTest extends AdTestBase
{
    @Test public void eachAdapterServesAnInterstitial() throws Exception
    {
        String[] names = { "is", "mm", "mint", "img", "mp" };
        StringBuilder tiers = new StringBuilder();
        // Builds one tier per name, with commas only after the first, so priorities follow the
        // array order; index 1 gives
        // ",{'name':'t1','priority':1,'sessioncap':1,'sources':[{'name':'mm','weight':100}]}".
        for (int i = 0; i < names.length; i++)
            tiers.append(i == 0 ? "" : ",").append("{'name':'t" + i + "','priority':" + i + ",'sessioncap':1,'sources':[{'name':'")
                .append(names[i]).append("','weight':100}]}");
        // The 'img' source is MINT with its name changed to 'img' and ",'video':0" put before each
        // closing brace.
        MWAdNetController c = controller("{'sounds':0,'sources':[" + IS + "," + MM + "," + MINT + ","
            + MINT.replace("'mint'", "'img'").replace("}", ",'video':0}") + "," + MP + "],'tiers':[" + tiers + "]}");
        c.startRequests();
        idle(0);
        // Each adapter serves one display, and the expected messages below show they run in tier
        // priority order, from is through mp.
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], c.display());
            idle(0);
        }
        // Once all five tiers have served, a sixth display finds nothing to show.
        assertFalse(c.display());
        // The internal ad's callbacks are static and report under the name internal, after the
        // network ads' messages.
        MWAdNetController.internalAdClicked();
        MWAdNetController.internalDismissed();
        assertEquals(Arrays.asList("Ads.AdDismissed(is)", "Ads.AdDismissed(mm)", "Ads.AdDismissed(mint)",
            "Ads.AdDismissed(img)", "Ads.AdDismissed(mp)", "Ads.AdClicked(internal)", "Ads.AdDismissed(internal)"),
            UnityPlayer.messages);
    }

    @Test public void rewardFollowsCloseInBothCallbackOrders() throws Exception
    {
        // One rewarded source, reached only through the tier's backfill list.
        MWAdNetController c = controller("{'sources':[{'name':'rv','adapter':'mopub','netid':'aaaabbbbccccddddaaaabbbbccccdddd'}],"
            + "'tiers':[{'name':'r','priority':1,'rewarded':1,'backfill':['rv']}]}");
        assertFalse(c.isRewardedAdAvailable());
        c.startRequests();
        idle(0);
        assertTrue(c.isRewardedAdAvailable());
        assertTrue(c.displayRewarded());
        idle(0);
        // Makes the rewarded video report completion after its close, the reverse of the first
        // display; the expected list shows the reward after the dismissal both times.
        MoPubRewardedVideos.completeAfterClose = true;
        assertTrue(c.displayRewarded());
        idle(0);
        // an adapter that does not report rewards itself rewards on close
        MWAdNetController m = controller("{'sources':[" + MINT + "],'tiers':[{'name':'r','priority':1,'rewarded':1,'backfill':['mint']}]}");
        m.startRequests();
        idle(0);
        assertTrue(m.displayRewarded());
        idle(0);
        assertEquals(Arrays.asList("Ads.AdDismissed(rv)", "Ads.AdRewarded(rv)", "Ads.AdDismissed(rv)", "Ads.AdRewarded(rv)",
            "Ads.AdDismissed(mint)", "Ads.AdRewarded(mint)"), UnityPlayer.messages);
    }

    @Test public void bannerFailsOverToBackfillAndRefreshesWithAmazonKeywords() throws Exception
    {
        // b1 and b2 are tried in backfill order; only b2 carries amazonapp, amazonslot and its own
        // keywords.
        MWAdNetController c = controller("{'bannerrefresh':30,'sources':["
            + "{'name':'b1','adapter':'mopub','netid':'11111111111111111111111111111111'},"
            + "{'name':'b2','adapter':'mopub','netid':'22222222222222222222222222222222','amazonapp':'amz',"
            + "'amazonslot':'slot-1','keywords':'app:1'}],'tiers':[{'name':'bn','priority':1,'banner':1,'backfill':['b1','b2']}]}");
        // b1's unit gets no fill, so the first banner view reports a failure and has auto-refresh
        // off.
        MoPub.noFill.add("11111111111111111111111111111111");
        MoPubView first = (MoPubView) c.getBanner();
        idle(0);
        assertEquals(Arrays.asList("Ads.BannerFailed()"), UnityPlayer.messages);
        assertFalse(first.getAutorefreshEnabled());
        // the stop and start an ad's own screen causes don't reach the adapters; the next start does
        c.setNoStartStop();
        c.onStop();
        c.onStart();
        assertFalse(first.getAutorefreshEnabled());
        c.onStart();
        assertTrue(first.getAutorefreshEnabled());

        // After clearing, getBanner builds a new view, and its 'app:1' keywords show it was loaded
        // from b2.
        c.clearBanner();
        MoPubView banner = (MoPubView) c.getBanner();
        assertNotSame(first, banner);
        idle(0);
        assertEquals("app:1", banner.getKeywords());
        // Once idle has been given 30000, the banner has refreshed: its keywords now start with
        // the slot's "amzn_b:slot-1," entry and end with b2's own ",app:1".
        idle(30000);
        assertTrue(banner.getKeywords(), banner.getKeywords().startsWith("amzn_b:slot-1,"));
        assertTrue(banner.getKeywords().endsWith(",app:1"));
        assertEquals(Arrays.asList("Ads.BannerFailed()", "Ads.BannerLoaded()", "Ads.BannerLoaded()"), UnityPlayer.messages);
    }

    @Test public void amazonBannerKeepsRefreshingAfterReuseAndSpreadOutFailures() throws Exception
    {
        String unit = "22222222222222222222222222222222";
        MWAdNetController c = controller("{'bannerrefresh':30,'sources':[{'name':'b2','adapter':'mopub','netid':'" + unit
            + "','amazonapp':'amz','amazonslot':'slot-1'}],'tiers':[{'name':'bn','priority':1,'banner':1,'backfill':['b2']}]}");
        MoPubView banner = (MoPubView) c.getBanner();
        c.clearBanner(); // while it loads: the view is kept and handed back by the next getBanner
        idle(0);
        assertSame(banner, c.getBanner());
        idle(30000);
        // a load between failures starts the failure count again, so attempts (3) is never reached
        for (int i = 0; i < 3; i++) {
            MoPub.noFill.add(unit);
            idle(30000);
            MoPub.noFill.clear();
            idle(30000);
        }
        // Five loads: the one at idle(0), the first refresh, and one in each of the three rounds
        // after noFill is cleared; the failures send no message.
        assertEquals(Collections.nCopies(5, "Ads.BannerLoaded()"), UnityPlayer.messages);
    }

    @Test public void rewardedTierWithoutBackfillRefusesADisabledSource() throws Exception
    {
        // A tier with weighted sources and no backfill list.
        MWAdNetController c = controller("{'sources':[" + MINT + "],'tiers':[{'name':'r','priority':1,'rewarded':1,"
            + "'sources':[{'name':'mint','weight':100}]}]}");
        c.startRequests();
        idle(0);
        MWAdNetTier tier = c.tiers.get(0);
        assertTrue(tier.isRewardedAdAvailable());
        // Disabling the adapter after it has loaded makes the display refuse, even though the tier
        // had reported an ad ready.
        tier.currentAdapter.enabled = false;
        assertFalse(tier.displayRewardedAd());
    }
}
