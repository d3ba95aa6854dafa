/*
 * Decides when to show a free Wi-Fi heads-up prompt. It falls back to a status-bar notification
 * and counts each outcome with StatManager. postShowMessage routes to tryShowHeadsUp on the main
 * thread. That method filters and ranks the engine's free APs, asks HeadsUpRules for permission,
 * shows the prompt, and records show counts in AppPreferences. The prompt's callbacks hand off to
 * showNotification, start a connection, or reset state. onStateChange then reports how a
 * connection started from the prompt ended. fromName (the requesting source, "DEF" by default) and
 * customTitle are shared between calls and are reset after use, so set them just before a show.
 */
package com.tencent.mtt.external.wifi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.notification.facade.HeadsUpCallback;
import com.tencent.mtt.base.notification.facade.HeadsUpService;
import com.tencent.mtt.base.res.ResourceHelper;
import com.tencent.mtt.base.stat.StatManager;
import com.tencent.mtt.base.utils.BuildUtils;
import com.tencent.mtt.browser.notification.NotificationHelper;
import com.tencent.mtt.businesscenter.config.BusinessConfig;
import com.tencent.mtt.external.wifi.core.WifiApInfo;
import com.tencent.mtt.external.wifi.core.WifiEngine;
import com.tencent.mtt.external.wifi.core.WifiUtils;
import com.tencent.mtt.external.wifi.core.connect.WifiConnectManager;
import com.tencent.mtt.external.wifi.inhost.WifiLaunchShortcutActivity;
import com.tencent.mtt.external.wifi.ui.WifiExamDialog;
import com.tencent.mtt.service.registry.ServiceRegistry;
import com.tencent.mtt.settings.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton that listens to WifiEngine and WifiConnectManager once registerListeners has run. Its
 * Handler callback turns message 0 into a heads-up attempt.
 */
public class WifiHeadsUpManager implements Handler.Callback, WifiEngine.WifiDataChangedListener,
        WifiEngine.WifiStateChangedListener, WifiEngine.ScanResultListener, WifiConnectManager.StateListener {
    /**
     * Ranks APs for the heads-up: APs with a cloud password come first, then higher signal level,
     * with nulls last.
     */
    class FreeWifiComparator implements Comparator<WifiApInfo> {
        public int compareAp(WifiApInfo a, WifiApInfo b) {
            if (a == b) {
                return 0;
            }
            if (a == null) {
                return 1;
            }
            if (b == null) {
                return -1;
            }
            if (a.mHasCloudPassword != b.mHasCloudPassword) {
                return a.mHasCloudPassword ? -1 : 1;
            }
            // Higher signal level sorts first: if a maps to level 3 and b to level 1, the result
            // is 1 - 3 = -2, so a comes before b.
            return WifiUtils.getSignalLevel(b.mLevel) - WifiUtils.getSignalLevel(a.mLevel);
        }

        @Override
        public int compare(WifiApInfo a, WifiApInfo b) {
            return compareAp(a, b);
        }
    }

    /**
     * Created lazily by getInstance without locking.
     */
    private static WifiHeadsUpManager instance = null;
    /**
     * SSID passed as the id to HeadsUpService.show; onStateChange uses it to dismiss the prompt.
     * The prompt callbacks clear it.
     */
    String currentSsid = null;
    /**
     * AP whose connection began from a confirmed prompt; onStateChange matches later connection
     * events to it by SSID.
     */
    WifiApInfo connectedAp = null;
    /**
     * Copy of fromName taken at confirm time, because fromName is reset to "DEF" right after. The
     * connection-result counters need the source.
     */
    private String connectedFromName = "DEF";
    /**
     * Source tag that selects per-source preference keys and counter suffixes. Every path that
     * ends a prompt sets it back to "DEF".
     */
    private String fromName = "DEF";
    /**
     * One-shot title override: showHeadsUp clears it on both its early return and after showing.
     * showNotification reads it but leaves it set.
     */
    private String customTitle = null;
    private Handler handler;
    /**
     * Set by event 4 for the tracked SSID; lets an event for a different SSID drop connectedAp.
     */
    boolean isConnecting = false;
    /**
     * True from a successful show call until a callback runs or event 2 arrives.
     */
    boolean isNotificationShowing = false;
    /**
     * Whether the status-bar notification should be kept up; checkAndShow refreshes it only while
     * this is true.
     */
    private boolean isShowing = false;
    /**
     * Makes registerListeners idempotent so each listener is added once.
     */
    private boolean listenersRegistered = false;
    private final int priority = 0;
    // Deadline for the next heads-up; -1 means no deadline
    private long suppressUntil = -1;
    WifiEngine wifiEngine = null;

    /**
     * The handler uses the main looper with this as its callback, so postShowMessage from any
     * thread runs tryShowHeadsUp on the main thread.
     */
    private WifiHeadsUpManager() {
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.wifiEngine = WifiEngine.getInstance();
        HeadsUpInit.init();
    }

    // Keeps six per-time-slot show counters joined by "_"
    private void updateShowTimes(long timestamp, boolean doPlus) {
        AppPreferences prefs = AppPreferences.getInstance();
        // The day comparison uses the last shown time, which defaults to 0 when nothing has been
        // shown yet.
        if (!HeadsUpRules.isSameDay(prefs.getLong("key_last_show_wifi_headsup_time", 0), timestamp)) {
            resetShowTimes();
            if (!doPlus) {
                return;
            }
        }
        String times = prefs.getString("key_wifi_headsup_show_times", "0_0_0_0_0_0");
        // A null or malformed stored value, such as one with five fields, is rewritten as all
        // zeros before indexing. This keeps times2[5] in bounds.
        if (times == null) {
            prefs.setString("key_wifi_headsup_show_times", "0_0_0_0_0_0");
            times = "0_0_0_0_0_0";
        }
        String[] times2 = times.split("_");
        if (times2.length != 6) {
            prefs.setString("key_wifi_headsup_show_times", "0_0_0_0_0_0");
            times2 = "0_0_0_0_0_0".split("_");
        }
        int index = HeadsUpRules.getTimeSlot(timestamp);
        if (doPlus) {
            if (index == 1) {
                prefs.setString("key_wifi_headsup_show_times", (Integer.valueOf(times2[0]).intValue() + 1) + "_" + times2[1] + "_" + times2[2] + "_" + times2[3] + "_" + times2[4] + "_" + times2[5]);
            } else if (index == 2) {
                prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + (Integer.valueOf(times2[1]).intValue() + 1) + "_" + times2[2] + "_" + times2[3] + "_" + times2[4] + "_" + times2[5]);
            } else if (index == 3) {
                prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + times2[1] + "_" + (Integer.valueOf(times2[2]).intValue() + 1) + "_" + times2[3] + "_" + times2[4] + "_" + times2[5]);
            } else if (index == 4) {
                prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + times2[1] + "_" + times2[2] + "_" + (Integer.valueOf(times2[3]).intValue() + 1) + "_" + times2[4] + "_" + times2[5]);
            } else if (index == 5) {
                prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + times2[1] + "_" + times2[2] + "_" + times2[3] + "_" + (Integer.valueOf(times2[4]).intValue() + 1) + "_" + times2[5]);
            } else if (index == 6) {
                prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + times2[1] + "_" + times2[2] + "_" + times2[3] + "_" + times2[4] + "_" + (Integer.valueOf(times2[5]).intValue() + 1));
            }
        } else if (index == 1) {
            if (Integer.valueOf(times2[0]).intValue() > 0) {
                prefs.setString("key_wifi_headsup_show_times", (Integer.valueOf(times2[0]).intValue() - 1) + "_" + times2[1] + "_" + times2[2] + "_" + times2[3] + "_" + times2[4] + "_" + times2[5]);
            }
        } else if (index == 2) {
            if (Integer.valueOf(times2[1]).intValue() > 0) {
                prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + (Integer.valueOf(times2[1]).intValue() - 1) + "_" + times2[2] + "_" + times2[3] + "_" + times2[4] + "_" + times2[5]);
            }
        } else if (index == 3) {
            if (Integer.valueOf(times2[2]).intValue() > 0) {
                prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + times2[1] + "_" + (Integer.valueOf(times2[2]).intValue() - 1) + "_" + times2[3] + "_" + times2[4] + "_" + times2[5]);
            }
        } else if (index == 4) {
            if (Integer.valueOf(times2[3]).intValue() > 0) {
                prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + times2[1] + "_" + times2[2] + "_" + (Integer.valueOf(times2[3]).intValue() - 1) + "_" + times2[4] + "_" + times2[5]);
            }
        } else if (index == 5) {
            if (Integer.valueOf(times2[4]).intValue() > 0) {
                prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + times2[1] + "_" + times2[2] + "_" + times2[3] + "_" + (Integer.valueOf(times2[4]).intValue() - 1) + "_" + times2[5]);
            }
        } else if (index == 6 && Integer.valueOf(times2[5]).intValue() > 0) {
            prefs.setString("key_wifi_headsup_show_times", times2[0] + "_" + times2[1] + "_" + times2[2] + "_" + times2[3] + "_" + times2[4] + "_" + (Integer.valueOf(times2[5]).intValue() - 1));
        }
    }

    /**
     * Not synchronized: two first calls on different threads could each build an instance.
     */
    public static WifiHeadsUpManager getInstance() {
        if (instance == null) {
            instance = new WifiHeadsUpManager();
        }
        return instance;
    }

    /**
     * Broadcast limited to the app's own package, carrying the SSID. It becomes the notification's
     * content intent.
     */
    private Intent createClickIntent(String ssid) {
        Intent intent = new Intent();
        intent.setPackage("com.tencent.mtt");
        intent.setAction("com.tencent.mtt.wifi.FREE_WIFI_NOTI_CLICK");
        intent.putExtra("ssid", ssid);
        return intent;
    }

    /**
     * Sent when the user swipes the notification away.
     */
    private Intent createDeleteIntent() {
        Intent intent = new Intent();
        intent.setPackage("com.tencent.mtt");
        intent.setAction("com.tencent.mtt.wifi.FREE_WIFI_NOTI_DEL");
        return intent;
    }

    /**
     * Only the two known URIs set data, and the wifiexam one also sets view 201. Any other uriStr
     * leaves the intent without data. ChannelID is fixed to "headsup" while channelId goes into
     * PosID.
     */
    protected Intent createLaunchIntent(String uriStr, String channelId) {
        Intent intent = new Intent();
        intent.setPackage("com.tencent.mtt");
        intent.setClass(ContextHolder.getAppContext(), WifiLaunchShortcutActivity.class);
        intent.putExtra("newApi", "1");
        intent.putExtra("entry", String.valueOf(5));
        intent.putExtra("loginType", 36);
        intent.putExtra("ChannelID", "headsup");
        intent.putExtra("PosID", channelId);
        if ("qb://freewifi".equals(uriStr)) {
            intent.setData(Uri.parse("qb://freewifi"));
        } else if ("qb://wifiexam".equals(uriStr)) {
            intent.setData(Uri.parse("qb://wifiexam"));
            intent.putExtra("set_view", 201);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onWifiDataChanged(HashSet<String> updateList, int eventType) {
    }

    @Override
    public void onFreeWifiListChanged(ArrayList<WifiApInfo> freeWifiList) {
    }

    /**
     * Every scan refreshes or removes the status-bar notification through checkAndShow.
     */
    @Override
    public void onScanResults(List<ScanResult> scanResults) {
        checkAndShow();
    }

    /**
     * The notification is removed only when the engine reports state 0 or 1.
     */
    @Override
    public void onWifiClosed() {
        int wifiState = WifiEngine.getInstance().getWifiState();
        if (wifiState == 0 || wifiState == 1) {
            dismissNotification();
        }
    }

    /**
     * Pipeline: gather free APs, rank them, drop unusable ones, find the first that HeadsUpRules
     * accepts, show it, then record counts. scenarioId is not read; the source is taken from
     * fromName.
     */
    @Override
    public void tryShowHeadsUp(int scenarioId) {
        if (!BuildUtils.canShowHeadsUp()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        List<WifiApInfo> freeWifiList = this.wifiEngine.getFreeWifiInfoList();
        // With nothing to offer, both the source and the suppression deadline are cleared.
        if (freeWifiList == null || freeWifiList.size() == 0) {
            this.fromName = "DEF";
            this.suppressUntil = -1;
            return;
        }
        // Counts every attempt that has candidates, overall and per source.
        StatManager.getInstance().count("AWNWF3_4");
        if (TextUtils.isEmpty(this.fromName) || "DEF".equals(this.fromName)) {
            StatManager.getInstance().count("AWNWF3_25_DEF");
        } else {
            StatManager.getInstance().count("AWNWF3_25_" + this.fromName);
        }
        // Sorting first means validList keeps the comparator order, so the loop below tries the
        // best-ranked AP first.
        Collections.sort(freeWifiList, new FreeWifiComparator());
        AppPreferences prefs = AppPreferences.getInstance();
        WifiApInfo apInfo = null;
        List<WifiApInfo> validList = new ArrayList<>();
        int size = freeWifiList.size();
        // Null APs and APs with an empty SSID are skipped, and excluded APs are dropped. A saved
        // network anywhere in the list ends the attempt at once.
        for (int i = 0; i < size; i++) {
            apInfo = freeWifiList.get(i);
            if (apInfo != null) {
                if (TextUtils.isEmpty(apInfo.mSsid)) {
                    apInfo = null;
                } else if (apInfo.mIsSavedWifi) {
                    // This early exit leaves fromName and suppressUntil unchanged, unlike the
                    // other exits.
                    return;
                } else {
                    if (!WifiUtils.isExcluded(apInfo)) {
                        validList.add(apInfo);
                    }
                }
            }
        }
        if (validList.size() == 0) {
            this.fromName = "DEF";
            this.suppressUntil = -1;
            return;
        }
        HeadsUpRules rules = HeadsUpRules.getInstance();
        boolean canShow = false;
        // A named source uses scene 213 and the default source uses 221 when asking the rules.
        int invokeSceneId = 221;
        if (!TextUtils.isEmpty(this.fromName) && !"DEF".equals(this.fromName)) {
            invokeSceneId = 213;
        }
        int validSize = validList.size();
        int i = 0;
        // The first AP that the rules accept is the one shown, and apInfo holds it after the
        // break. If none is accepted, canShow stays false.
        while (i < validSize) {
            apInfo = validList.get(i);
            canShow = rules.canShow(this.fromName, apInfo, currentTime, invokeSceneId);
            if (!canShow) {
                i++;
                continue;
            }
            // When a deadline from setSuppressDelay is set and has already passed, the accepted AP
            // is not shown. Example: deadline 13000 with the check at 13500 gives false.
            if (this.suppressUntil >= 0 && System.currentTimeMillis() >= this.suppressUntil) {
                canShow = false;
            }
            break;
        }
        // After showing, the method bumps the daily total, the per-source last time, and the
        // time-slot counter. It also stores the shared last-show time that updateShowTimes reads
        // for its day check.
        if (canShow) {
            showHeadsUp(apInfo);
            int dailyCount = AppPreferences.getInstance().getInt("key_wifi_date_headsup_show_count", 0) + 1;
            AppPreferences.getInstance().setInt("key_wifi_date_headsup_show_count", dailyCount);
            long lastShowTime = System.currentTimeMillis();
            if (!TextUtils.isEmpty(this.fromName) && !"DEF".equals(this.fromName)) {
                prefs.setLong("key_last_wifi_heads_up_show_time_" + this.fromName, lastShowTime);
            }
            // updateShowTimes runs before the last-show time is written, so its same-day check
            // compares against the previous show.
            updateShowTimes(currentTime, true);
            prefs.setLong("key_last_show_wifi_headsup_time", lastShowTime);
            // Counter fires only on exactly the 12th show of the stored daily total.
            if (dailyCount == 12) {
                StatManager.getInstance().count("AWNWF3_40_");
            }
            StatManager.getInstance().count("AWNWF5_5");
            if (!TextUtils.isEmpty(this.fromName) && !"DEF".equals(this.fromName)) {
                // The per-source limit defaults to 2. The counter fires when the stored per-source
                // count equals that limit.
                int sourceLimit = AppPreferences.getInstance().getInt("key_wifi_headsup_show_count_limit_" + this.fromName, 2);
                if (AppPreferences.getInstance().getInt("key_wifi_headsup_show_count_" + this.fromName, 0) == sourceLimit) {
                    StatManager.getInstance().count("AWNWF3_41_" + this.fromName);
                }
                StatManager.getInstance().count("AWNWF3_27_" + this.fromName);
            } else {
                // The default source compares the total HeadsUpRules.countShowTimes derives from
                // the slot string against the rules' default limit.
                int showTimesCount = HeadsUpRules.countShowTimes(AppPreferences.getInstance().getString("key_wifi_headsup_show_times", "0_0_0_0_0_0"));
                if (showTimesCount == HeadsUpRules.getInstance().getDefaultShowLimit()) {
                    StatManager.getInstance().count("AWNWF3_41_DEF");
                }
                StatManager.getInstance().count("AWNWF3_27_DEF");
            }
            if (WifiUtils.isSpecialAp(apInfo)) {
                StatManager.getInstance().count("AWNWF7_34");
            }
        } else {
            // A rejected attempt drops the source.
            this.fromName = "DEF";
        }
        // Any attempt that gets this far clears the deadline, so a delay applies to one attempt
        // only.
        this.suppressUntil = -1;
    }

    /**
     * A negative delay means 3000 ms. Example: a call at time 10000 with -1 sets the deadline to
     * 13000.
     */
    public void setSuppressDelay(long delayMillis) {
        if (delayMillis < 0) {
            this.suppressUntil = System.currentTimeMillis() + 3000;
        } else {
            this.suppressUntil = System.currentTimeMillis() + delayMillis;
        }
    }

    /**
     * The title is customTitle when set, otherwise resource text plus the SSID. The prompt has
     * buttons and an 8000 ms timeout. Each callback clears isNotificationShowing and currentSsid
     * and records its action before doing its own work.
     */
    public void showHeadsUp(final WifiApInfo apInfo) {
        if (apInfo == null || TextUtils.isEmpty(apInfo.mSsid)) {
            this.customTitle = null;
            return;
        }
        this.currentSsid = apInfo.mSsid;
        final long showTime = System.currentTimeMillis();
        String notifyTitle = TextUtils.isEmpty(this.customTitle) ? ResourceHelper.getText(2131361887) + this.currentSsid : this.customTitle;
        ServiceRegistry.getInstance().getService(HeadsUpService.class).show(this.currentSsid, notifyTitle, ResourceHelper.getString(2131361986), new HeadsUpCallback() {
            // A timeout with notifications supported falls back to the persistent status-bar
            // notification for the same AP.
            public void onTimeout(String data) {
                isNotificationShowing = false;
                currentSsid = null;
                fromName = "DEF";
                HeadsUpNotifyManager.getInstance().recordAction(1);
                HeadsUpNotifyManager.getInstance().upload();
                if (isSupported()) {
                    StatManager.getInstance().count("AWNWF5_31");
                    showNotification(apInfo);
                }
            }

            // data is the id given to show, here the SSID; the system notification with that tag
            // and id 0 is cancelled.
            public void onCancel(String data) {
                isNotificationShowing = false;
                currentSsid = null;
                HeadsUpNotifyManager.getInstance().recordAction(3);
                HeadsUpNotifyManager.getInstance().upload();
                ((NotificationManager) ContextHolder.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(data, 0);
                StatManager.getInstance().count("AWNWF5_7");
                if (TextUtils.isEmpty(fromName) || "DEF".equals(fromName)) {
                    StatManager.getInstance().count("AWNWF3_29_DEF");
                } else {
                    StatManager.getInstance().count("AWNWF3_29_" + fromName);
                }
                fromName = "DEF";
            }

            // A confirm decrements the per-source, daily, and time-slot show counts, each floored
            // at zero. It then cancels the tagged notification, connects, remembers the AP and
            // source for onStateChange, and opens the free Wi-Fi page. With the default source the
            // per-source key ends in "DEF".
            public void onConfirm(String data) {
                isNotificationShowing = false;
                currentSsid = null;
                HeadsUpNotifyManager.getInstance().recordAction(2);
                HeadsUpNotifyManager.getInstance().upload();
                StatManager.getInstance().count("AWNWF5_6");
                long confirmTime = System.currentTimeMillis();
                // "HH" gives a two-digit 24-hour value in the default time zone, for example "09"
                // at 9:05.
                String hourString = new SimpleDateFormat("HH").format(new Date(confirmTime));
                StatManager.getInstance().count("AWNWF5_42_" + hourString);
                if (TextUtils.isEmpty(fromName) || "DEF".equals(fromName)) {
                    StatManager.getInstance().count("AWNWF3_28_DEF");
                } else {
                    StatManager.getInstance().count("AWNWF3_28_" + fromName);
                }
                if (WifiUtils.isSpecialAp(apInfo)) {
                    StatManager.getInstance().count("AWNWF7_35");
                }
                int showCount = AppPreferences.getInstance().getInt("key_wifi_headsup_show_count_" + fromName, 0);
                if (showCount > 0) {
                    AppPreferences.getInstance().setInt("key_wifi_headsup_show_count_" + fromName, showCount - 1);
                }
                int showTimes = AppPreferences.getInstance().getInt("key_wifi_date_headsup_show_count", 0);
                if (showTimes > 0) {
                    AppPreferences.getInstance().setInt("key_wifi_date_headsup_show_count", showTimes - 1);
                }
                updateShowTimes(confirmTime, false);
                Context context = ContextHolder.getAppContext();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(data, 0);
                wifiEngine.connect(apInfo, false);
                connectedAp = apInfo;
                connectedFromName = fromName;
                if (AppPreferences.getInstance().getInt("key_wifi_heads_up_jmp", 0) > 0 && (apInfo.mSdkFlag & 1) == 1) {
                }
                // A failed launch is ignored; the connection already started on the line before.
                try {
                    context.startActivity(createLaunchIntent("qb://freewifi", "20"));
                } catch (Exception e) {
                }
                AppPreferences.getInstance().setString("key_last_wifi_heads_up_from_name", fromName);
                fromName = "DEF";
            }
        }, HeadsUpService.Mode.BUTTONS, 8000);
        // These run after show returns, so they overwrite any state a callback set synchronously
        // during show.
        this.isNotificationShowing = true;
        this.customTitle = null;
        HeadsUpNotifyManager.getInstance().recordShow(this.fromName, showTime);
        String hourString = new SimpleDateFormat("HH").format(new Date(showTime));
        StatManager.getInstance().count("AWNWF5_41_" + hourString);
    }

    /**
     * Must be set before the show attempt it should be credited to, because every attempt path
     * resets it.
     */
    public void setFromName(String from) {
        this.fromName = from;
    }

    /**
     * Keeps APs that HeadsUpRules.isApAllowed accepts for 81 and returns the one with the largest
     * raw mLevel. A tie keeps the earlier AP. A null or empty list, or no allowed AP, gives null.
     */
    public WifiApInfo pickBestAp(List<WifiApInfo> apList) {
        WifiApInfo result = null;
        if (apList != null) {
            List<WifiApInfo> resultList = new ArrayList<>();
            for (WifiApInfo ap : apList) {
                if (ap != null && HeadsUpRules.getInstance().isApAllowed(ap, 81)) {
                    resultList.add(ap);
                }
            }
            for (WifiApInfo ap : resultList) {
                if (result == null || ap.mLevel > result.mLevel) {
                    result = ap;
                }
            }
        }
        return result;
    }

    /**
     * Uses fixed id 82, so each call replaces the previous notification. isShowing is set so later
     * scans keep it refreshed. If the icon fails to decode, the notification has no large icon
     * instead of failing.
     */
    public void showNotification(WifiApInfo apInfo) {
        Bitmap largeIcon;
        if (apInfo != null && !TextUtils.isEmpty(apInfo.mSsid)) {
            this.isShowing = true;
            Context context = ContextHolder.getAppContext();
            int iconSize = context.getResources().getDimensionPixelSize(2131297320);
            Bitmap decodedIcon = null;
            try {
                decodedIcon = BitmapFactory.decodeResource(context.getResources(), 2130837604);
            } catch (Exception e) {
            }
            if (decodedIcon != null) {
                largeIcon = Bitmap.createScaledBitmap(decodedIcon, iconSize, iconSize, true);
            } else {
                largeIcon = null;
            }
            String description = TextUtils.isEmpty(this.customTitle) ? ResourceHelper.getText(2131361887) + apInfo.mSsid : this.customTitle;
            // With FLAG_UPDATE_CURRENT, a reused request code 0 picks up the new SSID extra.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, createClickIntent(apInfo.mSsid), PendingIntent.FLAG_UPDATE_CURRENT);
            // This shares request code 0 with the content intent but has a different action, so
            // the two PendingIntents stay distinct.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, createDeleteIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = NotificationHelper.buildNotification(null, 2130837609, largeIcon, description, description, ResourceHelper.getString(2131361988), contentIntent, false, false, null, deleteIntent, null, null);
            // FLAG_AUTO_CANCEL removes the notification when it is tapped.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            // NotificationHelper posts n under id 82, the same id dismissNotification cancels.
            NotificationHelper.showNotification(context, n, 82);
        }
    }

    public void setCustomTitle(String title) {
        this.customTitle = title;
    }

    /**
     * A tip is enabled unless its stored value is exactly "0". A missing or empty value counts as
     * enabled.
     */
    public boolean isExtTipEnabled(int index) {
        String data = AppPreferences.getInstance().getString("key_wifi_heads_up_ext_tip_btn_" + index, "");
        return TextUtils.isEmpty(data) || !"0".equals(data);
    }

    /**
     * Must run once for scan and connection events to reach this object; repeat calls do nothing.
     */
    public void registerListeners() {
        if (!this.listenersRegistered) {
            this.listenersRegistered = true;
            this.wifiEngine.addWifiDataChangedListener(this);
            this.wifiEngine.addWifiStateChangedListener(this);
            this.wifiEngine.addScanResultListener(this);
            WifiConnectManager.getInstance().addStateListener(this);
        }
    }

    /**
     * A stored value with three "_" parts and non-empty second and third parts supplies the button
     * texts. For example, "1_Go_Later" gives "Go" and "Later". Otherwise each type uses resource
     * defaults. Each type applies its own gates, and an unknown type leaves the listener null and
     * returns false. A successful show stores both the shared and the per-type show time.
     */
    public boolean showExtTip(int showType) {
        AppPreferences prefs = AppPreferences.getInstance();
        if (!isExtTipEnabled(showType)) {
            return false;
        }
        String data = prefs.getString("key_wifi_heads_up_ext_tip_btn_" + showType, "");
        String positiveText = "";
        String negativeText = "";
        boolean isDefault = true;
        if (!TextUtils.isEmpty(data)) {
            String[] btnNamesArray = data.split("_");
            if (btnNamesArray.length == 3 && !TextUtils.isEmpty(btnNamesArray[1]) && !TextUtils.isEmpty(btnNamesArray[2])) {
                positiveText = btnNamesArray[1];
                negativeText = btnNamesArray[2];
                isDefault = false;
            }
        }
        HeadsUpCallback listener = null;
        switch (showType) {
            case 1:
                long currentTime = System.currentTimeMillis();
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(currentTime);
                // The hour is local time. Type 1 shows only from 11:00 to 12:59 or from 18:00 to
                // 20:59, and at most once per day.
                int hour = now.get(Calendar.HOUR_OF_DAY);
                if (!((hour >= 11 && hour < 13) || (hour >= 18 && hour < 21))) {
                    return false;
                }
                StatManager.getInstance().count("AWNWF3_52");
                long lastShowTime = prefs.getLong("key_wifi_heads_up_ext_show_time_1", 0);
                boolean inSameDay = HeadsUpRules.isSameDay(lastShowTime, currentTime);
                if (inSameDay) {
                    return false;
                }
                StatManager.getInstance().count("AWNWF3_54");
                // checkShowCondition returns -1 when the tip may show. Otherwise it returns a
                // reason code; codes 16 and 4 each skip one of the two counters.
                int reason = HeadsUpRules.getInstance().checkShowCondition(null, 148);
                if (reason != -1) {
                    if (reason != 16) {
                        StatManager.getInstance().count("AWNWF3_55");
                    }
                    if (reason != 4) {
                        StatManager.getInstance().count("AWNWF3_53");
                    }
                    return false;
                }
                if (isDefault) {
                    positiveText = ResourceHelper.getString(2131361989);
                    negativeText = ResourceHelper.getString(2131361872);
                }
                listener = new HeadsUpCallback() {
                    public void onTimeout(String data) {
                    }

                    public void onCancel(String data) {
                        StatManager.getInstance().count("AWNWF3_57");
                    }

                    public void onConfirm(String data) {
                        StatManager.getInstance().count("AWNWF3_58");
                        try {
                            ContextHolder.getAppContext().startActivity(createLaunchIntent("qb://freewifi", "20"));
                        } catch (Exception e) {
                        }
                    }
                };
                break;
            case 2:
                // Type 2 shows at most once per day, only from 8:00 to 19:59, and only if scene
                // 144 passes.
                long lastShowTime3 = prefs.getLong("key_wifi_heads_up_ext_show_time_2", 0);
                long currentTime2 = System.currentTimeMillis();
                boolean inSameDay3 = HeadsUpRules.isSameDay(lastShowTime3, currentTime2);
                if (inSameDay3) {
                    return false;
                }
                StatManager.getInstance().count("AWNWF3_66");
                Calendar timeRightNow = Calendar.getInstance();
                timeRightNow.setTimeInMillis(currentTime2);
                int hourRightNow = timeRightNow.get(Calendar.HOUR_OF_DAY);
                if (hourRightNow >= 8 && hourRightNow < 20) {
                    StatManager.getInstance().count("AWNWF3_64");
                    int reason3 = HeadsUpRules.getInstance().checkShowCondition(null, 144);
                    if (reason3 != -1) {
                        if (reason3 != 16) {
                            StatManager.getInstance().count("AWNWF3_67");
                        }
                        return false;
                    }
                    if (isDefault) {
                        positiveText = ResourceHelper.getString(2131361990);
                        negativeText = ResourceHelper.getString(2131361873);
                    }
                    listener = new HeadsUpCallback() {
                        public void onTimeout(String data) {
                        }

                        public void onCancel(String data) {
                            StatManager.getInstance().count("AWNWF3_69");
                        }

                        public void onConfirm(String data) {
                            StatManager.getInstance().count("AWNWF3_70");
                            WifiExamDialog dlg = WifiExamDialog.getInstance();
                            if (dlg != null && dlg.getCurrentState() != 11) {
                                dlg.dismiss();
                            }
                            try {
                                ContextHolder.getAppContext().startActivity(createLaunchIntent("qb://wifiexam", "20"));
                            } catch (Exception e) {
                            }
                        }
                    };
                    break;
                } else {
                    return false;
                }
            case 3:
                // Type 3 has the once-per-day gate and the scene check but no hour window.
                boolean inSameDay4 = HeadsUpRules.isSameDay(prefs.getLong("key_wifi_heads_up_ext_show_time_3", 0), System.currentTimeMillis());
                if (inSameDay4) {
                    return false;
                }
                StatManager.getInstance().count("AWNWF3_72");
                int reason5 = HeadsUpRules.getInstance().checkShowCondition(null, 144);
                if (reason5 != -1) {
                    if (reason5 != 16) {
                        StatManager.getInstance().count("AWNWF3_73");
                    }
                    return false;
                }
                if (isDefault) {
                    positiveText = ResourceHelper.getString(2131361991);
                    negativeText = ResourceHelper.getString(2131361873);
                }
                listener = new HeadsUpCallback() {
                    public void onTimeout(String data) {
                    }

                    public void onCancel(String data) {
                        StatManager.getInstance().count("AWNWF3_75");
                    }

                    public void onConfirm(String data) {
                        StatManager.getInstance().count("AWNWF3_76");
                        WifiExamDialog dlg = WifiExamDialog.getInstance();
                        if (dlg != null && dlg.getCurrentState() != 11) {
                            dlg.dismiss();
                        }
                        try {
                            ContextHolder.getAppContext().startActivity(createLaunchIntent("qb://wifiexam", "20"));
                        } catch (Exception e) {
                        }
                    }
                };
                break;
            case 4:
                // Type 4 checks only the scene condition, with no daily or hour limit here.
                int reason6 = HeadsUpRules.getInstance().checkShowCondition(null, 144);
                if (reason6 != -1) {
                    if (reason6 != 16) {
                        StatManager.getInstance().count("AWNWF3_80");
                    }
                    return false;
                }
                if (isDefault) {
                    positiveText = ResourceHelper.getString(2131361992);
                    negativeText = ResourceHelper.getString(2131361874);
                }
                listener = new HeadsUpCallback() {
                    public void onTimeout(String data) {
                    }

                    public void onCancel(String data) {
                        StatManager.getInstance().count("AWNWF3_82");
                    }

                    public void onConfirm(String data) {
                        StatManager.getInstance().count("AWNWF3_83");
                        try {
                            ContextHolder.getAppContext().startActivity(createLaunchIntent("qb://freewifi", "20"));
                        } catch (Exception e) {
                        }
                    }
                };
                break;
        }
        // This also blocks type 1 to 4 when a custom button text would be empty, though the parse
        // above already rejects empty parts.
        if (TextUtils.isEmpty(positiveText) || TextUtils.isEmpty(negativeText) || listener == null) {
            return false;
        }
        HeadsUpService service = ServiceRegistry.getInstance().getService(HeadsUpService.class);
        if (service == null) {
            return false;
        }
        long pushTimestamp = System.currentTimeMillis();
        // The prompt reuses currentSsid as its id, whatever value that field holds at this point.
        service.show(this.currentSsid, positiveText, negativeText, listener, HeadsUpService.Mode.BUTTONS, 8000);
        switch (showType) {
            case 1:
                StatManager.getInstance().count("AWNWF3_56");
                break;
            case 2:
                StatManager.getInstance().count("AWNWF3_68");
                break;
            case 3:
                StatManager.getInstance().count("AWNWF3_74");
                break;
            case 4:
                StatManager.getInstance().count("AWNWF3_81");
                break;
        }
        // Writing the shared last-show time makes updateShowTimes treat this day as already
        // started.
        prefs.setLong("key_last_show_wifi_headsup_time", pushTimestamp);
        prefs.setLong("key_wifi_heads_up_ext_show_time_" + showType, pushTimestamp);
        return true;
    }

    /**
     * Requires API 14 or higher and notifications enabled in the business config.
     */
    public boolean isSupported() {
        return BuildUtils.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && BusinessConfig.isNotificationEnabled();
    }

    /**
     * When isShowing is false, the notification is cancelled again. When it is true and supported,
     * the notification is redrawn for the best AP or removed if none qualifies. When it is true
     * but not supported, nothing happens.
     */
    public void checkAndShow() {
        if (!this.isShowing) {
            dismissNotification();
        } else if (isSupported()) {
            List<WifiApInfo> freeWifiList = this.wifiEngine.getFreeWifiInfoList();
            if (freeWifiList == null) {
                dismissNotification();
                return;
            }
            WifiApInfo apInfo = pickBestAp(freeWifiList);
            if (apInfo == null) {
                dismissNotification();
            } else {
                showNotification(apInfo);
            }
        }
    }

    /**
     * Message 0 is handled by handleMessage on the main looper.
     */
    public void postShowMessage() {
        this.handler.sendEmptyMessage(0);
    }

    /**
     * Clearing isShowing stops onScanResults from reposting the notification.
     */
    public void dismissNotification() {
        this.isShowing = false;
        NotificationHelper.cancelNotification(ContextHolder.getAppContext(), 82);
    }

    /**
     * Resets the six time-slot counters to zero in one write.
     */
    public void resetShowTimes() {
        AppPreferences.getInstance().setString("key_wifi_headsup_show_times", "0_0_0_0_0_0");
    }

    /**
     * Only message 0 is consumed, and it runs a heads-up attempt with scenario -1.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                tryShowHeadsUp(-1);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onStateChange(WifiConnectManager.ConnectState ev) {
        int event = ev.getState();
        if (this.isNotificationShowing && event == 2) {
            ServiceRegistry.getInstance().getService(HeadsUpService.class).dismiss(this.currentSsid);
            this.isNotificationShowing = false;
        }
        // The local copy keeps the AP for the isSpecialAp check after the field is cleared below.
        WifiApInfo connectedAp = this.connectedAp;
        if (connectedAp != null && TextUtils.equals(ev.getSsid(), connectedAp.mSsid)) {
            switch (event) {
                case 2:
                    this.connectedAp = null;
                    StatManager.getInstance().count("AWNWF4_22");
                    if (WifiUtils.isSpecialAp(connectedAp)) {
                        StatManager.getInstance().count("AWNWF7_36");
                    }
                    if (TextUtils.isEmpty(this.connectedFromName) || "DEF".equals(this.connectedFromName)) {
                        StatManager.getInstance().count("AWNWF3_30_DEF");
                    } else {
                        StatManager.getInstance().count("AWNWF3_30_" + this.connectedFromName);
                    }
                    this.isConnecting = false;
                    return;
                case 3:
                    StatManager.getInstance().count("AWNWF4_23");
                    this.connectedAp = null;
                    this.isConnecting = false;
                    return;
                case 4:
                    this.isConnecting = true;
                    return;
                default:
                    return;
            }
        } else if (connectedAp != null && !TextUtils.equals(ev.getSsid(), connectedAp.mSsid) && this.isConnecting) {
            StatManager.getInstance().count("AWNWF4_23");
            this.connectedAp = null;
            this.isConnecting = false;
        }
    }
}
