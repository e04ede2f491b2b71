/*
 * Declares no methods; NO_OP is an empty implementation for defaults.
 */
package com.torterex.wsdk.domain.streaming.contract;

public interface IVideoStatusObserver {
    IVideoStatusObserver NO_OP = new IVideoStatusObserver() {
    };
}
