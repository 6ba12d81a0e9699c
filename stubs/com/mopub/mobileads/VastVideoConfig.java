// Stand-in for MoPub's parsed VAST video config, reduced to its OM verification data (vendor key,
// verification parameters, JavaScript resource URLs), which its caller sets.
package com.mopub.mobileads;

import java.util.ArrayList;
import java.util.List;

public class VastVideoConfig
{
    private String mOmidVerndorKey;
    private String mOmidVerificationParameters;
    private final List<String> mOmidJavascriptResources = new ArrayList<String>();

    public String getmOmidVerndorKey()
    {
        return mOmidVerndorKey;
    }

    public void setmOmidVerndorKey(String vendorKey)
    {
        mOmidVerndorKey = vendorKey;
    }

    public String getmOmidVerificationParameters()
    {
        return mOmidVerificationParameters;
    }

    public void setmOmidVerificationParameters(String verificationParameters)
    {
        mOmidVerificationParameters = verificationParameters;
    }

    public List<String> getOmidJavascriptResources()
    {
        return mOmidJavascriptResources;
    }

    public void addOmidJavascriptResource(String resourceUrl)
    {
        mOmidJavascriptResources.add(resourceUrl);
    }
}
