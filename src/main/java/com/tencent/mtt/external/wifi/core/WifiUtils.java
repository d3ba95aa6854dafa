package com.tencent.mtt.external.wifi.core;

public class WifiUtils {
    /** The signal bucket of rssi, 0 (-100 dBm or weaker) to 4 (-55 dBm or stronger), spread evenly between. */
    public static int getSignalLevel(int rssi) {
        return Math.max(0, Math.min(4, (rssi + 100) * 4 / 45));
    }

    /** An AP in the lowest signal bucket is too weak to offer. */
    public static boolean isExcluded(WifiApInfo ap) {
        return getSignalLevel(ap.mLevel) == 0;
    }

    public static boolean isSpecialAp(WifiApInfo ap) {
        return (ap.mSdkFlag & 1) == 1;
    }
}
