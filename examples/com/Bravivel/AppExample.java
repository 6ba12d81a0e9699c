/*
 * Launches MainActivity from a VIEW intent carrying a deep link and prints the title and launching
 * URL the activity reports. It then calls Flurry's private init by reflection, defines and fires a
 * Leanplum action, starts a share and feeds its result back, and finally prints every message
 * collected in UnityPlayer.messages.
 */
package com.Bravivel;

import android.content.Intent;
import android.net.Uri;

import com.leanplum.Leanplum;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher would for a link, then plays the game's part for a few calls. */
@RunWith(RobolectricTestRunner.class)
public class AppExample
{
    @Test public void run() throws Exception
    {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bravivel://reward/42"));
        // setup() takes the activity through create, start and resume with the link intent already
        // attached, before any of its methods are called here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        System.out.println("title: " + activity.GetApplicationTitle() + ", launched by: " + activity.GetLaunchingURL());

        // Unity calls Flurry's private methods through JNI.
        Flurry flurry = Flurry.GetInstance();
        Method init = Flurry.class.getDeclaredMethod("Flurry_Init", String.class, String.class);
        init.setAccessible(true);
        System.out.println("Flurry_Init: " + init.invoke(flurry, "1.0", "API-KEY"));

        activity.DefineLeanplumAction("Reward", "{\"coins\":\"10\"}", "{}", 0);
        Leanplum.fireAction("Reward", Collections.<String, Object>singletonMap("coins", "25"));
        activity.AndroidShare("Subject", "", "Come and play");
        activity.onActivityResult(MainActivity.msi_ShareRequestCode, android.app.Activity.RESULT_OK, null);

        System.out.println("Unity got " + UnityPlayer.messages);
    }
}
