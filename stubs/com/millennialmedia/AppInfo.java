// Stand-in for Millennial Media's app info (the SDK is not part of this project).
package com.millennialmedia;

public class AppInfo
{
    private String siteId;

    public AppInfo setSiteId(String siteId)
    {
        this.siteId = siteId;
        return this;
    }

    public String getSiteId()
    {
        return siteId;
    }
}
