/*
 * Holds the application context in a static field; it stays null until WifiApplication.onCreate
 * sets it.
 */
package com.tencent.mtt;

import android.content.Context;

public class ContextHolder {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    static void setAppContext(Context context) {
        appContext = context;
    }
}
