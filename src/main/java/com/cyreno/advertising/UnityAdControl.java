package com.cyreno.advertising;

import com.unity3d.player.UnityPlayer;

/** Made by the game with the name of its game object that hears the ads; passes ad events on to it. */
public class UnityAdControl {
    public static UnityAdControl instance;
    private final String gameObject;

    public UnityAdControl(final String gameObject) {
        this.gameObject = gameObject;
        instance = this;
    }

    private void send(final String method, final String parameter) {
        UnityPlayer.UnitySendMessage(gameObject, method, parameter);
    }

    public void onBannerLoaded() { send("BannerLoaded", ""); }

    public void onBannerFailed() { send("BannerFailed", ""); }

    public void onAdDismissed(final String source) { send("AdDismissed", source); }

    public void onAdRewarded(final String source) { send("AdRewarded", source); }

    public void onAdClicked(final String source) { send("AdClicked", source); }
}
