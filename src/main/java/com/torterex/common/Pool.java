package com.torterex.common;

/**
 * Class holding a pool of objects.
 *
 */
public class Pool<E>
{
    /**
     * Simple class name, for use as a log tag.
     */
    private static final String TAG = Pool.class.getSimpleName();

    public interface IElementListener<E> {
    }


}
