package com.torterex.common;

/**
 * Utility Methods for Camera operations
 */
public class GPCameraUtil
{

}
