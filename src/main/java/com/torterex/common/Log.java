/*
 * Static logging front end: each method drops calls whose message is null and otherwise forwards
 * the tag, message and throwable to the logger that LoggerManager returns.
 */
package com.torterex.common;

public class Log
{

    public static void verbose(String tag, String msg)
    {
        // Only the message is checked, so the logger never sees a null message, while a null tag
        // or throwable is passed through unchanged.
        if (msg == null)
            return;
        // The logger is fetched on every call rather than cached, so each message goes to whatever
        // LoggerManager returns at that moment.
        LoggerManager.getLogger().verbose(tag, msg);
    }

    public static void debug(String tag, String msg)
    {
        if (msg == null)
            return;
        LoggerManager.getLogger().debug(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable e)
    {
        if (msg == null)
            return;
        LoggerManager.getLogger().debug(tag, msg, e);
    }

    public static void info(String tag, String msg)
    {
        if (msg == null)
            return;
        LoggerManager.getLogger().info(tag, msg);
    }

    public static void info(String tag, String msg, Throwable e)
    {
        if (msg == null)
            return;
        LoggerManager.getLogger().info(tag, msg, e);
    }
    
    public static void warn(String tag, String msg)
    {
        if (msg == null)
            return;
        LoggerManager.getLogger().warn(tag, msg);
    }
    
    public static void warn(String tag, String msg, Throwable e)
    {
        if (msg == null)
            return;
        LoggerManager.getLogger().warn(tag, msg, e);
    }
    
    public static void error(String tag, String msg)
    {
        if (msg == null)
            return;
        LoggerManager.getLogger().error(tag, msg);
    }
    
    public static void error(String tag, String msg, Throwable e)
    {
        if (msg == null)
            return;
        LoggerManager.getLogger().error(tag, msg, e);
    }
}
