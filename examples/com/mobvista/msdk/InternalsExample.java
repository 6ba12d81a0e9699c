/*
 * Sends the SDK's report and campaign traffic to a local HTTP server and hands the application
 * Context to the SDK controller. It then saves one campaign in the reward cache under unit-1 and
 * reads it back. Next it reports a video end and makes a campaign request and a data request. It
 * idles the main looper until the server holds three requests or 100 rounds have passed, then
 * prints each request.
 */
package com.mobvista.msdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mobvista.msdk.base.common.a_2;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.videocommon.cache.RewardCampaignCache;
import com.mobvista.msdk.videocommon.report.EventReporter;
import com.obsadex.SdkConfig;
import com.obsadex.request.CampaignRequest;
import com.obsadex.request.CleverDataRequest;

import endpoint.LocalHttpServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the SDK's part: init hands in the Context, then the cache, a report and two requests. */
@RunWith(RobolectricTestRunner.class)
public class InternalsExample {
    @Test public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalHttpServer server = new LocalHttpServer();
        a_2.f = server.url("/report");
        SdkConfig.campaignUrl = server.url("/campaign");
        com.mobvista.msdk.base.controller.a.d().a(context);

        CampaignEx campaign = new CampaignEx();
        campaign.setId("offer-1");
        campaign.setClickURL("https://example.com/click");
        campaign.setVideoLength(15);
        RewardCampaignCache.getInstance().saveCampaigns("unit-1", Arrays.asList(campaign));
        System.out.println("cached: " + RewardCampaignCache.getInstance().getCampaigns("unit-1", 0).size() + " campaign(s)");

        EventReporter.reportVideoEnd(context, campaign, 1, "unit-1");
        new CampaignRequest(context).requestCampaigns(Arrays.asList("com.example.game"), "unit-1");
        new CleverDataRequest(context).requestCleverData("placement-1", "1.0", null, null, null);
        // Each round waits up to 50 ms for three requests and then runs pending main-thread work.
        // With 100 rounds, the waiting is capped near 5 seconds plus the idle time.
        for (int k = 0; k < 100 && server.awaitRequests(3, 50).size() < 3; k++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (LocalHttpServer.Request request : server.awaitRequests(3, 0)) {
            System.out.println("server got " + request.method + " " + request.path + " " + request.bodyText());
        }
        server.stop();
    }
}
