package com.torterex.common.concurrent;

/**
 * Wrapper for executing callables
 * 
 * 
 *
 * @param <T> job type
 */

public class JobManager<T extends JobBase>
{

}
