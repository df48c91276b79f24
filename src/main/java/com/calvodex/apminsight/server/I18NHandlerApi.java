/*
 * Formats a message from a bundle loaded once when the class loads. A key not in the bundle throws
 * MissingResourceException.
 */
package com.calvodex.apminsight.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the ApplicationResources bundle, with {0}, {1} ... filled from the arguments.
 */
public class I18NHandlerApi {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("ApplicationResources");

    public static String getString(String key, Object[] args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
