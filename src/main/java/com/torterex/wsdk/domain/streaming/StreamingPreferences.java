package com.torterex.wsdk.domain.streaming;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.torterex.common.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * StreamingPreferences is used to share streaming system information across library components (e.g., activities).
 */
public class StreamingPreferences {
	/**
	 * Interface used to process the results returned by a call to check the AVC codec
	 * support (@see checkAvcCodecSupport)
	 * @see android.media.MediaCodec
	 */
	public interface AvcCodecSupportResult
	{
		/**
		 * handle a check result
		 * @param supported "true" if supported; "false" otherwise
		 */
		void onResult(boolean supported);
	}
	private static final String AVC_CODEC_SUPPORTED_KEY = "avc_codec_supported";
    private static final String UDP_RECEIVE_SUPPORTED_KEY = "udp_receive_supported";
	
	/**
	 * checks the AVC codec support during initialization/configuration
	 * @param context the application context
	 * @param callback the result callback
	 */
    public static void checkAvcCodecSupport(Context context, AvcCodecSupportResult callback) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// The codec is probed only on the first check. Once the key is stored, later calls report
    	// the stored result.
    	if (!prefs.contains(AVC_CODEC_SUPPORTED_KEY)) {
        	boolean avcCheckResult = probeAvcCodecSupport(context);
        	callback.onResult(avcCheckResult);
        	// The result is written after the callback, so if the callback throws, nothing is
        	// stored.
        	prefs.edit().putBoolean(AVC_CODEC_SUPPORTED_KEY, avcCheckResult).commit();
    	} else {
    		callback.onResult(prefs.getBoolean(AVC_CODEC_SUPPORTED_KEY, false));
    	}
    }
    
    /**
     * MediaCodec.createDecoderByType requires API level 16.
     */
    @TargetApi(16)
    private static boolean probeAvcCodecSupport(Context context) {
        MediaCodec mediaCodec = null;
        try {
            // Create an MediaCodec instance
            mediaCodec = MediaCodec.createDecoderByType("video/avc");
            // Any exception during creation also counts as unsupported.
            if (mediaCodec == null) {
            	return false;
            }
            return true;

        } catch (Exception e) {
        	Log.error("Preview", "failed to create MediaCodec video/avc");
        	
        } finally {
            // Finish
            if (mediaCodec != null) {
            	// Released on every path, because the probe only needs creation to succeed.
            	mediaCodec.release();
            }
        }
        
        return false;
    }
    
    /**
     * check to see if UDP receiving is supported on this device.
     * @param context the current context
     */
    public static void checkUdpSupport(final Context context) {
    	try {
		    // Only ICS and ICS MR1 are probed. Other versions store nothing, so
		    // isUdpReceiveSupported returns its default of true.
		    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
		        Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		        // we can assume that everything except ICS and ICS MR1 supports UDP receive
		        return;
		    }
		
		    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    // Once a result is stored, the probe never runs again.
		    if (prefs.contains(UDP_RECEIVE_SUPPORTED_KEY)) {
		        return;
		    }
		
		    // The lock and condition let the sending task wait until the receiving channel is
		    // bound.
		    final Lock lock = new ReentrantLock();
		    final Condition condition = lock.newCondition();
		
		    // four-byte test payload
		    final byte[] bytes = new byte[4];
		    bytes[0] = (byte)0xde;
		    bytes[1] = (byte)0xad;
		    bytes[2] = (byte)0xca;
		    bytes[3] = (byte)0xfe;
		
		    try {
			    final DatagramChannel channel = DatagramChannel.open();
			    // Sent over loopback to the same port 8555 that the receiving task binds.
			    final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", 8555));
			    final DatagramSocket socket = new DatagramSocket();
			
				// open channel and bind 8555
			    new AsyncTask<Void, Void, Void>() {
			        // Both tasks use THREAD_POOL_EXECUTOR so they run at the same time. The
			        // blocking receive must not hold up the send.
			        @Override
			        protected Void doInBackground(Void... params) {
			
			            try {
			                final InetSocketAddress localUdpSocket = new InetSocketAddress(8555);
			                // Blocking mode means receive() waits for a datagram. If none arrives,
			                // this thread stays blocked and no result is stored.
			                channel.configureBlocking(true);
			
			                Log.debug("Preview", "checkUdp binding to " +localUdpSocket);
			                channel.socket().bind(localUdpSocket);
			
			                lock.lock();
			                try {
			                	// Wakes the sending task once the bind has succeeded.
			                	condition.signal();
			                }
			                finally {
			                    lock.unlock();
			                }
			
			                // 32 bytes is enough for the four-byte payload.
			                final ByteBuffer buffer = ByteBuffer.allocateDirect(32);
			                Log.debug("Preview", "checkUdp receive");
			                channel.receive(buffer);
			                Log.debug("Preview", "checkUdp received buffer size " +buffer.position());
 
			                // True is stored only after a datagram has actually been received.
			                prefs.edit().putBoolean(UDP_RECEIVE_SUPPORTED_KEY, true).commit();
				            
			            } catch (IOException e) {
			            	// An IOException stores nothing, so the probe runs again on the next
			            	// call.
			            	Log.debug("Preview", "checkUdp receive IOException", e);
			            
			            } catch (IndexOutOfBoundsException e) {
			            	Log.warn("Preview", "checkUdp receive IndexOutOfBoundsException");
			            	// Only this path stores false.
			            	prefs.edit().putBoolean(UDP_RECEIVE_SUPPORTED_KEY, false).commit();
			                
			            } finally {
				            if (channel != null) {
				                try {
									channel.close();
								} catch (IOException e) {
								}
				            }
				            if (socket != null) {
				                socket.close();
				            }

			            }        
			            return null;
			        }
			    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    
			    // send 
			    new AsyncTask<Void, Void, Void>() {
			        @Override
			        protected Void doInBackground(Void... params) {
	
			            lock.lock();
			            try {
			            	// Re-checks isBound() with a one-second timeout, so a signal sent
			            	// before await() is not missed. An interrupt just retries. A channel
			            	// the receiving task closed after a failed bind also ends the wait.
			            	while (channel.isOpen() && !channel.socket().isBound()) {
					            try {
			                		condition.await(1, TimeUnit.SECONDS);
					            } catch (InterruptedException e) {
					            	continue;
					            }
			            	}
			            	
			                Log.debug("Preview", "checkUdp send");
			                socket.send(packet);
			                
			            } catch (IOException e) {
			            	// Closing the channel ends the receive that waits for this datagram.
			            	try {
			            		channel.close();
			            	} catch (IOException ignored) {
			            	}
			            	return null;
			            	
			            } finally {
			                // The lock is held through the send and released on every path.
			                lock.unlock();
			            }
			            return null;
			        }
			    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    
		    } catch (IOException e) {
		    	// If opening the channel or socket fails, the key stays unset.
		    	return;
		    }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }

    public static boolean isUdpReceiveSupported(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // default to true
        return prefs.getBoolean(UDP_RECEIVE_SUPPORTED_KEY, true);
    }

}
