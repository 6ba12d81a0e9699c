// Stand-in for the OM SDK's session context: an HTML one around a WebView, or a native one with
// the OM script and its verification resources; kept as given.
package com.iab.omid.library.mobilityware.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext
{
    public final Partner partner;
    public final WebView webView;
    public final String omidJsScriptContent;
    public final List<VerificationScriptResource> verificationScriptResources;
    public final String customReferenceData;

    private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent,
                             List<VerificationScriptResource> resources, String customReferenceData)
    {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = resources;
        this.customReferenceData = customReferenceData;
    }

    /**
     * A null partner or WebView passes here; the OM SDK throws for either.
     */
    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
                                                              String customReferenceData)
    {
        return new AdSessionContext(partner, webView, null, null, customReferenceData);
    }

    /**
     * Null arguments pass here; the OM SDK rejects a null partner, script or resource list.
     */
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
                                                                List<VerificationScriptResource> resources,
                                                                String customReferenceData)
    {
        return new AdSessionContext(partner, null, omidJsScriptContent, resources, customReferenceData);
    }
}
