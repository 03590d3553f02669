package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the theme.
 */
public class ThemeUtils {
    // Sorted, as obtainStyledAttributes needs.
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    /** The colour the theme gives an attribute, or -1 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // -1 is also opaque white, 0xFFFFFFFF, so a white colour reads the same as no colour.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The resource the theme gives an attribute, or 0 when it gives none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another one yields the
        // final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The text colours of a style, for getTextColor and getInactiveColor. */
    public static TypedArray getStyle(Context context, int styleId) {
        // The caller owns the returned array and must recycle it; index 0 is textColorPrimary and
        // 1 textColorSecondary.
        return context.obtainStyledAttributes(styleId, TEXT_COLORS);
    }

    public static int getTextColor(TypedArray style) {
        // The primary text colour, -1 when the style sets none; opaque white also reads as -1.
        return style.getColor(0, -1);
    }

    /** The style's secondary text colour, or defaultColor when it has none. */
    public static int getInactiveColor(TypedArray style, int defaultColor) {
        return style.getColor(1, defaultColor);
    }
}
