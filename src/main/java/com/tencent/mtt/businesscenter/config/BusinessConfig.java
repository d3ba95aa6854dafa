package com.tencent.mtt.businesscenter.config;

import com.tencent.mtt.settings.AppPreferences;

public class BusinessConfig {
    /** The app's notification switch: on unless its setting is 0. */
    public static boolean isNotificationEnabled() {
        return AppPreferences.getInstance().getInt("key_notification_enabled", 1) != 0;
    }
}
