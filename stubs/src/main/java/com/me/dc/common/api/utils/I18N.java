/*
 * Stand-in for the host's second i18n entry point: the same messages as com.adventnet.i18n.I18N.
 */
package com.me.dc.common.api.utils;

public class I18N {

    public static String getMsg(String key, Object... args) {
        return com.adventnet.i18n.I18N.getMsg(key, args);
    }
}
