package com.tencent.mtt.external.wifi.push;

import android.text.TextUtils;

import com.tencent.mtt.base.utils.BuildUtils;
import com.tencent.mtt.external.wifi.core.WifiApInfo;
import com.tencent.mtt.external.wifi.core.WifiUtils;
import com.tencent.mtt.settings.AppPreferences;

import java.util.Calendar;

/**
 * Decides whether a heads-up may show. A scene id is a mask of the checks to run: 128 the system
 * can show heads-ups, 16 none is on screen, 4 none showed in this time slot today, 8 today's
 * shows are under the daily limit, 1 a named source is under its own limit, 64 the AP is not
 * excluded.
 */
public class HeadsUpRules {
    private static HeadsUpRules instance;

    public static synchronized HeadsUpRules getInstance() {
        if (instance == null) {
            instance = new HeadsUpRules();
        }
        return instance;
    }

    public static boolean isSameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** The four-hour slot of the local day that t falls in, 1 to 6. */
    public static int getTimeSlot(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(Calendar.HOUR_OF_DAY) / 4 + 1;
    }

    /** The sum of the "_"-separated counts; a part that is not a number counts 0. */
    public static int countShowTimes(String times) {
        int sum = 0;
        if (times != null) {
            for (String part : times.split("_")) {
                try {
                    sum += Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    // counts 0
                }
            }
        }
        return sum;
    }

    public int getDefaultShowLimit() {
        return AppPreferences.getInstance().getInt("key_wifi_headsup_show_count_limit_DEF", 3);
    }

    /** The bit of the first check of mask that fails, or -1 when all pass. */
    public int checkShowCondition(String fromName, int mask) {
        return checkShowCondition(fromName, mask, System.currentTimeMillis());
    }

    private int checkShowCondition(String fromName, int mask, long time) {
        AppPreferences prefs = AppPreferences.getInstance();
        if ((mask & 128) != 0 && !BuildUtils.canShowHeadsUp()) {
            return 128;
        }
        if ((mask & 16) != 0 && WifiHeadsUpManager.getInstance().isNotificationShowing) {
            return 16;
        }
        String times = isSameDay(prefs.getLong("key_last_show_wifi_headsup_time", 0), time)
                ? prefs.getString("key_wifi_headsup_show_times", "0_0_0_0_0_0") : "0_0_0_0_0_0";
        String[] slots = times.split("_");
        int slot = getTimeSlot(time);
        if ((mask & 4) != 0 && slots.length >= slot && countShowTimes(slots[slot - 1]) > 0) {
            return 4;
        }
        if ((mask & 8) != 0 && countShowTimes(times) >= getDefaultShowLimit()) {
            return 8;
        }
        if ((mask & 1) != 0 && !TextUtils.isEmpty(fromName) && !"DEF".equals(fromName)
                && prefs.getInt("key_wifi_headsup_show_count_" + fromName, 0)
                        >= prefs.getInt("key_wifi_headsup_show_count_limit_" + fromName, 2)) {
            return 1;
        }
        return -1;
    }

    private static boolean isApOffered(WifiApInfo ap, int mask) {
        return ap != null && !TextUtils.isEmpty(ap.mSsid) && !ap.mIsSavedWifi
                && ((mask & 64) == 0 || !WifiUtils.isExcluded(ap));
    }

    public boolean isApAllowed(WifiApInfo ap, int mask) {
        return isApOffered(ap, mask) && checkShowCondition(null, mask) == -1;
    }

    public boolean canShow(String fromName, WifiApInfo ap, long time, int mask) {
        return isApOffered(ap, mask) && checkShowCondition(fromName, mask, time) == -1;
    }
}
