/*
 * Wraps the Open Measurement SDK to track one web ad and one video ad per instance. The
 * constructor records whether tracking is enabled and, if it is, activates the SDK. After that,
 * display and video sessions each go through create, start, record and end calls. The create
 * methods build a context and a configuration and keep them in fields. The start methods turn
 * these into an AdSession, register the view and start it. The record methods send impression or
 * playback events, and the end methods finish the session and clear it. Activation state is static
 * and shared by all instances, while session objects belong to each instance. Every public method
 * returns at once when tracking is disabled, and SDK exceptions are caught and logged through
 * logEvent rather than thrown.
 */
package com.mopub.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.widget.VideoView;

import com.iab.omid.library.mobilityware.Omid;
import com.iab.omid.library.mobilityware.adsession.AdEvents;
import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.AdSessionConfiguration;
import com.iab.omid.library.mobilityware.adsession.AdSessionContext;
import com.iab.omid.library.mobilityware.adsession.Owner;
import com.iab.omid.library.mobilityware.adsession.Partner;
import com.iab.omid.library.mobilityware.adsession.VerificationScriptResource;
import com.iab.omid.library.mobilityware.adsession.video.Position;
import com.iab.omid.library.mobilityware.adsession.video.VastProperties;
import com.iab.omid.library.mobilityware.adsession.video.VideoEvents;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.VastVideoConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CyrenoOmidViewabilitySession {

    /* Constants */
    private static final String PARTNER_NAME = "Sampleworks";

    /* Private data */
    @Nullable
    private Boolean isEnabled = null;

    /**
     * Static, so one instance's activation result is seen by all instances. It is overwritten each
     * time activation returns in an enabled instance, including with false.
     */
    private static boolean sActivated;

    /**
     * Set by createDisplaySession and read by startDisplaySession; they stay null if creation was
     * skipped or failed.
     */
    @Nullable
    private AdSessionContext webAdSessionContext = null;
    @Nullable
    private AdSessionConfiguration webAdSessionConfiguration = null;
    /**
     * Set by createVideoSession and read by startVideoSession, in the same way as the web pair.
     */
    @Nullable
    private AdSessionContext videoAdSessionContext = null;
    @Nullable
    private AdSessionConfiguration videoAdSessionConfiguration = null;

    /**
     * Created lazily by the start methods and reset to null by the end methods, so a second start
     * before an end reuses the same session object.
     */
    @Nullable
    private AdSession webAdSession = null;
    @Nullable
    private AdSession videoAdSession = null;
    /**
     * vProps and videoEvents are set in startVideoSession and used by recordVideoEvent.
     * mVideoDuration holds the duration passed to that start call and is sent with the AD_STARTED
     * event.
     */
    @Nullable
    private VastProperties vProps = null;
    @Nullable
    private VideoEvents videoEvents = null;
    @Nullable
    private Float mVideoDuration;

    public CyrenoOmidViewabilitySession(@NonNull final Context context,
                                              Boolean shouldEnableTracking) {
        Preconditions.checkNotNull(context);

        this.isEnabled = shouldEnableTracking;
        initialize(context);
    }

    private void initialize(@NonNull final Context context) {

        // Returning here leaves sActivated as it was, so a disabled instance can still report true
        // from isActivated if another instance activated the SDK.
        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        try {
            final Context appContext = context.getApplicationContext();

            // Activates using the SDK's own version string and the application context. On an
            // exception, sActivated keeps its previous value and only a failure is logged.
            sActivated = Omid.activateWithOmidApiVersion(Omid.getVersion(), appContext);

            logEvent("initialize", true, true /* isImportant */);
        }
        catch (Exception exception) {
            logEvent("initialize", false, true /* isImportant */);
        }
    }

    /**
     * Retrieve the activation status of the OMID SDK.
     * @return true if the OMID SDK has been activated, false otherwise.
     */
    public boolean isActivated() {
        return sActivated;
    }

    public void createDisplaySession(@NonNull final WebView webView,
                                     @NonNull final String partnerVersion,
                                     boolean isDeferred) {
        Preconditions.checkNotNull(webView);
        Preconditions.checkNotNull(partnerVersion);

        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        // Without activation no session objects are built, so the web fields stay null.
        if (!sActivated) {
            return;
        }

        try {
            Partner partner = Partner.createPartner("SampleWorks", partnerVersion);

            String customReferenceData = "";

            webAdSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, customReferenceData);

            // Impressions are owned by the native side and there is no video events owner, which
            // fits the HTML context created above; verification scripts are not isolated.
            Owner owner = Owner.NATIVE;
            Owner videoEventsOwner = null;
            boolean isIsolateVerificationScripts = false;
            webAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(owner,
                    videoEventsOwner, isIsolateVerificationScripts);

            logEvent("create display session", true, true /* isImportant */);
        }
        catch (Exception exception) {
            logEvent("create display session", false, true /* isImportant */);
        }
    }

    public void startDisplaySession(@NonNull final WebView webView) {

        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        try {
            // Needs createDisplaySession to have run first, or the configuration and context are
            // null; any exception from createAdSession is caught and logged as a failed start.
            // Unlike the create method, this one does not check activation.
            if (webAdSession == null) {
                webAdSession = AdSession.createAdSession(webAdSessionConfiguration, webAdSessionContext);
            }

            webAdSession.registerAdView(webView);
            webAdSession.start();

            logEvent("start display session", true, true /* isImportant */);
        }
        catch (Exception e) {
            logEvent("start display session", false, true /* isImportant */);
        }
    }

    public void recordWebImpressionEvent() {

        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        try {
            // A new AdEvents object is made from the current session on each call.
            if (webAdSession != null) {
                AdEvents adEvents = AdEvents.createAdEvents(webAdSession);
                adEvents.impressionOccurred();
            }

            logEvent("record event", true, true /* isImportant */);
        }
        catch (Exception e) {
            logEvent("record event", false, true /* isImportant */);
        }
    }

    public void endDisplaySession() {

        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        try {
            // Logs only when a session existed. After finish, the field is cleared so the next
            // startDisplaySession builds a new session from the stored configuration and context.
            if (webAdSession != null) {
                webAdSession.finish();
                webAdSession = null;

                logEvent("end display session", true, true /* isImportant */);
            }
        } catch (Exception e) {
            logEvent("end display session", false, true /* isImportant */);
        }
    }

    public void createVideoSession(@NonNull final String partnerVersion, @NonNull VastVideoConfig vastVideoConfig) {

        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        if (!sActivated) {
            return;
        }

        try {

            Partner partner = Partner.createPartner("SampleWorks", partnerVersion);

            URL omidJsServiceUri;
            List<VerificationScriptResource> resources = new ArrayList<>();
            String vendorKey = vastVideoConfig.getmOmidVerndorKey();
            String javaScriptParameters = vastVideoConfig.getmOmidVerificationParameters();
            // One verification resource is built per JavaScript URL, and only when both the vendor
            // key and the parameters are non-null; otherwise the list stays empty. A malformed URL
            // throws from new URL, which skips the rest of creation and is logged as a failure.
            for (String resourceUrl : vastVideoConfig.getOmidJavascriptResources()) {
                omidJsServiceUri = new URL(resourceUrl);
                if (vendorKey != null && javaScriptParameters != null) {
                    VerificationScriptResource resource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey,
                            omidJsServiceUri,
                            javaScriptParameters);
                    resources.add(resource);
                }
            }

            String omidJsServiceContent = "Test-omidJsServiceContent";
            String customReferenceData = "";

            videoAdSessionContext = AdSessionContext.createNativeAdSessionContext(partner,
                    omidJsServiceContent,
                    resources,
                    customReferenceData);


            Owner owner = Owner.NATIVE;
            // Unlike the display configuration, both impression and video events are owned by the
            // native side.
            Owner videoEventsOwner = Owner.NATIVE;
            boolean isIsolateVerificationScripts = false;
            videoAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(owner,
                    videoEventsOwner, isIsolateVerificationScripts);

            logEvent("create vido display session", true, true /* isImportant */);

        } catch (Exception exception) {
            logEvent("failed to create video display session", false, true /* isImportant */);
        }
    }

    public void startVideoSession(@NonNull VideoView videoView,
                                  @NonNull Position position,
                                  @NonNull int skipOffset,
                                  float duration) {

        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        try {
            // Needs createVideoSession to have run first, as with the display session.
            if (videoAdSession == null) {
                videoAdSession = AdSession.createAdSession(videoAdSessionConfiguration, videoAdSessionContext);
            }

            videoAdSession.registerAdView(videoView);

            mVideoDuration = duration;
            boolean isAutoPlay = true;
            // The ad is described as skippable after skipOffset, with autoplay on and the given
            // position. videoEvents is created from the session before start is called.
            vProps = VastProperties.createVastPropertiesForSkippableVideo(skipOffset, isAutoPlay, position);
            videoEvents = VideoEvents.createVideoEvents(videoAdSession);
            videoAdSession.start();

            logEvent("start video display session", true, true /* isImportant */);
        }
        catch (Exception e) {
            logEvent("start video display session", false, true /* isImportant */);
        }
    }

    public void recordNativeImpressionEvent() {

        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        try {
            if (videoAdSession != null) {
                AdEvents adEvents = AdEvents.createAdEvents(videoAdSession);
                adEvents.impressionOccurred();
            }

            logEvent("record event", true, true /* isImportant */);
        }
        catch (Exception e) {
            logEvent("record event", false, true /* isImportant */);
        }
    }

    public void recordVideoEvent(VideoEvent event) {

        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        try {
            // Events are dropped when startVideoSession has not set videoEvents.
            if (videoEvents != null) {
                try {
                    // Volume is always reported as 1.0 with AD_STARTED, together with the duration
                    // stored in startVideoSession.
                    float playerVolume = 1.0f;

                    // Each enum value maps to one VideoEvents call. AD_VOLUME_CHANGED has no case
                    // and falls to default, which only logs it. Errors from the SDK call are
                    // caught by the inner try and logged with the event name.
                    switch (event) {
                        case AD_LOADED:
                            videoEvents.loaded(vProps);
                            break;
                        case AD_STARTED:
                            videoEvents.start(mVideoDuration, playerVolume);
                            break;
                        case AD_FIRST_QUARTILE:
                            videoEvents.firstQuartile();
                            break;
                        case AD_MIDPOINT:
                            videoEvents.midpoint();
                            break;
                        case AD_THIRD_QUARTILE:
                            videoEvents.thirdQuartile();
                            break;
                        case AD_COMPLETE:
                            videoEvents.complete();
                            break;
                        case AD_PAUSED:
                            videoEvents.pause();
                            break;
                        case AD_RESUMED:
                            videoEvents.resume();
                            break;
                        case AD_SKIPPED:
                            videoEvents.skipped();
                            break;
                        default:
                            MoPubLog.d("Unexpected video event: " + event.getEventName());
                    }
                } catch (Exception e) {
                    MoPubLog.d("Video event " + event.getEventName() + " failed. " + e.getMessage());
                }
            }

            logEvent("record event - " + event.getEventName(), true, true /* isImportant */);
        }
        catch (Exception e) {
            logEvent("record event", false, true /* isImportant */);
        }
    }

    public void endVideoSession() {

        if (!isEnabled) {
            // OpenMeasurement tracking is disabled.
            return;
        }

        try {
            // As with endDisplaySession, clearing the field lets a later startVideoSession build a
            // new session; vProps and videoEvents are left as they were.
            if (videoAdSession != null) {
                videoAdSession.finish();
                videoAdSession = null;

                logEvent("end video display session", true, true /* isImportant */);
            }
        } catch (Exception e) {
            logEvent("end video display session", false, true /* isImportant */);
        }
    }

    private void logEvent(@NonNull final String message,
                          @Nullable final Boolean hasSucceeded,
                          final boolean isImportant) {
        Preconditions.checkNotNull(message);

        if (hasSucceeded == null) {
            return;
        }

        // For the message "initialize", success gives "OM viewability event: initialize." and
        // failure gives "OM viewability event: failed to initialize.". Locale.US keeps the
        // formatting the same whatever the device locale.
        final String status = hasSucceeded ? "" : "failed to ";
        final String logMessage = String.format(Locale.US, "%s viewability event: %s%s.", "OM", status, message);

        // Every call in this class passes true, so these messages go to MoPubLog.v.
        if (isImportant) {
            MoPubLog.v(logMessage);
        }
        else {
            MoPubLog.d(logMessage);
        }
    }

    /**
     * Each value carries a numeric id from 1 to 10 and the name that recordVideoEvent uses in its
     * log messages.
     */
    public enum VideoEvent {
        AD_LOADED(1, "LoadedEvent"),
        AD_STARTED(2, "StartedEvent"),
        AD_FIRST_QUARTILE(3, "FirstQuartileEvent"),
        AD_MIDPOINT(4, "MidpointEvent"),
        AD_THIRD_QUARTILE(5, "ThirdQuartileEvent"),
        AD_COMPLETE(6, "CompleteEvent"),
        AD_PAUSED(7, "PausedEvent"),
        AD_RESUMED(8, "ResumeEvent"),
        AD_SKIPPED(9, "SkippedEvent"),
        AD_VOLUME_CHANGED(10, "VolumeChangeEvent");

        @Nullable
        private Integer id;
        @NonNull
        private String eventName;

        VideoEvent(@Nullable Integer id, @NonNull String eventName) {
            this.id = id;
            this.eventName = eventName;
        }

        @Nullable
        public String getEventName() {
            return eventName;
        }
        @NonNull
        public Integer getId() {
            return id;
        }
    }
}
