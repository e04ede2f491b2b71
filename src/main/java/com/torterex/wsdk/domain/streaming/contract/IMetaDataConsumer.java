package com.torterex.wsdk.domain.streaming.contract;

/**
 * Receives raw metadata payloads as byte arrays, one per call.
 */
public interface IMetaDataConsumer {

    /**
     * Consume a metadata payload
     */
    void consume(byte[] metadata);
}
