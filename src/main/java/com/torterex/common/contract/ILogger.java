package com.torterex.common.contract;

/**
 * Logging interface
 * 
 * 
 */
public interface ILogger
{
    /**
     * Log a verbose message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    void verbose(String tag, String msg);

    /**
     * Log a debug message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    void debug(String tag, String msg);

    /**
     * Log a debug message and generic exception
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     * @param err
     *            Exception
     */
    void debug(String tag, String msg, Throwable err);

    /**
     * Log an info message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    void info(String tag, String msg);

    /**
     * Log an info message and generic exception
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     * @param err
     *            Exception
     */
    void info(String tag, String msg, Throwable err);

    /**
     * Log a warning message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    void warn(String tag, String msg);

    /**
     * Log a warning message and generic exception
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     * @param err
     *            Exception
     */
    void warn(String tag, String msg, Throwable err);

    /**
     * Log an error message
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     */
    void error(String tag, String msg);

    /**
     * Log an error message and generic exception
     * 
     * @param tag
     *            Log Tag
     * @param msg
     *            Message
     * @param err
     *            Exception
     */
    void error(String tag, String msg, Throwable err);
}
