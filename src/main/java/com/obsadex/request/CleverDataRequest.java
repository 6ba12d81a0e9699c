/*
 * Builds a "clever" data request from a placement, version, user list, keyword and filter.
 * requestCleverData stores these in fields and schedules the listener task on the shared executor.
 * The task builds one JSON object and puts the value a.b returns for the one-element array under
 * "clever" in a fresh l. It adds the base fields and is_clever through addParams, then stores the
 * encoded result as the single "p" entry of extraParams. When the executor reports state e,
 * cleverMsg is sent to the handler.
 */
package com.obsadex.request;

import android.content.Context;
import android.text.TextUtils;

import com.obsadex.net.ParamEncoder;
import com.obsadex.task.TaskController;
import com.mobvista.msdk.MobVistaConstans;
import com.mobvista.msdk.base.common.net.l;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CleverDataRequest extends BaseRequest {
    private String placement;
    private String keyword;
    private String filter;
    private List<String> userList;
    private String version;
    private l request = new l();

    private com.mobvista.msdk.base.common.e.a listener = new com.mobvista.msdk.base.common.e.a() {
        @Override
        public final void a() {
            // Every field is read once at the start, so changes made to the fields later do not
            // affect the rest of this run.
            String placement = CleverDataRequest.this.placement;
            String version = CleverDataRequest.this.version;
            List<String> userList = CleverDataRequest.this.userList;
            String keyword = CleverDataRequest.this.keyword;
            String filter = CleverDataRequest.this.filter;
            try {
                // A null or empty version or placement becomes "" so the "p" and "v" keys are
                // always present; keyword and filter get no default, and put with a null value
                // leaves their key out.
                if (TextUtils.isEmpty(version))
                    version = "";
                if (TextUtils.isEmpty(placement))
                    placement = "";
                JSONArray jsonArray = new JSONArray();
                JSONObject object = new JSONObject();
                // Because this try is inside the outer one, a failure while building the object
                // still lets the fields added before it be sent.
                try {
                    object.put("p", placement);
                    object.put("v", version);
                    JSONArray array = new JSONArray();
                    if (userList != null && userList.size() >= 0) {
                        // For example, placement "home", version "1", users ["a","b"] and keyword
                        // "k" give [{"p":"home","v":"1","ul":["a","b"],"kw":"k"}] when the filter
                        // is null.
                        for (int i = 0; i < userList.size(); i++) {
                            array.put(userList.get(i));
                        }
                    }
                    object.put("ul", array);
                    object.put("kw", keyword);
                    object.put("fl", filter);

                } catch (Throwable e) {
                    if (MobVistaConstans.DEBUG) {
                        e.printStackTrace();
                    }
                }

                jsonArray.put(object);
                String clever_data = com.mobvista.msdk.base.utils.a.b(jsonArray.toString());
                // A new l on each run means values from earlier runs are not carried into this
                // request.
                request = new l();
                if(request != null && context != null) {
                    request.a("clever", clever_data);
                }
                addParams(request);
            } catch (Throwable e) {
                if (MobVistaConstans.DEBUG) {
                    e.printStackTrace();
                }
            }
            String content = "";
            if (request != null) {
                content = ParamEncoder.encode(request.b());
            }

            // extraParams is replaced on every run, so only the latest run's encoded parameters
            // remain; content stays empty if request is null.
            extraParams = new l();
            extraParams.a("p", content);
        }

        @Override
        public final void b() {

        }
    };

    public CleverDataRequest(Context context) {
        super(context);
    }

    /**
     * Stores the callback in the inherited field.
     */
    public final void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * 发起请求
     */
    public final void requestCleverData(String placement, String version, List<String> userList, String keyword, String filter) {
        this.placement = placement;
        this.version = version;
        this.userList = userList;
        this.keyword = keyword;
        this.filter = filter;
        // Unlike CampaignRequest, this method does not check its inputs for null; empty values are
        // handled inside the task instead.
        TaskController.getInstance(context).getExecutor().a(listener, new com.mobvista.msdk.base.common.e.a.b() {
            @Override
            public final void a(int i) {
                if (i == com.mobvista.msdk.base.common.e.a.a_2.e && context != null && handler != null) {
                    handler.sendEmptyMessage(cleverMsg);
                }
            }
        });
    }

    @Override
    protected final void addParams(l params) {
        super.addParams(params);
        // is_clever is added after the base fields.
        params.a("is_clever", com.mobvista.msdk.base.common.a_2.r);
    }
}
