package com.torterex.common;

import android.util.Log;

import com.torterex.common.contract.ILogger;

/**
 * Wrapper for android.util.Log class
 * 
 * 
 */
public class AdbLogger implements ILogger
{
    /**
     * Log a verbose message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    @Override
    public void verbose(String tag, String msg)
    {
        // Every level method asks isLoggable before calling Log, so one override filters all eight
        // entry points.
        if (isLoggable(Log.VERBOSE))
            Log.v(tag, msg);
    }

    /**
     * Log a debug message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    @Override
    public void debug(String tag, String msg)
    {
        if (isLoggable(Log.DEBUG))
            Log.d(tag, msg);
    }

    /**
     * Log a debug message and associated exception
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     * @param e
     *            Exception
     */
    @Override
    public void debug(String tag, String msg, Throwable e)
    {
        if (isLoggable(Log.DEBUG))
            Log.d(tag, msg, e);
    }

    /**
     * Log an info message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    @Override
    public void info(String tag, String msg)
    {
        if (isLoggable(Log.INFO))
            Log.i(tag, msg);
    }

    /**
     * Log an info message and associated exception
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     * @param e
     *            Exception
     */
    @Override
    public void info(String tag, String msg, Throwable e)
    {
        if (isLoggable(Log.INFO))
            Log.i(tag, msg, e);
    }

    /**
     * Log a warning message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    @Override
    public void warn(String tag, String msg)
    {
        if (isLoggable(Log.WARN))
            Log.w(tag, msg);
    }

    /**
     * Log a warning message and associated exception
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     * @param e
     *            Exception
     */
    @Override
    public void warn(String tag, String msg, Throwable e)
    {
        if (isLoggable(Log.WARN))
            Log.w(tag, msg, e);
    }

    /**
     * Log an error message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    @Override
    public void error(String tag, String msg)
    {
        if (isLoggable(Log.ERROR))
            Log.e(tag, msg);
    }

    /**
     * Log an error message and associated exception
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     * @param e
     *            Exception
     */
    @Override
    public void error(String tag, String msg, Throwable e)
    {
        if (isLoggable(Log.ERROR))
            Log.e(tag, msg, e);
    }
    

    /**
     * Check the logging level. Every level is logged by default.
     * @param level The level to check.
     * @return Whether this level should be logged.
     */
    protected boolean isLoggable(int level)
    {
        // Always true here, so every level reaches android.util.Log. Subclasses override this to
        // drop levels by comparing against the Log constants, which rise from VERBOSE to ERROR.
        // The Throwable overloads use the same check as their plain forms.
        return true;
    }
}
