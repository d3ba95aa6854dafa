package com.tencent.mtt.external.wifi.core;

/** One access point of a scan, by SSID. */
public class WifiApInfo {
    public String mSsid;
    /** Signal in dBm. */
    public int mLevel;
    public boolean mHasCloudPassword;
    public boolean mIsSavedWifi;
    public int mSdkFlag;
}
