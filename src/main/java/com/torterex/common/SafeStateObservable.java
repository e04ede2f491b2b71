package com.torterex.common;

import android.database.Observable;

import com.torterex.common.contract.IObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A safe version of the Observable pattern that logs instead of throwing
 * on duplicate registration or unregistering an unknown observer
 */
public class SafeStateObservable<T> extends Observable<T>
        implements IObservable<T>
{

    public static final String TAG = SafeStateObservable.class.getSimpleName();

    /**
     * Registers the given observer to receive data change notifications.
     * <p/>
     * Registering the same observer more than once is logged and has no effect.
     *
     * @param observer observer to register.
     * @throws IllegalArgumentException the observer is null.
     * @see #unregisterObserver(Object)
     */
    @Override
    public void registerObserver(T observer) {
        try{
            // android.database.Observable throws IllegalStateException on a duplicate register or
            // an unknown unregister. Here that is logged as a warning instead. A null observer
            // still throws IllegalArgumentException.
            super.registerObserver(observer);
        } catch(IllegalStateException e) {
            Log.warn(TAG, e.getMessage());
        }
    }

    /**
     * Unregisters an observer that is currently observing this data source.
     * <p/>
     * Unregistering an observer that was not registered is logged and has no effect.
     *
     * @param observer observer to unregister.
     * @throws IllegalArgumentException the observer is null.
     * @see #registerObserver(Object)
     */
    @Override
    public void unregisterObserver(T observer) {
        try{
            super.unregisterObserver(observer);
        } catch(IllegalStateException e) {
            Log.warn(TAG, e.getMessage());
        }
    }

    public List<T> getObservers()
    {
        // Copies mObservers into a new list and wraps it read-only, so callers get a snapshot that
        // later registrations leave unchanged.
        return Collections.unmodifiableList(new ArrayList<>(mObservers));
    }
}
