/*
 * Reports the SDK level; heads-up notifications need API 21 or later.
 */
package com.tencent.mtt.base.utils;

import android.os.Build;

public class BuildUtils {
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean canShowHeadsUp() {
        return getSdkVersion() >= 21;
    }
}
