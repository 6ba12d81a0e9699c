// Stand-in for Millennial Media's bid error status (the SDK is not part of this project).
package com.millennialmedia;

public class BidRequestErrorStatus
{
    private final String description;

    BidRequestErrorStatus(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
