// Stand-in for the app's statistics: counts each key in memory and logs it. Sending the counts to
// the stats server is not rebuilt here.

package com.tencent.mtt.base.stat;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class StatManager {
    private static StatManager instance;
    private final Map<String, Integer> counts = new HashMap<>();

    public static synchronized StatManager getInstance() {
        if (instance == null) {
            instance = new StatManager();
        }
        return instance;
    }

    public synchronized void count(String key) {
        int count = counts.containsKey(key) ? counts.get(key) + 1 : 1;
        counts.put(key, count);
        Log.d("StatManager", key + " = " + count);
    }
}
