/*
 * Runs as a bound Android service that connects to a camera over Wi-Fi and relays its live stream
 * to a remote client. A background monitor thread loops every 5 s. When no camera is connected it
 * starts discovery, and discovery results lead to connectCamera. Once connected it asks for a
 * stream, first requesting and binding a Wi-Fi network if none is bound, then sending an HTTP
 * restart and opening a UDP MPEG-TS grabber. Decoded video and audio frames go to the registered
 * callback. Boolean flags shared by the monitor, main-looper, binder and worker threads carry the
 * state between these steps.
 */
package com.zenlafen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.GpCameraConnector;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionRequest;
import com.torterex.wsdk.domain.camera.connect.model.GpConnectionResponse;
import com.torterex.wsdk.domain.camera.connect.model.GpWifiNetworkConfiguration;
import com.torterex.wsdk.domain.camera.discover.GpCameraDiscoverer;
import com.torterex.wsdk.domain.camera.discover.GpScanRecord;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectionListener;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;
import com.torterex.wsdk.domain.camera.discover.contract.IWifiPairingHelper;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.zenlafen.stream.AVFrameGrabber;
import com.zenlafen.stream.FrameWrapperAudio;
import com.zenlafen.stream.FrameWrapperVideo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import org.bytedeco.javacv.Frame;

/**
 * Registered as both discovery listener and connection listener: startDiscovery passes this
 * instance to the discoverer, and connectCamera passes it to connector.connect.
 */
public class GoProStreamingService extends Service implements IConnectionListener, IDiscoveryListener<GpScanRecord> {

    /**
     * Single camera address used by the grabber's UDP URL, both HTTP control requests and the
     * keep-alive datagrams.
     */
    private static final String CAMERA_IP = GpWifiNetworkConfiguration.getCameraIpAddress();
    /**
     * Port is used twice: the grabber's UDP URL names it, and keep-alive datagrams are sent to it
     * at CAMERA_IP.
     */
    private static final int CAMERA_PORT = 8554;

    /**
     * Encoded once with the platform default charset and sent unchanged as every keep-alive
     * payload.
     */
    private static final byte[] keepAliveMessage = "_GPHD_:0:0:2:0.000000\n".getBytes(); // UDP keep-alive bytes

    /**
     * Time of the last discovery start; the monitor starts discovery again only after more than
     * 5000 ms have passed since it.
     */
    private long lastAttemptTime;
    private String ssid = null;
    private String password = null;
    private GpCameraConnector connector = null;
    private String cameraId;
    private GpConnectionRequest connectionRequest = null;
    private GoProCamera camera = null;
    private AVFrameGrabber grabber = null;
    /**
     * One wrapper reused for every video frame; only its fields and payload array change between
     * callbacks.
     */
    private FrameWrapperVideo videoFrame = new FrameWrapperVideo();
    /**
     * Stays null until startStreaming is called with externalAudio true; the audio listener writes
     * into it.
     */
    private FrameWrapperAudio audioFrame;

    private Handler mainHandler;

    //state
    private boolean networkReady = false;
    /**
     * Set by networkCallback.onLost and consumed by the keep-alive thread, which stops the stream
     * when it sees it.
     */
    private boolean networkLost = false;
    private boolean connected = false;
    private boolean connecting = false;
    private boolean monitorRunning = false;
    private boolean streamPending = false;
    private boolean streaming = false;
    private boolean streamRequested = false;
    private boolean discoveryStarted = false;
    /**
     * Built lazily on the main looper by startDiscovery; after that the monitor and
     * onRecordsChanged reuse the same instance.
     */
    private GpCameraDiscoverer discoverer;

    private boolean externalAudio = false;
    private boolean muted = false;
    private boolean forceAlaw = false;

    /**
     * Set by registerCallback; the frame listeners send every frame through it.
     */
    private IRemoteGoProProcessCallback callback;

    /**
     * Polling loop with one pass every 5 s until monitorRunning goes false. When connected, it
     * asks for a stream once per pending cycle, and requests Wi-Fi first if no network is bound
     * yet. When not connected, it starts discovery the first time, then calls discoverer.start() again
     * when no connect is in progress and the last attempt is old enough.
     */
    private Runnable monitorTask = new Runnable(){
        @Override
        public void run() {
            // The monitor sets this itself, and onDestroy clears it. Because of the 5 s sleep, the
            // loop can take up to 5 s to exit after that.
            monitorRunning = true;
            while(monitorRunning) {
                Log.d(this.getClass().getName(),"---> monitor");
                if (connected) {
                    // streamPending allows only one restart at a time. startStream clears it once
                    // the grabber opens or fails to, and restartStreamTask clears it on a non-200
                    // reply or an I/O error.
                    if (streamRequested && !streaming && streamPending == false) {
                        streamPending = true;
                        if (networkReady) {
                            restartStream();
                        } else {
                            // The network request runs on the main looper. Its onAvailable
                            // callback binds the network and calls restartStream, so streamPending
                            // stays true until that path finishes.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestWifiNetwork();
                                }
                            });
                        }
                    }
                } else if (!discoveryStarted) {
                    discoveryStarted = true;
                    lastAttemptTime = System.currentTimeMillis();
                    startDiscovery();
                } else if(!connecting && System.currentTimeMillis() - lastAttemptTime > 5000) {
                    // discoveryStarted is already true on this branch; this pass only restarts the
                    // existing discoverer and stamps the time so the next retry is at least 5 s
                    // away.
                    discoveryStarted = true;
                    lastAttemptTime = System.currentTimeMillis();
                    discoverer.start();
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // IRemoteGoProProcess is a aidl interface
    private IRemoteGoProProcess.Stub binder = new IRemoteGoProProcess.Stub() {
        @Override
        public void registerCallback(IRemoteGoProProcessCallback callback_p) throws RemoteException
        {
            callback = callback_p;
        }

        @Override
        public void startStreaming(String ssid_p, String password_p, boolean externalAudio_p, boolean forceAlaw_p) throws RemoteException {
            // Null or empty credentials only show a toast, posted to the main looper because Toast
            // needs a looper thread; no state changes and no stream is requested.
            if(ssid_p == null || password_p == null || ssid_p.equals("") || password_p.equals("")) {
                mainHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        Toast.makeText(GoProStreamingService.this, "GoPro Service: change your SSID and password", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            ssid = ssid_p;
            password = password_p;

            // Receivers are registered and the monitor started only while the monitor is not
            // running, so later calls just update credentials, audio settings and the request
            // flag.
            if (!monitorRunning){
                LocalBroadcastManager.getInstance(GoProStreamingService.this).registerReceiver(disconnectReceiver, new IntentFilter("gopro.intent.action.DISCONNECTED_ALL"));
                LocalBroadcastManager.getInstance(GoProStreamingService.this).registerReceiver(batteryLowReceiver, new IntentFilter("gopro.intent.action.BATTERY_LOW"));
                new Thread(monitorTask).start();
            }

            // This is an assignment, not a comparison. externalAudio takes the new value, and the
            // audio wrapper and forceAlaw are updated only when it is true.
            if(externalAudio = externalAudio_p) {
                audioFrame = new FrameWrapperAudio();
                forceAlaw = forceAlaw_p;
            }

            // Nothing connects here; the monitor sees this flag on its next pass, up to 5 s later.
            streamRequested = true;
        }

        @Override
        public void stopStreaming() throws RemoteException {
            // Clearing the request first keeps the monitor from restarting the stream it is about
            // to stop.
            streamRequested = false;
            if(streaming)
                stopStream();

            // The HTTP stop request runs on its own thread because network I/O cannot run on the
            // calling thread's path here.
            if(connected)
                new Thread(stopStreamTask).start();
        }

        @Override
        public void setMuted(boolean muted_p) throws RemoteException
        {
            // Stored so startStream can apply it to the next grabber it opens, as well as to the
            // current one.
            muted = muted_p;
            if(grabber != null)
                grabber.setMuted(muted);
        }

        @Override
        public boolean isStreaming() throws RemoteException {
            return streaming;
        }
    };

    @Override
    public void onCreate() {
        // The handler lets binder and worker threads run discoverer calls, toasts and the network
        // request on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    // Discovery to look for a GoPro device to connect to
    private void startDiscovery() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(discoverer == null)
                    discoverer = new GpCameraDiscoverer(GoProStreamingService.this, GpNetworkType.WIFI, GoProStreamingService.this);
                discoverer.start();
            }
        });
    }

    /**
     * Discovery result. An empty list, or one that arrives while a connect is running, leads to
     * discoverer.stop() and nothing else; otherwise only the first record is used.
     */
    @Override
    public void onRecordsChanged(final List<GpScanRecord> list) {
        // A non-empty list that arrives during a connect is ignored so that only one connectCamera
        // runs at a time.
        if (list.size() == 0 || connecting){
            mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    discoverer.stop();
                }
            });
            return;
        }

        mainHandler.post(new Runnable(){
            @Override
            public void run() {
                // build a GpConnectionRequest and attempt a connection
                connectionRequest = discoverer.createConnectionRequest(list.get(0));
                connectCamera(connectionRequest);
            }
        });
    }

    /**
     * Connects on a worker thread with at most 3 tries, 100 ms apart. connecting stays true until
     * success or until all tries fail, which holds off new discovery passes in the monitor.
     * connector.connectWifi(ssid, password) runs only when the connector is first built.
     */
    private void connectCamera(final GpConnectionRequest request) {

        // Set before the worker starts, so the monitor and onRecordsChanged see the attempt at
        // once.
        connecting = true;

        if (connector == null) {
            connector = new GpCameraConnector(this);
            connector.connectWifi(ssid, password);
        }

        new Thread(new Runnable(){
            @Override
            public void run(){

                int counter = 0;
                GpConnectionResponse connectionResponse = null;
                // Example: three failed tries run with counter at 0, 1 and 2, each followed by a
                // 100 ms sleep; counter then reaches 3 and the loop exits to the failure path.
                while(connected == false && counter < 3) {
                    try {
                        // If connect is interrupted, connectionResponse keeps its previous value,
                        // which is null on the first try, and the try counts as a failure.
                        connectionResponse = connector.connect(request, GoProStreamingService.this);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (connectionResponse != null && connectionResponse.isSuccess()) {
                        //camera connected!
                        connectionRequest = request;
                        camera = connectionResponse.getCamera();
                        // The returned id is kept because stopPolling needs it in onDestroy and in
                        // disconnectReceiver.
                        cameraId = camera.startPolling();
                        // Removing the observer before adding it keeps a single registration when
                        // the same camera object is connected again.
                        camera.removeSettingObserver(settingObserver);
                        camera.addSettingObserver(settingObserver);
                        camera.setCameraOn(true);
                        connected = true;
                        // Reset so that after a later disconnect the monitor's next pass calls
                        // startDiscovery again instead of waiting on the retry timer.
                        discoveryStarted = false;
                        connecting = false;
                        return;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        counter++;
                    }
                }

                //on timeout or connection fail
                connected = false;
                // With discoveryStarted false, the monitor's next pass calls startDiscovery, which
                // reuses the existing discoverer.
                discoveryStarted = false;
                connecting = false;
                connectionRequest = null;
                camera = null;
            }
        }).start();
    }

    @Override
    public void onConnectionStatus(int i) {
    }

    @Override
    public void onWifiPairing(IWifiPairingHelper iWifiPairingHelper, int i) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Clearing streaming first ends the keep-alive loop on its next check; stopStream then
        // releases the grabber.
        streaming = false;
        stopStream();
        // The monitor thread finishes its current sleep and then exits its loop.
        monitorRunning = false;


        if(camera != null) {
            camera.removeSettingObserver(settingObserver);
            camera.stopPolling(cameraId);
            camera.finish();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(batteryLowReceiver);

        // A disconnect is sent only when a connection request was kept, which happens after
        // discovery produced a record.
        if(connector != null) {
            if(connectionRequest != null)
                connector.disconnect(connectionRequest, this);
        }
        if(discoverer != null) {
            mainHandler.post(new Runnable(){
                @Override
                public void run() {
                    discoverer.stop();
                }
            });
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Opens the camera's UDP MPEG-TS stream on a new thread. streaming becomes true only after
     * open succeeds. A second thread then sends the keep-alive datagram to the same port every 5 s
     * while streaming stays true. Any exception tears the grabber down through stopStream and
     * lets the monitor ask again.
     */
    private void startStream() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    grabber = new AVFrameGrabber("udp://"+CAMERA_IP+":"+CAMERA_PORT);
                    grabber.setFormat("mpegts");
                    grabber.open();
                    grabber.setMuted(muted);
                    // Both flags are set before start, so the monitor stops asking for a stream
                    // and the keep-alive loop below sees streaming true.
                    streamPending = false;
                    streaming = true;
                    // The mu-law/A-law listener gets audio and forceAlaw is passed along; video
                    // goes to videoFrameListener.
                    grabber.start(videoFrameListener, externalAudio, audioUlawListener, forceAlaw);

                    // send UDP keep-alive message every 5 seconds
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InetAddress address = InetAddress.getByName(CAMERA_IP);
                                DatagramSocket ds = new DatagramSocket();
                                // The first datagram goes out at once, then one every 5 s until
                                // stopStream or onDestroy clears streaming.
                                while(streaming) {
                                    // A lost network ends the loop. The flag is consumed and
                                    // the grabber stopped, so the monitor asks for a new stream
                                    // on its next pass.
                                    if(!networkLost)
                                        ds.send(new DatagramPacket(keepAliveMessage, keepAliveMessage.length, address, CAMERA_PORT));
                                    else {
                                        networkLost = false;
                                        stopStream();
                                    }
                                    Thread.sleep(5000);
                                }
                                // The socket is closed here only when the loop exits normally; the
                                // catch branches stop the stream instead.
                                ds.close();

                            }catch(IOException e){
                                stopStream();
                                e.printStackTrace();
                            }catch(InterruptedException e1){
                                stopStream();
                                e1.printStackTrace();
                            }
                        }
                    }).start();
                }catch(Exception e){
                    // stopStream clears streaming and releases any grabber that was built;
                    // clearing streamPending lets the monitor retry on its next pass.
                    stopStream();
                    streamPending = false;
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Clears streaming first, so the keep-alive loop ends and the monitor can ask for a new
     * stream.
     */
    private void stopStream(){
        streaming = false;
        if(grabber != null){
            // The 200 ms pause separates stop from release. Nulling the grabber afterwards makes
            // setMuted skip it until the next open.
            grabber.stop();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            grabber.release();
            grabber = null;
        }
    }

    /**
     * The HTTP request is moved to a new thread because callers include the monitor thread and the
     * network callback.
     */
    private void restartStream(){
        streaming = false;
        new Thread(restartStreamTask).start();
    }

    //stop streaming
    private Runnable stopStreamTask = new Runnable(){
        @Override
        public void run() {
            HttpURLConnection con = null;
            try {
                URL url = new URL("http://"+CAMERA_IP+"/gp/gpControl/execute?p1=gpStream&c1=stop");
                con = (HttpURLConnection) url.openConnection();
                if(con == null)
                    return;
                // Reading the response code is what sends the request and waits for the reply.
                con.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                if(con != null)
                    con.disconnect();
            }
        }
    };

    //send restart to stream
    private Runnable restartStreamTask = new Runnable(){
        @Override
        public void run() {
            HttpURLConnection con = null;
            try {
                URL url = new URL("http://"+CAMERA_IP+"/gp/gpControl/execute?p1=gpStream&c1=restart");
                con = (HttpURLConnection) url.openConnection();
                // Only an HTTP 200 reply opens the stream. Any other code, or an I/O error,
                // clears streamPending so the monitor can try again.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                    startStream();
                else
                    streamPending = false;

            } catch (IOException e) {
                streamPending = false;
                e.printStackTrace();
            } finally{
                if(con != null)
                    con.disconnect();
            }
        }
    };

    /**
     * Copies the first image plane of each decoded frame into a fresh byte array, so the payload
     * does not depend on the grabber's native buffer once the callback runs.
     */
    private AVFrameGrabber.VideoFrame videoFrameListener = new AVFrameGrabber.VideoFrame(){
        @Override
        public void onVideoFrame(Frame frame){
            if(frame.image != null){
                videoFrame.width = frame.imageWidth;
                videoFrame.height = frame.imageHeight;
                // Rewinding to 0 makes remaining() equal the buffer's limit. For example, a limit
                // of 1000 gives a 1000-byte payload and length 1000.
                ByteBuffer bb_video = (ByteBuffer) frame.image[0];
                ((Buffer) bb_video).position(0);

                videoFrame.length = bb_video.remaining();
                byte[] b_video = new byte[videoFrame.length];
                bb_video.get(b_video);
                videoFrame.payload = b_video;

                try {
                    callback.onVideoFrame(videoFrame);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private AVFrameGrabber.AudioFramePCM audioPcmListener = new AVFrameGrabber.AudioFramePCM(){
        @Override
        public void onPcmFrame(Frame frame, int sample_format, int sample_rate, long timestamp){
            if(frame.samples != null){
                audioFrame.flags = sample_rate;
                audioFrame.timestamp = timestamp;

                FloatBuffer fb_audio = (FloatBuffer) frame.samples[0];
                ((Buffer) fb_audio).position(0);
                int capacity = fb_audio.remaining();
                float[] f_audio = new float[capacity];
                fb_audio.get(f_audio);

                short[] s_audio = new short[capacity];
                for(int i=0;i<capacity;i++){
                    s_audio[i] = (short) (f_audio[i] * Short.MAX_VALUE);
                }

                audioFrame.length = capacity*2;
                ByteBuffer bb_audio = ByteBuffer.allocate(audioFrame.length);

                ((Buffer) bb_audio).position(0);
                bb_audio.asShortBuffer().put(s_audio);
                byte[] b_audio = new byte[audioFrame.length];
                bb_audio.get(b_audio);
                audioFrame.payload = b_audio;

                try {
                    callback.onAudioFrame(audioFrame);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Passes the encoded audio bytes straight through without copying; the flags field carries the
     * sample rate.
     */
    private AVFrameGrabber.AudioFrameUALaw audioUlawListener = new AVFrameGrabber.AudioFrameUALaw(){
        @Override
        public void onAudioFrame(byte[] frame, int sample_rate, long timestamp){
            if(frame != null){

                audioFrame.flags = sample_rate;
                audioFrame.timestamp = timestamp;
                audioFrame.length = frame.length;
                audioFrame.payload = frame;

                try {
                    callback.onAudioFrame(audioFrame);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Registered through requestNetwork by requestWifiNetwork. Only the first available network is
     * bound; a later loss is handed to the keep-alive thread through networkLost.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            // networkReady is set to true only here, so later onAvailable calls neither rebind nor
            // restart, and the monitor afterwards calls restartStream directly.
            if(!networkReady) {
                networkReady = true;
                bindToNetwork(network);
            }
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {

        }

        @Override
        public void onLost(Network network) {
            networkLost = true;
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {

        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {

        }
    };

    /**
     * Asks for a Wi-Fi transport with the internet capability; the system answers through
     * networkCallback.
     */
    private void requestWifiNetwork(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest networkRequest = builder.build();
        // One registration per callback: requestNetwork also reports the network it gets.
        cm.requestNetwork(networkRequest, networkCallback);
    }

    /**
     * Binding routes this process's sockets (the HTTP control requests, the grabber's UDP socket
     * and the keep-alive socket) over the given network. API 23 and above use
     * bindProcessToNetwork; older releases use the static setProcessDefaultNetwork.
     */
    private void bindToNetwork(Network network){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            cm.bindProcessToNetwork(network);
        else
            ConnectivityManager.setProcessDefaultNetwork(network);
        // Once the network is bound, the stream restart that the monitor held back while waiting
        // for it starts here.
        restartStream();
    }

    /**
     * Empty callbacks; connectCamera and the cleanup paths add and remove this same instance.
     */
    private ISettingObserver settingObserver = new ISettingObserver() {
        @Override
        public void onSupportedChanged(String s, boolean b) {}

        @Override
        public void onOptionsChanged(String s, List<SettingOption> list) {}

        @Override
        public void onSelectionChanged(String s, SettingOption settingOption) {}
    };

    // does nothing
    private BroadcastReceiver batteryLowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    // clean up when the gopro device disconnects
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

        // Clearing connected sends the monitor back to discovery. Since a successful connect reset
        // discoveryStarted, startDiscovery runs on the next pass.
        @Override
        public void onReceive(Context context, Intent intent) {
            connected = false;
            camera.stopPolling(cameraId);
            camera.removeSettingObserver(settingObserver);
            connectionRequest = null;
            camera = null;
        }
    };
}
