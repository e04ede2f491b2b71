package com.zenlafen.jsonrpc;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.net.SocketFactory;

import org.zalnerio.jsonrpc.JSONRPCClient;
import org.zalnerio.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TCP transport that frames each JSON-RPC request and response as a single UTF-8 line.
 */
public class JSONRPCTcpClient extends JSONRPCClient {


    public Socket socket;



    public JSONRPCTcpClient(String destName, int port) throws IOException {
        super();

        this.socket = new Socket(destName,port);
        // Each blocking read waits at most 1000 ms. In Scanner, the resulting timeout shows up as
        // hasNextLine() returning false, or true for the part of a line read so far, rather than
        // as an exception.
        this.socket.setSoTimeout(1000);
    }

    public JSONRPCTcpClient(SocketFactory factory, String destName, int port) throws IOException {
        super();

        this.socket = factory.createSocket(destName, port);
        this.socket.setSoTimeout(1000);
    }


    @Override
    protected JSONObject doJSONRequest(JSONObject request) throws JSONRPCException {

        try {
            // isConnected() reports whether the socket was ever connected, so this only rejects
            // sockets that never connected.
            if (!socket.isConnected())
                throw new JSONRPCException("Not connected");

            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // The trailing newline ends the request; the server's reply is read back as exactly
            // one line.
            out.write((request.toString() + "\n").getBytes("UTF8"));
            out.flush();

            // Marked, so that each new scanner reads again what the last one took in.
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            in.mark(1 << 20);
            Scanner scanner = new Scanner(in,"UTF8");

            int times = 0;

            // Retry a few times until a whole response line is available. A timeout ends the
            // scanner's input, which shows as ioException(): then only part of the line may be in.
            while(times < 10 && (!scanner.hasNextLine() || scanner.ioException() != null)) {
                in.reset();
                scanner = new Scanner(in,"UTF8");
                Thread.sleep(20);
                times++;
            }

            // If no line arrived, this throws NoSuchElementException, which is reported as "bad
            // response".
            String line = scanner.nextLine();

            Log.v("JSON", "Received response: " + line);

            return new JSONObject(line);

        } catch (IOException e) { e.printStackTrace();throw new JSONRPCException("IO error", e);
        } catch (JSONException e) { e.printStackTrace();throw new JSONRPCException("Invalid JSON response", e);
        } catch (NoSuchElementException e) { e.printStackTrace();throw new JSONRPCException("bad response", e);
        } catch (InterruptedException e) {e.printStackTrace();
            // JsonClient matches this exact message to turn the failure back into an
            // InterruptedException.
            throw new JSONRPCException("interrupted", e);
        }
    }


}
