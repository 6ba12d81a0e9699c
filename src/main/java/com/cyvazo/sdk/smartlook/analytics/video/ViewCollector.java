package com.cyvazo.sdk.smartlook.analytics.video;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvazo.sdk.smartlook.analytics.video.model.FrameBounds;

import java.util.ArrayList;

final class ViewCollector {

    // The view's bounds inside the root view, or null when it is not shown there or has no size.
    static FrameBounds getBounds(ViewGroup root, View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0
                || view.getRootView() != root.getRootView()) {
            return null;
        }
        int[] rootLocation = new int[2];
        int[] location = new int[2];
        root.getLocationInWindow(rootLocation);
        view.getLocationInWindow(location);
        return new FrameBounds(location[0] - rootLocation[0], location[1] - rootLocation[1],
                view.getWidth(), view.getHeight());
    }

    // Adds the views masked without being marked sensitive (password fields) that the list does not hold yet.
    static void addAutoMaskedViews(ViewGroup root, ArrayList<FrameBounds> boundsList) {
        addAutoMaskedViews(root, root, boundsList);
    }

    private static void addAutoMaskedViews(ViewGroup root, ViewGroup group, ArrayList<FrameBounds> boundsList) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                addAutoMaskedViews(root, (ViewGroup) child, boundsList);
            } else if (child instanceof TextView
                    && ((TextView) child).getTransformationMethod() instanceof PasswordTransformationMethod) {
                FrameBounds bounds = getBounds(root, child);
                if (bounds != null && !boundsList.contains(bounds)) {
                    boundsList.add(bounds);
                }
            }
        }
    }
}
