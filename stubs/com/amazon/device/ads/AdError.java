// Stand-in for Amazon DTB's bid error (the SDK is not part of this project).
package com.amazon.device.ads;

public class AdError
{
    private final String message;

    public AdError(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
