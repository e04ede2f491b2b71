package com.torterex.common;

/**
 * Utility Methods for files
 * 
 * 
 */
public class GPFileUtil
{
    /**
     * Simple class name, for use as a log tag.
     */
    public static final String TAG = GPFileUtil.class.getSimpleName();
    

}
