package com.cyreno.advertising;

/** One weighted source of a Tier: its range of the Tier's weights ends at weightLimit. */
public class MWTierSource {
    public final MWAdNetAdapter adapter;
    public final int weight;
    public int weightLimit;

    public MWTierSource(final MWAdNetAdapter adapter, final int weight, final int weightLimit) {
        this.adapter = adapter;
        this.weight = weight;
        this.weightLimit = weightLimit;
    }
}
