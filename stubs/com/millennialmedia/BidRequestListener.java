// Stand-in for Millennial Media's bid callback (the SDK is not part of this project).
package com.millennialmedia;

public interface BidRequestListener
{
    void onRequestSucceeded(String price);
    void onRequestFailed(BidRequestErrorStatus status);
}
