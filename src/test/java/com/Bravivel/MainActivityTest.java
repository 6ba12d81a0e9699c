package com.Bravivel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test public void launchUrlIsReturnedOnce()
    {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/level1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals("game://open/level1", activity.GetLaunchingURL());
        assertEquals("", activity.GetLaunchingURL());
        assertEquals("Back end", activity.GetApplicationTitle());
        activity.SendUnityMessage("A", "B", "C");
        assertEquals("A.B(C)", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }
}
