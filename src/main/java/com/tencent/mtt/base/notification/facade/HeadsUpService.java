package com.tencent.mtt.base.notification.facade;

/** Shows heads-up notifications, one for each data key, and reports how they were answered. */
public interface HeadsUpService {
    enum Mode {
        BUTTONS
    }

    void show(String data, String title, String text, HeadsUpCallback callback, Mode mode, int durationMs);

    void dismiss(String data);
}
