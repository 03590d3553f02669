package com.mivorio.dev905094.app1036326;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * STAND-IN for the ad network, which is not rebuilt here: loading an ad leaves the ad container
 * empty, and there is nothing to reset.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, ViewGroup adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void reset() {
    }
}
