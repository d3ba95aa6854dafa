/*
 * Shows the SSID and signal bucket of the current Wi-Fi connection in a dialog, filled in once
 * after the dialog starts. A static field exposes the dialog while it is started. The state moves
 * from 11 to 12 when the result text is set.
 */
package com.tencent.mtt.external.wifi.ui;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.mtt.R;
import com.tencent.mtt.external.wifi.core.WifiEngine;
import com.tencent.mtt.external.wifi.core.WifiUtils;

/** Examines the Wi-Fi the phone is on: its SSID and signal level. */
public class WifiExamDialog extends Dialog {
    private static final int STATE_EXAMINING = 11;
    private static final int STATE_DONE = 12;
    private static WifiExamDialog instance;
    private final TextView textView;
    private int state = STATE_EXAMINING;

    public WifiExamDialog(Context context) {
        super(context);
        setTitle(R.string.wifi_exam_title);
        textView = new TextView(context);
        textView.setText(R.string.wifi_exam_running);
        setContentView(textView);
    }

    /** The exam dialog on screen, null when none is. */
    public static WifiExamDialog getInstance() {
        return instance;
    }

    public int getCurrentState() {
        return state;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart and cleared in onStop only if this dialog is still the one held, so a
        // newer dialog started in between stays reachable through getInstance.
        instance = this;
        // Posted so the text is filled after onStart returns; both steps run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WifiInfo info = ((WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                // For example, an RSSI of -70 shows level (-70 + 100) * 4 / 45 = 2.
                textView.setText(getContext().getString(R.string.wifi_exam_result,
                        WifiEngine.unquote(info.getSSID()), WifiUtils.getSignalLevel(info.getRssi())));
                state = STATE_DONE;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (instance == this) {
            instance = null;
        }
    }
}
