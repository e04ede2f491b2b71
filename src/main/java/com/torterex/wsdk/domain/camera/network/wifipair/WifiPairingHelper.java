/*
 * Pairs with a camera on its local network in three requests. An HTTPS "start" request with the
 * PIN returns a JSON password. A plain HTTP request on port 8080 sends that password in a header
 * and must answer 2xx. The password is then stored for the SSID, and an HTTPS "finish" request
 * completes pairing. Every outcome is returned in a Parcelable WifiPairingResult: a success flag,
 * the HTTP status, an error code (101 for setup or connection failure, 102 for a timeout,
 * otherwise -1) and a message. The HTTPS socket factory trusts the certificates of a bundled BKS
 * keystore; it is built on the first pair call and reused by the instance.
 */
package com.torterex.wsdk.domain.camera.network.wifipair;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.torterex.common.Log;
import com.torterex.wsdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class WifiPairingHelper {
	public static final String logTag = WifiPairingHelper.class.getSimpleName();

	private final Context context;
	/**
	 * Stays null until a pair call builds it successfully, so a failed build is retried on the
	 * next call.
	 */
	private SSLSocketFactory sslSocketFactory = null;

	public WifiPairingHelper(Context context) {
		this.context = context;
	}

	/**
	 * Blocks on network I/O, up to three sequential requests with 5-second connect and read
	 * timeouts each, so it must run off the main thread.
	 */
	public WifiPairingResult pair(String pin, String cameraSSID, String ipAddress) {
		WifiPairingResult result = new WifiPairingResult();

		/*
		 * Only instantiate the Socket Factory when we need it the first time.
		 */
		if (sslSocketFactory == null) {
			sslSocketFactory = createSocketFactory();
			if (sslSocketFactory == null) {
				Log.debug(logTag, "Could not create the SSL socket factory, fail gracefully.");
				// Failed to create
				result.success = false;
				result.message = "Could not initialize SSL Socket Factory.";
				result.errorCode = 101;
				return result;
			}
		}

		HttpsURLConnection cameraConnection;
		HttpURLConnection connection = null;
		String cameraUrl;
		String url = buildPairUrl("start", pin, ipAddress);
		// No network traffic happens yet. A null result means only that the connection object
		// could not be set up.
		cameraConnection = openSecureConnection(url, sslSocketFactory, ipAddress);

		if (cameraConnection == null) {
			Log.debug(logTag, "Connection was null.");
			result.success = false;
			result.message = "Could not establish connection to the camera.";
			result.errorCode = 101;
			return result;
		}

		try {
			Log.debug(logTag, "Getting Response Code.");
			// This call sends the request. A network failure here surfaces as an IOException
			// handled by the outer catch blocks.
			int responseCode = cameraConnection.getResponseCode();
			Log.debug(logTag, "Checking Response Code.");
			// Integer division groups statuses by class: 204/100 is 2 and counts as success, while
			// 301/100 is 3 and takes the error branch.
			if (responseCode / 100 != 2) {
				result.responseCode = responseCode;
				// getErrorStream can return null when the response has no body, which is why the
				// 500 case checks the stream before parsing.
				InputStream is;
				Log.debug(logTag, "Getting ErrorStream.");
				is = cameraConnection.getErrorStream();
				BufferedReader reader;
				ErrorResponse errorResponse;
				switch (responseCode) {
				case HttpsURLConnection.HTTP_UNAUTHORIZED:
					result.message = context.getString(
					        R.string.pairing_message_error_invalid_pin
					);
					break;
				case HttpsURLConnection.HTTP_FORBIDDEN:
					result.message = context.getString(
					        R.string.pairing_message_error_camera_not_in_pairing_mode
					);
					break;
				case HttpsURLConnection.HTTP_INTERNAL_ERROR:
					// With no body there is no stream or no parsed response, and no message.
					if (is != null) {
						reader = new BufferedReader(new InputStreamReader(is));
						errorResponse = new Gson().fromJson(reader, ErrorResponse.class);
						reader.close();
						result.message = errorResponse == null ? null : errorResponse.message;
					}
					break;
				default:
					// Any status other than 401, 403 and 500, for example 404, gets the generic
					// failure message with the request URL appended.
					result.message = context.getString(
					        R.string.pairing_message_error_pairing_failed
					) + "\nURL: " + url;
					break;
				}
			} else {
				InputStream is;
				BufferedReader reader;
				PasswordResponse passwordResponse;
				Log.debug(logTag, "Getting InputStream.");
				is = cameraConnection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is));
				// A malformed body throws JsonSyntaxException, handled by the outer catch. A body
				// without a "password" field leaves the password null.
				passwordResponse = new Gson().fromJson(reader, PasswordResponse.class);
				reader.close();

				Log.debug(logTag, "Call to " + url + " succeeded.\n\n");

				String digest = passwordResponse.password;
				cameraUrl = buildCameraUrl(ipAddress);
				// The password from the start response is sent to the camera's HTTP endpoint, and
				// only a 2xx reply there lets pairing continue.
				connection = openDigestConnection(cameraUrl, digest);

				// This inner try catches only timeouts of the verification and finish requests,
				// recording 102. Other IOExceptions propagate to the outer handlers.
				try {
					responseCode = connection.getResponseCode();
					if (responseCode / 100 == 2) {
						// The message body is ignored.
						is = connection.getInputStream();
						Log.debug(logTag, "Password verified. (" + cameraUrl + ").\n\n");

						// The password is saved before the finish request. It therefore stays
						// stored even if finish later fails or times out.
						PairingPasswordStore pairingPasswordStore = new PairingPasswordStore(context);
						pairingPasswordStore.savePassword(cameraSSID, digest);

						String finishUrl = buildPairUrl("finish", pin, ipAddress);

						// The start connection is disconnected here because the variable is
						// reassigned next, and the finally block disconnects only its latest
						// value.
						cameraConnection.disconnect();
						cameraConnection = openSecureConnection(finishUrl, sslSocketFactory, ipAddress);

						responseCode = cameraConnection.getResponseCode();
						if (responseCode / 100 == 2) {
							is = cameraConnection.getInputStream();

							result.success = true;
							result.responseCode = responseCode;
							result.message = context.getString(R.string.pairing_message_success);
						} else {
							result.responseCode = responseCode;
							Log.debug(logTag, "Getting ErrorStream.");
							is = cameraConnection.getErrorStream();
							ErrorResponse errorResponse;
							switch (responseCode) {
							case HttpsURLConnection.HTTP_UNAUTHORIZED:
								result.message = context.getString(
								        R.string.pairing_message_error_invalid_pin
								);
								break;
							case HttpsURLConnection.HTTP_FORBIDDEN:
								result.message = context.getString(
								        R.string.pairing_message_error_camera_not_in_pairing_mode
								);
								break;
							case HttpsURLConnection.HTTP_INTERNAL_ERROR:
								// With no body there is no stream or no parsed response, and no message.
								if (is != null) {
									reader = new BufferedReader(new InputStreamReader(is));
									errorResponse = new Gson().fromJson(reader, ErrorResponse.class);
									reader.close();
									result.message = errorResponse == null ? null : errorResponse.message;
								}
								break;
							default:
								// Unlike the start phase, this fallback uses a literal message
								// rather than a string resource, with the finish URL appended.
								result.message = "Pairing failed. \nURL: " + finishUrl;
								break;
							}
						}
					} else {
						// A non-2xx verification reply stops here: nothing is stored and no finish
						// request is sent.
						result.responseCode = responseCode;
						result.message = context.getString(
						        R.string.pairing_message_error_pairing_failed)
						        + "\nURL: " + cameraUrl;
					}
				} catch (SocketTimeoutException e1) {
					// Only the error code is set on a timeout, so success stays false and the
					// message stays null.
					result.errorCode = 102;
					e1.printStackTrace();
				}
			}
		} catch (SocketTimeoutException e1) {
			result.errorCode = 102;
			e1.printStackTrace();
		} catch (IOException e) {
			// An IOException whose message contains this text is recorded as status 401, so
			// isUnauthorized and isInvalidPin both report it. The message is left unset in that
			// case.
			if (e.getMessage() != null && e.getMessage().contains("No authentication challenges found")) {
				result.responseCode = HttpsURLConnection.HTTP_UNAUTHORIZED;
			} else {
				result.message = "IOException thrown.";
				e.printStackTrace();
			}
		} catch (JsonSyntaxException e) {
			result.message = "JsonSyntaxException thrown.";
			e.printStackTrace();
		} finally {
			// cameraConnection may point at the finish connection by now. connection is non-null
			// only if the verification step was reached.
			if (cameraConnection != null) {
				cameraConnection.disconnect();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}

	/**
	 * Defaults when nothing is set: success false, responseCode 0 if no HTTP status was read,
	 * errorCode -1 unless 101 or 102 was recorded.
	 */
	public static class WifiPairingResult implements Parcelable {
		public boolean success;
		public int responseCode;
		public int errorCode = -1;
		public String message;

		public WifiPairingResult() {
		}

		/**
		 * Must read fields in exactly the order writeToParcel writes them: success as a byte,
		 * responseCode, errorCode, then message. Any reordering corrupts the values read back.
		 */
		private WifiPairingResult(Parcel in) {
			success = in.readByte() != 0;
			responseCode = in.readInt();
			errorCode = in.readInt();
			message = in.readString();
		}

		public static final Parcelable.Creator<WifiPairingResult> CREATOR = new Parcelable.Creator<WifiPairingResult>() {
			@Override
			public WifiPairingResult createFromParcel(Parcel parcel) {
				return new WifiPairingResult(parcel);
			}

			@Override
			public WifiPairingResult[] newArray(int i) {
				return new WifiPairingResult[i];
			}
		};

		/**
		 * isUnauthorized and isInvalidPin test the same condition, status 401.
		 */
		public boolean isUnauthorized() {
			return responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED;
		}

		public boolean isInvalidPin() {
			return responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeByte((byte) (success ? 1 : 0));
			dest.writeInt(responseCode);
			dest.writeInt(errorCode);
			dest.writeString(message);
		}
	}

	private static class PasswordResponse {
		@SerializedName("password")
		public String password;
	}

	private static class ErrorResponse {
		@SerializedName("message")
		public String message;
	}

	/**
	 * This will open a secure connection to the camera.
	 * 
	 * @param url
	 *            The http(s) URL to the camera.
	 * @param sslSocketFactory
	 *            The SSL socket factory to the camera.
	 * @param ip
	 *            The Ip address to the camera.
	 * @return The open connection.
	 */
	private HttpsURLConnection openSecureConnection(String url, SSLSocketFactory sslSocketFactory,
	                                                final String ip) {
		HttpsURLConnection connection;
		try {
			connection = (HttpsURLConnection) new URL(url).openConnection();
			// Both timeouts are in milliseconds. When either expires, the caller's request throws
			// SocketTimeoutException, recorded as error 102.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.addRequestProperty("Cache-Control", "no-cache");
			connection.setSSLSocketFactory(sslSocketFactory);
			// When the host is exactly the ip argument, the certificate's host names are not
			// checked. Any other host name is decided by the platform default verifier.
			HostnameVerifier hv = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					if (hostname.equals(ip)) {
						return true;
					}
					HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
					return hv.verify(hostname, session);
				}
			};
			connection.setHostnameVerifier(hv);
		} catch (Exception e) {
			connection = null;
		}
		return connection;
	}

	/**
	 * This will open a simple camera connection.
	 * 
	 * @param url
	 *            The http URL to the camera.
	 * @param digest
	 *            The digest to set on the connection.
	 * @return The open connection.
	 */
	private HttpURLConnection openDigestConnection(String url, String digest) {
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.addRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Authorization: Digest", digest);
		} catch (Exception e) {
			connection = null;
		}
		return connection;
	}

	/**
	 * This will create the socket factory.
	 */
	private SSLSocketFactory createSocketFactory() {
		SSLSocketFactory result = null;
		// The keystore is of type BKS and is loaded from a raw resource chosen by SDK version.
		KeyStore keyStore;
		try {
			// get raw keystore with trusted certificate for https connection to camera
			keyStore = KeyStore.getInstance("BKS");
			int retryCount = 0;
			boolean passwordCorrect = false;
			// Allows up to six load attempts, sleeping 100, 200, 300, 400 and 500 ms between them
			// (1.5 s in total). A sixth failure is rethrown to the outer catch. Each attempt
			// reopens the resource and closes it in finally.
			while (!passwordCorrect) {
				InputStream inputStream = null;
				// Choose the correct keystore file, based on the Android version at runtime.
				if (Build.VERSION.SDK_INT < 17) {
					Log.debug("KeystoreVersion", "Using version 146");
					inputStream = context.getResources().openRawResource(R.raw.hero4keystore_146);
				} else {
					Log.debug("KeystoreVersion", "Using version 150");
					inputStream = context.getResources().openRawResource(R.raw.hero4keystore_150);
				}
				try {
					keyStore.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
					passwordCorrect = true;
				} catch (Exception e) {
					passwordCorrect = false;
					if (retryCount < 5) {
						retryCount++;
						// To retry the password, pause a moment.
						Thread.sleep(retryCount * 100);
					} else {
						throw e;
					}

				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}
			}

			// TrustManager decides which certificate authorities to use.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
			        .getDefaultAlgorithm());
			// The trust managers accept only certificate chains that lead to a certificate in this
			// keystore.
			tmf.init(keyStore);
			SSLContext ctx = SSLContext.getInstance("TLS");
			// No key managers are given, so no client certificate is offered. Passing null for the
			// random source uses the default.
			ctx.init(null, tmf.getTrustManagers(), null);

			result = ctx.getSocketFactory();
		} catch (Exception e) {
			// Any failure during loading or SSL setup returns null without logging, and pair turns
			// that into error 101.
			return result;
		}
		return result;
	}

	/**
	 * This will build the pair url.
	 * 
	 * @param action
	 *            The start / finish action to perform.
	 * @param pin
	 *            The PIN for pairing.
	 * @param ipAddress
	 *            The IP address of the camera.
	 * @return String url that describes the pairing event.
	 */
	private String buildPairUrl(String action, String pin, String ipAddress) {
		// build url for camera pairing (Hero4 model)
		return String.format(Locale.ENGLISH, "https://%1$s/gpPair", ipAddress) + "?c=" + action + "&pin=" + pin
		        + "&mode=0";
	}

	private String buildCameraUrl(String ipAddress) {
		return String.format(Locale.ENGLISH, "http://%1$s:8080/gp/gpCamera?cmd=cv", ipAddress);
	}
}
