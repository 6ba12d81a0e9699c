/*
 * Builds and runs a campaign request from a list of package names. requestCampaigns stores the
 * list and unit id, then hands the listener task to the shared executor. The task turns the list
 * into a JSON array and puts the value a.b returns for it under "clever". It adds the fixed
 * request fields through addParams and sets url from SdkConfig.campaignUrl plus the encoded
 * parameters. When the executor reports state e, campaignMsg is sent to the handler. The task
 * reads cleverType and cleverUpdate only when it runs, so the setters should be called before
 * requestCampaigns.
 */
package com.obsadex.request;

import android.content.Context;
import android.text.TextUtils;

import com.obsadex.SdkConfig;
import com.obsadex.net.ParamEncoder;
import com.obsadex.task.TaskController;
import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.base.common.net.l;
import com.mobvista.msdk.base.utils.h;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CampaignRequest extends BaseRequest {
    private List<String> packageNames;
    private String unitId;
    private String pkgSource;
    private String TAG = "ReqCampaignManager";

    /**
     * Only the value "2" changes behaviour: the task then copies the first package name into
     * pkgSource, and addParams adds a pkg_source field.
     */
    private String cleverType = "1";    //为2上传第一个安装包名
    private int cleverUpdate = 0;

    private com.mobvista.msdk.base.common.e.a listener = new com.mobvista.msdk.base.common.e.a() {
        @Override
        public final void a() {
            try {
                // A null or empty list skips the JSON step, but the encoding and url steps below
                // still run on whatever params already holds.
                if (packageNames != null && packageNames.size() != 0) {

                    if (TextUtils.isEmpty(unitId)) {

                    }

                    JSONArray jsonArray = new JSONArray();

                    int size = packageNames.size();
                    // This has to happen before addParams is called below, because addParams reads
                    // pkgSource when the clever type is "2".
                    if (cleverType.equals("2")) {
                        pkgSource = packageNames.get(0);
                    }
                    // Each package becomes an object with an empty version; for example ["x.y"]
                    // gives [{"p":"x.y","v":""}].
                    for (int i = 0; i < size; i++) {
                        JSONObject object = new JSONObject();
                        object.put("p", packageNames.get(i));
                        object.put("v", "");
                        jsonArray.put(object);
                    }
                    String clever_data = com.mobvista.msdk.base.utils.a.b(jsonArray.toString());
                    // Without a context, neither the clever value nor the fixed fields from
                    // addParams are added.
                    if(params != null && context != null) {
                        params.a("clever", clever_data);
                        addParams(params);
                    }
                }
            } catch (Throwable e) {
                if (MobVistaConstans.DEBUG) {
                    e.printStackTrace();
                }
            }

            // This call has its own try, so if it fails the url step below still runs.
            try {
                com.mobvista.msdk.base.common.net.a.d.c(params);
            } catch (Exception e) {
                h.a(TAG, e.getMessage());
            }


            String str = "";
            if (params != null) {
                str = ParamEncoder.encode(params.b());
            }
            // If encoding gives an empty string, url keeps whatever value it had before.
            if(!TextUtils.isEmpty(str)) {

                url = SdkConfig.campaignUrl + "?p=" + str;
            }
        }

        @Override
        public final void b() {

        }
    };


    public CampaignRequest(Context context) {
        super(context);
        this.params = new l();
    }

    public final void setCleverType(String type) {
        this.cleverType = type;
    }

    public final void setCleverUpdate(int cleverUpdate) {
        this.cleverUpdate = cleverUpdate;
    }

    public final void requestCampaigns(List<String> packageNames, String unitId) {
        // A null list returns at once and schedules nothing.
        if (packageNames == null) return;
        this.packageNames = packageNames;
        this.unitId = unitId;
        if(this.listener != null) {
            TaskController.getInstance(context).getExecutor().a(listener, new com.mobvista.msdk.base.common.e.a.b() {
                @Override
                public final void a(int i) {
                    // A notification is sent only for state e, and only while the context and
                    // handler are non-null; every other state is ignored.
                    if (i == com.mobvista.msdk.base.common.e.a.a_2.e && context != null && handler != null) {
                        handler.sendEmptyMessage(campaignMsg);
                    }
                }
            });
        }
    }

    @Override
    protected final void addParams(l params) {
        super.addParams(params);
        params.a("clever_type", this.cleverType);
        params.a("ad_num", "1");  //默认1
        params.a("tnum", "0");
        params.a("only_impression", "1");
        params.a("ping_mode", "1");
        params.a("offset", "0");
        h.a(TAG, "cleverTypeUpValue:" + cleverUpdate);
        params.a("clever_update", cleverUpdate + "");
        // pkg_source is the value c.a returns for the first package name, which the task captured
        // earlier in the same run.
        if (cleverType.equals("2")) {
            params.a("pkg_source", com.mobvista.msdk.base.utils.c.a(pkgSource, context));
        }
    }
}
