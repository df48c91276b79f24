/*
 * Holds two named JDK loggers, a base one and a client one below it, and hands the same instances
 * to every caller.
 */
package com.calvodex.apminsight.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The shared java.util.logging loggers. Each has an explicit level (INFO), so getLevel() is never
 * null.
 */
public class APMInsightLogger {
    private static final Logger LOGGER = Logger.getLogger("com.calvodex.apminsight");
    private static final Logger CLIENT_LOGGER = Logger.getLogger("com.calvodex.apminsight.client");

    static {
        // Runs once at class load, so both levels are set before either getter can return a
        // logger.
        LOGGER.setLevel(Level.INFO);
        CLIENT_LOGGER.setLevel(Level.INFO);
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Logger getClientLogger() {
        return CLIENT_LOGGER;
    }
}
