/*
 * Checks the Wi-Fi heads-up flow end to end under Robolectric. Scans, connection changes and
 * button taps are faked through WifiTestSupport, and each test then inspects active notifications,
 * stored preferences, stat counters, configured networks and started activities. A heads-up is a
 * notification tagged with the SSID and id 0, the status-bar notification is untagged with id 82,
 * and extra tips are untagged with id 0. Singletons and the default time zone outlive a test, so
 * tearDown restores the zone and clears the singletons.
 */
package com.tencent.mtt.external.wifi.push;

import static com.tencent.mtt.external.wifi.push.WifiTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.notification.facade.HeadsUpService;
import com.tencent.mtt.external.wifi.core.WifiApInfo;
import com.tencent.mtt.external.wifi.core.WifiEngine;
import com.tencent.mtt.external.wifi.inhost.WifiLaunchShortcutActivity;
import com.tencent.mtt.external.wifi.ui.WifiExamDialog;
import com.tencent.mtt.service.registry.ServiceRegistry;
import com.tencent.mtt.settings.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WifiHeadsUpManagerTest {
    private static final String PREFIX = "Free Wi-Fi nearby: ";
    /**
     * Captured at construction, before any test calls setHour, so tearDown can put the real zone
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final AppPreferences prefs = AppPreferences.getInstance();

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        // Without this, counters, pending messages and shown state from one test would leak into
        // the next through the singletons.
        reset();
    }

    private static WifiHeadsUpManager manager() {
        return WifiHeadsUpManager.getInstance();
    }

    /** Makes the local hour `hour` now. */
    private static void setHour(int hour) {
        // Whole hours since the epoch, mod 24, give the current UTC hour.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // The offset is kept in -11..12. For hour 9 at UTC hour 22: floorMod(9 - 22 + 11, 24) =
        // 22, and 22 - 11 = 11, so UTC+11 and 22 + 11 = 33, which is 9 mod 24.
        int offset = Math.floorMod(hour - utcHour + 11, 24) - 11;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "test"));
    }

    @Test
    public void startRegistersServiceAndListeners() {
        assertSame(app(), ContextHolder.getAppContext());
        assertNotNull(ServiceRegistry.getInstance().getService(HeadsUpService.class));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
    }

    @Test
    public void scanShowsHeadsUpForBestFreeApAndCountsIt() {
        // All six slot counters start at 1 and the last show at one day ago; the slots(1) check
        // below shows these old counters are replaced rather than added to.
        prefs.setString("key_wifi_headsup_show_times", "1_1_1_1_1_1");
        prefs.setLong("key_last_show_wifi_headsup_time", System.currentTimeMillis() - 86400000L);
        // Home is stronger but secured, so Cafe at -50 dBm is the best open AP and gets the
        // heads-up over Bar and Weak.
        scan("Bar:open:-70,Home:psk:-40,Cafe:open:-50,Weak:open:-99");
        StatusBarNotification n = notification("Cafe", 0);
        assertEquals(PREFIX + "Cafe", title(n));
        assertEquals(2, n.getNotification().actions.length);
        assertEquals(slots(1), prefs.getString("key_wifi_headsup_show_times", ""));
        assertEquals(1, prefs.getInt("key_wifi_date_headsup_show_count", 0));
        assertEquals(1, prefs.getInt("key_wifi_headsup_show_count_DEF", 0));
    }

    @Test
    public void savedNetworkInScanStopsHeadsUp() {
        // Saving Home as a configured network means a scan that contains it shows no heads-up,
        // even with open Cafe present.
        WifiEngine.getInstance().connect(apOf("Home"), false);
        scan("Cafe:open:-50,Home:open:-60");
        assertNull(notification("Cafe", 0));
    }

    private static WifiApInfo apOf(String ssid) {
        WifiApInfo ap = new WifiApInfo();
        ap.mSsid = ssid;
        ap.mLevel = -50;
        return ap;
    }

    @Test
    public void namedSourceShowsCustomTitleOnceBeforeDeadline() {
        // Being connected to Office keeps the scan from showing a heads-up, so the one seen later
        // comes only from the posted show message.
        connection("Office", DetailedState.CONNECTED);
        scan("Cafe:open:-50");
        assertNull(notification("Cafe", 0));
        manager().setFromName("mall");
        manager().setCustomTitle("Free Wi-Fi at the mall");
        // 60000 ms leaves the posted show time to run; passedDeadlineCancelsShow uses 0 and
        // nothing appears.
        manager().setSuppressDelay(60000);
        manager().postShowMessage();
        idle();
        assertEquals("Free Wi-Fi at the mall", title(notification("Cafe", 0)));
        // The count is stored under the key ending in the source name, mall, instead of DEF.
        assertEquals(1, prefs.getInt("key_wifi_headsup_show_count_mall", 0));
        // A later direct show uses the default title prefix again, so the custom title is used
        // once.
        manager().showHeadsUp(apOf("Bar"));
        assertEquals(PREFIX + "Bar", title(notification("Bar", 0)));
    }

    @Test
    public void passedDeadlineCancelsShow() {
        connection("Office", DetailedState.CONNECTED);
        scan("Cafe:open:-50");
        manager().setFromName("mall");
        // With a delay of 0 the deadline has already passed when the message runs, so the show is
        // dropped.
        manager().setSuppressDelay(0);
        manager().postShowMessage();
        idle();
        assertNull(notification("Cafe", 0));
    }

    @Test
    public void confirmConnectsOpensListAndTakesShowBack() throws Exception {
        scan("Cafe:open:-50");
        // Button 0 is confirm.
        press(notification("Cafe", 0), 0);
        assertNull(notification("Cafe", 0));
        // The SSID is stored in quotes, as WifiConfiguration expects for a plain network name.
        assertEquals("\"Cafe\"", wifi().getConfiguredNetworks().get(0).SSID);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(WifiLaunchShortcutActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("qb://freewifi", started.getDataString());
        // Confirming takes the show back, so the counters the scan raised to 1 are 0 again; the
        // defaults of 1 in the getInt calls make a missing key fail the check.
        assertEquals(slots(0), prefs.getString("key_wifi_headsup_show_times", ""));
        assertEquals(0, prefs.getInt("key_wifi_date_headsup_show_count", 1));
        assertEquals(0, prefs.getInt("key_wifi_headsup_show_count_DEF", 1));
    }

    @Test
    public void cancelRemovesHeadsUp() throws Exception {
        scan("Cafe:open:-50");
        press(notification("Cafe", 0), 1);
        assertNull(notification("Cafe", 0));
        // Cancelling is counted once under the DEF source key and configures no network.
        assertEquals(1, stat("AWNWF3_29_DEF"));
        assertTrue(wifi().getConfiguredNetworks().isEmpty());
    }

    @Test
    public void timeoutMovesApToStatusBar() {
        scan("Cafe:open:-50");
        // At 7900 ms the heads-up is still up; the next 100 ms reach 8000 ms, when it is removed
        // and the AP moves to the untagged id-82 notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNotNull(notification("Cafe", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(notification("Cafe", 0));
        assertEquals(PREFIX + "Cafe", title(notification(null, 82)));
    }

    @Test
    public void statusBarNotificationFollowsScansAndWifiState() {
        connection("Office", DetailedState.CONNECTED);
        scan("Cafe:open:-70");
        // Being connected to Office blocks the heads-up, so the status-bar notification is shown
        // directly for the only open AP.
        manager().showNotification(WifiEngine.getInstance().getFreeWifiInfoList().get(0));
        scan("Cafe:open:-70,Bar:open:-60,Home:psk:-40");
        // The new scan replaces Cafe at -70 with Bar at -60; Home is stronger but secured.
        assertEquals(PREFIX + "Bar", title(notification(null, 82)));
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        // Turning Wi-Fi off removes the status-bar notification.
        assertNull(notification(null, 82));
    }

    @Test
    public void notificationClickConnectsAndDeleteKeepsItAway() throws Exception {
        connection("Office", DetailedState.CONNECTED);
        scan("Cafe:open:-70");
        manager().showNotification(WifiEngine.getInstance().getFreeWifiInfoList().get(0));
        // Tapping the notification connects to Cafe, removes the notification and opens the free
        // Wi-Fi list.
        notification(null, 82).getNotification().contentIntent.send();
        idle();
        assertNull(notification(null, 82));
        assertEquals("\"Cafe\"", wifi().getConfiguredNetworks().get(0).SSID);
        assertEquals("qb://freewifi", shadowOf(app()).getNextStartedActivity().getDataString());

        manager().showNotification(WifiEngine.getInstance().getFreeWifiInfoList().get(0));
        // Swiping the notification away makes a later scan of the same AP show nothing.
        notification(null, 82).getNotification().deleteIntent.send();
        idle();
        scan("Cafe:open:-70");
        assertNull(notification(null, 82));
    }

    @Test
    public void extTip4UsesDefaultOrSetTextsAndCanBeTurnedOff() {
        assertTrue(manager().showExtTip(4));
        assertEquals("See free Wi-Fi", title(notification(null, 0)));
        // Set texts are underscore-separated fields with the title second, so "x_Go_Later" gives
        // the title Go.
        prefs.setString("key_wifi_heads_up_ext_tip_btn_4", "x_Go_Later");
        assertTrue(manager().showExtTip(4));
        assertEquals("Go", title(notification(null, 0)));
        // The value "0" turns tip 4 off, and showExtTip then reports false.
        prefs.setString("key_wifi_heads_up_ext_tip_btn_4", "0");
        assertFalse(manager().showExtTip(4));
    }

    @Test
    public void extTip1KeepsToItsHoursOnceADay() {
        // Tip 1 is refused at 9, shown at 11, and refused again at 11 on the same day.
        setHour(9);
        assertFalse(manager().showExtTip(1));
        setHour(11);
        assertTrue(manager().showExtTip(1));
        assertEquals("Find free Wi-Fi", title(notification(null, 0)));
        assertFalse(manager().showExtTip(1));
    }

    @Test
    public void extTip1RefusedInSlotOfAHeadsUp() throws Exception {
        setHour(11);
        scan("Cafe:open:-50");
        // The heads-up is shown and times out in the current slot, so tip 1 is refused and counted
        // under AWNWF3_55, not AWNWF3_53.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(manager().showExtTip(1));
        assertEquals(0, stat("AWNWF3_53"));
        assertEquals(1, stat("AWNWF3_55"));
    }

    @Test
    public void extTip2ConfirmClosesFinishedExamAndOpensExam() throws Exception {
        setHour(10);
        // An exam page is already open, so the test can check that confirming tip 2 finishes it.
        WifiLaunchShortcutActivity page = Robolectric.buildActivity(WifiLaunchShortcutActivity.class,
                manager().createLaunchIntent("qb://wifiexam", "20")).setup().get();
        idle();
        assertTrue(manager().showExtTip(2));
        press(notification(null, 0), 0);
        // Confirming clears the exam dialog instance, finishes the old page and starts a new exam
        // page.
        assertNull(WifiExamDialog.getInstance());
        assertTrue(page.isFinishing());
        assertEquals("qb://wifiexam", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pagesListFreeWifiAndExamineCurrentWifi() {
        connection("Office", DetailedState.CONNECTED);
        scan("Cafe:open:-50,Home:psk:-40,Bar:open:-70");
        WifiLaunchShortcutActivity page = Robolectric.buildActivity(WifiLaunchShortcutActivity.class,
                manager().createLaunchIntent("qb://freewifi", "20")).setup().get();
        // The list is the first child of the page's content view.
        ListView list = (ListView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Only the two open APs are listed, with Cafe at -50 dBm ahead of Bar at -70.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Cafe", list.getAdapter().getItem(0));

        page = Robolectric.buildActivity(WifiLaunchShortcutActivity.class,
                manager().createLaunchIntent("qb://wifiexam", "20")).setup().get();
        WifiExamDialog exam = WifiExamDialog.getInstance();
        assertNotEquals(11, exam.getCurrentState());
        TextView text = (TextView) ((ViewGroup) exam.findViewById(android.R.id.content)).getChildAt(0);
        // The -60 dBm that connection() sets for Office is shown as signal 3 of 4.
        assertEquals("Office: signal 3 of 4", text.getText().toString());
        exam.dismiss();
        idle();
        // Dismissing the exam dialog finishes the page that hosts it.
        assertTrue(page.isFinishing());
    }

    @Test
    public void connectionOfConfirmedApIsCounted() throws Exception {
        scan("Cafe:open:-50");
        press(notification("Cafe", 0), 0);
        // Connecting and then connected for the confirmed AP counts one success and clears
        // connectedAp.
        connection("Cafe", DetailedState.CONNECTING);
        connection("Cafe", DetailedState.CONNECTED);
        assertEquals(1, stat("AWNWF4_22"));
        assertEquals(0, stat("AWNWF4_23"));
        assertNull(manager().connectedAp);
    }

    @Test
    public void failedConnectionOfConfirmedApIsCounted() throws Exception {
        scan("Cafe:open:-50");
        press(notification("Cafe", 0), 0);
        // A failed connection of the confirmed AP counts one failure and no success.
        connection("Cafe", DetailedState.FAILED);
        assertEquals(1, stat("AWNWF4_23"));
        assertEquals(0, stat("AWNWF4_22"));
    }

    @Test
    public void connectedDismissesHeadsUpOnScreen() throws Exception {
        scan("Cafe:open:-50");
        // Connecting to any network, here Home and not Cafe, removes the heads-up on screen.
        connection("Home", DetailedState.CONNECTED);
        assertNull(notification("Cafe", 0));
        assertEquals(-1, HeadsUpRules.getInstance().checkShowCondition(null, 16));
    }
}
