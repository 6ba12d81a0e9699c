// Stand-in for Millennial Media's creative info of a loaded ad (the SDK is not part of this project).
package com.millennialmedia;

public class CreativeInfo
{
    private final String creativeId;
    private final String demandSource;

    CreativeInfo(String creativeId, String demandSource)
    {
        this.creativeId = creativeId;
        this.demandSource = demandSource;
    }

    public String getCreativeId()
    {
        return creativeId;
    }

    public String getDemandSource()
    {
        return demandSource;
    }
}
