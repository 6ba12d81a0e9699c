/*
 * Connects the MoPub SDK to the shared ad-network adapter base. It serves either interstitial or
 * rewarded full-screen ads, and banners that can carry Amazon bid keywords. adapterInit reads the
 * config, and startNet starts the SDK once per process through static flags; request, isAdReady
 * and display are refused until the init callback sets sdkReady. MoPub callbacks report back
 * through requestSuccess, requestError, adDismissed and adRewarded, and they store MWAdTrackMoPub
 * response details used for price and event data. With Amazon configured, MoPub autorefresh is off
 * and handler-posted runnables fetch a bid before each timed banner refresh, then merge its
 * keywords into the next load.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MWMoPubAdapter extends MWAdNetAdapter
   implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener, MoPubView.BannerAdListener {

   /**
    * These flags are static, so every instance shares them: only the first startNet call
    * initializes the SDK, and no instance requests until the init callback sets sdkReady.
    */
   static protected boolean initialized;
   static protected boolean sdkReady;

   private MoPubInterstitial ad;
   private MoPubView bannerView;
   private MWMoPubAdInfo info;
   /**
    * rewardDismissed and needReward make adRewarded run after both the close and completion
    * callbacks have arrived, in either order; request resets both.
    */
   private boolean rewardDismissed;
   private boolean needReward;
   private String amazonApp;
   /**
    * Holds the keywords from the latest Amazon bid until a banner load uses them or the timeout
    * clears them; while set, no new bid is requested.
    */
   private String amazonKeywords;
   private String amazonSlot;
   private boolean amazonConfigured;
   private boolean amazonRequestInProgress;
   /**
    * Counts failed Amazon bids; once it exceeds attempts, Amazon is switched off for this adapter.
    */
   private int amazonErrors;

   /**
    * Failures since the last successful banner load; onBannerLoaded resets it to zero.
    */
   private int bannerErrors;
   /**
    * Last refresh state asked for through setBannerRefresh; the manual Amazon refresh cycle only
    * reschedules while it is true.
    */
   private boolean bannerRefresh;
   /**
    * True between a getBanner load and its loaded or failed callback; while true, clearBanner
    * keeps the view and onStart and getBanner schedule no manual refresh.
    */
   private boolean bannerLoading;

   @Override
   public void adapterInit(JSONObject Properties) {
      netName = "MoPub";

      // A short ad unit id is only logged as a config error; setup carries on.
      if (netID.length() < 32) {
         controller.logConfigError("netid may be the wrong length source: " + sourceName);
      }

      // Below API level 16 the adapter marks itself unusable and skips the rest of setup.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
         unusable = true;
         return;
      }

      amazonConfigured = false;
      // getString throws when a key is missing; the throw is swallowed, so Amazon is enabled only
      // when both keys were read.
      try {
         amazonApp = Properties.getString("amazonapp");
         amazonSlot = Properties.getString("amazonslot");
      }
      catch (Throwable ignored) {}

      if (amazonApp != null && amazonSlot != null) {
         amazonConfigured = true;
      }

      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
         amazonConfigured = false;
      }
      checkUnity();
   }

   public MWMoPubAdapter() {
      try {
         if (bannerView != null)
            setBannerRefresh(false);
      }
      catch (Throwable ignored) {}
   }

   @Override
   public double getAdPrice() {
      // The response's charge price wins only when it is present and parses, e.g. "0.85" gives
      // 0.85; no info, no price or a bad number falls back to the base price, and an ad that is no
      // longer ready reports 0.
      if (info == null)
         return super.getAdPrice();
      if (info.chargePrice == null)
         return super.getAdPrice();
      if (!isAdReady())
         return 0;
      try {
         return Double.parseDouble(info.chargePrice);
      }
      catch (Throwable t) {
         return super.getAdPrice();
      }
   }

   @Override
   public String getSDKVersion() {
      // Reading SDK_VERSION by reflection turns a missing class or field into "Unknown" instead of
      // an error.
      try {
         Class<?> moPubClass = Class.forName("com.mopub.common.MoPub");
         Field VERSION = moPubClass.getField("SDK_VERSION");
         return (String)VERSION.get(moPubClass);
      }
      catch (Throwable ignored) {}
      return "Unknown";
   }

   @Override
   public void revokeConsent() {
      MoPub.getPersonalInformationManager().revokeConsent();
   }

   void initAmazon() {

      // Registration happens once per controller through AmazonInitialised, so adapters sharing
      // the controller share it. On failure Amazon is turned off here, and a missing SDK class
      // also raises an alert unless alerts are suppressed or BuildType is 1.
      if (!amazonConfigured)
         return;

      if (controller.AmazonInitialised)
         return;

      try {
         AdRegistration.getInstance(amazonApp, activity);
         AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
         controller.AmazonInitialised = true;
      }
      catch (Throwable e) {
         amazonConfigured = false;
         controller.logCriticalError("Error initializing Amazon", e);

         if ((e instanceof NoClassDefFoundError || e instanceof ClassNotFoundException) &&
             (!controller.noSupportAlert && AdControl2.BuildType != 1)) {
            controller.errorAlert("Missing DTBAndroidSDK dependency");
         }
      }
   }

   @Override
   public boolean startNet() {

      // This runs before the initialized check, so every banner-enabled instance reaches
      // initAmazon even when another instance already started the SDK.
      if (banners) {
         initAmazon();
      }
      if (initialized)
         return true;
      initialized = true;

      SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();

      // Initialization finishes asynchronously; request returns false until the listener below
      // sets sdkReady.
      MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());

      MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);

      // The rewarded listener is set on the MoPubRewardedVideos class, so request sets it again to
      // route callbacks to the instance that made the latest request.
      if (rewarded)
         MoPubRewardedVideos.setRewardedVideoListener(this);

      return true;
   }

   private SdkInitializationListener initSdkListener() {
      return new SdkInitializationListener() {
         @Override
         public void onInitializationFinished() {
            log("MoPub sdk Initialized");
            try {
               // Consent is granted when the controller already holds it, and MOAT and AVID
               // viewability are disabled unless their controller flags are set. sdkReady is set
               // only if all of this succeeds, so an exception here leaves every later request
               // refused.
               PersonalInfoManager mgr = MoPub.getPersonalInformationManager();
               if (controller.consentObtained)
                  mgr.grantConsent();
               if (!controller.MoPubMOAT)
                  MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);
               if (!controller.MoPubAVID)
                  MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);
               sdkReady = true;
            }
            catch (Throwable e) {
               controller.logCriticalError("MoPub post initilization failed ", e);
            }
         }
      };
   }

   @Override
   public boolean request() {
      if (!sdkReady) {
         log("MoPub sdk not ready");
         return false;
      }

      // Clearing the reward flags and the previous response means price and event data describe
      // only the new load.
      rewardDismissed = needReward = false;
      info = null;

      if (rewarded) {
         MoPubRewardedVideos.setRewardedVideoListener(this);
         MoPubRewardedVideos.loadRewardedVideo(netID);
         return true;
      }
      // One interstitial object is created lazily and reused for later requests; keywords are
      // reapplied before each load.
      if (ad == null) {
         ad = new MoPubInterstitial(activity, netID);
         ad.setInterstitialAdListener(this);
      }
      if (keywords != null)
         ad.setKeywords(keywords);
      ad.load();
      return true;
   }

   @Override
   public boolean isAdReady() {
      if (rewarded) {
         // Rewarded readiness is kept by MoPub per ad unit id, so it is queried by netID rather
         // than through a local object.
         return MoPubRewardedVideos.hasRewardedVideo(netID);
      }
      if (ad != null) {
         return ad.isReady();
      }
      return false;
   }

   @Override
   public boolean display() {
      if (!isAdReady())
         return false;
      controller.setNoStartStop();
      if (rewarded) {
         MoPubRewardedVideos.showRewardedVideo(netID);
         return true;
      }
      if (ad.show()) {
         return true;
      }
      return false;
   }

   @Override
   public String getAdResponseInfo() {
      return (info == null ? null : info.toString());
   }

   @Override
   public void addInfoToEvent(HashMap<String, Object> data) {
      // Only fields present in the last response are copied, and absent ones are left out of the
      // map; adtype prefers fullAdType and falls back to adType.
      if (info == null)
         return;

      if (info.adDomain != null)
         data.put("advertiser", info.adDomain);

      if (info.bidderName != null)
         data.put("bidder", info.bidderName);

      if (info.bidPrice != null)
         data.put("bid", info.bidPrice);

      if (info.chargePrice != null)
         data.put("price", info.chargePrice);


      if (info.fullAdType != null)
         data.put("adtype", info.fullAdType);
      else
         if (info.adType != null)
            data.put("adtype", info.adType);

      if (info.networkType != null)
         data.put("networktype", info.networkType);
   }

   //region interstitial methods
   @Override
   public void onInterstitialLoaded(MoPubInterstitial interstitial) {
      log("onInterstitialLoaded");
      // The response is stored before requestSuccess so the price and event data are ready for
      // whatever that call triggers.
      info = MWAdTrackMoPub.getResponse(netID);
      requestSuccess();
   }

   @Override
   public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
      log("onInterstitialFailed");
      // Expiry is not treated as a load error: it clears the in-progress flag, calls adExpired
      // when an interstitial object exists, and returns without requestError.
      if (errorCode == MoPubErrorCode.EXPIRED) {
         if (requestInProgress) {
            log("expired with request in progress");
            requestInProgress = false;
         }
         if (ad != null)
            adExpired();

         return;
      }

      requestErrorMsg = errorCode.toString();
      requestError();
   }

   @Override
   public void onInterstitialShown(MoPubInterstitial interstitial) {

   }

   @Override
   public void onInterstitialClicked(MoPubInterstitial interstitial) {
      reportClick();
   }

   @Override
   public void onInterstitialDismissed(MoPubInterstitial interstitial) {
      adDismissed();
   }

   @Override
   public void readCreativeId(String adUnitID)
   {
      controller.logCriticalError("readCreativeId should not be called for this adapter type", null);
   }

   @Override
   public void onRewardedVideoLoadSuccess(final String s) {
      info = MWAdTrackMoPub.getResponse(netID);
      requestSuccess();
   }

   @Override
   public void onRewardedVideoLoadFailure(final String s, final MoPubErrorCode moPubErrorCode) {
      requestErrorMsg = moPubErrorCode.toString();
      requestError();
   }

   @Override
   public void onRewardedVideoClosed(final String s) {
      // Dismissal is reported first, then the reward if completion already arrived.
      rewardDismissed = true;
      adDismissed();
      if (needReward) {
         adRewarded();
      }
   }

   @Override
   public void onRewardedVideoStarted(final String s) {

   }

   @Override
   public void onRewardedVideoPlaybackError(final String s, final MoPubErrorCode moPubErrorCode) {

   }

   @Override
   public void onRewardedVideoClicked(final String s) {
      reportClick();
   }

   @Override
   public boolean doesNotifyOfReward() {
      return true;
   }

   @Override
   public void onRewardedVideoCompleted(final Set<String> rewardedAdUnitIds, final MoPubReward reward) {
      // If the video was already closed, the reward is reported now; otherwise it waits for
      // onRewardedVideoClosed.
      if (rewarded) {
         if (rewardDismissed)
            adRewarded();
         else
            needReward = true;
      }
   }

   /**
    * Posted from onBannerLoaded so a new Amazon bid is requested shortly before the next refresh;
    * it first drops any other pending copy of itself.
    */
   private Runnable DelayAmazonBid = new Runnable()
   {
      public void run() {
         try {
            controller.handler.removeCallbacks(DelayAmazonBid);
         }
         catch (Throwable ignored) {}
         requestAmazonBid();
      }
   };


   /**
    * Clears unused Amazon keywords nine minutes after a bid so an old bid is not sent with a later
    * load.
    */
   private Runnable AmazonKeywordTimeout = new Runnable()
   {
      public void run() {
         log("Amazon keywords timed out");
         resetAmazonKeywords();
      }
   };

   /**
    * Requests a bid only when Amazon is configured, no unused keywords are held and no bid is in
    * flight. The size is 728x90 on tablets, otherwise 320x50. A failure clears the in-flight flag
    * and counts an error; a success stores the keywords and starts the timeout.
    */
   private void requestAmazonBid() {

      if (!amazonConfigured)
         return;
      
      if (amazonKeywords != null)
         return;

      if (amazonRequestInProgress)
         return;

      // Keywords are already null here, so this mainly cancels any pending timeout.
      resetAmazonKeywords();

      try {
         amazonRequestInProgress = true;

         DTBAdRequest adRequest = new DTBAdRequest();

         if (tablet)
            adRequest.setSizes(new DTBAdSize(728, 90, amazonSlot));
         else
            adRequest.setSizes(new DTBAdSize(320, 50, amazonSlot));

         adRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
               log("requestAmazonBid error: " + adError.getMessage());
               amazonRequestInProgress = false;
               amazonErrors++;
               // With attempts at 3, for example, the fourth failure turns Amazon off.
               if (amazonErrors > attempts) {
                  amazonConfigured = false;
                  log("Amazon errors exceeded attempts");
               }
            }

            @Override
            public void onSuccess(DTBAdResponse adResponse) {
               try {
                  amazonRequestInProgress = false;
                  amazonKeywords = adResponse.getMoPubKeywords();
                  log("amazonKeywords=" + amazonKeywords);

                  // drop the keywords after nine minutes
                  controller.handler.postDelayed(AmazonKeywordTimeout, (1000 * 60 * 9));
               }
               catch (Throwable e) {
                  e.printStackTrace();
               }
            }
         });
      }
      catch (Throwable t) {
         controller.logCriticalError("Amazon bid exception", t);
      }
   }

   /**
    * Clears keywords and cancels the timeout together, so a timeout left over from used keywords
    * cannot fire later.
    */
   private void resetAmazonKeywords ()
   {
      amazonKeywords = null;
      try {
         controller.handler.removeCallbacks(AmazonKeywordTimeout);
      }
      catch (Throwable ignored) {}
   }

   @Override
   public void onStart() {
      try {
         if (bannerView != null) {
            // Resumes refresh on an existing banner; with Amazon, a manual refresh is also
            // scheduled if errors are below attempts and no load is pending.
            setBannerRefresh(true);
            if (amazonConfigured && bannerErrors < attempts && !bannerLoading)
               controller.handler.postDelayed(BannerRefreshTask, controller.bannerRefreshTime);
         }
      }
      catch (Throwable ignored) {}
   }

   @Override
   public void onStop() {
   }

   //region banner methods

   @Override
   public boolean supportsBanners() {
      return true;
   }

   private Runnable BannerRefreshTask = new Runnable() {
      @Override
      public void run() {
         try {
            // Removing pending copies first stops duplicate posts from loading twice.
            controller.handler.removeCallbacks(BannerRefreshTask);
         }
         catch (Throwable ignored) {}

         try {

            if (!enabled)
               return;

            if (bannerView != null) {

               // Amazon keywords go first, e.g. "amznslots:x" and "age:20" become
               // "amznslots:x,age:20". Without own keywords, amazonKeywords, which may be null, is
               // set alone. Either way the Amazon keywords are used by one load only.
               if (keywords != null) {
                  if (amazonKeywords != null) {
                     bannerView.setKeywords(amazonKeywords + "," + keywords);
                     resetAmazonKeywords();
                  }
                  else
                     bannerView.setKeywords(keywords);
               }
               else {
                  bannerView.setKeywords(amazonKeywords);
                  resetAmazonKeywords();
               }

               bannerView.loadAd();
            }
         }
         catch (Throwable ignored) {}
      }
   };

   // with Amazon configured, refreshing is driven by BannerRefreshTask instead of MoPub's autorefresh
   public void setBannerRefresh(boolean autoRefresh) {
      try {
         bannerRefresh = autoRefresh;

         // With Amazon, any pending manual refresh is cancelled and MoPub autorefresh stays off
         // whatever the argument; callers schedule BannerRefreshTask themselves.
         if (amazonConfigured) {
            try {
               controller.handler.removeCallbacks(BannerRefreshTask);
            }
            catch (Throwable ignored) {}

            if (bannerView != null)
               bannerView.setAutorefreshEnabled(false);
         }
         else if (bannerView != null)
            bannerView.setAutorefreshEnabled(autoRefresh);
      }
      catch (Throwable ignored) {}
   }

   @Override
   public View getBanner(Activity _activity) {
      try {
         log("getBanner");

         try {
            // Being off the main thread is only logged; the method still runs.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
               controller.logCriticalError("getBanner should be called on main thread", null);
            }
         }
         catch (Throwable ignored) {}

         // The bid completes asynchronously, so keywords it returns usually serve a later load;
         // keywords already held are used below.
         requestAmazonBid();

         clicked = false;
         // An existing view is handed back as it is, with refresh turned on again, and no new load
         // is started; with Amazon, the manual refresh cycle restarts as in onStart.
         if (bannerView != null) {
            log("banner reuse");
            setBannerRefresh(true);
            if (amazonConfigured && bannerErrors < attempts && !bannerLoading)
               controller.handler.postDelayed(BannerRefreshTask, controller.bannerRefreshTime);
            return bannerView;
         }

         bannerView = new MoPubView(_activity);
         bannerView.setAdUnitId(netID);

         setBannerRefresh(true);

         bannerView.setBannerAdListener(this);

         // Same keyword merge as BannerRefreshTask: Amazon first, then own keywords, and the
         // Amazon ones are used once.
         if (keywords != null) {
            if (amazonKeywords != null) {
               bannerView.setKeywords(amazonKeywords + "," + keywords);
               resetAmazonKeywords();
            }
            else
               bannerView.setKeywords(keywords);
         }
         else {
            bannerView.setKeywords(amazonKeywords);
            resetAmazonKeywords();
         }


         // Timing and bannerLoading are set before loadAd, so the callbacks measure responseTime
         // from here and see the load as pending.
         requestStartTime = System.currentTimeMillis();
         bannerLoading = true;
         bannerView.loadAd();
         return bannerView;
      } catch (Throwable t) {
         t.printStackTrace();
      }

      return null;
   }

   @Override
   public void clearBanner() {

      try {

         log("clearBanner");

         // Removes the view from its parent, then destroys it only when no load is pending. A
         // loading view is kept, and getBanner later returns it as it is. The dismissal is
         // reported in both cases.
         if (bannerView == null)
            return;

         setBannerRefresh(false);

         ViewGroup p = (ViewGroup)bannerView.getParent();
         if (p != null)
            p.removeView(bannerView);

         if (!bannerLoading) {
            bannerView.setBannerAdListener(null);
            bannerView.destroy();
            bannerView = null;
         }
         else {
            log("banner still loading");
         }

         dismissTime = System.currentTimeMillis();
         controller.adDisplayEvent(this);
      }
      catch (Throwable t) {
         t.printStackTrace();
         // After an exception the reference is dropped, so the next getBanner builds a fresh view.
         bannerView = null;
      }
   }

   private float getScreenDensity() {
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      return metrics.density;
   }

   @Override
   public void onBannerLoaded(MoPubView banner) {
      try {
         log("onBannerLoaded");
         bannerLoading = false;
         // A successful load resets the failure count, giving the next cycle a fresh retry budget.
         bannerErrors = 0;
         responseTime = System.currentTimeMillis() - requestStartTime;
         info = MWAdTrackMoPub.getResponse(netID);
         displayTime = System.currentTimeMillis();

         // Timing and response info are recorded even without a view, but nothing further is
         // scheduled.
         if (bannerView == null)
            return;

         if (controller.unity && UnityAdControl.instance != null)
            UnityAdControl.instance.onBannerLoaded();

         // request the next Amazon bid 10 seconds before the refresh, but no sooner than 1 second
         int sz = controller.bannerRefreshTime - 10000;
         // For example, a 30000 ms refresh posts the bid at 20000 ms, and an 8000 ms refresh gives
         // -2000, which is raised to 1000. Without Amazon, requestAmazonBid returns at once.
         if (sz < 1000)
            sz = 1000;
         controller.handler.postDelayed(DelayAmazonBid, sz);

         // The manual refresh is posted only with Amazon and refresh on; otherwise MoPub's own
         // autorefresh, set in setBannerRefresh, drives reloads.
         if (amazonConfigured && bannerRefresh)
            controller.handler.postDelayed(BannerRefreshTask, controller.bannerRefreshTime);
      }
      catch (Throwable ignored) {}
   }

   @Override
   public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
      try {
         bannerLoading = false;
         if (errorCode != null)
            log("onBannerFailed:" + errorCode.toString());
         else
            log("onBannerFailed");

         responseTime = System.currentTimeMillis() - requestStartTime;

         // With attempts at 3, for example, the first two failures are retried; the third stops
         // refresh and reports to the tier.
         bannerErrors++;

         // With Amazon, a failure is retried through the next manual refresh while errors since
         // the last load stay below attempts. Otherwise refresh stops and the failure goes to the
         // tier and Unity.
         if (amazonConfigured && bannerErrors < attempts && bannerRefresh &&  bannerView != null)
            controller.handler.postDelayed(BannerRefreshTask, controller.bannerRefreshTime);
         else {
            if (bannerView != null)
               setBannerRefresh(false);

            if (activeTier != null)
               activeTier.bannerLoadFailed(this);

            if (controller.unity && UnityAdControl.instance != null)
               UnityAdControl.instance.onBannerFailed();
         }
      }
      catch (Throwable ignored) {}
   }

   @Override
   public void onBannerClicked(MoPubView banner) {
      // clicked stays set until the next getBanner call clears it.
      clicked = true;
      controller.setNoStartStop();
   }

   @Override
   public void onBannerExpanded(MoPubView banner) {

   }

   @Override
   public void onBannerCollapsed(MoPubView banner) {
   }
}
