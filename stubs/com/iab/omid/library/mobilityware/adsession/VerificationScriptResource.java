// Stand-in for the OM SDK's verification script resource (a vendor's script URL and its
// parameters); kept as given.
package com.iab.omid.library.mobilityware.adsession;

import java.net.URL;

public final class VerificationScriptResource
{
    public final String vendorKey;
    public final URL resourceUrl;
    public final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters)
    {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL resourceUrl, String verificationParameters)
    {
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }
}
