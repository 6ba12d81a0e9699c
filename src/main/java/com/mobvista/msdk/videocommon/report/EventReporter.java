/*
 * Sends video-related event reports for a unit id. reportVideoEnd builds one event from a
 * campaign, and reportCacheEvents gathers three kinds of stored events. Both pass a serialized
 * string to postReport, which builds the request and sends it through a new client. Every method
 * returns quietly on a null context or empty input, and exceptions are printed rather than thrown.
 */
package com.mobvista.msdk.videocommon.report;

import android.content.Context;
import android.text.TextUtils;

import com.mobvista.msdk.base.b.i;
import com.mobvista.msdk.base.b.u;
import com.mobvista.msdk.base.common.a_2;
import com.mobvista.msdk.base.common.d.b_2;
import com.mobvista.msdk.base.common.d.c.b;
import com.mobvista.msdk.base.common.net.l;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.base.entity.n;
import com.mobvista.msdk.base.utils.c;
import com.mobvista.msdk.base.utils.h;

import java.util.List;

/**
 * Description: 视频相关请求上报接口
 */

public class EventReporter {
    private static final String TAG = "com.mobvista.msdk.videocommon.d.a";

    /**
     * 上报数据
     */
    private static void postReport(final Context context, String data, String unitId) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if (TextUtils.isEmpty(unitId)) {
            return;
        }
        try {
            com.mobvista.msdk.base.common.d.c.a client = new com.mobvista.msdk.base.common.d.c.a(context);
            client.c();
            l request = b_2.a(data, context, unitId);
            // The callback's a ignores its string, while b passes its string to h.d under TAG.
            client.b(a_2.f, request, new com.mobvista.msdk.base.common.d.c.b() {
                @Override
                public final void a(String s) {
                }

                @Override
                public final void b(String s) {
                    h.d(TAG, s);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            h.d(TAG, e.getMessage());
        }
    }

    /**
     * video end 事件上报
     */
    public static void reportVideoEnd(Context context, CampaignEx campaign, int type, String unitId) {
        if (context == null) {
            return;
        }
        if (campaign == null) {
            return;
        }
        if (TextUtils.isEmpty(unitId)) {
            return;
        }
        int networkType = c.j(context);
        // The event uses code 2000023 and the campaign's notice URL, falling back to the click URL
        // only when the notice URL is null. The network type from c.j is passed in directly and is
        // also given to c.a.
        n eventRequestEntity = new n("2000023", networkType,
                campaign.getVideoLength(), campaign.getNoticeUrl() == null ? campaign.getClickURL() : campaign.getNoticeUrl(), type, campaign.getBty(), c.a(context, networkType));
        postReport(context, n.a(eventRequestEntity), unitId);
    }


    /**
     * 上报本地缓存的上报链接
     */
    public static void reportCacheEvents(Context context, String unitId) {
        if (context == null) {
            return;
        }
        try {
            u eventManager = u.a(i.a(context));
            // Nothing is sent unless eventManager.c() is above 30: a value of 30 returns here,
            // while 31 goes on. The unit id is checked only after this test.
            if (eventManager == null || eventManager.c() <= 30) {
                return;
            }
            if (TextUtils.isEmpty(unitId)) {
                return;
            }
            List<n> track_list = eventManager.a("2000025");
            List<n> statistic_list = eventManager.a("2000024");
            List<n> endcard_track_list = eventManager.a("2000044");
            // The statistic list is serialized with n.a, and the two track lists are serialized
            // with n.b.
            String statisticStr = n.a(statistic_list);
            String videoStr = n.b(track_list);
            String endCardStr = n.b(endcard_track_list);
            // The non-empty parts are joined with no separator in the order statistic, video, end
            // card. postReport runs only when the joined text is non-empty.
            StringBuilder line = new StringBuilder();
            if (!TextUtils.isEmpty(statisticStr)) {
                line.append(statisticStr);
            }
            if (!TextUtils.isEmpty(videoStr)) {
                line.append(videoStr);
            }
            if (!TextUtils.isEmpty(endCardStr)) {
                line.append(endCardStr);
            }
            if (!TextUtils.isEmpty(line.toString())) {
                postReport(context, line.toString(), unitId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
