/*
 * Converts dp and sp values to pixels with TypedValue.applyDimension. dp reads the system display
 * metrics and needs no Context, while sp reads the given context's metrics.
 */
package base.common.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * dp and sp to pixel conversions.
 */
public final class DimenUtils {
    private DimenUtils() {
    }

    public static float dp(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float sp(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
