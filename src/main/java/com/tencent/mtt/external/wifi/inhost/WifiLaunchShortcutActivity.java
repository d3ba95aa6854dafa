/*
 * Chooses its screen from the intent's data URI. It either shows the exam dialog over this
 * activity until the dialog is dismissed, or lists the free SSIDs from the last scan.
 */
package com.tencent.mtt.external.wifi.inhost;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tencent.mtt.external.wifi.core.WifiApInfo;
import com.tencent.mtt.external.wifi.core.WifiEngine;
import com.tencent.mtt.external.wifi.ui.WifiExamDialog;

import java.util.ArrayList;
import java.util.List;

/** Opens qb://freewifi as the list of free Wi-Fi, and qb://wifiexam as the Wi-Fi exam. */
public class WifiLaunchShortcutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other URI, or none, falls through to the list.
        if (getIntent().getData() != null && "qb://wifiexam".equals(getIntent().getData().toString())) {
            WifiExamDialog dialog = new WifiExamDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Finishing on dismiss leaves no empty activity behind the closed dialog.
                    finish();
                }
            });
            dialog.show();
            return;
        }
        // The list is read once here, so it does not refresh on later scans and is empty when no
        // scan has finished yet.
        List<String> ssids = new ArrayList<>();
        for (WifiApInfo ap : WifiEngine.getInstance().getFreeWifiInfoList()) {
            ssids.add(ap.mSsid);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ssids));
        setContentView(list);
    }
}
