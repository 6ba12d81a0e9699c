package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ad mediation controller, built by the game from its Activity and a JSON config: "sources" become
 * adapters, "tiers" become MWAdNetTiers in priority order, and the game asks it for ads.
 */
public class MWAdNetController {
    private static final String TAG = "MWAdNetController";
    public static boolean logging;
    private static MWAdNetController live; // the controller the house ad reports to

    public final Handler handler = new Handler(Looper.getMainLooper());
    public int bannerRefreshTime;
    public boolean AmazonInitialised;
    public boolean MoPubMOAT;
    public boolean MoPubAVID;
    public boolean consentObtained;
    public boolean subjectToGDPR;
    public boolean noSupportAlert;
    public boolean unity;
    public boolean sounds;

    private final Activity activity;
    private final MWAdParams adParams;
    private final HashMap<String, MWAdNetAdapter> sourcesByName = new HashMap<String, MWAdNetAdapter>();
    private final ArrayList<MWAdNetAdapter> adapters = new ArrayList<MWAdNetAdapter>();
    private final ArrayList<MWAdNetTier> tiers = new ArrayList<MWAdNetTier>();
    private MWAdNetTier bannerTier;
    private Boolean newDay;
    private boolean noStartStop;

    public MWAdNetController(final Activity a, final String jsonConfig) throws org.json.JSONException {
        activity = a;
        adParams = new MWAdParams(a);
        final JSONObject config = new JSONObject(jsonConfig);
        logging = config.optInt("logging", logging ? 1 : 0) == 1;
        bannerRefreshTime = config.optInt("bannerrefresh", 30) * 1000;
        MoPubMOAT = config.optInt("moat", 0) == 1;
        MoPubAVID = config.optInt("avid", 0) == 1;
        sounds = config.optInt("sounds", 1) == 1;
        noSupportAlert = config.optInt("nosupportalert", 0) == 1;

        final JSONArray sources = config.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) makeAdapter(sources.optJSONObject(i));

        final JSONArray tierList = config.optJSONArray("tiers");
        for (int i = 0; tierList != null && i < tierList.length(); i++) {
            try {
                final MWAdNetTier tier = new MWAdNetTier(this, tierList.getJSONObject(i));
                if (!tier.unusable) tiers.add(tier);
            } catch (Throwable e) {
                logConfigError("Tier " + i + ": " + e.getMessage());
            }
        }
        // lower priority values come first; equal ones keep their config order
        Collections.sort(tiers, new Comparator<MWAdNetTier>() {
            public int compare(MWAdNetTier x, MWAdNetTier y) { return x.priority - y.priority; }
        });
        live = this;
    }

    private void makeAdapter(final JSONObject s) {
        MWAdNetAdapter adapter = null;
        String name = null;
        try {
            name = s.getString("name");
            final String type = s.getString("adapter").toLowerCase(Locale.US);
            if (type.equals("mopub")) adapter = new MWMoPubAdapter();
            else if (type.equals("ironsource")) adapter = new MWIronSourceAdapter();
            else if (type.equals("millennialmedia")) adapter = new MWMillennialMediaAdapter();
            else if (type.equals("mintegral")) adapter = new MWMintegralAdapter();
            else {
                logConfigError("unknown adapter " + type + " source=" + name);
                return;
            }
            adapter.controller = this;
            adapter.activity = activity;
            adapter.sourceName = name;
            adapter.netID = s.optString("netid", null);
            adapter.zoneID = s.optString("zoneid", null);
            adapter.keywords = s.optString("keywords", null);
            adapter.tablet = (activity.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            adapter.attempts = adapter.getPositiveIntParam(s, "attempts", 3);
            adapter.adapterInit(s);
        } catch (Throwable e) {
            logConfigError("Exception creating source=" + name + " " + e);
            if (adapter == null) return;
            adapter.unusable = true;
        }
        // an unusable source stays known by name, so Tiers skip it, but never serves
        sourcesByName.put(name, adapter);
        if (!adapter.unusable) adapters.add(adapter);
    }

    public Activity getActivity() { return activity; }

    public MWAdParams getAdParams() { return adParams; }

    public HashMap<String, MWAdNetAdapter> getSourcesByName() { return sourcesByName; }

    /** True when this run is the first on a new day; the date is kept in the "MWAds2" preferences. */
    public boolean getNewDay() {
        if (newDay == null) {
            final SharedPreferences settings = activity.getSharedPreferences("MWAds2", Activity.MODE_PRIVATE);
            final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            newDay = !today.equals(settings.getString("day", null));
            if (newDay) settings.edit().putString("day", today).commit();
        }
        return newDay;
    }

    /** Starts requests on every interstitial and rewarded Tier that holds no ad or request. */
    public void startRequests() {
        for (MWAdNetTier tier : tiers) {
            if (tier.banners || tier.nativeAds || tier.currentAdapter != null) continue;
            tier.startRequests();
        }
    }

    /** Shows an interstitial: among the Tiers holding a ready ad, the highest price, then priority. */
    public boolean display() {
        MWAdNetTier best = null;
        for (MWAdNetTier tier : tiers) {
            if (tier.rewarded || tier.banners || tier.nativeAds) continue;
            if (tier.currentAdapter == null || !tier.currentAdapter.isAdReady()) continue;
            if (best == null || tier.getAdPrice() > best.getAdPrice()) best = tier;
        }
        return best != null && best.display();
    }

    public boolean isRewardedAdAvailable() {
        for (MWAdNetTier tier : tiers) {
            if (tier.rewarded && tier.isRewardedAdAvailable()) return true;
        }
        return false;
    }

    public boolean displayRewarded() {
        for (MWAdNetTier tier : tiers) {
            try {
                if (tier.rewarded && tier.isRewardedAdAvailable() && tier.displayRewardedAd()) return true;
            } catch (Throwable e) {
                logCriticalError("displayRewarded Tier " + tier.name, e);
            }
        }
        return false;
    }

    public View getBanner() {
        for (MWAdNetTier tier : tiers) {
            if (!tier.banners) continue;
            startNets(tier);
            final View banner = tier.getBanner(activity);
            if (banner != null) {
                bannerTier = tier;
                return banner;
            }
        }
        return null;
    }

    public void clearBanner() {
        if (bannerTier != null) bannerTier.clearBanner();
        bannerTier = null;
    }

    public boolean getNative(final ACNativeAdRequest request) {
        for (MWAdNetTier tier : tiers) {
            if (!tier.nativeAds) continue;
            startNets(tier);
            if (tier.getNative(activity, request)) return true;
        }
        return false;
    }

    // banner and native sources are asked directly, not through preRequest, so their nets start here
    private void startNets(final MWAdNetTier tier) {
        for (MWAdNetAdapter adapter : adapters) {
            if (adapter.tiers.contains(tier)) adapter.startOnce();
        }
    }

    public void revokeConsent() {
        consentObtained = false;
        for (MWAdNetAdapter adapter : adapters) {
            try {
                adapter.revokeConsent();
            } catch (Throwable e) {
                logCriticalError("revokeConsent source=" + adapter.sourceName, e);
            }
        }
    }

    /** Marks the stop and start that an ad's own screen causes, so they don't reach the adapters. */
    public void setNoStartStop() { noStartStop = true; }

    public void onStart() {
        if (noStartStop) {
            noStartStop = false;
            return;
        }
        for (MWAdNetAdapter adapter : adapters) adapter.onStart();
    }

    public void onStop() {
        if (noStartStop) return;
        for (MWAdNetAdapter adapter : adapters) adapter.onStop();
    }

    public void onPause() {
        for (MWAdNetAdapter adapter : adapters) adapter.onPause();
    }

    public void onResume() {
        for (MWAdNetAdapter adapter : adapters) adapter.onResume();
    }

    public void tierFinished(final MWAdNetTier tier) {
        if (logging) Log.e(TAG, "Tier finished without an ad: " + tier.name);
    }

    /** Logs one ad's display with what its adapter knows of it. */
    public void adDisplayEvent(final MWAdNetAdapter adapter) {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("source", adapter.sourceName);
        data.put("network", adapter.netName);
        data.put("displayms", adapter.dismissTime - adapter.displayTime);
        if (adapter.adID != null) data.put("adid", adapter.adID);
        adapter.addInfoToEvent(data);
        if (logging) Log.e(TAG, "display event " + data);
    }

    void adDismissed(final MWAdNetAdapter adapter) {
        if (adapter != null) adDisplayEvent(adapter);
        if (UnityAdControl.instance != null) UnityAdControl.instance.onAdDismissed(nameOf(adapter));
        // the next requests start after the adapter has finished with this ad (a reward may follow)
        handler.post(new Runnable() {
            public void run() { startRequests(); }
        });
    }

    void adRewarded(final MWAdNetAdapter adapter) {
        if (UnityAdControl.instance != null) UnityAdControl.instance.onAdRewarded(nameOf(adapter));
    }

    void adClicked(final MWAdNetAdapter adapter) {
        if (UnityAdControl.instance != null) UnityAdControl.instance.onAdClicked(nameOf(adapter));
    }

    private static String nameOf(final MWAdNetAdapter adapter) {
        return adapter == null ? "internal" : adapter.sourceName;
    }

    /** The house ad (MWInternalAdActivity) was clicked. */
    public static void internalAdClicked() {
        if (live != null) live.adClicked(null);
    }

    /** The house ad (MWInternalAdActivity) was closed. */
    public static void internalDismissed() {
        if (live != null) live.adDismissed(null);
    }

    public void logConfigError(final String msg) {
        Log.e(TAG, "Config error: " + msg);
    }

    public void logCriticalError(final String msg, final Throwable e) {
        Log.e(TAG, "Critical error: " + msg, e);
    }

    public void errorAlert(final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity).setTitle("Ads").setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }
}
