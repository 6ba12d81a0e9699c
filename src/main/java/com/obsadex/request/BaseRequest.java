package com.obsadex.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obsadex.SdkConfig;
import com.mobvista.msdk.base.common.net.l;

/**
 * A request whose params a subclass builds on the executor; its handler then sends it: campaignMsg
 * gets url, cleverMsg posts extraParams to the campaign URL. The answer goes to callback.
 */
public abstract class BaseRequest {
    protected static final int campaignMsg = 1;
    protected static final int cleverMsg = 2;

    protected Context context;
    protected l params;
    protected l extraParams;
    protected String url;
    protected ResultCallback callback;
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == campaignMsg) {
                send(url, null);
            } else if (msg.what == cleverMsg) {
                send(SdkConfig.campaignUrl, extraParams);
            }
        }
    };

    protected BaseRequest(Context context) {
        this.context = context;
    }

    /** The params of every request. */
    protected void addParams(l params) {
        params.a("package_name", context.getPackageName());
    }

    private void send(String url, l body) {
        com.mobvista.msdk.base.common.d.c.a client = new com.mobvista.msdk.base.common.d.c.a(context);
        client.c();
        client.b(url, body, new com.mobvista.msdk.base.common.d.c.b() {
            @Override
            public void a(String response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void b(String error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }
}
