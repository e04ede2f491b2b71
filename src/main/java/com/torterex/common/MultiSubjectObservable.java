/*
 * Notifies observers once every registered subject string has been marked complete. Subjects start
 * as incomplete, setComplete marks them done, and each notification pass checks all states before
 * calling onComplete on a snapshot of the observers. With no subjects the check passes at once, so
 * an observer is notified as soon as it is added. Observers can be notified more than once, for
 * example on later additions or repeated setComplete calls.
 */
package com.torterex.common;

import com.torterex.common.contract.ICompletable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of the Observable Pattern with a more complex subject,
 * requires multiple (and possibly separate) event sources to mark themselves complete
 *
 *
 */

public class MultiSubjectObservable
{
    public static final String TAG = MultiSubjectObservable.class.getSimpleName();

    private final Object lock = new Object();

    /**
     * When true, setComplete notifies only if the subject changes from false to true, so an
     * unknown or already complete subject does nothing.
     */
    private final boolean onlyNotifyOnChange;

    private final CopyOnWriteArrayList<ICompletable> observers = new CopyOnWriteArrayList<>();

    private final ConcurrentHashMap<String,Boolean> completionStates = new ConcurrentHashMap<>();

    public MultiSubjectObservable(boolean onlyNotifyOnChange) {
        this.onlyNotifyOnChange=onlyNotifyOnChange;
    }

    public MultiSubjectObservable() {
        this(false);
    }

    /**
     * Add an observer to notify when all subjects have completed
     *
     * @param obj the observer to add
     */
    public void addObserver(ICompletable obj) {
        if (obj == null) {
            throw new NullPointerException("Null Observer");
        }
        observers.addIfAbsent(obj);

        // Adding triggers a check, so an observer added after everything has completed gets
        // onComplete right away, and so does every existing observer.
        notifyObservers();
    }

    public void removeObserver(ICompletable obj) {
        observers.remove(obj);
    }

    public void addSubject(String subject) {
        // Re-adding a subject resets it to incomplete; a null subject throws, because
        // ConcurrentHashMap rejects null keys.
        completionStates.put(subject,false);
    }
    public void notifyObservers() {
        final List<ICompletable> observersLocal;
        // The check and the snapshot are taken under the lock, but onComplete runs after it is
        // released, so callbacks never run while the lock is held.
        synchronized (this.lock) {
            if(!allComplete()){
                return;
            }
            observersLocal = new ArrayList<>(observers);
        }
        for (ICompletable obj : observersLocal)
            obj.onComplete();
    }

    public boolean allComplete(){
        for(Boolean tmp:completionStates.values()){
            if(!tmp){
                return false;
            }
        }

        // Reached when no state is false, including when no subjects exist.
        return true;
    }

    public void setComplete(String subject){
        if(onlyNotifyOnChange){
            if(completionStates.replace(subject,false,true)){
                notifyObservers();
            }
        }else {
            // In this mode an unknown subject is added as complete, and every call runs a new
            // notification pass.
            completionStates.put(subject, true);
            notifyObservers();
        }
    }
}
