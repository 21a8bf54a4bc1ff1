/*
 * Wraps creation of a BlendModeColorFilter in a class marked for API 29 (Q) and above, so callers
 * can use it behind a version check.
 */
package com.lantarel.dryfirepartimer;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.Q)
public final class BlendModeFilters {

    public static BlendModeColorFilter create(int color, BlendMode blendMode) {
        return new BlendModeColorFilter(color, blendMode);
    }
    /**
     * Has no body; calling it does nothing.
     */
    public static void init(){}

}
