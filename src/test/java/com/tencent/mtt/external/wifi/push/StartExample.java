/*
 * Runs one scripted pass of the Wi-Fi heads-up flow from the command line. It turns Wi-Fi on,
 * feeds the scan given by the scan property and prints the active notifications. It then answers
 * the last notification that has buttons by confirming, cancelling or letting 8 seconds pass, and
 * prints the notifications, configured networks and started activity afterwards. Every system
 * input goes through the WifiTestSupport helpers, which idle the main looper, so the app has
 * handled each broadcast before the next step.
 */
package com.tencent.mtt.external.wifi.push;

import static com.tencent.mtt.external.wifi.push.WifiTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start example: the app starts from its manifest, and this class plays the system's part.
 * mvn -q test -Dtest=StartExample -Dscan=Cafe:open:-50,Home:psk:-45 -Danswer=confirm|cancel|timeout
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        scan(System.getProperty("scan", "Cafe:open:-50,Home:psk:-45"));
        print("after the scan");
        String answer = System.getProperty("answer", "confirm");
        StatusBarNotification headsUp = null;
        for (StatusBarNotification n : notifications()) {
            // Only heads-ups carry actions, so plain status-bar notifications are skipped; with
            // several heads-ups, the last one returned wins.
            headsUp = n.getNotification().actions != null ? n : headsUp;
        }
        if ("timeout".equals(answer)) {
            // Advancing the looper by 8000 ms runs the delayed tasks due in that time; the tests
            // show a heads-up leaving the screen at 8000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        } else if (headsUp != null) {
            // Button 0 confirms and button 1 cancels, so any answer other than confirm or timeout
            // presses cancel; with no heads-up, nothing is pressed.
            press(headsUp, "confirm".equals(answer) ? 0 : 1);
        }
        print("after answer " + answer);
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
            System.out.println("configured network: " + c.SSID + " (id " + c.networkId + ")");
        }
        Intent started = shadowOf(app()).getNextStartedActivity();
        System.out.println("activity started: " + (started == null ? "none" : started.getComponent().getShortClassName() + " " + started.getData()));
    }

    private static void print(String when) {
        System.out.println("notifications " + when + ":");
        for (StatusBarNotification n : notifications()) {
            StringBuilder buttons = new StringBuilder();
            if (n.getNotification().actions != null) {
                for (Notification.Action a : n.getNotification().actions) {
                    buttons.append(" [").append(a.title).append("]");
                }
            }
            System.out.println("  tag=" + n.getTag() + " id=" + n.getId() + " title=" + title(n)
                    + " text=" + n.getNotification().extras.getCharSequence("android.text") + buttons);
        }
    }
}
