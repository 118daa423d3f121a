/*
 * Runs one non-blocking TCP client on a NIO Selector. run connects, then loops on select with a
 * one-second limit: it fires onHeartbeat, writes everything send has queued and handles
 * connect-complete and readable events. Other threads call only send, which queues bytes and wakes
 * the selector. Connect and finishConnect failures report -1, select failures -2, write failures
 * -3 and read failures -4 through onError; all but -2 clear running, after which run closes
 * channel and selector and calls onClosed.
 */
package alranix.ufo.sdk.net;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketClient implements Runnable {

    public interface SocketListener {
        void onConnected();
        void onData(byte[] buffer, int size);
        void onHeartbeat();
        void onError(int error);
        void onClosed();
    }

    /**
     * Volatile because run sets it and send reads it from other threads.
     */
    private volatile boolean running;
    private SocketListener listener;

    private SocketChannel channel = null;
    /**
     * Null until connect opens it; volatile so send can read it from any thread.
     */
    private volatile Selector selector;
    /**
     * One buffer is reused for every read. onData receives its backing array, valid only until the
     * next read, with size giving the bytes from that read.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    /**
     * Filled by send on any thread and drained only by flushQueue on the run thread.
     */
    private LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();

    /**
     * Read once per instance, when the object is built.
     */
    private String host = host();
    private int port = 6320;
    private int heartbeatSeconds;

    /** The drone's address: the system property ufo.host, by default the drone's own. */
    public static String host() {
        return System.getProperty("ufo.host", "203.0.113.1");
    }

    public SocketClient(SocketListener listener, int heartbeat) {
        this.listener = listener;
        this.heartbeatSeconds = heartbeat;
    }

    /**
     * Writes each queued array fully, looping because a non-blocking write may take only part of
     * it. On a write failure the rest stays queued until run clears it. While the connection is
     * still pending, queued data is discarded.
     */
    private void flushQueue() {
        if(channel.isConnected()) {
            while (!sendQueue.isEmpty()) {
                ByteBuffer data = ByteBuffer.wrap(sendQueue.poll());
                try {
                    while (data.hasRemaining()) {
                        channel.write(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyError(-3);
                    running = false;
                    return;
                }
            }
        }else{
            sendQueue.clear();
        }
    }

    private void notifyError(int error) {
        if(listener != null) {
            listener.onError(error);
        }
    }

    /**
     * A read exception reports -4 and leaves readBufferSize at 0, so no data is passed on. End of
     * stream (-1) closes the channel and stops the loop without onError.
     */
    private void readData(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        readBuffer.clear();

        int readBufferSize = 0;
        try {
             readBufferSize = socketChannel.read(readBuffer);
        }catch (NotYetConnectedException e){
            e.printStackTrace();
            notifyError(-4);
            running= false;
        }catch (IOException e) {
            e.printStackTrace();
            notifyError(-4);
            running= false;
        }

        if (readBufferSize == -1) {
            try {
                key.cancel();
                socketChannel.close();
                running = false;
            } catch (IOException e) {
                e.printStackTrace();
                running = false;
            }
        } else {
            if (readBufferSize > 0)
                notifyData(readBuffer.array(), readBufferSize);
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    private void notifyData(byte[] data, int length) {
        if(listener != null){
            listener.onData(data, length);
        }
    }

    /**
     * connect usually returns before the connection completes; finishConnect completes it when the
     * selector reports the key connectable. On failure, selector may stay null, but running is
     * false, so the loop never uses it.
     */
    private void connect() {
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            selector = SelectorProvider.provider().openSelector();
            channel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
            channel.connect(new InetSocketAddress(host, port));
        } catch (IOException e) {
            e.printStackTrace();
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            notifyError(-1);
            channel = null;
            running = false;
        }
    }

    /**
     * onConnected fires only if finishConnect returns without throwing.
     */
    private void finishConnect(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        if (socketChannel.isConnectionPending()) {
            try {
                socketChannel.finishConnect();
            } catch (IOException e) {
                e.printStackTrace();
                notifyError(-1);
                running = false;
                return;
            }
            if (listener != null)
                listener.onConnected();
        }
    }

    /**
     * Data is dropped while running is false, including before run has started.
     */
    public void send(byte[] data) {
        if(!running) return;
        sendQueue.offer(data);
        Selector selector = this.selector;
        if (selector != null) {
            // Wakes a blocked select so flushQueue runs at once rather than after up to a second.
            selector.wakeup();
        }
    }

    @Override
    public void run() {
        // -20 is the most favored Linux nice value for this thread.
        android.os.Process.setThreadPriority(-20);
        running = true;
        connect();

        // Counts whole seconds: with heartbeatSeconds 5 and a start of 100, the first heartbeat
        // fires at 106, then 6 seconds after each one.
        long ts = System.currentTimeMillis() / 1000;

        Log.e("SDK_LOG_TAG: ", " start "+running);
        while (running) {
            try {
                // Wakes at least once a second so the heartbeat also fires while the link is idle.
                selector.select(1000);
            } catch (IOException e) {
                e.printStackTrace();
                // A select failure is reported, but the loop keeps running.
                notifyError(-2);
            }

            long newTs = System.currentTimeMillis() / 1000;
            if (newTs > ts + heartbeatSeconds) {
                if (listener != null)
                    listener.onHeartbeat();
                ts = newTs;
            }

            flushQueue();

            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
            while (it.hasNext()) {
                SelectionKey key = it.next();
                // Removed so the same ready key isn't handled again after the next select.
                it.remove();
                if (!key.isValid()) continue;
                if (key.isConnectable()) {
                    finishConnect(key);
                } else if (key.isReadable()) {
                    readData(key);
                } else if (key.isWritable()) {
                    // writes are done from the send queue in flushQueue()
                }
            }
        }

        Log.e("SDK_LOG_TAG: ", "end socket thread  queue size :"+sendQueue.size());
        if(channel != null){
            // One last chance to send what is queued; if the channel isn't connected it is
            // discarded.
            flushQueue();
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendQueue.clear();
        readBuffer.clear();
        channel = null;

        if(listener != null)
            listener.onClosed();
    }
}
