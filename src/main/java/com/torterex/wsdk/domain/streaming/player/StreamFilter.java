/*
 * Ties one PID to the queue its payload entries go to and to an elementary-stream parser, and
 * checks each packet's continuity counter against the one before it.
 */
package com.torterex.wsdk.domain.streaming.player;

import java.util.concurrent.BlockingQueue;

class StreamFilter {

    public static final String TAG = StreamFilter.class.getSimpleName();

    private final int pid;
    private final IEsParser parser;
    private final BlockingQueue<CopyDataInfo> queue;
    private int lastCounter = -1;

    public StreamFilter(int pid, IEsParser parser, BlockingQueue<CopyDataInfo> queue) {
        this.pid = pid;
        this.parser = parser;
        this.queue = queue;
    }

    public int getPid() {
        return pid;
    }

    public BlockingQueue<CopyDataInfo> getQueue() {
        return queue;
    }


    // the continuity counter is 4 bits wide and wraps after 15
    public boolean checkContinuity(int counter) {
        // -1 means no packet yet, so the first is accepted. A mismatch resyncs to the received
        // value and returns false once: after 15 the expected value is 0, so 15 then 2 fails and 2
        // then 3 passes.
        if (lastCounter != -1) {
            lastCounter++;
            if (lastCounter > 15) {
                lastCounter = 0;
            }
            if (lastCounter != counter) {
                lastCounter = counter;
                return false;
            }
        }
        lastCounter = counter;
        return true;
    }
}
