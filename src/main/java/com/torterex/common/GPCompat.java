package com.torterex.common;

/**
 * Collection of compatibility methods
 */
public class GPCompat
{

}
