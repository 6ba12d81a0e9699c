package com.mobvista.msdk.base.common.d.c;

/**
 * Description: the answer of a request made by {@link a}.
 */
public interface b {
    /** The response body of a successful request. */
    void a(String body);

    /** Why the request failed. */
    void b(String error);
}
