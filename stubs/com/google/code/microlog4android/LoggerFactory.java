/*
 * A small working replacement for the outside library microlog4android, written from its callers
 * here (com.lanmetro.debugtools.DebugLog): only the members they use.
 */
package com.google.code.microlog4android;

public class LoggerFactory {
    private static final Logger sLogger = new Logger();

    /**
     * Returns the one logger of the process, which PropertyConfigurator configures.
     */
    public static Logger getLogger() {
        return sLogger;
    }
}
