package com.torterex.wsdk.domain.streaming;

import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.internal.GpConfiguration;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The ByteBufferPool class is used as a managed pool of ByteBuffers. Segment instances are allocated from the
 * pool.
 */
public class ByteBufferPool
    {
        /**
         * Eight packets per segment; for example, a packet size of 1,000 gives 8,000 bytes.
         */
        public static final int DEFAULT_BUFFER_SIZE = GpConfiguration.getInstance().getPacketSize() * 8;

        // allocator interface to use ByteBuffer.allocate() or ByteBuffer.allocateDirect()

        public static final IAllocator HEAP_ALLOCATOR = new IAllocator() {
            @Override
            public ByteBuffer allocate(int capacity) {
                return ByteBuffer.allocate(capacity);
            }
        };
        /**
         * Direct buffers are allocated outside the Java heap. The Builder defaults to
         * HEAP_ALLOCATOR.
         */
        public static final IAllocator DIRECT_ALLOCATOR = new IAllocator() {
            @Override
            public ByteBuffer allocate(int capacity) {
                return ByteBuffer.allocateDirect(capacity);
            }
        };

        // fixed number of segments each with an independent ByteBuffer allocated on construction
        // these are managed by the pool so never pull these from elsewhere or put them back
        private final Segment[] segments;

        /**
         * the following two queues are used to manage the free and filled segments.
         *
         * the queues are fixed size, appropriate to the bufferCount. buffers are taken from one queue and
         * added to the other once filled, flipped or otherwise emptied.
         */
        private final BlockingQueue<Segment> filledSegments;
        /**
         * Both queues have capacity bufferCount. So offer() cannot fail as long as each segment
         * sits in at most one queue.
         */
        private final BlockingQueue<Segment> freeSegments;

        /**
         * Interface for ByteBuffer.allocate() and ByteBuffer.allocateDirect
         */
        public interface IAllocator
        {
            ByteBuffer allocate(int size);
        }

        private ByteBufferPool(Builder builder)
        {
            // bufferCount must be at least 1, because ArrayBlockingQueue rejects a capacity below
            // 1.
            this.filledSegments = new ArrayBlockingQueue<Segment>(builder.bufferCount);
            this.freeSegments = new ArrayBlockingQueue<Segment>(builder.bufferCount);
            this.segments = new Segment[builder.bufferCount];
            for(int i=0; i<segments.length;i++) this.segments[i] = new Segment(i, builder.allocator.allocate(builder.bufferSize));

            // Without this, the free queue would start empty and obtainSegment() would block
            // forever.
            reset();
        }

        /**
         * the pool was initialized with bufferCount buffers of size bufferSize. before buffers become available they
         * must be reset and put into the freeSegments queue, so we recreate/reset the pool as if on construction.
         */
        public void reset()
        {
            // Clear both queues first so each segment ends up exactly once in the free queue.
            freeSegments.clear();
            filledSegments.clear();

            for (int i = 0; i < segments.length; i++)
            {
                segments[i].reset();
                freeSegments.offer(segments[i]);
            }
        }

        /**
         * obtain a segment instance for writing, takes a buffer from the free segments
         *
         * @return the segment
         * @throws InterruptedException thrown when the operation is unable to complete
         */
        public Segment obtainSegment() throws InterruptedException {
            // Blocks until a segment is released or the pool is reset.
            return freeSegments.take();
        }

        /**
         * release a segment instance, returned to the free segments
         * @param segment - the segment to release
         */
        public void releaseSegment(Segment segment) {
            // Reset before offering so the next writer gets an empty segment. If the free queue is
            // already full, offer() returns false and the segment is not queued.
            segment.reset();
            freeSegments.offer(segment);
        }

        /**
         * take a filled segment instance to process
         * @return the segment instance that was taken from the filled segment queue
         * @throws InterruptedException thrown when the operation is unable to complete
         */
        public Segment takeFilledSegment() throws InterruptedException
        {
            return filledSegments.take();
        }

        /**
         * take a filled segment instance without waiting
         * @return the segment, or null when no filled segment is queued
         */
        public Segment pollFilledSegment()
        {
            return filledSegments.poll();
        }

        /**
         * add a filled segment
         * @param segment the filled segment
         * @return "true" if the segment was added to the filled segments queue
         */
        public boolean addFilledSegment(Segment segment)
        {
            // Does not block. It returns false when the filled queue is full, and the caller still
            // holds the segment.
            return filledSegments.offer(segment);
        }

        /**
         * ByteBufferPool.Builder is used to construct a new pool of ByteBuffers
         */
        public static class Builder
        {
            /**
             * Defaults are three heap segments of DEFAULT_BUFFER_SIZE each.
             */
            private int bufferCount = 3;
            private int bufferSize = DEFAULT_BUFFER_SIZE;
            private IAllocator allocator = HEAP_ALLOCATOR;

            public Builder setBufferCount(int bufferCount)
            {
                this.bufferCount = bufferCount;
                return this;
            }

            public Builder setBufferSize(int bufferSize)
            {
                this.bufferSize = bufferSize;
                return this;
            }

            public ByteBufferPool build()
            {
                return new ByteBufferPool(this);
            }

        }

    }
