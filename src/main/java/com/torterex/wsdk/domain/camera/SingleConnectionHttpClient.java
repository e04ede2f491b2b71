/*
 * Singleton IHttpClient that makes plain HTTP GET requests through two stacks: sendGpExec and
 * request open a fresh HttpURLConnection per call, while requestBytes goes through one shared
 * Apache DefaultHttpClient built by createHttpClient with a pool of one connection. requestBytes
 * temporarily rewrites that client's timeouts, delegates the read to fetchBytes, and puts the 2000
 * ms defaults back in a finally block. Each path disconnects, aborts or closes what it opened
 * before returning or throwing.
 */
package com.torterex.wsdk.domain.camera;

import android.text.TextUtils;
import android.util.Pair;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.response.StatusResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public enum SingleConnectionHttpClient implements IHttpClient {
    /**
     * The single enum constant gives one instance per process, so the shared httpClient and its
     * timeout settings are shared by every caller.
     */
    Instance;

    public static final String TAG = SingleConnectionHttpClient.class.getSimpleName();

    /**
     * Built once with port 80 for the http scheme and used only by requestBytes through
     * fetchBytes.
     */
    private final DefaultHttpClient httpClient;

    SingleConnectionHttpClient() {
        this.httpClient = createHttpClient(80);
    }

    @Override
    public void sendGpExec(String ipAddress, String path, int connectedTimeout, int readTimeout) throws IOException, StatusResponseException {
        HttpURLConnection urlConnection = null;
        try {
            // The target port is always 8080 over plain HTTP, and path is appended as given, so it
            // must carry its own leading slash.
            String uri = "http://" + ipAddress + ":8080" + path;
            Log.info(TAG, "sendGpExec " + uri);

            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.addRequestProperty("Cache-Control", "no-cache");

            urlConnection.setConnectTimeout(connectedTimeout);
            urlConnection.setReadTimeout(readTimeout);

            int responseCode = urlConnection.getResponseCode();
            // Any 4xx or 5xx code fails before the body is read; codes below 400, including 3xx,
            // go on to parsing.
            if (responseCode >= 400) {
                throw new IOException("sendGET HTTP error " + responseCode);
            }

            // The body is parsed into a StatusResponseException: status 0 returns normally, while
            // any other status, e.g. 1, is logged and thrown as is.
            StatusResponseException responseException = new StatusResponseException().parse(GPStreamUtil.readStream(urlConnection.getInputStream()));
            if (responseException.getStatus() != 0) {
                Log.error(TAG, "gpExec error status " + responseException.getStatus());
                throw responseException;
            }
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public <T> HttpResponse<T> request(String url, int connectedTimeout, int readTimeout, IHttpResponseHandler<T> responseHandler) throws IOException {
        HttpURLConnection urlConnection = null;
        Log.info(TAG, "Sending GET to: " + url);
        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.addRequestProperty("Cache-Control", "no-cache");

            urlConnection.setConnectTimeout(connectedTimeout);
            urlConnection.setReadTimeout(readTimeout);

            int responseCode = urlConnection.getResponseCode();
            Log.info(TAG, "response code: " + responseCode);
            // Only 2xx replies reach the handler: 204 passes since 204/100 is 2, while 304, or -1
            // from a reply that is not valid HTTP, comes back with a null body.
            if (responseCode <= 0 || responseCode/100 != 2)
            {
                return new HttpResponse<T>(responseCode, null);
            }

            // The handler must finish reading the stream inside parse, because the finally block
            // disconnects right after it returns.
            return new HttpResponse<T>(responseCode, responseHandler.parse(urlConnection.getInputStream()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    @Override
    public final Pair<byte[], Integer> requestBytes(String urlStr, int timeoutMillis)
            throws Exception {
        // 2000 ms is the client's default timeout
        if (timeoutMillis != 2000) {
            // The change is made on the shared client, so any other request on it runs with this
            // connect and read timeout until the finally block restores it.
            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);
            httpClient.setParams(httpParams);
        }

        try {
            return fetchBytes(urlStr);
        } finally {
            // Restores the 2000 ms defaults from createHttpClient even when fetchBytes throws; a
            // call with 2000 skips both steps since nothing was changed.
            if (timeoutMillis != 2000) {
                HttpParams httpParams = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
                HttpConnectionParams.setSoTimeout(httpParams, 2000);
                httpClient.setParams(httpParams);
            }
        }
    }


    private final Pair<byte[], Integer> fetchBytes(String urlStr)
            throws ConnectTimeoutException, SocketTimeoutException, Exception {
        InputStream in = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Stays an empty array for non-2xx replies, so callers get zero bytes plus the status code
        // rather than null.
        byte[] newBytes = new byte[0];
        int responseCode;
        try {

            // Keep connections alive for all requests
            System.setProperty("http.keepAlive", "true");
            HttpGet httpGet = new HttpGet(urlStr);
            // Runs on the single pooled connection, which must be released before another request
            // can lease it.
            org.apache.http.HttpResponse response = httpClient.execute(httpGet);

            responseCode = response.getStatusLine().getStatusCode();

            // A non-2xx reply is aborted without reading its body, which frees the pooled
            // connection; e.g. a 404 returns an empty array paired with 404.
            if (responseCode/100 != 2) {
                GPStreamUtil.closeQuietly(byteArrayOutputStream);
                httpGet.abort();
                return new Pair<byte[], Integer>(newBytes, responseCode);
            }

            // Content length is -1 when unknown and 0 for an empty body, and both fall back to a
            // 4096-byte buffer; a declared 10000 gives a 10000-byte buffer, which is only a read
            // chunk, as the loop reads until end of stream either way.
            int len = (int) response.getEntity().getContentLength();
            if (len <= 0) {
                len = 4096;
            }

            in = response.getEntity().getContent();
            byte[] buf = new byte[len];
            int count;

            // Reading to end of stream consumes the entity, so closing the stream in the finally
            // block hands the connection back to the pool.
            while ((count = in.read(buf, 0, buf.length)) != -1) {
                byteArrayOutputStream.write(buf, 0, count);
            }

            byteArrayOutputStream.flush();
            newBytes = byteArrayOutputStream.toByteArray();
        } catch (ConnectTimeoutException e) {
            // this subclasses IOException
            throw e;
        } catch (SocketTimeoutException e) {
            // this subclasses IOException
            throw e;
        } catch (SocketException e) {
            // an ETIMEDOUT socket error is reported as a SocketTimeoutException
            String exMsg = e.getMessage();
            // A SocketException whose message contains ETIMEDOUT becomes a SocketTimeoutException
            // so callers treat it like other timeouts; any other socket error is rethrown as a
            // plain Exception carrying only its message.
            if (!TextUtils.isEmpty(exMsg) && exMsg.contains("ETIMEDOUT")) {
                throw new SocketTimeoutException(e.getMessage());
            }
            throw new Exception(e.getMessage());
        } catch (Exception e) {
            throw e;
        } finally {
            GPStreamUtil.closeQuietly(in);
            GPStreamUtil.closeQuietly(byteArrayOutputStream);
        }

        // responseCode is always assigned here, since every path that skips the assignment returns
        // early or throws.
        return new Pair<byte[], Integer>(newBytes, responseCode);
    }

    /**
     * Builds the Apache client used by the singleton: HTTP/1.1 with expect-continue, ISO-8859-1 as
     * content charset, 2000 ms connect and read timeouts that requestBytes treats as its defaults,
     * and an 8192-byte socket buffer.
     */
    public static DefaultHttpClient createHttpClient(int targetPort) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);
        // With stale checking off, a pooled connection is reused without being probed first.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 2000);
        HttpConnectionParams.setSoTimeout(params, 2000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        SchemeRegistry schReg = new SchemeRegistry();
        // URLs with the http scheme and no explicit port are sent to targetPort.
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(

        ), targetPort));

        // One connection in total, so requests through this client run one at a time on it.
        ConnManagerParams.setMaxTotalConnections(params, 1);

        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schReg);
        return new DefaultHttpClient(connectionManager, params);
    }

}
