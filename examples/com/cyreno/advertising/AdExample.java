/*
 * Registers a Unity listener named AdListener and builds an MWAdNetController from a JSON config.
 * It starts the controller's requests, then asks for an interstitial, a rewarded ad and a banner,
 * and idles the main looper after each step so posted work runs. It then opens
 * MWInternalAdActivity twice: once as a house ad whose click opens a link, and once as a survey
 * whose answer lands in shared preferences. Last, it prints what reached Unity.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Plays the game's part: builds the ad controller from a config, then shows each kind of ad. */
@RunWith(RobolectricTestRunner.class)
public class AdExample
{
    /**
     * The JSON uses single quotes. Sources name each network account by its adapter and ids. Tiers
     * carry priority, caps, weighted sources and backfill lists, which refer to sources by their
     * name field; the interstitial tier splits 60 to 40 between mopub and ironsource.
     */
    static final String CONFIG = "{'bannerrefresh':30,'sounds':0,'sources':["
        + "{'name':'mopub','adapter':'mopub','netid':'0123456789abcdef0123456789abcdef','keywords':'game:cards'},"
        + "{'name':'mopub-video','adapter':'mopub','netid':'fedcba9876543210fedcba9876543210'},"
        + "{'name':'mopub-banner','adapter':'mopub','netid':'00112233445566778899aabbccddeeff',"
        + "'amazonapp':'amazon-app','amazonslot':'slot-1','keywords':'game:cards'},"
        + "{'name':'ironsource','adapter':'ironsource','appid':'is-app','zoneid':'0','netid':'DefaultInterstitial'},"
        + "{'name':'millennial','adapter':'millennialmedia','netid':'site-1','zoneid':'placement-1'},"
        + "{'name':'mintegral','adapter':'mintegral','appid':'1001','appsignature':'sig','netid':'unit-1'}],"
        + "'tiers':["
        + "{'name':'interstitial','priority':1,'sessioncap':3,'minadtime':30,"
        + "'sources':[{'name':'mopub','weight':60},{'name':'ironsource','weight':40}],'backfill':['mintegral','millennial']},"
        + "{'name':'rewarded','priority':2,'rewarded':1,'backfill':['mopub-video']},"
        + "{'name':'banner','priority':3,'banner':1,'backfill':['mopub-banner']}]}";

    @Test public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UnityAdControl("AdListener");
        MWAdNetController ads = new MWAdNetController(activity, CONFIG);
        ads.startRequests();
        ShadowLooper.idleMainLooper();

        System.out.println("interstitial shown: " + ads.display());
        ShadowLooper.idleMainLooper();
        System.out.println("rewarded available: " + ads.isRewardedAdAvailable() + ", shown: " + ads.displayRewarded());
        ShadowLooper.idleMainLooper();

        View banner = ads.getBanner();
        activity.addContentView(banner, new android.view.ViewGroup.LayoutParams(-1, -2));
        // Advancing 31 seconds of looper time goes just past the config's bannerrefresh of 30.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS); // one refresh, with Amazon's bid
        System.out.println("banner keywords: " + ((com.mopub.mobileads.MoPubView) banner).getKeywords());
        ads.clearBanner();

        // The house ad and the gender survey: the host starts MWInternalAdActivity as the system would for their intents.
        Intent house = new Intent().putExtra("creative", "HouseAd.png").putExtra("clickurl", "https://store.example/game")
            .putExtra("altclickurl", "https://alt.example/game");
        // The click below finds its view by position, as child 1 of the content view's first
        // child. It therefore depends on the order in which MWInternalAdActivity adds its views.
        MWInternalAdActivity ad = Robolectric.buildActivity(MWInternalAdActivity.class, house).setup().get();
        ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        System.out.println("house ad click opened: " + Shadows.shadowOf(ad).getNextStartedActivity().getData());
        ad.onBackPressed();
        // Started with only a demoad extra, the activity shows the survey. Its child at index 3 is
        // clicked, and the choice is read back from the MWAds preferences under MWGender.
        ad = Robolectric.buildActivity(MWInternalAdActivity.class, new Intent().putExtra("demoad", 1)).setup().get();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS); // the survey builds its layout
        ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3).performClick();
        System.out.println("survey saved gender: " + ad.getSharedPreferences("MWAds", 0).getString("MWGender", null));

        System.out.println("Unity got " + UnityPlayer.messages);
    }
}
