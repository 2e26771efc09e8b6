/*
 * Numeric helpers: compact labels for counts, linear interpolation of numbers and Rectangles,
 * dp/pixel conversion from the display density, and clamping a value to a range.
 */
package com.syrira.android.util.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

import com.syrira.android.util.Rectangle;

import java.util.Locale;

public class NumUtil {
    /**
     * Counts of 1000 or more get one decimal and a K, M or B suffix, so 1500 gives 1.5K and
     * 2345678 gives 2.3M. Locale.US keeps the decimal separator a dot.
     */
    public static String formatNum(int n) {
        if (n < 1000.0)         return Integer.toString(n);
        if (n < 1000000.0)      return String.format(Locale.US, "%.1fK", n/1000.0f);
        if (n < 1000000000.0)   return String.format(Locale.US, "%.1fM", n/1000000.0f);
        
        return String.format(Locale.US, "%.1fB", n/1000000000.0f);
    }
    
    /**
     * Each of x, y, w and h is interpolated separately and rounded to the nearest int.
     */
    public static Rectangle lerp(Rectangle a, Rectangle b, float percent) {
        return new Rectangle(Math.round(lerp(a.x, b.x, percent)),
                             Math.round(lerp(a.y, b.y, percent)),
                             Math.round(lerp(a.w, b.w, percent)),
                             Math.round(lerp(a.h, b.h, percent)));
    }
    
    /**
     * A percent of 0 gives a and 1 gives b. Values outside 0..1 are not clamped, so they
     * extrapolate past the ends.
     */
    public static float lerp(float a, float b, float percent) {
        return a + (b - a) * percent;
    }
    
    public static float px2dp(float pixels, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160 dpi, so on a 480 dpi screen the factor is 3 and 90 px becomes 30
        // dp. dp2px multiplies by the same factor.
        return pixels / ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
    
    public static float dp2px(float dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * dp;
    }
    
    public static int roundedPx2dp(int pixels, Context context) {
        return Math.round(px2dp(pixels, context));
    }
    
    public static int roundedDp2px(int dp, Context context) {
        return Math.round(dp2px(dp, context));
    }
    
    /**
     * The bounds may be passed in either order; the smaller one becomes the lower limit.
     */
    public static float inBetween(float val, float a, float b) {
        float min = (a < b) ? a : b;
        float max = (a > b) ? a : b;
        
        return constrain(val, min, max);
    }
    
    public static int inBetween(int val, int a, int b) {
        int min = (a < b) ? a : b;
        int max = (a > b) ? a : b;
        
        return constrain(val, min, max);
    }
    
    /**
     * Expects min <= max. If min > max, a val below min returns min even though that exceeds max.
     */
    public static float constrain(float val, float min, float max) {
        float retVal = val;
        
        if (val < min) {
            retVal = min;
        } else if (val > max) {
            retVal = max;
        }
        
        return retVal;
    }
    
    public static int constrain(int val, int min, int max) {
        int retVal = val;
        
        if (val < min) {
            retVal = min;
        } else if (val > max) {
            retVal = max;
        }
        
        return retVal;
    }
    
    private NumUtil() {}
}
