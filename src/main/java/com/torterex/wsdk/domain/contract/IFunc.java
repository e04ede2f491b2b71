package com.torterex.wsdk.domain.contract;

/**
 * Representation of a computation that occurs based upon the target instance and returns a result
 *
 * @param <T> the target type (i.e., the type on which the computation will occur)
 */
public interface IFunc<T>
{
}
