// Keeps the free (open) APs of the last Wi-Fi scan and tells its listeners about scans and Wi-Fi
// state. The cloud service that marks APs with a known password (mHasCloudPassword) or as special
// (mSdkFlag) is not rebuilt here: those marks stay unset.

package com.tencent.mtt.external.wifi.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.tencent.mtt.ContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WifiEngine {
    public interface WifiDataChangedListener {
        void onWifiDataChanged(HashSet<String> updateList, int eventType);

        /**
         * Each listener receives a copy made for it alone after each scan.
         */
        void onFreeWifiListChanged(ArrayList<WifiApInfo> freeList);
    }

    public interface WifiStateChangedListener {
        void onWifiClosed();

        /**
         * Called with scenario 0 after a scan that leaves Wi-Fi on, no network joined and at least
         * one free AP.
         */
        void tryShowHeadsUp(int scenarioId);
    }

    public interface ScanResultListener {
        void onScanResults(List<ScanResult> results);
    }

    private static WifiEngine instance;
    private final WifiManager wifiManager;
    private final List<WifiDataChangedListener> dataListeners = new ArrayList<>();
    private final List<WifiStateChangedListener> stateListeners = new ArrayList<>();
    private final List<ScanResultListener> scanListeners = new ArrayList<>();
    /**
     * Replaced with a new list on each scan and never changed in place, so copies handed out
     * earlier stay as they were.
     */
    private ArrayList<WifiApInfo> freeList = new ArrayList<>();

    /**
     * Created on the first call, which must come after ContextHolder holds the application
     * context.
     */
    public static synchronized WifiEngine getInstance() {
        if (instance == null) {
            instance = new WifiEngine();
        }
        return instance;
    }

    private WifiEngine() {
        Context context = ContextHolder.getAppContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // One receiver on the application context serves both actions; anything that is not a scan
        // result is read as a Wi-Fi state change.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    onScanResultsAvailable();
                } else {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    // Enabling, enabled and unknown states are ignored; only a turn-off reaches
                    // the listeners.
                    if (state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED) {
                        // Iterating a copy lets a listener add listeners during its callback
                        // without a ConcurrentModificationException.
                        for (WifiStateChangedListener l : new ArrayList<>(stateListeners)) {
                            l.onWifiClosed();
                        }
                    }
                }
            }
        }, filter);
    }

    /**
     * Keeps one entry per open SSID in first-seen order, with the strongest level among its
     * BSSIDs; for example, open results Cafe at -80 and Cafe at -60 give one Cafe at -60.
     */
    private void onScanResultsAvailable() {
        List<ScanResult> results = wifiManager.getScanResults();
        Map<String, Integer> saved = configuredNetworks();
        Map<String, WifiApInfo> free = new LinkedHashMap<>();
        for (ScanResult r : results) {
            // Hidden networks (empty SSID) and any AP whose capabilities name a security scheme
            // are left out.
            if (r.SSID == null || r.SSID.isEmpty() || !isOpen(r.capabilities)) {
                continue;
            }
            WifiApInfo ap = free.get(r.SSID);
            if (ap == null) {
                ap = new WifiApInfo();
                ap.mSsid = r.SSID;
                ap.mLevel = r.level;
                // Saved status is judged by name only, against the unquoted configured SSIDs.
                ap.mIsSavedWifi = saved.containsKey(r.SSID);
                free.put(r.SSID, ap);
            } else if (r.level > ap.mLevel) {
                ap.mLevel = r.level;
            }
        }
        freeList = new ArrayList<>(free.values());
        for (ScanResultListener l : new ArrayList<>(scanListeners)) {
            // Scan listeners get the raw results, secured and hidden APs included.
            l.onScanResults(results);
        }
        for (WifiDataChangedListener l : new ArrayList<>(dataListeners)) {
            l.onFreeWifiListChanged(getFreeWifiInfoList());
        }
        // getNetworkId is -1 while the phone is not on any configured network.
        if (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() == -1 && !freeList.isEmpty()) {
            for (WifiStateChangedListener l : new ArrayList<>(stateListeners)) {
                l.tryShowHeadsUp(0);
            }
        }
    }

    /** The ids of the configured networks, by SSID. */
    private Map<String, Integer> configuredNetworks() {
        Map<String, Integer> ids = new HashMap<>();
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        // getConfiguredNetworks can return null, which gives an empty map; of two configurations
        // with one SSID, the later id wins.
        if (configured != null) {
            for (WifiConfiguration c : configured) {
                // Configured SSIDs carry quotes and scan SSIDs do not, so unquoting lets the two
                // match.
                ids.put(unquote(c.SSID), c.networkId);
            }
        }
        return ids;
    }

    /**
     * A null capabilities string counts as open; "[WPA2-PSK-CCMP][ESS]" contains PSK and is
     * secured, while "[ESS]" alone is open.
     */
    private static boolean isOpen(String capabilities) {
        if (capabilities == null) {
            return true;
        }
        for (String secured : new String[] {"WEP", "PSK", "EAP", "SAE"}) {
            if (capabilities.contains(secured)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strips one pair of surrounding quotes, so "\"Cafe\"" gives Cafe; a lone quote character, an
     * unquoted name or null comes back unchanged.
     */
    public static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public void addWifiDataChangedListener(WifiDataChangedListener l) {
        dataListeners.add(l);
    }

    public void addWifiStateChangedListener(WifiStateChangedListener l) {
        stateListeners.add(l);
    }

    public void addScanResultListener(ScanResultListener l) {
        scanListeners.add(l);
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    /** A new list on each call, so that callers may sort it. */
    public ArrayList<WifiApInfo> getFreeWifiInfoList() {
        return new ArrayList<>(freeList);
    }

    /** Joins the open network of ap, adding its configuration when it has none yet. */
    public void connect(WifiApInfo ap, boolean disableOthers) {
        // An existing configuration for the SSID is reused, so a saved network keeps its settings.
        Integer networkId = configuredNetworks().get(ap.mSsid);
        if (networkId == null) {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects a quoted SSID, and KeyMgmt.NONE marks the network as open.
            config.SSID = "\"" + ap.mSsid + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = wifiManager.addNetwork(config);
        }
        // With disableOthers true, the system also disables every other configured network.
        wifiManager.enableNetwork(networkId, disableOthers);
        wifiManager.reconnect();
    }
}
