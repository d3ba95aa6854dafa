/*
 * Sets the shared application context first, then registers the Wi-Fi heads-up listeners, which
 * read that context.
 */
package com.tencent.mtt;

import android.app.Application;

import com.tencent.mtt.external.wifi.push.WifiHeadsUpManager;

public class WifiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setAppContext(this);
        WifiHeadsUpManager.getInstance().registerListeners();
    }
}
