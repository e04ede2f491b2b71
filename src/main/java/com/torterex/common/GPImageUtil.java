package com.torterex.common;

/**
 * Utility Methods
 * 
 * 
 */
public class GPImageUtil
{
}
