package com.obsadex.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a request's params into one value that fits a URL query (URL-safe Base64).
 */
public final class ParamEncoder {
    public static String encode(String params) {
        if (params == null) {
            return "";
        }
        return Base64.encodeToString(params.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
