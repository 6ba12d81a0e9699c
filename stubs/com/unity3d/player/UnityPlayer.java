// Stand-in for Unity's UnityPlayer (the Unity engine is not part of this project): a plain view,
// and UnitySendMessage records and prints each message so that the game's part can read them.
package com.unity3d.player;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends View
{
    /** Every message sent to the game, as "target.method(parameter)", oldest first. */
    public static final List<String> messages = new ArrayList<String>();

    public UnityPlayer(Context context)
    {
        super(context);
    }

    public void quit()
    {
    }

    public static void UnitySendMessage(String target, String method, String parameter)
    {
        String message = target + "." + method + "(" + parameter + ")";
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println("Unity <- " + message);
    }
}
