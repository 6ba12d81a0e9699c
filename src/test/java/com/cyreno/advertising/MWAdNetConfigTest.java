/*
 * Builds MWAdNetController from configs with deliberate mistakes and checks the logged "Config
 * error: " lines, which sources are marked unusable, which tiers are kept and in what order, how
 * ingeo and exgeo follow the device country, and that GDPR consent reaches the ad SDKs and is
 * taken back.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.ironsource.mediationsdk.IronSource;
import com.millennialmedia.MMSDK;
import com.mopub.common.MoPub;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class MWAdNetConfigTest extends AdTestBase
{
    @Test public void sourcesAndTiersAreCheckedAndOrdered() throws Exception
    {
        // The tiers expected to survive are thr (priority 1), nat (2) and neg (3), in that order;
        // lvl, sp, nop, two and rw are dropped, while neg survives its negative sessioncap, its
        // weight over 100 and its unknown source, each only logged.
        MWAdNetController c = controller("{'sources':[{'name':'is','adapter':'ironsource','zoneid':'0'},"
            + "{'name':'is2','adapter':'ironsource','appid':'a'},{'name':'mint','adapter':'mintegral','appid':'1'},"
            + "{'name':'mm','adapter':'millennialmedia','netid':'s'},{'name':'mp','adapter':'mopub','netid':'short'},"
            + "{'name':'x','adapter':'other'}],'tiers':[{'name':'lvl','level':5,'priority':1},"
            + "{'name':'sp','special':1,'priority':1},{'name':'nop'},{'name':'two','priority':1,'rewarded':1,'banner':1},"
            + "{'name':'rw','priority':1,'rewarded':2},{'name':'neg','priority':3,'sessioncap':-1,"
            + "'sources':[{'name':'mp','weight':101},{'name':'none','weight':1},{'name':'is','weight':5}]},"
            + "{'name':'nat','priority':2,'native':1,'backfill':['mp']},{'name':'thr','priority':1,'thresholdprice':'0.75'}]}");
        List<String> errors = logged();
        for (String e : new String[] { "appid missing source=is", "zoneid missing source=is2",
                "appsignature missing source=mint", "zoneid missing source=mm", "netid may be the wrong length source: mp",
                "unknown adapter other source=x", "Missing priority Tier: nop",
                "Tier can only have 1 type (rewarded, banner, native, bidder Tier: two", "Invalid rewarded param Tier: rw",
                "negative value for sessioncap Tier:neg", "Tier neg source mp weight > 100",
                "Tier: neg cannot find source: none", "Tier nat source does not support native: mp" })
            assertTrue(e, errors.contains("Config error: " + e));
        // "is" is still found by neg although it lacks appid: a bad source is marked unusable
        // instead of removed, while mp's short netid only draws a warning.
        assertFalse(errors.toString().contains("cannot find source: is"));
        assertTrue(c.getSourcesByName().get("is").unusable);
        assertFalse(c.getSourcesByName().get("mp").unusable);
        assertEquals(Arrays.asList("thr", "nat", "neg"), tierNames(c));
        // The threshold price is written as the string '0.75' and read back as the number 0.75 on
        // thr, the first kept tier.
        assertEquals(0.75, c.tiers.get(0).getAdPrice(), 0);
        // nat is the only native tier and its only backfill, mp, does not support native, so no
        // native ad is got.
        assertFalse(c.getNative(new ACNativeAdRequest()));
    }

    @Test public void geoFollowsSimThenLocaleCountry() throws Exception
    {
        // With SIM country "de", matching ignores case: in (DE, fr) and both are kept, notin (FR
        // only) and ex (excludes de) are dropped, and empty is dropped with an error; both is kept
        // although it logs an error for having both lists.
        String tiers = "{'tiers':[{'name':'in','priority':1,'ingeo':['DE','fr']},{'name':'notin','priority':2,'ingeo':['FR']},"
            + "{'name':'ex','priority':3,'exgeo':['de']},{'name':'both','priority':4,'ingeo':['de'],'exgeo':['de']},"
            + "{'name':'empty','priority':5,'ingeo':[]}]}";
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        assertEquals(Arrays.asList("in", "both"), tierNames(controller(tiers)));
        assertTrue(logged().contains("Config error: cannot have exgeo with ingeo for Tier: both"));
        assertTrue(logged().contains("Config error: ingeo contains no countries in Tier:empty"));

        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setSimCountryIso("");
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // With no SIM country the locale decides: for US only ex remains, since no ingeo list
            // holds US and both's lists name only de.
            assertEquals(Arrays.asList("ex"), tierNames(controller(tiers)));
            Locale.setDefault(Locale.ROOT); // no country known: geo lists are skipped
            assertEquals(Arrays.asList("in", "notin", "ex", "both", "empty"), tierNames(controller(tiers)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test public void consentReachesSdksAndIsRevoked() throws Exception
    {
        MWAdNetController c = controller("{'sources':[" + IS + "," + MM + "," + MP + "],'tiers':["
            + "{'name':'a','priority':1,'backfill':['is']},{'name':'b','priority':2,'backfill':['mm']},"
            + "{'name':'c','priority':3,'backfill':['mp']}]}");
        // The consent flags are set before startRequests; once the looper runs, each of the three
        // SDKs reports consent, and revokeConsent then clears the controller flag and each SDK's
        // consent without another idle.
        c.subjectToGDPR = true;
        c.consentObtained = true;
        c.startRequests();
        idle(0);
        assertTrue(IronSource.consent);
        assertTrue(MMSDK.consentRequired);
        assertEquals("1", MMSDK.consentData.get("mopub"));
        assertTrue(MoPub.getPersonalInformationManager().canCollectPersonalInformation());

        c.revokeConsent();
        assertFalse(c.consentObtained);
        assertFalse(IronSource.consent);
        assertEquals("0", MMSDK.consentData.get("mopub"));
        assertFalse(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
    }
}
