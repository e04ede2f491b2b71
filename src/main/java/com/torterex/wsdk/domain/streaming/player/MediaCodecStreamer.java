/*
 * Plays a live video stream through a chain of threads that setupPipeline builds and
 * teardownPipeline dismantles. A download thread fills segments from a shared ByteBufferPool, a
 * demux thread splits them into entries on copyInfoQueue, a writer thread passes those entries to
 * a SampleExtractor, and the player controller reads samples from it through a
 * PreviewSampleSource. With a metadata consumer, a further thread drains metadata that the LTP
 * demux pulls out. resumePlayback builds the pipeline when none runs or when the download thread
 * has died, reset tears it down, and teardown only interrupts threads, so old ones may still be
 * ending while a new pipeline starts.
 */
package com.torterex.wsdk.domain.streaming.player;

import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.google.android.exoplayer.SampleSource;
import com.torterex.wsdk.domain.streaming.ByteBufferPool;
import com.torterex.wsdk.domain.streaming.StreamingConstants;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IDemux;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.IMetaDataConsumer;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;
import com.torterex.wsdk.domain.streaming.contract.OnSurfaceStatusChangedListener;
import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.domain.streaming.player.exoplayer.ExoPlayerController;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IRendererFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.IVideoRendererFactory;
import com.torterex.wsdk.domain.streaming.player.exoplayer.PreviewSampleSource;
import com.torterex.wsdk.domain.streaming.player.exoplayer.SampleExtractor;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaCodecStreamer extends BaseStreamer {
    public static final String TAG = MediaCodecStreamer.class.getSimpleName();

    /**
     * new Handler() binds to the Looper of the thread that constructs the streamer, so player
     * events are delivered there and construction needs a thread that has a Looper.
     */
    private final Handler eventHandler = new Handler();
    /**
     * Made anew by each setupPipeline, so entries a torn-down pipeline left queued, which point
     * into that pipeline's pool, never reach the next pipeline's writer.
     */
    private BlockingQueue<CopyDataInfo> copyInfoQueue;
    /**
     * One downloader serves every pipeline this streamer builds.
     */
    private final IDownloader downloader;
    private final IRendererFactory rendererFactory;
    private final long bufferingThresholdUs;
    private final IMetaDataConsumer metaDataConsumer;

    private Thread downloaderThread;
    private Thread demuxThread;
    private Thread writerThread;
    private Thread metadataThread;

    /**
     * Set true only at the end of setupPipeline and false by teardownPipeline; it is the flag
     * resumePlayback tests before building.
     */
    private boolean pipelineRunning;
    private ExoPlayerController playerController;
    /**
     * Replaced on each setupPipeline by the PreviewSampleSource, which serves as both the sample
     * source and the status observer given to the player controller.
     */
    private IVideoStatusObserver statusObserver = IVideoStatusObserver.NO_OP;



    private MediaCodecStreamer(Builder builder) {
        super(builder.useLtp);
        this.downloader = builder.downloader;
        this.rendererFactory = builder.rendererFactory;
        this.bufferingThresholdUs = builder.bufferingThresholdUs;
        this.metaDataConsumer = builder.metaDataConsumer;
    }

    @Override
    public void resumePlayback() {
        // Builds a pipeline only when none is running. reset tears it down, so a later call builds
        // fresh threads and a fresh player; so does a pipeline whose download thread has ended,
        // e.g. on a network error.
        if (pipelineRunning && !downloaderThread.isAlive()) {
            teardownPipeline();
        }
        if (!pipelineRunning) {
            setupPipeline();
        }
    }

    @Override
    public void reset() {
        Log.i(TAG, "pause");
        teardownPipeline();
    }

    /**
     * Registers a listener that forwards surface changes to playerController; it reads the field
     * as each event arrives, so it follows whichever controller the latest setupPipeline created
     * and does nothing between teardown and setup.
     */
    @Override
    public synchronized void attachSurface(View containerView, ICanvasHolder canvasHolder) {
        super.attachSurface(containerView, canvasHolder);
        getCanvasHolder().addSurfaceStatusListener(new OnSurfaceStatusChangedListener() {
            @Override
            public void onSurfaceChanged(Surface surface, int width, int height) {
                if (playerController != null) {
                    playerController.onSurfaceReady(getCanvasHolder());
                }
            }

            @Override
            public void onSurfaceDestroyed() {
                if (playerController != null) {
                    playerController.onSurfaceDestroyed();
                }
            }
        });
    }

    /**
     * Order matters: the pool and copyInfoQueue exist before any task uses them, each producer
     * thread starts before its consumer, and pipelineRunning is set only after the player has been
     * prepared and resumed.
     */
    private void setupPipeline() {
        Log.i(TAG, "setupPipeline");

        // download -> demux -> video metDataConsumer
        // if not using ltp, then no meta metDataConsumer
        final ByteBufferPool pool = new ByteBufferPool.Builder().build();
        copyInfoQueue = new LinkedBlockingQueue<>();
        final DownloadTask downloaderTask = new DownloadTask(downloader, pool);
        downloaderThread = new Thread(downloaderTask, "gp_downloader");
        downloaderThread.start();
        // Three slots; with no consumer the queue is null, so LtpDemux skips metadata payloads and
        // no metadata thread starts.
        final BlockingQueue<byte[]> metadataQueue = (metaDataConsumer == null ? null : new ArrayBlockingQueue<byte[]>(3));
        // A single filter on the default video PID; BaseDemux sends end markers to filters[0]'s
        // queue, so the video filter must stay first.
        final IDemux demux = createDemux(new StreamFilter[]{
                new StreamFilter(
                        StreamingConstants.TransportStreamPid.DEFAULT_VIDEO.getPid(),
                        new H264EsParser(),
                        copyInfoQueue)
        }, metadataQueue);
        final DemuxTask demuxTask = new DemuxTask(demux, pool);
        demuxThread = new Thread(demuxTask, "gp_demux");
        demuxThread.start();

        if (metaDataConsumer != null) {
            final MetadataTask metadataTask = new MetadataTask(metadataQueue, metaDataConsumer);
            metadataThread = new Thread(metadataTask, "gp_metadata_consumer");
            metadataThread.start();
        } else {
            metadataThread = null;
        }
        
        // Eight buffers of 64 * 1024 = 65536 bytes, 524288 bytes in all, kept apart from the
        // segment pool.
        final ByteBufferPool extractorPool = new ByteBufferPool.Builder()
                .setBufferCount(8)
                .setBufferSize(64 * 1024)
                .build();
        final SampleExtractor extractor = new SampleExtractor(8, pool, extractorPool);
        final WriterTask writerTask = new WriterTask(copyInfoQueue, extractor, pool);
        writerThread = new Thread(writerTask, "gp_writer");
        writerThread.start();

        // Must run before the controller is built, because createSampleSource assigns the
        // statusObserver the controller receives.
        final SampleSource source = createSampleSource(extractor);
        playerController = new ExoPlayerController(source, new VideoResolutionObserver(), statusObserver, rendererFactory, eventHandler);
        // The current surface is given to the new controller here, since the surface listener only
        // reports later changes.
        playerController.onSurfaceReady(getCanvasHolder());
        playerController.prepare();
        playerController.resume();
        pipelineRunning = true;
    }

    /**
     * Interrupts each thread and drops its reference without waiting for it to end; interrupted
     * threads leave through PipelineTask.run or MetadataTask.run. The player is paused and
     * released before being dropped, and because every field is nulled, a second call only logs.
     */
    private void teardownPipeline() {
        Log.i(TAG, "begin: teardownPipeline");
        if (downloaderThread != null) {
            Log.i(TAG, "interrupt " + downloaderThread.getName());
            downloaderThread.interrupt();
            downloaderThread = null;
        }

        if (demuxThread != null) {
            Log.i(TAG, "interrupt " + demuxThread.getName());
            demuxThread.interrupt();
            demuxThread = null;
        }

        if (writerThread != null) {
            Log.i(TAG, "interrupt " + writerThread.getName());
            writerThread.interrupt();
            writerThread = null;
        }

        if (playerController != null) {
            playerController.pause();
            playerController.release();
            playerController = null;
        }

        if (metadataThread != null) {
            metadataThread.interrupt();
            metadataThread = null;
        }
        pipelineRunning = false;
        Log.i(TAG, "end: teardownPipeline");
    }

    private IDemux createDemux(StreamFilter[] videoFilters, BlockingQueue<byte[]> metadataQueue) {
        // useLtp picks LtpDemux, which also gets the metadata queue; otherwise SegmentDemux.
        return useLtp ? new LtpDemux(videoFilters, metadataQueue) : new SegmentDemux(videoFilters);
    }

    /**
     * Stores the new PreviewSampleSource in statusObserver and returns the same object as the
     * SampleSource.
     */
    private SampleSource createSampleSource(SampleExtractor extractor) {
        statusObserver = new PreviewSampleSource(extractor, 1, bufferingThresholdUs);
        return (SampleSource) statusObserver;
    }
    
    /**
     * An inner class so it can reach postAspectRatio and report each new video size to the
     * streamer.
     */
    private class VideoResolutionObserver implements ExoPlayerController.IVideoResolutionObserver {
        @Override
        public void onVideoSizeChanged(int width, int height) {
            postAspectRatio(width, height);
        }
    }

    /**
     * Moves segments from the downloader into the pool; when this thread ends, for example after
     * an IOException, resumePlayback sees it is no longer alive and rebuilds the pipeline.
     */
    private static class DownloadTask extends PipelineTask {

        private final IDownloader downloader;

        public DownloadTask(IDownloader downloader, ByteBufferPool pool) {
            super(pool);
            this.downloader = downloader;
        }

        /**
         * The downloader is shared by every pipeline of the streamer: a task rebuilt after reset
         * starts it only once the old task, which reset interrupted but does not wait for, has
         * stopped it.
         */
        @Override
        public void run() {
            synchronized (downloader) {
                super.run();
            }
        }

        @Override
        protected void runLoop() throws InterruptedException {
            Segment currSegment;
            try {
                /*
                    download is a blocking function, so if it is interrupted during this
                    function, the thread will be interrupted here, and an InterruptException will not
                    be thrown by downloadSegment function. Therefore we need to do this check
                    here.
                 */
                downloader.start();
                while (!Thread.currentThread().isInterrupted()) {

                    // enqueue empty segment to downloader
                    currSegment = pool.obtainSegment();
                    if (currSegment == null) {
                        Log.i(TAG, "invalid segment, assume CANCEL");
                        break;
                    }

                    // Retries until the downloader has written at least one byte, so an empty
                    // segment is never passed on.
                    while (currSegment.getBytesWritten() == 0 && !Thread.currentThread().isInterrupted()) {
                        downloader.downloadSegment(currSegment);
                    }

                    // A segment caught mid-download by an interrupt is dropped rather than sent to
                    // demux.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    // enqueue full segment to demux
                    currSegment.getBuffer().flip();
                    // The flip before this sets the limit to the bytes written and the position to
                    // 0, so demux reads exactly the downloaded data from its start.
                    pool.addFilledSegment(currSegment);
                }
            } catch (IllegalStateException e) {
                Log.i(TAG, "IllegalStateException " + Thread.currentThread().getName());

            } catch (IOException e) {
               Log.i(TAG, "IOException " + Thread.currentThread().getName());

            } finally {
                // Runs however the loop ends, including on IllegalStateException or IOException;
                // stopping here lets a newer DownloadTask waiting on the downloader's lock go
                // ahead.
                downloader.stop();
            }
        }
    }

    /**
     * Feeds each filled segment from the pool to the demuxer, in the order the pool hands them
     * out.
     */
    private static class DemuxTask extends PipelineTask {

        private final IDemux demux;

        public DemuxTask(IDemux demux, ByteBufferPool pool) {
            super(pool);
            this.demux = demux;
        }

        @Override
        protected void runLoop() throws InterruptedException {
            while (!Thread.currentThread().isInterrupted()) {
                Segment currSegment;
                currSegment = pool.takeFilledSegment();
                // Checked again after the blocking take so a segment taken while teardown is under
                // way is not demuxed.
                if (!Thread.currentThread().isInterrupted()) {
                    demux.demux(currSegment);
                }
            }
        }
    }

    /**
     * Takes demux entries, end markers included, in queue order and writes each to the extractor.
     */
    private static class WriterTask extends PipelineTask {

        private final SampleExtractor extractor;
        private final BlockingQueue<CopyDataInfo> queue;


        public WriterTask(BlockingQueue<CopyDataInfo> queue, SampleExtractor extractor, ByteBufferPool pool) {
            super(pool);
            this.queue = queue;
            this.extractor = extractor;
        }

        @Override
        protected void runLoop() throws InterruptedException {
            while (!Thread.currentThread().isInterrupted()) {
                final CopyDataInfo info = queue.take();
                // Same check as in DemuxTask, so an entry taken during teardown is not written.
                if (!Thread.currentThread().isInterrupted()) {
                    extractor.write(info);
                }
            }
        }
        
    }

    /**
     * Passes each metadata payload to the consumer in arrival order until interrupted; it needs no
     * pool, so it is a plain Runnable.
     */
    private class MetadataTask implements Runnable {

        private final IMetaDataConsumer metaDataConsumer;
        private final BlockingQueue<byte[]> queue;

        public MetadataTask(BlockingQueue<byte[]> queue, IMetaDataConsumer metaDataConsumer) {
            this.metaDataConsumer = metaDataConsumer;
            this.queue = queue;

        }

        @Override
        public void run() {
            try {
                consumeLoop();
            } catch (InterruptedException e) {
                Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                // Restoring the flag keeps the interrupt visible to the thread once the loop has
                // exited.
                Thread.currentThread().interrupt();
            }
        }

        private void consumeLoop() throws InterruptedException {
            while (!Thread.currentThread().isInterrupted()) {
                metaDataConsumer.consume(queue.take());
            }
        }
    }

    /**
     * Base for the tasks that share a ByteBufferPool; run turns an InterruptedException from
     * runLoop into a normal thread exit with the interrupt flag restored, while other exceptions
     * are not caught and end the thread.
     */
    private abstract static class PipelineTask implements Runnable {

        protected final ByteBufferPool pool;

        public PipelineTask(ByteBufferPool pool) {
            this.pool = pool;
        }

        @Override
        public void run() {

            try {
                runLoop();
            } catch (InterruptedException e) {
                Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                Thread.currentThread().interrupt();
            }
        }

        protected abstract void runLoop() throws InterruptedException;
    }

    /**
     * Defaults: LTP on, a no-op downloader, a zero buffering threshold and no metadata consumer,
     * which means no metadata thread.
     */
    public static class Builder {
        private boolean useLtp = true;
        private IDownloader downloader = IDownloader.NO_OP;
        private IVideoRendererFactory rendererFactory;
        private View containerView;
        private ICanvasHolder canvasHolder;
        private long bufferingThresholdUs;
        private IMetaDataConsumer metaDataConsumer;

        public Builder setUseLtp(boolean useLtp) {
            this.useLtp = useLtp;
            return this;
        }

        public Builder setDownloader(IDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder setRendererFactory(IVideoRendererFactory rendererFactory) {
            this.rendererFactory = rendererFactory;
            return this;
        }

        public Builder setContainerView(View containerView) {
            this.containerView = containerView;
            return this;
        }

        public Builder setCanvasHolder(ICanvasHolder canvasHolder) {
            this.canvasHolder = canvasHolder;
            return this;
        }

        public Builder setBufferingThresholdUs(long bufferingThresholdUs) {
            this.bufferingThresholdUs = bufferingThresholdUs;
            return this;
        }

        public Builder setMetaDataConsumer(IMetaDataConsumer metaDataConsumer) {
            this.metaDataConsumer = metaDataConsumer;
            return this;
        }

        public MediaCodecStreamer build() {
            final MediaCodecStreamer streamer = new MediaCodecStreamer(this);
            // The surface is attached during build, so the container view and canvas holder must
            // be set before build is called.
            streamer.attachSurface(containerView, canvasHolder);
            return streamer;
        }

    }


}
