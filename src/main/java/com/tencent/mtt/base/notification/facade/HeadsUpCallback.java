/*
 * Each method receives the data key of the heads-up it answers.
 */
package com.tencent.mtt.base.notification.facade;

public interface HeadsUpCallback {
    void onTimeout(String data);

    void onCancel(String data);

    void onConfirm(String data);
}
