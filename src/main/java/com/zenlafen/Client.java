package com.zenlafen;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zenlafen.jsonrpc.JSONRPCTcpClient;
import com.zenlafen.jsonrpc.JsonClient;
import com.zenlafen.jsonrpc.data.ClientConnection;
import com.zenlafen.jsonrpc.data.ClientIdentity;
import com.zenlafen.jsonrpc.data.HeartbeatStatus;
import com.zenlafen.jsonrpc.data.MobileUser;
import com.zenlafen.jsonrpc.data.VideoQuality;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;

import org.zalnerio.jsonrpc.JSONRPCException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.json.JSONException;

/**
 * Represents a connection to the server over TCP sockets.
 * This object is thread safe as long as the caller follows these rules:
 *  - Don't pass a mutable object received from this object into the object's method. Either make a copy, or reload the property through the object.
 *  - No .equals,.toString, or other safety-erasing methods before or after syncing, or  passing in a mutable object received from this object into native code
 */


public class Client {

    private final String logTag = Client.class.getSimpleName();
    private final int port = 3333;
    private ClientSettings settings;
    private final Object connectionLock;
    private final Object stateLock = new Object();

    /*
     * All members below must be read/written by only one thread at a time
     * Note: In many cases it's actually best not to make duplicates. Tread carefully per the rules above.
     */
    private Context context;
    private JsonClient jsonClient;
    private ClientIdentity clientIdentity;
    private VideoQuality videoQuality;
    private HeartbeatStatus heartbeatStatus;
    private Instant lastHeartbeatTime;
    private org.joda.time.Instant locationTime;
    private Location location;
    private ClientConnection connection;
    long latency = 0;
    private AtomicBoolean connected;
    private ConnectionListener listener;
    private String uuid;

    /*
     * If set to true, contents of videoQuality should be sent as soon as possible to the server.
     *
     * Note that as long as the user doesn't change their quality prefs, we don't have to notify the server.
     */
    private boolean qualityPending;


    /**
     * Used by getLocation to drop a location whose last update is older than this.
     */
    private static final Duration locationTimeout = Duration.standardSeconds(45);

    public ClientSettings getSettings() {
        return settings;
    }

    /**
     * Manages a connection to the server (Socket + application protocol state)
     * @param context Context used for the settings and the device identifier.
     */
    public Client(Context context) {
        this.context = context;
        settings = new ClientSettings(context);
        this.connectionLock = new Object();
        connected = new AtomicBoolean(false);
    }

    /**
     * Gets a device identifier that is hopefully unique to this device.
     */
    private static String resolveDeviceId(Context context) {
        String deviceId = null;
        String knownBadAndroidID = "9774d56d682e549c";
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID matches the known bad value, fall back to the telephony device id, and
        // to a random UUID if that is null. A random id differs on every call, so getUuid caches
        // the result.
        if (knownBadAndroidID.equals(deviceId)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
            if (deviceId == null) {
                deviceId = java.util.UUID.randomUUID().toString();
            }
        }

        return deviceId;
    }

    /**
     * Connect to the server
     * @param socketFactory Socket factory used to create the connection
     */
    public void connect(SocketFactory socketFactory) throws IOException {
        // Always fires onDisconnected on the listener, even when nothing was connected, before the
        // new socket is opened.
        disconnect(); //clean up old stuff first
        // If the socket cannot be opened, the IOException leaves connected false and jsonClient
        // null.
        jsonClient = new JsonClient( new JSONRPCTcpClient(socketFactory, getSettings().getServerIp().getValue(), port));

        synchronized (connectionLock) {
            connected.set(true);
            synchronized (stateLock) {
                // A fresh status marked successful lets the first sendHeartbeat store its
                // response. It must be set before any heartbeat, since sendHeartbeat reads it
                // without a null check.
                heartbeatStatus = new HeartbeatStatus(true, false, -1, false);
            }

            if (listener != null) {
                listener.onConnected();
            }
        }
    }


    /**
     * Connect to the server using the default socket factory
     */
    public void connectDefault() throws IOException {
        disconnect(); //clean up old stuff first
        jsonClient = new JsonClient( new JSONRPCTcpClient(getSettings().getServerIp().getValue(), port));

        synchronized (connectionLock) {
            connected.set(true);
            synchronized (stateLock) {
                heartbeatStatus = new HeartbeatStatus(true, false, -1, false);
            }

            if (listener != null) {
                listener.onConnected();
            }
        }

    }

    public void disconnect() {
        // Takes connectionLock so the socket is not closed under a request in flight.
        synchronized (this.connectionLock) {
            this.clearIdentity();
            this.heartbeatStatus=null;

            try {
                if (this.isConnected()) {
                    // Assumes the transport is the JSONRPCTcpClient created by connect.
                    JSONRPCTcpClient client = (JSONRPCTcpClient)this.jsonClient.getClient();
                    client.socket.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            } finally {
                this.jsonClient = null;
                connected.set(false);
            }

            if (this.listener != null) {
                listener.onDisconnected();
            }
        }

        this.clearIdentity();

    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * If currently connected, returns true if the session is still active.
     */
    public boolean isSessionActive(){
        // Needs both a connection and a heartbeat status that getHeartbeatStatus still treats as
        // fresh and successful.
        return isConnected() && getHeartbeatStatus ().success;
    }

    /**
     * Register client with the server using current settings
     * @return True if the server accepted our registration
     */
    public boolean register() throws InterruptedException {
        ClientIdentity tempIdentity;
        // Every request runs under connectionLock so calls on the single socket never interleave.
        // stateLock is only taken after connectionLock, never the other way round.
        synchronized (connectionLock) {
            if (isConnected()) {
                try {
                    // The identity inside the MobileUser may be null, as it is before the first
                    // successful registration.
                    tempIdentity = this.jsonClient.register(createMobileUser(), (getUuid()));
                } catch (JSONException | JSONRPCException ex) {
                    ex.printStackTrace();
                    return false;
                }
                synchronized (stateLock) {
                    this.clientIdentity = tempIdentity;
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Sends our current location along with a heartbeat
     * @return True if session is still active
     * @throws JSONRPCException
     * @throws InterruptedException
     */
    public boolean sendHeartbeat() throws JSONRPCException, InterruptedException {
        // Location and identity are read up front under stateLock alone, before connectionLock is
        // taken.
        com.zenlafen.jsonrpc.data.Location location=getLocation();
        HeartbeatStatus tempHeartBestStatus;
        ClientIdentity id=getClientIdentity();

        boolean rVal = false;
        synchronized (connectionLock) {
            // Without a valid identity nothing is sent and false is returned.
            if (isConnected() && id != null) {
                try {

                    Instant heartBeatLatencyInst = Instant.now();
                    // A JSONRPCException from this call is not caught here and reaches the caller.
                    tempHeartBestStatus = this.jsonClient.heartbeat(id, location);
                    // Elapsed milliseconds of the call, e.g. started at 1000 and returned at 1120
                    // gives 120. Left unchanged when the call throws.
                    latency = Instant.now().getMillis() - heartBeatLatencyInst.getMillis();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                    return false;
                }

                synchronized (stateLock) {
                    // A response is stored while the held status is successful, and a successful
                    // one always, so a success after a failed status counts again.
                    if (this.heartbeatStatus.success || tempHeartBestStatus.success) {
                        this.heartbeatStatus = tempHeartBestStatus;
                        this.lastHeartbeatTime = org.joda.time.Instant.now();
                    }
                    rVal = this.heartbeatStatus.success;
                }
            }
            return rVal;
        }
    }

    /**
     * Sends a connection request to the server
     * @throws InterruptedException
     */
    public boolean requestConnection() throws InterruptedException {
        ClientConnection connect;
        ClientIdentity id=getClientIdentity();
        boolean rVal = false;
        synchronized (connectionLock) {
            if (isConnected() && id != null) {
                try {
                    // The returned connection replaces any earlier one.
                    connect = this.jsonClient.connect(id);
                } catch (JSONRPCException | JSONException ex) {
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                    return false;
                }
                synchronized (this.stateLock) {
                    this.connection = connect;
                    rVal = true;
                }
            }
            return rVal;
        }
    }

    /**
     * Sends an SDP answer to the server
     * @param answerSdp String in JSON form of the SDP answer
     * @throws InterruptedException
     */
    public boolean sendSdpOffer(String answerSdp) throws InterruptedException {
        ClientIdentity id=getClientIdentity();

        boolean rVal = false;
        synchronized (connectionLock) {
            // A null answer is rejected without contacting the server.
            if (isConnected() && id != null && answerSdp!=null) {
                try {
                    this.jsonClient.reportSdp(id, answerSdp);
                    rVal=true;
                } catch (JSONRPCException | JSONException ex) {
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                }
            }
            return rVal;
        }

    }

    /**
     * Sends the current video quality to the server.
     * @throws InterruptedException
     */
    public boolean sendVideoQuality() throws InterruptedException {
        VideoQuality selectedQuality;
        selectedQuality=getVideoQuality();
        ClientIdentity id=getClientIdentity();

        boolean isSuccess = false;

        synchronized (connectionLock){
            if (isConnected() && id !=null && selectedQuality!=null) {
                try {
                    this.jsonClient.setQuality(id, selectedQuality);
                    synchronized (stateLock){
                        // Pending is cleared only after the server call returned without an
                        // exception.
                        qualityPending=false;
                    }
                    isSuccess = true;
                } catch (JSONException | JSONRPCException ex) {
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                }
            }
        }
        return isSuccess;
    }


    /**
     * Sync quality prefs with the server if needed.
     * @throws InterruptedException
     */
    public boolean syncVideoQuality() throws InterruptedException {
        synchronized (connectionLock) {
            // With nothing pending this returns true without a server call.
            return (!this.qualityPending || this.sendVideoQuality());
        }
    }

    /**
     * Generates a unique identifier for this device, which uniquely identifies us on the service.
     * @return A unique identifier
     */
    public String getUuid() {
        synchronized (stateLock) {
            // "0" and the empty string count as unset, like null, and trigger a fresh lookup.
            if (uuid == null || uuid.equals("0") || uuid.equals("")) {
                uuid = resolveDeviceId(context);
            }
            return uuid;
        }
    }

    /**
     * Checks if clientIdentity is valid
     * @return True if identity is non-null and identity UUID is equal to our UUID.
     */
    private boolean isIdentityValid(){
        synchronized (stateLock){
            // A negative clientId, or one issued for a different UUID, is treated as no identity.
            return (clientIdentity != null && clientIdentity.clientId >= 0
                    && clientIdentity.uuid.equals(getUuid()));
        }
    }

    /**
     * Get the client identity received from the server.
     * @returns A valid identity, or null if no valid identity is available
     */
    public ClientIdentity getClientIdentity() {
        synchronized (stateLock){
            if (isIdentityValid()){
                return this.clientIdentity;
            } else{
                return null;
            }
        }
    }

    private void clearIdentity() {
        synchronized (stateLock){
            this.clientIdentity = null;
        }
    }

    /**
     * Returns a mobile user representation as expected by the server
     */
    private MobileUser createMobileUser() {
        synchronized (stateLock) {
            ClientIdentity id = getClientIdentity();
            return new MobileUser(id,
                    getSettings().getFirstName(),
                    getSettings().getLastName(),
                    getSettings().getTelephone());
        }
    }

    /**
     * Gets the current heartbeatStatus,
     * assuming its contents are not modified.
     * Returns an empty HB message if there is no valid HB status
     */
    private HeartbeatStatus getHeartbeatStatus(){
        synchronized (stateLock){
            // Reports failure when no status is held, when no heartbeat time is recorded, or when
            // the last heartbeat time fails the staleness check. After connect this stays failed
            // until a heartbeat time exists.
            if ((this.heartbeatStatus == null) || (this.lastHeartbeatTime == null) //if HB status is invalid
                    || this.lastHeartbeatTime.isBefore(Instant.now().minus(Duration.standardSeconds(11)))) { //if HB status is too stale
                return new HeartbeatStatus(false, false, -1, false); //then return a bad HB status
            }
            else{ //if it's valid, return it
                return this.heartbeatStatus;
            }
        }
    }


    /**
     * Returns true if client is active && heartbeat status says we're connected to a channel.
     */
    public boolean isConnectedToChannel() {
        synchronized (stateLock){
            boolean idOK = isIdentityValid();
            if (!idOK)
                Log.d(logTag, "isConnectedToChannel " + idOK + ", UUID " + uuid);
            return isSessionActive() &&
                    idOK && getHeartbeatStatus().connectedToChannel;
        }
    }

    /**
     * Returns the current channel according to the last valid heartbeat response
     */
    public int getChannel() {
        synchronized (stateLock){
            return getHeartbeatStatus().channel;
        }
    }

    /**
     * Returns the video-received flag according to the last valid heartbeat response
     */
    public boolean isVideoReceived() {
        synchronized (stateLock){
            return getHeartbeatStatus().videoReceived;
        }
    }

    /**
     * Gets a copy of the latest connection received from the server.
     */
    public ClientConnection getConnection() {
        synchronized (stateLock){
            if (this.connection != null) {
                return new ClientConnection(this.connection);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns current location
     */
    public com.zenlafen.jsonrpc.data.Location getLocation() {
        synchronized (stateLock){
            //Check if location has timed out
            if ((this.location != null) && locationTime.isBefore(Instant.now().minus(locationTimeout))) {
                // A stale location is discarded for good, and only setLocation with a non-null
                // value brings one back.
                this.location = null;
                Log.d(logTag, "Resetting location, last update on " + this.locationTime + ", time now " + Instant.now());
            }
            com.zenlafen.jsonrpc.data.Location location=null;
            //Gets a deep copy of location
            if (this.location!= null) {
                // Longitude is passed before latitude.
                location = new com.zenlafen.jsonrpc.data.Location(this.location.getLongitude(),
                        this.location.getLatitude());
            }
            return location;
        }
    }

    /**
     * Sets the last known location
     * Will not replace the location if new location is null, but always updates the location time.
     * @param newLocation
     */
    public void setLocation(Location newLocation) {
        synchronized (stateLock){
            // A null update keeps the old location but still refreshes its time, which postpones
            // the timeout in getLocation.
            if (newLocation!= null)
                this.location = newLocation;
            this.locationTime = Instant.now();
        }
    }

    /**
     * Gets the current video quality.
     */
    public VideoQuality getVideoQuality() {
        synchronized (stateLock){
            return this.videoQuality;
        }
    }

    /**
     * Assigns the parameter to videoquality
     * and sets qualityPending to true.
     * @param selectedQuality
     */
    public void setVideoQuality(VideoQuality selectedQuality) {
        synchronized (stateLock){
            // Marking it pending lets syncVideoQuality send it on the next call.
            this.videoQuality = selectedQuality;
            this.qualityPending = true;
        }
    }

    /**
     * Interface used to report connect and disconnect events
     */
    public interface ConnectionListener {
        /** Called when the server connection is established **/
        void onConnected();

        /** Called when the server connection is removed **/
        void onDisconnected();
    }

}
