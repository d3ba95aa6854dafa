/*
 * Turns system network-state broadcasts into ConnectState events for its listeners. The singleton
 * registers one receiver on the application context when it is first requested. For each broadcast
 * it maps the detailed state to a code, attaches the SSID of the current connection and hands the
 * same event to every listener added so far.
 */
package com.tencent.mtt.external.wifi.core.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.external.wifi.core.WifiEngine;

import java.util.ArrayList;
import java.util.List;

/** Reports the steps of Wi-Fi connections: 4 connecting, 2 connected, 3 failed. */
public class WifiConnectManager {
    public interface StateListener {
        void onStateChange(ConnectState state);
    }

    public static class ConnectState {
        private final int state;
        private final String ssid;

        public ConnectState(int state, String ssid) {
            this.state = state;
            this.ssid = ssid;
        }

        public int getState() {
            return state;
        }

        public String getSsid() {
            return ssid;
        }
    }

    private static WifiConnectManager instance;
    private final List<StateListener> listeners = new ArrayList<>();

    public static synchronized WifiConnectManager getInstance() {
        if (instance == null) {
            instance = new WifiConnectManager();
        }
        return instance;
    }

    private WifiConnectManager() {
        // Final so the anonymous receiver can use it to reach WifiManager.
        final Context context = ContextHolder.getAppContext();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info == null) {
                    return;
                }
                int state;
                // Only these states produce an event; every other detailed state, such as
                // DISCONNECTED or IDLE, returns without one.
                switch (info.getDetailedState()) {
                    case CONNECTING:
                    case AUTHENTICATING:
                    case OBTAINING_IPADDR:
                        state = 4;
                        break;
                    case CONNECTED:
                        state = 2;
                        break;
                    case FAILED:
                        state = 3;
                        break;
                    default:
                        return;
                }
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // The SSID comes from WifiManager's current connection rather than from the
                // broadcast and is unquoted, so "\"Cafe\"" arrives as Cafe.
                ConnectState event = new ConnectState(state, WifiEngine.unquote(wifiManager.getConnectionInfo().getSSID()));
                // A copy is iterated so a listener may add listeners during the callback without
                // breaking the loop.
                for (StateListener l : new ArrayList<>(listeners)) {
                    l.onStateChange(event);
                }
            }
        }, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public void addStateListener(StateListener l) {
        // Listeners are never removed, and a listener added twice is called twice.
        listeners.add(l);
    }
}
