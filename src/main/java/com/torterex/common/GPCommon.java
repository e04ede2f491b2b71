/*
 * Small static helpers: one removes a broadcast receiver without failing if it was never
 * registered, and one copies the elements of a collection that pass a caller-supplied test.
 */
package com.torterex.common;

import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Common Utility functions
 * 
 */
public class GPCommon
{

    public static interface IPrintDelegate<T>
    {
        public String format(T object);
    }

    public static void unregisterQuietly(Context c, BroadcastReceiver receiver)
    {
        try
        {
            // Android throws IllegalArgumentException for a receiver that is not registered; it is
            // swallowed below, so calling this twice is harmless.
            c.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException iae)
        {
            //not registered
        }
    }
    
    public static interface Filter<T>
    {
        public boolean accept(T element);
    }

    public static <T> ArrayList<T> filter(Collection<T> data, Filter<T> clause)
    {
        // A new list is always returned, in the collection's iteration order; an empty collection
        // gives an empty list, and a null collection throws.
        ArrayList<T> resultSet = new ArrayList<T>();
        for (T element : data)
            if (clause.accept(element))
                resultSet.add(element);
        return resultSet;

    }
}
