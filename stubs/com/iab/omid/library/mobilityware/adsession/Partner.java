// Stand-in for the OM SDK's partner (the integrating party's name and version): kept as given.
package com.iab.omid.library.mobilityware.adsession;

public final class Partner
{
    public final String name;
    public final String version;

    private Partner(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version)
    {
        return new Partner(name, version);
    }
}
