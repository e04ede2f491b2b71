/*
 * Single-instance enum holding a process-wide, thread-safe counter that starts at zero.
 */
package com.torterex.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Global ID Generator.
 */
public enum IdGenerator
{   
    INSTANCE;
    
    private final AtomicLong counter = new AtomicLong();
}
