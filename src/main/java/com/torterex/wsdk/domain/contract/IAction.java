package com.torterex.wsdk.domain.contract;

/**
 * Representation of an action that takes an instance and performs work with that instance
 * @param <T> the type
 */
public interface IAction<T>
{
}
