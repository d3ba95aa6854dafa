/*
 * Fakes the Android system around the Wi-Fi push code through Robolectric shadows. Each input
 * helper sets the shadow state, sends the broadcast the app registered for and idles the main
 * looper, so the app has reacted when the helper returns. Reading helpers find active
 * notifications by tag and id and read titles and stat counters. reset clears static instance
 * fields so each test starts with new singletons.
 */
package com.tencent.mtt.external.wifi.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.tencent.mtt.base.stat.StatManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Plays the system's part for the tests and the start example: scans, Wi-Fi state, connections, taps. */
class WifiTestSupport {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the scan from "SSID:open|psk:dBm,..." and sends the scan-results broadcast. */
    static void scan(String spec) {
        List<ScanResult> results = new ArrayList<>();
        // Each entry needs three colon-separated fields; a missing field throws
        // ArrayIndexOutOfBoundsException, and a non-numeric level throws NumberFormatException.
        for (String ap : spec.split(",")) {
            String[] parts = ap.split(":");
            ScanResult r = new ScanResult();
            r.SSID = parts[0];
            // Only "open" gives the bare [ESS] capability; any other security word becomes a
            // WPA2-PSK AP.
            r.capabilities = "open".equals(parts[1]) ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            r.level = Integer.parseInt(parts[2]);
            results.add(r);
        }
        shadowOf(wifi()).setScanResults(results);
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling runs the app's receiver, so callers can check notifications right away.
        idle();
    }

    static void wifiState(int state) {
        // Wi-Fi is enabled only for WIFI_STATE_ENABLED; every other state turns it off before the
        // broadcast.
        wifi().setWifiEnabled(state == WifiManager.WIFI_STATE_ENABLED);
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        idle();
    }

    /** Puts the phone on ssid in the given state and sends the network-state broadcast. */
    static void connection(String ssid, NetworkInfo.DetailedState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(-60);
        // Network id 1 only when connected, and -1 otherwise, so only a connected state looks like
        // a joined network.
        shadowOf(info).setNetworkId(state == NetworkInfo.DetailedState.CONNECTED ? 1 : -1);
        shadowOf(wifi()).setConnectionInfo(info);
        // The network info is always available, but it reports connected only for CONNECTED.
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle();
    }

    /** Today's six slot counters, with count in the current slot. */
    static String slots(int count) {
        StringBuilder s = new StringBuilder();
        for (int slot = 1; slot <= 6; slot++) {
            // The current slot gets the count and the others get 0; with slot 3 current and count
            // 1 this gives "0_0_1_0_0_0".
            s.append(slot == 1 ? "" : "_").append(slot == HeadsUpRules.getTimeSlot(System.currentTimeMillis()) ? count : 0);
        }
        return s.toString();
    }

    static StatusBarNotification[] notifications() {
        return ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    static StatusBarNotification notification(String tag, int id) {
        for (StatusBarNotification n : notifications()) {
            // A null tag matches only untagged notifications, so heads-ups tagged with an SSID
            // never match it.
            if (id == n.getId() && (tag == null ? n.getTag() == null : tag.equals(n.getTag()))) {
                return n;
            }
        }
        return null;
    }

    static String title(StatusBarNotification n) {
        // String.valueOf turns a missing title into the string "null" rather than null.
        return String.valueOf(n.getNotification().extras.getCharSequence("android.title"));
    }

    /** Taps button i (0 confirm, 1 cancel) of a heads-up. */
    static void press(StatusBarNotification n, int i) throws Exception {
        // Throws if the notification has no actions or fewer than i + 1, so press works only on
        // heads-ups and tips with buttons.
        n.getNotification().actions[i].actionIntent.send();
        idle();
    }

    static int stat(String key) throws Exception {
        // Reads StatManager's private counts map by reflection, since there is no getter.
        Field field = StatManager.class.getDeclaredField("counts");
        field.setAccessible(true);
        Integer count = ((Map<String, Integer>) field.get(StatManager.getInstance())).get(key);
        // A key that was never counted reads as 0.
        return count == null ? 0 : count;
    }

    /** Drops the singletons, which outlive one Robolectric test, so the next app starts afresh. */
    static void reset() throws Exception {
        // Each listed class must have a static field named instance, or getDeclaredField throws
        // and the remaining singletons stay set.
        String[] names = {"external.wifi.push.WifiHeadsUpManager", "external.wifi.core.WifiEngine",
                "external.wifi.core.connect.WifiConnectManager", "service.registry.ServiceRegistry",
                "external.wifi.push.HeadsUpNotifyManager", "base.stat.StatManager", "external.wifi.ui.WifiExamDialog"};
        for (String name : names) {
            Field field = Class.forName("com.tencent.mtt." + name).getDeclaredField("instance");
            field.setAccessible(true);
            // Setting a static field takes null as the target object.
            field.set(null, null);
        }
    }
}
