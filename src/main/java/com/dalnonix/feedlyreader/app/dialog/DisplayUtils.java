/*
 * Converts density-independent sizes to pixels and picks the number of list columns from the
 * screen orientation; the helpers keep no state.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the display density, so 16 dp at density 2.0 gives 32.0,
        // and Math.round turns a value like 10.5 into 11.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Two columns in landscape, one in portrait.
     */
    public static int getColumnCount(Context context) {
        return isLandscape(context) ? 2 : 1;
    }

    public static boolean isLandscape(Context context) {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
