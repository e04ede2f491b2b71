package com.torterex.common;

/**
 * Utility Methods for http
 * 
 * 
 */
public class GPHttpUtil
{

    /**
     * Url holder
     * 
     */
    public static class UrlHolder
    {

    }

}
