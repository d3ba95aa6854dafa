/*
 * Reads strings and styled text from app resources through the held application context.
 */
package com.tencent.mtt.base.res;

import com.tencent.mtt.ContextHolder;

public class ResourceHelper {
    public static String getString(int id) {
        return ContextHolder.getAppContext().getResources().getString(id);
    }

    public static CharSequence getText(int id) {
        return ContextHolder.getAppContext().getResources().getText(id);
    }
}
