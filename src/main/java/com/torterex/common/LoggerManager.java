package com.torterex.common;

import com.torterex.common.contract.ILogger;

/**
 * Provides access to the current logger instance.<br>
 * Use this for consistency instead of android.util.Log 
 */
public class LoggerManager
{
    private static final ILogger defaultLogger = new AdbLogger();

    /**
     * Set to the AdbLogger default at class load, so getLogger has a logger from the start.
     */
    private static ILogger logger = defaultLogger;

    public static ILogger getLogger()
    {
        return logger;
    }
}
