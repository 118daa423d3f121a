/*
 * Sends audio bytes to the host returned by SocketClient.host() on UDP port 8990. open resolves
 * that address and creates an unbound socket, whose local port the system picks. write sends each
 * array as one datagram, and returns false before open, after close, or when the send fails;
 * failures are logged rather than thrown.
 */
package alranix.ufo.sdk.net;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the app's audio to the drone, one UDP datagram a write.
 */
public class StreamPlayer {
    public static final int AUDIO_PORT = 8990;

    private DatagramSocket socket;
    private InetAddress address;

    public boolean open() {
        try {
            address = InetAddress.getByName(SocketClient.host());
            socket = new DatagramSocket();
            return true;
        } catch (IOException e) {
            Log.e("SDK_LOG_TAG: ", "audio socket error " + e);
            return false;
        }
    }

    public boolean write(byte[] data) {
        if (socket == null) {
            return false;
        }
        try {
            // The whole array goes out as one datagram, so a single write is bounded by the UDP
            // datagram size.
            socket.send(new DatagramPacket(data, data.length, address, AUDIO_PORT));
            return true;
        } catch (IOException e) {
            Log.e("SDK_LOG_TAG: ", "audio send error " + e);
            return false;
        }
    }

    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
