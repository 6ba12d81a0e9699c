// Stand-in for Firebase's MessageForwardingService: a plain service that takes forwarded message
// intents and does nothing with them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service
{
    @Override public IBinder onBind(Intent intent)
    {
        return null;
    }
}
