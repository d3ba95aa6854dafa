/*
 * Turns show calls into system notifications on a high-importance channel and routes each outcome
 * back to the caller's callback. The callbacks and timeouts maps are keyed by data. Every way out
 * goes through remove, which cancels the timer and the notification and takes the callback out: a
 * button broadcast, the timeout or dismiss. Whichever path gets there first takes the callback,
 * and later ones find null. The receiver and the timeouts run on the main thread and the maps have
 * no locking, so show and dismiss belong on that thread too.
 */
package com.tencent.mtt.base.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.notification.facade.HeadsUpCallback;
import com.tencent.mtt.base.notification.facade.HeadsUpService;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts each heads-up under the tag data and id 0; its buttons come back to this class's receiver,
 * and one answer at most reaches the callback.
 */
public class HeadsUpServiceImpl implements HeadsUpService {
    private static final String ACTION_ANSWER = "com.tencent.mtt.headsup.ANSWER";
    private static final String CHANNEL_ID = "heads_up";
    /**
     * Read once at construction, so ContextHolder must hold the application context before the
     * first instance is made.
     */
    private final Context context = ContextHolder.getAppContext();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, HeadsUpCallback> callbacks = new HashMap<>();
    private final Map<String, Runnable> timeouts = new HashMap<>();
    /**
     * Grows by one for each button so every PendingIntent gets its own request code; intents that
     * differ only in extras would otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would
     * give OK and Cancel the same confirm value.
     */
    private int requestCode = 0;

    public HeadsUpServiceImpl() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String data = intent.getStringExtra("data");
                HeadsUpCallback callback = remove(data);
                // A broadcast for a key that has already timed out, been dismissed or been
                // answered finds no callback and is dropped.
                if (callback == null) {
                    return;
                }
                if (intent.getBooleanExtra("confirm", false)) {
                    callback.onConfirm(data);
                } else {
                    callback.onCancel(data);
                }
            }
        }, new IntentFilter(ACTION_ANSWER));
    }

    @Override
    public void show(final String data, String title, String text, HeadsUpCallback callback, Mode mode, int durationMs) {
        // Clears any heads-up already shown for data, with its timer, without telling its old
        // callback; the new callback then takes its place.
        remove(data);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel again on each show is allowed; an existing channel keeps its
        // importance.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Heads-up", NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text);
        // Without BUTTONS, as with a null mode, the heads-up has no actions and ends only by
        // timeout or dismiss.
        if (mode == Mode.BUTTONS) {
            builder.addAction(new Notification.Action.Builder(null, context.getString(android.R.string.ok), answer(data, true)).build());
            builder.addAction(new Notification.Action.Builder(null, context.getString(android.R.string.cancel), answer(data, false)).build());
        }
        // Stored before notify and before the timer is posted, so remove finds it whichever exit
        // comes first.
        callbacks.put(data, callback);
        nm.notify(data, 0, builder.build());
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                HeadsUpCallback expired = remove(data);
                if (expired != null) {
                    expired.onTimeout(data);
                }
            }
        };
        timeouts.put(data, timeout);
        // A durationMs of 0 fires the timeout on the next turn of the main loop.
        handler.postDelayed(timeout, durationMs);
    }

    @Override
    public void dismiss(String data) {
        // The callback is dropped without being called.
        remove(data);
    }

    private PendingIntent answer(String data, boolean confirm) {
        Intent intent = new Intent(ACTION_ANSWER).setPackage(context.getPackageName())
                .putExtra("data", data).putExtra("confirm", confirm);
        return PendingIntent.getBroadcast(context, requestCode++, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Takes the heads-up of data off the screen and returns its callback, null when none is left. */
    private HeadsUpCallback remove(String data) {
        Runnable timeout = timeouts.remove(data);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(data, 0);
        return callbacks.remove(data);
    }
}
