// Stand-in for IronSource's error (the SDK is not part of this project).
package com.ironsource.mediationsdk.logger;

public class IronSourceError
{
    private final String message;

    public IronSourceError(int code, String message)
    {
        this.message = message;
    }

    public String getErrorMessage()
    {
        return message;
    }
}
