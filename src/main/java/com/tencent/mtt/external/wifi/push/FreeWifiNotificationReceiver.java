/*
 * Handles both notification broadcasts by removing the notification. A click also joins the chosen
 * free AP when it is still listed, and opens the free Wi-Fi page.
 */
package com.tencent.mtt.external.wifi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mtt.external.wifi.core.WifiApInfo;
import com.tencent.mtt.external.wifi.core.WifiEngine;

/** Receives the click and delete broadcasts of the status-bar notification. */
public class FreeWifiNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WifiHeadsUpManager manager = WifiHeadsUpManager.getInstance();
        manager.dismissNotification();
        if (!"com.tencent.mtt.wifi.FREE_WIFI_NOTI_CLICK".equals(intent.getAction())) {
            return;
        }
        // When the SSID is missing or no longer in the last scan's free list, nothing is joined,
        // but the page still opens.
        String ssid = intent.getStringExtra("ssid");
        for (WifiApInfo ap : WifiEngine.getInstance().getFreeWifiInfoList()) {
            if (ap.mSsid.equals(ssid)) {
                // false keeps the other saved networks enabled.
                WifiEngine.getInstance().connect(ap, false);
                break;
            }
        }
        context.startActivity(manager.createLaunchIntent("qb://freewifi", "20"));
    }
}
