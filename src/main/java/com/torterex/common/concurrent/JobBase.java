/*
 * Abstract base for jobs run as Callables that return no value.
 */
package com.torterex.common.concurrent;

import java.util.concurrent.Callable;

/**
 * Wrapper Class for Callable
 * 
 * 
 */

public abstract class JobBase implements Callable<Void> 
{
    private static final String TAG = JobBase.class.getSimpleName();



}
