package com.obsadex.request;

/**
 * The answer of a request sent by a {@link BaseRequest}.
 */
public interface ResultCallback {
    void onSuccess(String response);

    void onFailure(String error);
}
