package com.mobvista.msdk.base.common.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Description: the params of a request, in the order they were added; a key added again keeps its
 * place and takes the new value.
 */
public class l {
    private final Map<String, String> params = new LinkedHashMap<>();

    public final void a(String key, String value) {
        params.put(key, value == null ? "" : value);
    }

    /** The params URL-encoded as key=value pairs joined by "&". */
    public final String b() {
        StringBuilder out = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (out.length() > 0) {
                    out.append('&');
                }
                out.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
