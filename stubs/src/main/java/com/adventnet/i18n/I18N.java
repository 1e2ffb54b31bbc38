/*
 * Stand-in for the host's i18n helper: messages from the ApplicationResources bundle on the
 * classpath (default locale), arguments filled in with java.text.MessageFormat; a key the
 * bundle lacks is returned as it is.
 */
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {
    private static final String BUNDLE = "ApplicationResources";

    public static String getMsg(String key, Object... args) {
        String text;
        try {
            text = getBundle(BUNDLE, getLocale()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static ResourceBundle getBundle(String name, Locale locale) {
        return ResourceBundle.getBundle(name, locale);
    }
}
