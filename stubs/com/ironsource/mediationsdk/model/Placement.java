// Stand-in for IronSource's placement (the SDK is not part of this project).
package com.ironsource.mediationsdk.model;

public class Placement
{
    public final String name;

    public Placement(String name)
    {
        this.name = name;
    }
}
