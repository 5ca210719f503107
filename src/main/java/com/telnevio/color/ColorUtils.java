package com.telnevio.color;

import android.graphics.Color;

import com.telnevio.coloring.AnalyticsTracker;
import com.telnevio.coloring.Logger;

/**
 * Colour helpers for the colouring screen.
 */
public class ColorUtils {
    /**
     * Luminance (0..255) below which a colour counts as dark, that is too close to the black line
     * colour: the fill stops at pixels within 15 of black, so such a colour could be taken for a
     * line. Coloring replaces picked dark colours with 13,13,13.
     */
    public static final int DARK_LUMINANCE = 13;

    /**
     * True when the colour's luminance (0.299 r + 0.587 g + 0.114 b, alpha ignored) is below
     * DARK_LUMINANCE: 12,12,12 is dark, 13,13,13, pure red and pure blue are not. The sum is
     * taken in thousandths so that grey 13 is not lost to rounding.
     */
    public static boolean isDarkColor(int color) {
        try {
            // The weights add up to 1000, so grey g gives exactly 1000 g: 13 gives 13000, which is
            // not below 13000. The largest sum, 255000, fits an int.
            int luminance1000 = 299 * Color.red(color) + 587 * Color.green(color)
                    + 114 * Color.blue(color);
            return luminance1000 < DARK_LUMINANCE * 1000;
        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
            // On failure the colour counts as not dark and is kept.
            return false;
        }
    }
}
