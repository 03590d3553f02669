package com.mivorio.dev905094.app1036326;

import android.content.Context;

/**
 * The app's brand: its name, shown when nothing is playing.
 */
public class Utilities {
    /** The brand's key: the resource id of the app's label. */
    public static int getBrandLabel(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getBrandName(Context context, int brand) {
        // labelRes is 0 when the label is no resource, so the app_name string is used; any
        // non-positive brand gives that too.
        return context.getString(brand > 0 ? brand : R.string.app_name);
    }
}
