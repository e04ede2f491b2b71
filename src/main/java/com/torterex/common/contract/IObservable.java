package com.torterex.common.contract;

/**
 * Interface for Safer Implementations of Observable Pattern
 *
 */
public interface IObservable<T>
{
}
