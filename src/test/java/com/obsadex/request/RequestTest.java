/*
 * Robolectric tests that send the SDK's campaign and clever-data requests to a local HTTP server,
 * which stands in for SdkConfig.campaignUrl, and then check what arrived. awaitSent finds the
 * request the server received and decodes its base64 "p" parameter into a query string, so each
 * test can assert on single fields.
 */
package com.obsadex.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.obsadex.SdkConfig;

import endpoint.LocalHttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Lets the main looper hand the request on until the server has it; its "p" params decoded. */
    private static Uri awaitSent(LocalHttpServer server, boolean posted) throws Exception {
        // The first check does not wait, so no looper step runs if the request is already there.
        List<LocalHttpServer.Request> got = server.awaitRequests(1, 0);
        // Up to 100 rounds each idle the main looper and then wait briefly. If nothing arrives,
        // the size assertion below fails.
        for (int k = 0; k < 100 && got.isEmpty(); k++) {
            shadowOf(Looper.getMainLooper()).idle();
            got = server.awaitRequests(1, 50);
        }
        assertEquals(1, got.size());
        // A POST carries its parameters in the body, so "/?" is added in front to let Uri parse
        // the body as a query. A GET carries them in the path.
        String p = Uri.parse(posted ? "/?" + got.get(0).bodyText() : got.get(0).path).getQueryParameter("p");
        // The decoded "p" is itself a query string, so a leading "?" lets getQueryParameter read
        // its fields.
        return Uri.parse("?" + new String(Base64.decode(p, Base64.URL_SAFE)));
    }

    @Test public void campaignsAreRequestedWithEncodedParams() throws Exception {
        LocalHttpServer server = new LocalHttpServer();
        SdkConfig.campaignUrl = server.url("/campaign");
        // Sets the installer that the request is expected to report as pkg_source.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "store.app");
        // The assertions below read the first request the server received and expect it to carry
        // the second call's package list, not this null one.
        new CampaignRequest(context).requestCampaigns(null, "unit");
        CampaignRequest request = new CampaignRequest(context);
        request.setCleverType("2");
        request.requestCampaigns(Arrays.asList(context.getPackageName(), "com.other"), "unit");
        Uri params = awaitSent(server, false);
        assertEquals("/campaign", server.awaitRequests(1, 0).get(0).path.split("\\?")[0]);
        // "clever" is decoded with default Base64 flags, unlike the URL_SAFE "p".
        JSONArray clever = new JSONArray(new String(Base64.decode(params.getQueryParameter("clever"), 0)));
        assertEquals("[{\"p\":\"com.Bravivel\",\"v\":\"\"},{\"p\":\"com.other\",\"v\":\"\"}]", clever.toString());
        assertEquals("2 store.app 1 1", params.getQueryParameter("clever_type") + " " + params.getQueryParameter("pkg_source")
                + " " + params.getQueryParameter("ad_num") + " " + params.getQueryParameter("platform"));
        server.stop();
    }

    /**
     * The response "ok" must come back through the callback exactly once.
     */
    @Test public void cleverDataIsPostedAsPAndAnswered() throws Exception {
        LocalHttpServer server = new LocalHttpServer();
        server.setResponse("ok");
        SdkConfig.campaignUrl = server.url("/campaign");
        final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        CleverDataRequest request = new CleverDataRequest(context);
        request.setCallback(new ResultCallback() {
            @Override public void onSuccess(String response) { answers.add(response); }
            @Override public void onFailure(String error) { answers.add("failed " + error); }
        });
        // The null arguments leave no keys in the JSON expected below, which holds only p, v, ul
        // and kw.
        request.requestCleverData("placement", null, Arrays.asList("user"), "word", null);
        Uri params = awaitSent(server, true);
        assertEquals("[{\"p\":\"placement\",\"v\":\"\",\"ul\":[\"user\"],\"kw\":\"word\"}]",
                new String(Base64.decode(params.getQueryParameter("clever"), 0)));
        assertEquals("1", params.getQueryParameter("is_clever"));
        assertEquals("ok", answers.poll(5, TimeUnit.SECONDS));
        // An empty queue means no second answer, either success or failure, was delivered.
        assertNull(answers.poll());
        server.stop();
    }
}
