package com.cyvazo.sdk.smartlook.analytics.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.util.Logger;

final class CaptureGuard {

    // A shown window can be drawn only while its root view is there and laid out.
    static boolean shouldSkipFrame() {
        if (VideoState.screenHidden.get()) {
            return false;
        }
        View root = SessionManager.getRootView();
        return root == null || root.getWidth() == 0 || root.getHeight() == 0;
    }

    // Draws the view into a new bitmap, which stays mutable so that masks can be painted into it.
    static Bitmap captureBitmap(View source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        source.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void onCaptureError() {
        Logger.debug(" : recording : frame capture failed, frame dropped");
    }
}
