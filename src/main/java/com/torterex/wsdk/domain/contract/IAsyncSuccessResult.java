package com.torterex.wsdk.domain.contract;

/**
 * Interface designation for a result containing success information for something done asynchronously.
 */
public interface IAsyncSuccessResult
{
}
