// Counts the heads-ups of each source and keeps the report of the one on screen. The report server
// is not rebuilt here: upload() writes the report as one log line instead.

package com.tencent.mtt.external.wifi.push;

import android.util.Log;

import com.tencent.mtt.settings.AppPreferences;

public class HeadsUpNotifyManager {
    private static HeadsUpNotifyManager instance;
    private String recordFrom;
    private long recordShowTime;
    private int recordAction;

    public static synchronized HeadsUpNotifyManager getInstance() {
        if (instance == null) {
            instance = new HeadsUpNotifyManager();
        }
        return instance;
    }

    public void recordShow(String from, long time) {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setInt("key_wifi_headsup_show_count_" + from, prefs.getInt("key_wifi_headsup_show_count_" + from, 0) + 1);
        recordFrom = from;
        recordShowTime = time;
        recordAction = 0;
    }

    /** 1 timeout, 2 confirm, 3 cancel. */
    public void recordAction(int action) {
        recordAction = action;
    }

    public void upload() {
        if (recordFrom == null) {
            return;
        }
        Log.i("HeadsUpReport", "from=" + recordFrom + " showTime=" + recordShowTime + " action=" + recordAction);
        recordFrom = null;
    }
}
