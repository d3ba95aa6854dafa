/*
 * Checks the order and effect of the mask bits in HeadsUpRules against values written to
 * AppPreferences, resetting shared state after each test. The mask 221 runs every check (128, 64,
 * 16, 8, 4, 1). Other masks leave bits out to show which check fails next.
 */
package com.tencent.mtt.external.wifi.push;

import static org.junit.Assert.*;

import com.tencent.mtt.external.wifi.core.WifiApInfo;
import com.tencent.mtt.settings.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadsUpRulesTest {
    private final HeadsUpRules rules = HeadsUpRules.getInstance();
    private final AppPreferences prefs = AppPreferences.getInstance();
    private final long now = System.currentTimeMillis();

    @After
    public void tearDown() throws Exception {
        WifiTestSupport.reset();
    }

    /**
     * With lastShow on today's date the stored slot string is read; otherwise checkShowCondition
     * uses all zeros.
     */
    private void shownToday(String times, long lastShow) {
        prefs.setString("key_wifi_headsup_show_times", times);
        prefs.setLong("key_last_show_wifi_headsup_time", lastShow);
    }

    private static WifiApInfo ap(String ssid, int level, boolean saved) {
        WifiApInfo ap = new WifiApInfo();
        ap.mSsid = ssid;
        ap.mLevel = level;
        ap.mIsSavedWifi = saved;
        return ap;
    }

    @Test
    public void showInCurrentSlotTodayFailsBit4() {
        String times = WifiTestSupport.slots(1);
        shownToday(times, now);
        assertEquals(4, rules.checkShowCondition(null, 4));
        assertEquals(-1, rules.checkShowCondition(null, 8));
        // One day earlier, 86400000 ms, makes the stored counts stale, so bit 4 passes.
        shownToday(times, now - 86400000L);
        assertEquals(-1, rules.checkShowCondition(null, 4));
    }

    @Test
    public void dailyLimitFailsBit8() {
        // The three shows go in a slot other than the current one, so bit 4 passes, and the "x"
        // lands in the current slot when that is 1 or 2 and counts 0; the sum of 3 meets the
        // default limit of 3.
        int other = HeadsUpRules.getTimeSlot(now) == 1 ? 2 : 1;
        String times = other == 1 ? "3_x_0_0_0_0" : "x_3_0_0_0_0";
        shownToday(times, now);
        assertEquals(8, rules.checkShowCondition(null, 221));
        assertEquals(-1, rules.checkShowCondition(null, 4));
        prefs.setInt("key_wifi_headsup_show_count_limit_DEF", 4);
        // With the limit raised to 4, 3 < 4, and the null source skips bit 1.
        assertEquals(-1, rules.checkShowCondition(null, 221));
    }

    @Test
    public void namedSourceLimitFailsBit1() {
        prefs.setInt("key_wifi_headsup_show_count_mall", 2);
        // A count of 2 meets the default per-source limit of 2; 212 is 213 without bit 1.
        assertEquals(1, rules.checkShowCondition("mall", 213));
        assertEquals(-1, rules.checkShowCondition("mall", 212));
        prefs.setInt("key_wifi_headsup_show_count_limit_mall", 3);
        assertEquals(-1, rules.checkShowCondition("mall", 213));
        prefs.setInt("key_wifi_headsup_show_count_DEF", 5);
        // DEF is skipped by bit 1 whatever its count.
        assertEquals(-1, rules.checkShowCondition("DEF", 1));
    }

    @Test
    public void headsUpOnScreenFailsBit16First() {
        WifiHeadsUpManager.getInstance().isNotificationShowing = true;
        shownToday("3_3_3_3_3_3", now);
        assertEquals(16, rules.checkShowCondition(null, 221));
        // 205 is 221 without bit 16, so the next failing check, the current slot's 3 shows,
        // returns 4 before the daily limit is reached.
        assertEquals(4, rules.checkShowCondition(null, 205));
    }

    @Test
    public void apChecks() {
        assertTrue(rules.canShow("DEF", ap("Cafe", -60, false), now, 221));
        assertFalse(rules.canShow("DEF", ap("", -60, false), now, 221));
        assertFalse(rules.canShow("DEF", ap("Home", -60, true), now, 221));
        // -99 dBm falls in bucket (1 * 4) / 45 = 0, so it is excluded under bit 64 in mask 81 (64
        // + 16 + 1) but allowed under mask 17.
        assertFalse(rules.isApAllowed(ap("Weak", -99, false), 81));
        assertTrue(rules.isApAllowed(ap("Weak", -99, false), 17));
        assertFalse(rules.isApAllowed(null, 81));
    }
}
