package com.mobvista.msdk.base.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Description: the encoding of the clever data in a request (Base64 of its UTF-8 text).
 */
public final class a {
    public static String b(String data) {
        return data == null ? null : Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
