package com.cyreno.advertising;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetTier {
    private static final int MAXLEVEL = 4;
    
    public boolean unusable;
    protected MWAdNetController controller;
    protected JSONObject config;
    protected MWAdNetAdapter weightAdapter;
    protected MWAdNetAdapter currentAdapter;
    protected int index;
    protected int totalWeight;
    protected long lastAdTime;
    protected int minAdTime;
    protected int sessionCap;
    protected int dailyCap;
    protected int priority;
    protected boolean rewarded;
    protected boolean inGeo;
    protected String select; // for debug - B=backfill W=weight U=unknown
    protected boolean bidder;
    protected boolean banners;
    protected MWAdNetAdapter currentBannerSource; // current source we are displaying or attempting to start
    protected boolean nativeAds;
    protected MWAdNetAdapter currentNativeSource; // current source we are displaying or attempting to start
    protected ArrayList<MWTierSource> sources;
    protected ArrayList<MWAdNetAdapter> backfill;
    // for iterating backfill
    protected int backfillPosition; // -1 for not started
    protected boolean selectedByBackfill;
    protected boolean iteratingBackfill;
    protected boolean requestInProgress; // true on request and until religned to backfill, then not used
    protected boolean noBackfillOnError; // flag set to true inside method that fails for no backfill to not do iteration
    protected MWAdNetAdapter nextBannerSource; // holds next source to start that is set when current is in progress
    protected MWAdNetAdapter lastSourceDisplayed;

    protected int displays; //daily and session all displays
    protected int savedDailyDisplays; // saved daily count
    
    protected Random rand;
    private double thresholdPrice;

    protected String name;
    
    public MWAdNetTier(MWAdNetController con, JSONObject t) {
        controller = con;
        config = t;
        this.rand = new Random();
        
        try {
            this.name = t.getString("name");
        } catch (Throwable e) {
            throw new RuntimeException("Exception getting Tier name");
        }
        if (this.name == null) {
            throw new RuntimeException("Missing Tier name");
        }
        this.backfillPosition = -1;
        
        this.processParams(t);

        // This runs after processParams because dailyCap is only known then. With no daily cap,
        // nothing is loaded and savedDailyDisplays stays 0. A storage failure also leaves it at 0.
        if (this.dailyCap > 0) {
            try {
                SharedPreferences settings = this.controller.getActivity().getSharedPreferences("MWAds2", Activity.MODE_PRIVATE);
                if (controller.getNewDay()) {
                    this.savedDailyDisplays = 0;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(this.name + "TDailyDisplays", 0);
                    editor.commit();
                }
                else {
                    this.savedDailyDisplays = settings.getInt(this.name + "TDailyDisplays", 0);
                }
            }
            catch (Throwable e) {}
        }
      
    }
    
    // utility method to process log messages
    protected void log(final String logMsg) {
        final String tag = "MWAdNetTier";

        if (MWAdNetController.logging) {
            Log.e(tag, this.name + ": " + logMsg);
        }
    }
    
    // utility method to get integer parms
    protected int getPositiveIntParam(final JSONObject t, final String parm, final int defaultValue) {
        try {
            final int number = t.getInt(parm);
            // A negative value is logged but still returned. Only a missing or non-integer value
            // falls back to the default.
            if (number < 0) controller.logConfigError("negative value for " + parm + " Tier:" + this.name);
            return number;
        } catch (Throwable e) {
            return defaultValue;
        }
    }
    
    protected final void processParams(final JSONObject t) {

        int temp;
        
        // can we use this Tier/source, this must be first and will make Tier unusable if true
        if (getPositiveIntParam(t, "level", 0) > MAXLEVEL) {
            log("level > max level supported, Tier not used");
            unusable = true;
            return;
        }
        if (getPositiveIntParam(t, "special", 0) > 0) {
            log("Tier does not support special value");
            unusable = true;
            return;
            
        }
        // first process the params found in a Tier that are not source specific
        this.priority = this.getPositiveIntParam(t, "priority", -1);
        // A configured priority of -1 cannot be told apart from a missing one, so it is also
        // rejected.
        if (this.priority == -1) {
            controller.logConfigError("Missing priority Tier: " + this.name);
            unusable = true;
            return;
        }

        this.sessionCap = this.getPositiveIntParam(t, "sessioncap", 0);
        this.dailyCap = this.getPositiveIntParam(t, "dailycap", 0);

        this.minAdTime = this.getPositiveIntParam(t, "minadtime", 0);
        this.minAdTime = this.minAdTime * 1000; // change sec to msc

        temp = this.getPositiveIntParam(t, "rewarded", 0); // default is non-rewarded
        int typeCount = 0;
        // rewarded accepts only 0 or 1. For banner, native and bidder, any value other than 1 just
        // means off.
        if (temp == 1) {
            this.rewarded = true;
            typeCount++;
        }
        else if (temp != 0) {
            controller.logConfigError("Invalid rewarded param Tier: " + this.name);
            unusable = true;
            return;
        }

        if (this.getPositiveIntParam(t, "banner", 0) == 1) {
            this.banners = true;
            typeCount++;
        }
        
        if (this.getPositiveIntParam(t, "native", 0) == 1) {
            this.nativeAds = true;
            typeCount++;
        }
        
        if (this.getPositiveIntParam(t, "bidder", 0) == 1) {
            this.bidder = true;
            typeCount++;
        }

        // The four types are mutually exclusive. A Tier with more than one of them is rejected
        // before any source is linked.
        if (typeCount > 1) {
            this.unusable = true;
            controller.logConfigError("Tier can only have 1 type (rewarded, banner, native, bidder Tier: " + this.name);
            return;
        }

        JSONArray temparray = null;

        this.thresholdPrice = 0.0d;
        try {
            final String s = t.getString("thresholdprice");
            if (s != null) this.thresholdPrice = Double.parseDouble(s);
        } catch (Throwable e) {}
       
        try {
            temparray = t.getJSONArray("ingeo");
        } catch (Throwable e) {}
        // ingeo must be handled before exgeo, because exgeo is ignored once inGeo is set. Neither
        // one returns from processParams, so a geo-excluded Tier still links itself to its sources
        // and backfill.
        if (temparray != null) {
            this.processInGeo(temparray);
        }
        
        temparray = null;
        try {
            temparray = t.getJSONArray("exgeo");
        } catch (Throwable e) {}
        if (temparray != null) {
            this.processExGeo(temparray);
        }
        
        temparray = null;
        try {
            temparray = t.getJSONArray("sources");
        } catch (Throwable e) {}
        if (temparray != null) {
            this.processSources(temparray);
        }

        temparray = null;
        try {
            temparray = t.getJSONArray("backfill");
        } catch (Throwable e) {}
        if (temparray != null) {
            this.processBackfill(temparray);
       }
    }
    
    // processing for a "exgeo" entry - marks the Tier unusable if this country is listed
    protected final void processExGeo(final JSONArray a) {
    
        final String country = this.controller.getAdParams().getCountry();
        // When the country is unknown, exgeo excludes nothing.
        if (country == null) {
            return; // country unknown, nothing to check
        }

        if (this.inGeo) {
            controller.logConfigError("cannot have exgeo with ingeo for Tier: " + this.name);
            return;
        }
        for (int j = 0 ; j < a.length(); j++) {
            try {
                final String s = a.getString(j);
                if (s.equalsIgnoreCase(country)) {
                    this.unusable = true;
                    this.log("exgeo: unusable in current country: " + country);
                    return;
                }
            } catch (Throwable e) {}
        }   
    }
 
    
    // processing for a "ingeo" entry - the Tier stays usable only if this country is listed
    protected final void processInGeo(final JSONArray a) {
        
        final String country = this.controller.getAdParams().getCountry();
        // When the country is unknown, ingeo is skipped and the Tier stays usable. Matching
        // ignores case, and entries that are not strings are skipped.
        if (country == null) {
            return; // country unknown, nothing to check
        }

        this.inGeo = true;
        this.unusable = true; // assume unusable and clear if found
        
        // An empty list leaves the Tier unusable.
        if (a.length() == 0) {
            controller.logConfigError("ingeo contains no countries in Tier:" + this.name);
            return;
        }
        
        for (int j = 0 ; j < a.length(); j++) {
            try {
                final String s = a.getString(j);
                if (s.equalsIgnoreCase(country)) {
                    this.unusable = false;
                    return;
                }
            } catch (Throwable e) {}
        }   
        // did not find this country in the list
        this.log("ingeo: not useable in current country: " + country);
    }
    
    private void checkForDuplicateSource(final MWAdNetAdapter newSource) {
        for (MWTierSource tierSource : this.sources) {
            if (tierSource.adapter == newSource) {
                controller.logConfigError("Tier " + this.name + " duplicate source: " + newSource.sourceName);
                return;
            }
        }
    }

    private void processSources(final JSONArray a) {

        final ArrayList<MWTierSource> sourceList = new ArrayList<MWTierSource>();
        this.sources = sourceList;
       
        for (int i = 0; i < a.length(); i++) {
            String sourceName;
            // A missing or non-object entry makes getString throw. That is logged and the entry is
            // skipped.
            JSONObject s = a.optJSONObject(i);
            int weight;
            try {
                sourceName = s.getString("name");
            } catch (Throwable e) {
                controller.logConfigError("Exception processing sources Tier: " + this.name);
                continue;
            }
            final MWAdNetAdapter source = this.controller.getSourcesByName().get(sourceName);
            if (source == null) {
                controller.logConfigError("Tier: " + this.name + " cannot find source: " + sourceName);
                continue;
            }
            if (source.unusable) {
                continue; // error already recorded (maybe by Adaptermanager)
            }

            if (banners && !source.supportsBanners()) {
                controller.logConfigError("Tier " + this.name + " source does not support banners: " + source.sourceName);
                continue;
            }

            if (nativeAds && !source.supportsNative()) {
                controller.logConfigError("Tier " + this.name + " source does not support native: " + source.sourceName);
                continue;
            }
            
            if (bidder && !source.supportsBidder()) {
                controller.logConfigError("Tier " + this.name + " source does not support bidder: " + source.sourceName);
                continue;
            }
            // The adapter's type flags are overwritten by whichever Tier processes it last.
            source.addTier(this); // add this Tier to source
            source.rewarded = rewarded;
            source.banners = banners;
            source.nativeAds = nativeAds;
            source.bidder = bidder;
            
            weight = this.getPositiveIntParam(s, "weight", 0);
            // A source with weight 0 or no weight is still linked to this Tier and given its flags
            // above. It just never becomes a weighted choice.
            if (weight > 0) {
                if (weight > 100) {
                    controller.logConfigError("Tier " + this.name + " source " + source.sourceName + " weight > 100");
                }
                // weightLimit is the running total. Weights 20 and 30 give limits 20 and 50, so
                // findSourceByWeight can map one random number onto contiguous ranges.
                this.totalWeight += weight;
                final MWTierSource tierSource = new MWTierSource(source, weight, this.totalWeight);

                // This must run before the add, or the new entry would match itself. A duplicate
                // is only logged and still gets its own weight range.
                checkForDuplicateSource(source);

                sourceList.add(tierSource);
            }
        }
        if (this.totalWeight > 130) controller.logConfigError("Tier " + this.name + " weight=" + this.totalWeight);

    }
    
    private void processBackfill(final JSONArray a) {
        String sourceName;
        
        final ArrayList<MWAdNetAdapter> backfillList = new ArrayList<MWAdNetAdapter>();
        this.backfill = backfillList;
       
        for (int i = 0; i < a.length(); i++) {
            try {
                sourceName = a.getString(i);
            
                final MWAdNetAdapter source = this.controller.getSourcesByName().get(sourceName);
                if (source == null) {
                    controller.logConfigError("Tier: " + this.name + " cannot find source: " + sourceName);
                    continue; // check other backfills
                }
                if (source.unusable) {
                    continue; // error already recorded (maybe by Adaptermanager)
                }
         
                if (banners && !source.supportsBanners()) {
                    controller.logConfigError("Tier " + this.name + " source does not support banners: " + source.sourceName);
                    continue;
                }
            
                if (nativeAds && !source.supportsNative()) {
                    controller.logConfigError("Tier " + this.name + " source does not support native: " + source.sourceName);
                    continue;
                }

                if (bidder && !source.supportsBidder()) {
                    controller.logConfigError("Tier " + this.name + " source does not support bidder: " + source.sourceName);
                    continue;
                }

                source.addTier(this); // add this Tier to source
                source.rewarded = rewarded;
                source.banners = banners;
                source.nativeAds = nativeAds;
                source.bidder = bidder;
                backfillList.add(source);

                if (rewarded) {
                    source.rewarded = true;
                }
                else {
                    source.rewarded = false;
                }
            }
            catch (Throwable e) {
                controller.logConfigError("Exception processing backfill Tier: " + this.name);
                break;
            }
        }
    }
    
    // called by Adapter to remove itself as it is disabled
    protected void removeAdapter(final MWAdNetAdapter adapter) {
        
        this.log("removeAdapter - " + adapter.sourceName);
 
        // take source out of sources list
        if (this.sources != null) {
            for (int i = 0; i < this.sources.size(); i++) {
                final MWTierSource tierSource = this.sources.get(i);
                if (tierSource.adapter == adapter) {
                    // Only the first matching entry is removed. The break keeps the list from
                    // being changed while it is being iterated.
                    sources.remove(tierSource);
                    break;
                }
            }
 
            // reset the total weight
            this.totalWeight = 0;
            // Limits are rebuilt after a removal so the ranges stay contiguous and end at
            // totalWeight.
            for (MWTierSource tierSource : this.sources) {
                this.totalWeight += tierSource.weight;
                tierSource.weightLimit = this.totalWeight;
            }
        }
 
        
        // take source out of backfill
        if (this.backfill != null) this.backfill.remove(adapter);
        
        // This unlinks the adapter from the Tier as well. Clearing the current pointers below
        // stops a removed adapter from being displayed or used for banners or native ads.
        adapter.removeTier(this); // so now the source no longer exists in this Tier. 

        if (adapter == this.currentAdapter) this.currentAdapter = null;
        if (adapter == this.currentBannerSource) this.currentBannerSource = null;
        if (adapter == this.currentNativeSource) this.currentNativeSource = null;
    }
 
    // do work needed to save daily count
    private void updateDailyDisplays() {
        try {
            final SharedPreferences settings = this.controller.getActivity().getSharedPreferences("MWAds2", Activity.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            // The stored value is the count loaded at construction plus this session's displays.
            // savedDailyDisplays itself never changes after the constructor.
            editor.putInt(this.name + "TDailyDisplays", this.savedDailyDisplays + this.displays);
            editor.commit();
        }
        catch (Throwable e) {}
    }
    
    protected void clearAdapterState(final MWAdNetAdapter adapter) {
        // Only the adapter currently selected for this Tier is cleared. A different adapter is
        // ignored.
        if (this.currentAdapter == adapter) this.currentAdapter = null;
    } 
    /*
     * The next set of methods are called from MWController
     */
 

    /*  when the app wants to show an interstitial it calls controller.display() which then displays
        the first Tier that has a valid adapter, this method is called on that Tier
        
        return true if we started showing of an ad
        
     */
    
    public boolean display() {
        // the currentAdapter may have been set by startRequests - it may not have been successfully started - 
        // or it may have been set by colloapseAll
        // also we may get no adapter and be here from collapseall 
        boolean returnval = false;
        // This is cleared first so that a failed display leaves no previous source recorded.
        this.lastSourceDisplayed = null;
        if (this.currentAdapter != null) {
            returnval = this.currentAdapter.preDisplay(this);
            if (returnval) {
                lastAdTime = SystemClock.uptimeMillis();
                this.lastSourceDisplayed = this.currentAdapter;
                // Inside this branch returnval is true, so currentAdapter is always cleared here.
                if (returnval || !this.requestInProgress) this.currentAdapter = null; // if a new request started we can not clear this or we lose requestError
                this.displays++;
                if (this.dailyCap > 0) this.updateDailyDisplays();
            }
        }
        return returnval;
    }
    
    protected double getAdPrice() {
        if (this.currentAdapter != null) {
            final double price = this.currentAdapter.getAdPrice();
            // When there is no current adapter, or its price is zero or negative, the configured
            // thresholdprice is used. That price defaults to 0.0.
            if (price > 0.0d) return price; // if currentAdapter did not provide a price we should not be here so return threshold price
        }
        return this.thresholdPrice;
    }

    /*
     * this method is called on a Tier before collapseall is called on any Tier
     * we want to know if any adapter has an ad that was loaded and is displayable
     *  
     */
    
    
    protected boolean isRewardedAdAvailable() {

        // Caps are checked before readiness, so a capped Tier reports nothing available even when
        // an ad is loaded.
        if (this.sessionCap > 0) {
            if (this.displays >= this.sessionCap) return false;
        }
        if (this.dailyCap > 0) {
            if (this.displays + this.savedDailyDisplays >= this.dailyCap) return false;
        }
        
        try {
            if (this.currentAdapter != null && this.currentAdapter.isAdReady()) {
                return true;
            }
        
            // A Tier with no backfill list throws here. The catch turns that into false.
            for (int i = 0; i < this.backfill.size(); i++) {
                final MWAdNetAdapter adapter = this.backfill.get(i);
                if (adapter.isAdReady()) {
                    return true;
                }
            }
        } catch (Throwable e) {}
        
        return false;
    }
    
    /*
     * this method is called on a Tier after collapseall is called on any Tier
     * 
     * we should be showing an ad of this Tier if the cap allows and the order is: 
     * 
     * currentAdapter if it is not null
     * see if any adapter on backfill is showable
     */
    
    
    protected boolean displayRewardedAd() {

        if (this.sessionCap > 0) {
            if (this.displays >= this.sessionCap) return false;
        }
        if (this.dailyCap > 0) {
            if (this.displays + this.savedDailyDisplays >= this.dailyCap) return false;
        }
        
        if (this.currentAdapter != null) {
            if (this.currentAdapter.preDisplay(this)) {
                this.displays++;
                if (this.dailyCap > 0) this.updateDailyDisplays();
                this.lastSourceDisplayed = this.currentAdapter;
                this.currentAdapter = null;
                return true;
            }
            // currentAdapter is cleared even when preDisplay fails, so the backfill pass below
            // cannot reach it again.
            this.currentAdapter = null; // error cannot allow colloapse all to do it
        }
            
        for (int i = 0; this.backfill != null && i < this.backfill.size(); i++) {
            final MWAdNetAdapter adapter = this.backfill.get(i);
            // Backfill adapters are tried in list order, and the first one that displays wins.
            if (adapter.preDisplay(this)) {
                this.displays++;
                if (this.dailyCap > 0) this.updateDailyDisplays();
                this.lastSourceDisplayed = adapter;
                return true;
            }
        }
            
        return false;
    }


    private MWAdNetAdapter findSourceByWeight() {
        
        this.select = "U";
        if (this.sources == null || this.sources.size() == 0) {
            this.log("no weighted sources available");
            return null;
        }
        
        // This guard keeps a zero total away from Random.nextInt, which rejects a bound that is
        // not positive.
        if (this.totalWeight <= 0) {
            return null;
        }
        
        final int rnd = this.rand.nextInt(this.totalWeight); // value between 0 and totalWeight - 1
        for (MWTierSource tierSource : this.sources) {
            // The upper bound is exclusive, so each source gets as many values as its weight. With
            // weights 30 and 70 (limits 30 and 100), rnd 0..29 picks the first source and rnd
            // 30..99 the second.
            if (rnd < tierSource.weightLimit && rnd >= (tierSource.weightLimit - tierSource.weight)) {
                this.log("findSourceByWeight rnd=" + rnd + " tw=" + this.totalWeight + " a.w=" + tierSource.weight + " a.wl=" + tierSource.weightLimit + " name=" + tierSource.adapter.sourceName);
                this.select = "W";
                return tierSource.adapter;
            }
        }

        this.log("no weighted source found");
        return null;
    }
    

    private MWAdNetAdapter requestNextBackfill() {

        MWAdNetAdapter adapter = null;

        // Banner and native Tiers keep their own position in backfill in getBanner and
        // bannerLoadFailed, so this interstitial iteration refuses them.
        if (this.nativeAds) {
            controller.logCriticalError("requestNextBackfill called for native Tier", null);
            return null;
        }

        if (this.banners) {
            controller.logCriticalError("requestNextBackfill called for banner Tier", null);
            return null;
        }

        this.select = "U";
        if (this.backfill == null || this.backfill.size() == 0) {
            return null;
        }
        
        if (this.iteratingBackfill) this.log("interatingBackfill true");
        if (this.requestInProgress) this.log("requestInProgress true");
        
        this.iteratingBackfill = true;
        this.log("requestNextBackfill position=" + this.backfillPosition);
        
        // The pass resumes after the last selected entry. If nothing is usable, backfillPosition
        // is left as it was.
        for (int i = this.backfillPosition + 1; i < this.backfill.size(); i++) {
            adapter = this.backfill.get(i);
            
            // if we are processing a Tier that has a weight selected source, we may have already tried it and don't want to do it again
            if (adapter == this.weightAdapter && this.backfill.size() > 1) {
                this.weightAdapter = null;
                continue;
            }
            
            // This is set before preRequest because preRequest may call requestError
            // synchronously, and requestError clears it.
            this.requestInProgress = true;
            if (adapter.preRequest(this)) {
                // The adapter can disable itself inside preRequest. In that case the loop moves on
                // to the next entry.
                if (adapter.enabled) {
                    this.backfillPosition = i;
                    this.selectedByBackfill = true;
                    this.log("backfill selected: " + adapter.sourceName);
                    this.iteratingBackfill = false;
                    this.select = "B";
                    return adapter;
                }
                this.log("adapter disabled after good preRequest");
                this.requestInProgress = false;
            }
        }
        this.iteratingBackfill = false;
        return null;
    }



/*
 * start requests on the Tier, returns true if it started
 *  
 */
    
    public boolean startRequests() {
        this.log("startRequests");
    
         // check refresh rate - do not count this as an interstitial display since we may not start it
        if (this.minAdTime > 0 && this.lastAdTime > 0 && (SystemClock.uptimeMillis() - this.lastAdTime) < (this.minAdTime - 2000)) {
            this.log("Too soon to do request");
            return false;
        }

        if (this.sessionCap > 0) {
            if (this.displays >= this.sessionCap) return false;
        }
        if (this.dailyCap > 0) {
            if (this.displays + this.savedDailyDisplays >= this.dailyCap) return false;
        }
       
        this.selectedByBackfill = false; // used to know how to process sourceSuccess or sourceError
        this.backfillPosition = -1; // indicates not iterating through backfill
        // This stays true while preRequest runs here, so a requestError raised synchronously from
        // inside preRequest returns early instead of starting its own backfill pass. The finally
        // block clears it, so errors that arrive later do iterate backfill.
        this.noBackfillOnError = true; // set to false if we call the iteration method		
        
        try {
            // first check weighted sources
            this.currentAdapter = this.findSourceByWeight();
            this.weightAdapter = this.currentAdapter;
                
            if (this.currentAdapter != null) {
                this.requestInProgress = true;
                if (this.currentAdapter.preRequest(this)) {
                    // currentAdapter is checked again because the adapter may remove itself from
                    // this Tier during preRequest.
                    if (this.currentAdapter != null && this.currentAdapter.enabled) {
                        return true;  // weighted source started
                    }
                    this.log("adapter disabled after good preRequest"); // currentAdapter is null if it was disabled
                    this.requestInProgress = false;
                }
                else {
                    this.requestInProgress = false;
                }
            }
            
            // if backfill processing was already started such as when Controller calls again - do not start another iteration
            if (backfillPosition != -1) {
                this.log("backfill processing already started");
                return true;
            }
            
            // attempt to find in backfill
            this.currentAdapter = this.requestNextBackfill();
            if (this.currentAdapter != null) return true;
            return false; // no source was usable
        } finally {
            this.noBackfillOnError = false; // notify preRequest processing that it may call requestError now witout having noBackfill for error set
        }
    }
    
    protected void requestError(final MWAdNetAdapter adapter) {
        this.log("requestError source=" + adapter.sourceName);
        
        this.requestInProgress = false;
        
        if (this.currentAdapter == adapter) this.currentAdapter = null;
        
        // check if request in progress or success has started processing backFill
        if (this.iteratingBackfill || this.noBackfillOnError) return; // request in progress found non-usable preRequest, but will continue iterations
        
        this.currentAdapter = this.requestNextBackfill();
        // Rewarded Tiers are not reported as finished when they run out of sources.
        if (this.currentAdapter == null && !this.rewarded) this.controller.tierFinished(this);
    }
    
    void requestSuccess(final MWAdNetAdapter adapter) {
        this.log("requestSuccess source=" + adapter.sourceName);
        
        // Only the in-progress flag changes. currentAdapter stays set so display can use the
        // loaded ad.
        this.requestInProgress = false;
    }
    
    // methods for Banners
    protected View getBanner(final Activity a) {

        View temp;
        
        if (this.currentBannerSource != null) {
        	// activeTier is set before getBanner so the adapter reports back to this Tier.
        	this.currentBannerSource.activeTier = this;
        	temp = this.currentBannerSource.getBanner(a);
        	if (temp != null) return temp;
        }
        
        // A source queued by bannerLoadFailed takes precedence over a fresh weighted pick.
        if (this.nextBannerSource != null) {
        	this.currentBannerSource = this.nextBannerSource;
        	this.nextBannerSource = null;
    	}
        else {
        	this.currentBannerSource = this.findSourceByWeight();
        }
        
 	
        if (this.currentBannerSource != null) {
        	this.currentBannerSource.activeTier = this;
        	temp = this.currentBannerSource.getBanner(a);
        	if (temp != null) return temp;
        }
        else {
        
        	// go to back fill
        	if (this.backfill == null || this.backfill.size() == 0) {
        		return null;
        	}

        	// Only the first backfill entry is used here. Later entries are reached through
        	// bannerLoadFailed.
        	this.currentBannerSource = this.backfill.get(0);
        	if (this.currentBannerSource != null) {
        		this.currentBannerSource.activeTier = this;
        		temp = this.currentBannerSource.getBanner(a);
        		if (temp != null) return temp;
        	}
        }
        return null;
        
    }
    
    protected void clearBanner() {
        if (this.currentBannerSource == null) return;
        this.currentBannerSource.clearBanner();
        this.currentBannerSource = null;
    }
    
    protected void bannerLoadFailed(final MWAdNetAdapter adapter) {

        try {
            // Failures from anything other than the current source are ignored. This way one
            // failure queues at most one replacement.
            if (adapter != this.currentBannerSource) return ; // already processed another failing source;

            if (this.nextBannerSource != null) return; // already set
            if (this.backfill == null) return;

            MWAdNetAdapter temp;
            // The search wraps to the start of the list once the end is reached. With 3 entries
            // and position 2, the scan restarts at index 0.
            if (this.backfillPosition >= this.backfill.size()-1) {
                this.backfillPosition = -1;
            }

            for (int i = this.backfillPosition+1 ; i < this.backfill.size(); i++) {
                temp = this.backfill.get(i);
                // The failing source is never chosen as its own replacement. Nothing starts here;
                // getBanner picks up nextBannerSource on its next call.
                if (temp != this.currentBannerSource) {
                    this.backfillPosition = i;
                    this.nextBannerSource = temp;
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public boolean getNative(final Activity a, final ACNativeAdRequest request) {
        this.currentNativeSource = this.findSourceByWeight();

        // Backfill is used only when there is no weighted pick or the pick is disabled, and only
        // its first entry is tried.
        if (this.currentNativeSource != null && this.currentNativeSource.enabled) {
            request.activity = a;
            return this.currentNativeSource.getNative(request);
        }

        // go to back fill
        if (this.backfill == null || this.backfill.size() == 0) {
            return false;
        }

        this.currentNativeSource = this.backfill.get(0);
        if (this.currentNativeSource != null && this.currentNativeSource.enabled) {
            request.activity = a;
            return this.currentNativeSource.getNative(request);
        }

        return false;
    }


    public void adExpired(final MWAdNetAdapter adapter) {

        this.log("Ad expired");
       
        // If the expired adapter is the current source get a new one.
        if (this.currentAdapter == adapter) {
            this.currentAdapter = null;

            // When a backfill pass is running, it has already chosen or will choose the next
            // source.
            if (this.iteratingBackfill) return; // source already selected, request in progress or already delivered
            // The pass restarts from the first backfill entry, not from the one after the expired
            // source.
            this.backfillPosition = -1; // start from the first in backfill
            this.currentAdapter = this.requestNextBackfill();
            // As in requestError, rewarded Tiers are never reported as finished.
            if (this.currentAdapter == null && !this.rewarded) this.controller.tierFinished(this);
        }
    }


}
