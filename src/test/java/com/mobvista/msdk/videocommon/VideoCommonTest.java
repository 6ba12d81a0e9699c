/*
 * Exercises RewardCampaignCache, which keeps campaigns per unit id in the campaign table, and
 * EventReporter, which posts video and cached events as form bodies to the URL held in a_2.f. The
 * cache tests differ in whether a.d().a receives the application context or null. The report tests
 * read the posted data back from a LocalHttpServer.
 */
package com.mobvista.msdk.videocommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.mobvista.msdk.base.b.i;
import com.mobvista.msdk.base.common.a_2;
import com.mobvista.msdk.base.controller.a;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.videocommon.cache.RewardCampaignCache;
import com.mobvista.msdk.videocommon.report.EventReporter;

import endpoint.LocalHttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoCommonTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The cache is made once per process; each test (and the next user) starts without one. */
    @Before @After public void dropCache() throws Exception {
        Field instance = RewardCampaignCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Every campaign gets video length 30, which the reports carry as video_length=30.
     */
    private static CampaignEx campaign(String id, String noticeUrl, String clickUrl) {
        CampaignEx campaign = new CampaignEx();
        campaign.setId(id);
        campaign.setNoticeUrl(noticeUrl);
        campaign.setClickURL(clickUrl);
        campaign.setVideoLength(30);
        return campaign;
    }

    @Test public void cacheSavesListsRemovesAndUpdatesCampaigns() {
        a.d().a(context);
        RewardCampaignCache cache = RewardCampaignCache.getInstance();
        // The null list entry is skipped, and only c1 and c2 are listed back.
        cache.saveCampaigns("unit", Arrays.asList(campaign("c1", "http://n/1", null), null, campaign("c2", null, "http://c/2")));
        cache.saveCampaignData(campaign("c3", null, null), "unit"); // only its id: listed as null, left out
        // With 0 as the second argument both campaigns come back in save order; with 1, or for
        // another unit, the list is empty, while an empty unit id answers null.
        List<CampaignEx> listed = cache.getCampaigns("unit", 0);
        assertEquals(2, listed.size());
        assertEquals("http://n/1", listed.get(0).getNoticeUrl());
        assertEquals("http://c/2", listed.get(1).getClickURL());
        assertTrue(cache.getCampaigns("unit", 1).isEmpty());
        assertTrue(cache.getCampaigns("other", 0).isEmpty());
        assertNull(cache.getCampaigns("", 0));

        // Removing c1 leaves c2 as the unit's only campaign.
        cache.removeCampaign(listed.get(0));
        assertEquals("c2", cache.getCampaigns("unit", 0).get(0).getId());
        assertEquals(1, cache.getCampaigns("unit", 0).size());

        SQLiteDatabase db = i.a(context).getReadableDatabase();
        // The row id is read straight from the campaign table and passed to updateRecord, which
        // writes the status column.
        long rowid = DatabaseUtils.longForQuery(db, "SELECT rowid FROM campaign WHERE id = ?", new String[]{"c2"});
        cache.updateRecord(rowid, "shown");
        assertEquals("shown", DatabaseUtils.stringForQuery(db, "SELECT status FROM campaign WHERE id = ?", new String[]{"c2"}));
    }

    @Test public void cacheWithoutContextAnswersNull() {
        // With null given to a.d().a, saving and updating do not throw, and reading answers null.
        a.d().a(null);
        RewardCampaignCache cache = RewardCampaignCache.getInstance();
        cache.saveCampaigns("unit", Arrays.asList(campaign("c1", null, null)));
        cache.updateRecord(1, "shown");
        assertNull(cache.getCampaigns("unit", 0));
    }

    @Test public void videoEndIsReportedWithNoticeOrClickUrl() throws Exception {
        LocalHttpServer server = new LocalHttpServer();
        a_2.f = server.url("/report");
        // c1 has only a click URL, c2 has both URLs, and c3 has an empty unit id.
        EventReporter.reportVideoEnd(context, campaign("c1", null, "http://click/1"), 1, "unit");
        EventReporter.reportVideoEnd(context, campaign("c2", "http://notice/2", "http://click/2"), 1, "unit");
        EventReporter.reportVideoEnd(context, campaign("c3", "http://notice/3", null), 1, "");
        List<String> urls = new ArrayList<>();
        // Only two reports arrive: c3, with its empty unit id, sends nothing, and c2 reports its
        // notice URL rather than its click URL.
        for (LocalHttpServer.Request request : server.awaitRequests(3, 3000)) {
            // The body is form-encoded, so a leading '?' lets Uri parse it; the data parameter is
            // itself a query string.
            Uri body = Uri.parse("?" + request.bodyText());
            assertEquals("POST /report unit", request.method + " " + request.path + " " + body.getQueryParameter("unit_id"));
            Uri data = Uri.parse("?" + body.getQueryParameter("data").trim());
            assertEquals("2000023 30", data.getQueryParameter("key") + " " + data.getQueryParameter("video_length"));
            urls.add(data.getQueryParameter("url"));
        }
        // Arrival order is not fixed, so the URLs are sorted before comparing.
        urls.sort(null);
        assertEquals(Arrays.asList("http://click/1", "http://notice/2"), urls);
        server.stop();
    }

    @Test public void cachedEventsAreReportedPast30InKeyOrder() throws Exception {
        LocalHttpServer server = new LocalHttpServer();
        a_2.f = server.url("/report");
        // Rows go straight into the event table through the writable database from i.a(context).
        SQLiteDatabase db = i.a(context).getWritableDatabase();
        String[] keys = {"2000044", "2000025", "2000024", "2000099"};
        // keys[k % 4] spreads 31 rows as 8 each for the first three keys and 7 for 2000099; a
        // report at 30 rows sends nothing within 500 ms, and the 31st row lets the next report go
        // out.
        for (int k = 0; k < 31; k++) {
            if (k == 30) {
                EventReporter.reportCacheEvents(context, "unit");
                assertTrue(server.awaitRequests(1, 500).isEmpty());
            }
            db.execSQL("INSERT INTO event (key, url, video_length) VALUES (?, ?, 5)", new Object[]{keys[k % 4], "u" + k});
        }
        EventReporter.reportCacheEvents(context, "unit");
        String data = Uri.parse("?" + server.awaitRequests(1, 3000).get(0).bodyText()).getQueryParameter("data");
        String[] lines = data.split("\n");
        assertEquals(24, lines.length); // 8 of each reported key, 2000099 left out
        // Lines come grouped by key in ascending order, 8 per key, and only the 2000024 lines
        // carry video_length.
        assertTrue(lines[0].startsWith("key=2000024&") && lines[0].contains("&video_length=5&"));
        assertTrue(lines[8].startsWith("key=2000025&") && !lines[8].contains("video_length"));
        // The first 2000044 row, u0, shows the full line layout, with network type 0 and an empty
        // network string.
        assertEquals("key=2000044&network_type=0&network_str=&url=u0&type=0", lines[16]);
        server.stop();
    }
}
