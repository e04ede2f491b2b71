package com.torterex.common.contract;

/**
 * Interface for observer pattern.
 * 
 * 
 */
public interface ICompletable
{
    /**
     * Called when the observed subject is complete.
     */
    public void onComplete();

}
