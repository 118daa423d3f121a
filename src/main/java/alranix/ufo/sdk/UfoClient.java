/*
 * Runs a connection to a device from one shared instance. A TCP SocketClient carries the login,
 * heartbeats and commands. Video comes either over a UDP socket opened after connecting (the
 * multicastMode path, on by default) or over the TCP stream itself. Bytes from either channel go
 * through a StreamParser, whose callbacks route payloads to the audio player, the DecodeThread,
 * the RecordThread or the MessageListener. Decoded bitmaps return through onFrame, which also
 * writes any pending pictures. Playback, commands and recording are refused until a status packet
 * from the device sets the connection state to 4.
 */
package alranix.ufo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import alranix.ufo.sdk.codec.VideoDecRec;
import alranix.ufo.sdk.decode.AudioPlayer;
import alranix.ufo.sdk.decode.DecodeThread;
import alranix.ufo.sdk.decode.RecordThread;
import alranix.ufo.sdk.net.SocketClient;
import alranix.ufo.sdk.net.StreamPlayer;
import alranix.ufo.sdk.util.ByteUtils;
import alranix.ufo.sdk.util.StoragePaths;
import alranix.ufo.sdk.util.StreamParser;
import alranix.ufo.sdk.util.VideoConstants;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public final class UfoClient
        implements SocketClient.SocketListener, DecodeThread.DecodeListener, StreamParser.ParserListener {
    private String ssidPattern;
    /**
     * Passed unchanged to each new SocketClient in connect.
     */
    private int retryCount = 1;
    /**
     * Chooses the video channel: true uses the UDP socket from openMulticast, false asks for the
     * stream over TCP and keeps decoder state across the session.
     */
    private boolean multicastMode = true;
    private SocketClient socketClient;
    private StreamParser packetParser;
    private StreamPlayer streamPlayer;
    /**
     * 0 means idle, 2 is set by connect while the socket thread starts, and 4 means connected;
     * only 4 passes isConnected.
     */
    private int connectState;

    private FrameListener frameListener;
    private MessageListener messageListener;
    private DecodeThread videoDecoder;
    private RecordThread videoRecorder;
    private AudioPlayer audioPlayer;
    private MulticastSocket multicastSocket = null;
    private DatagramSocket udpSocket = null;
    private int udpState; //0:STOP 1:START 2:DECODING
    private int audioState; //0:STOP 2:PLAYING
    private int recordState; //0:STOP 2:RECORDING
    private String saveDir = "/DCIM/UFO";
    private UserType userType = UserType.USER_GD;

    /**
     * Width and height stay 0 until onFrameType picks a resolution, and updateDecoder will not
     * start decoding while height is 0.
     */
    private int width;
    private int height;
    private int streamType;
    private int frameRate = 1;
    /**
     * Set by requestSnapshot and cleared by the next onFrame, so one request saves exactly one
     * picture.
     */
    private boolean snapshotRequested;
    /**
     * Holds the recorder's picture path from startVideoRecord until the next decoded frame writes
     * it.
     */
    private String pendingPicturePath;

    private String deviceUser;
    private String firmwareDate;

    /**
     * Private so the only instance is the one built lazily by Holder.
     */
    private UfoClient() {
        applyUserConfig();
    }


    public static UfoClient getInstance() {
        return Holder.instance;
    }

    /**
     * userType is fixed at USER_GD here, so deviceUser and firmwareDate come from the first case;
     * USER_CX_STAR deliberately falls through to USER_CX after changing saveDir.
     */
    private void applyUserConfig() {
        switch (userType) {
            case USER_GD:
            case USER_HJH:
                deviceUser = "ufouser";
                firmwareDate = "20160109";
                break;
            case USER_WL:
            case USER_CAR:
                deviceUser = "ufoguest";
                firmwareDate = "20150101";
                break;
            case USER_CX_STAR:
                saveDir = "/DRONE STAR";
            case USER_CX:
                deviceUser = "ufouser";
                firmwareDate = "20160908";
                break;
            default:
                break;
        }
    }

    //消息通知
    private void postMessage(int what, int arg1, int arg2, Object obj) {
        // The listener is checked when the message is queued, but onMessage runs later on the
        // Holder handler's thread.
        if (messageListener != null) {
            final Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = obj;
            Holder.handler.post(new Runnable() {
                @Override
                public void run() {
                    messageListener.onMessage(message);
                }
            });
        }
    }

    //消息通知-直接
    private void postRawMessage(int what, byte[] data) {
        // Unlike postMessage, this runs the listener synchronously on the calling thread, which is
        // the parser's thread.
        Message message = Message.obtain();
        message.what = what;
        message.obj = data;
        if (messageListener != null) {
            messageListener.onMessage(message);
        }
    }

    //文件拍照时间排序
    private void sortByModifiedDesc(List<File> files) {
        // Sorts by lastModified, newest first; files with equal times keep their relative order
        // because Collections.sort is stable.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.lastModified() < f2.lastModified())
                    return 1;
                else if (f1.lastModified() > f2.lastModified())
                    return -1;
                else
                    return 0;
            }
        });
    }

    //Socket 数据解析
    private void handlePacket(byte[] packet) {
        // Seven bytes is the minimum because every branch below may read packet[5] and packet[6].
        if (packet == null || packet.length < 7) {
            return;
        }
        // The big-endian value from offsets 1 and 2 is cast to short, so ids above 32767 come out
        // negative, which is why the case labels are negative.
        short commandId = (short) ByteUtils.readShortBe(packet, 1);
        switch (commandId) {
            case -28912:
                // Status packets of any other length are ignored; byte 5 of a 10-byte packet
                // becomes the connection state.
                if (packet.length != 10) {
                    break;
                }
                setConnectState(packet[5]);
                break;
            case -28911:
                // The decoder only reacts to 10-byte packets, but the message is posted for any
                // length.
                if (packet.length == 10) {
                    updateDecoder(packet[5]);
                }
                postMessage(commandId, packet[5], packet[6], packet);
                break;
            case -28910:
                if (packet.length != 10) {
                    break;
                }
                // Audio state packets update the player and post no message.
                updateAudio(packet[5]);
                break;
            case -28847:
                requestSnapshot();
                postMessage(commandId, packet[5], packet[6], packet);
                break;
            case -28846:
                // Byte 5 equal to 1 starts recording; any other value stops it.
                if (packet.length > 6) {
                    if (packet[5] == 1) {
                        startVideoRecord();
                    } else {
                        stopVideoRecord();
                    }
                }
                postMessage(commandId, packet[5], packet[6], packet);
                break;
            default:
                postMessage(commandId, packet[5], packet[6], packet);
                break;
        }
    }

    //Wifi连接判断
    private boolean checkSsid(Context context) {
        // Returns true when the connection must be refused, the opposite of a plain success flag.
        String ssid = getWifiSsid(context);
        boolean result = true;
        // An absent SSID, or a text containing "0x" or "unknown ssid", means no usable Wi-Fi; the
        // listener is told it is disconnected after 5000 ms and the method returns true.
        if (ssid == null || ssid.contains("0x") || ssid.contains("unknown ssid")) {
            Log.e("SDK_LOG_TAG: ", "Connect error :WIFI SSID is null !");
            Holder.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (frameListener != null) {
                        frameListener.onConnectChanged(false);
                    }
                }
            }, 5000);
        } else {
            // A name that contains a match for ssidPattern gives false, so the connection may go
            // ahead; no match refuses it.
            result = !Pattern.compile(ssidPattern).matcher(ssid).find();
            if (result) {
                Log.e("SDK_LOG_TAG: ", "Connect error :WIFI SSID is not support !");
            }
        }
        return result;
    }

    //Wifi SSID 获取
    private String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        if (ssid != null) {
            // Android reports a named SSID wrapped in double quotes, which are removed before
            // matching.
            ssid = ssid.replaceAll("\"", "");
        }
        return ssid;
    }

    //连接状态 变更
    private void setConnectState(int state) {
        this.connectState = state;
        // Entering state 4 sends a heartbeat straight away, before the listener hears of the
        // change.
        if (connectState == 4) {
            onHeartbeat();
        }
        if (frameListener != null) {
            Holder.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The field is read when the runnable runs, so the listener sees the state at
                    // that moment, not at the moment of the call.
                    frameListener.onConnectChanged(connectState == 4);
                }
            });
        }
    }

    /**
     * True only means a client existed to hand the bytes to; it says nothing about delivery.
     */
    private boolean sendRaw(byte[] data) {
        if (socketClient != null) {
            socketClient.send(data);
            return true;
        }
        return false;
    }

    private void updateDecoder(int state) {
        // State 2 starts decoding only once onFrameType has set a size; state 0 stops it; other
        // values are ignored.
        if (state == 2 && height > 0) {
            startDecoder();
        } else if (state == 0) {
            stopDecoder();
        }
    }

    private void updateAudio(int state) {
        this.audioState = state;
        if (audioState == 2) {
            // A new player is created on every state-2 packet; the previous one, if any, is
            // released first.
            if (audioPlayer != null) {
                audioPlayer.release();
            }
            audioPlayer = new AudioPlayer();
            audioPlayer.prepare();
            audioPlayer.start();
        } else if (audioState == 0 && audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    //UDP初始连接
    private boolean openMulticast() {
        boolean result = true;
        // An existing socket already has a receiver thread, so only the start request is sent
        // again, off the caller's thread.
        if (udpSocket != null) {
            new Thread() {
                @Override
                public void run() {
                    sendUdpStart();
                }
            }.start();
            Log.e("SDK_LOG_TAG: ", "Mutilcast has opened");
        } else {
            try {
                udpSocket = new DatagramSocket();
                // Datagrams larger than the 9 KiB buffer are cut to its length by DatagramSocket.
                udpSocket.setReceiveBufferSize(1024 * 9);
                new Thread() {
                    @Override
                    public void run() {
                        StreamParser udpPacketParser = new StreamParser(UfoClient.this);
                        sendUdpStart();
                        DatagramPacket udpPacket = new DatagramPacket(new byte[1024 * 9], 1024 * 9);
                        DatagramSocket socket;
                        // Reading the field each pass lets closeMulticast end the loop; close also
                        // makes the blocked receive throw, which breaks out at once.
                        while ((socket = udpSocket) != null) {
                            try {
                                socket.receive(udpPacket);
                                if (udpPacket.getLength() > 0) {
                                    // The first non-empty datagram after the start request moves
                                    // the state from 1 to 2, which is what isDecoding reports.
                                    if (udpState == 1) {
                                        udpState = 2;
                                    }
                                    udpPacketParser.feed(udpPacket.getData(), udpPacket.getLength());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        // Once the socket is gone, the parser's partial data is dropped, the
                        // decoder is stopped and the state returns to 0.
                        udpPacketParser.reset();
                        stopDecoder();
                        udpState = 0;
                    }
                }.start();
            } catch (IOException e) {
                e.printStackTrace();
                // False is returned only when the socket cannot be created; the receiver thread's
                // own failures do not change the result.
                result = false;
            }
            Log.e("UDP : ", " OPEN Mutilcast" + result);
        }
        return result;
    }
    //UDP 关闭
    private void closeMulticast() {
        Log.e("UDP : ", " CLOSE Mutilcast" + udpSocket);
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    //UDP开始
    private void sendUdpStart() {
        Log.e("SDK_LOG_TAG: ", "udpStartVideo");
        try {
            // A single byte of value 1, sent to port 8989 on the SocketClient host, asks the
            // device to start sending video; the state becomes 1 on success and 0 if sending
            // throws.
            DatagramPacket udpLoginPacket = new DatagramPacket(new byte[]{1}, 1,
                    InetAddress.getByName(SocketClient.host()), 8989);
            udpSocket.send(udpLoginPacket);
            udpState = 1;
        } catch (IOException e1) {
            e1.printStackTrace();
            udpState = 0;
        }
    }
    //断开后重置
    private void resetConnection() {
        socketClient = null;
        stopAudio();
        // In multicast mode the UDP receiver keeps decoding after a TCP drop; otherwise the
        // decoder stops and the size is cleared, so a new onFrameType is needed before decoding
        // starts again.
        if (!multicastMode) {
            stopDecoder();
            height = 0;
            width = 0;
            if (packetParser != null) {
                packetParser.reset();
            }
        }
        setConnectState(0);
    }

    private void startDecoder() {
        // One decoder at a time; callers wanting new settings must call stopDecoder first, as
        // onFrameType does.
        if (videoDecoder == null) {
            udpState = 2;
            videoDecoder = new DecodeThread(streamType, frameRate, width,
                    height);
            videoDecoder.setListener(this);
            videoDecoder.start();
        }
    }

    private void stopDecoder() {
        if (videoDecoder != null) {
            videoDecoder.halt();
            // The decoder is shared, so the old thread closes it before a new one opens it.
            try {
                videoDecoder.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            videoDecoder = null;
        }
        // Set even when no decoder existed, so isDecoding is false after any stop.
        udpState = 0;
    }

    @Override
    public void onFrameType(int type, int size) {
        // size is a 1-based index into VideoConstants.resolutions: size 1 reads row 0, and 0 or
        // anything past the table length is rejected.
        if (size < 1 || size > VideoConstants.resolutions.length) {
            Log.e("SDK_LOG_TAG: ", "Unsupported resolution index: " + size);
            return;
        }
        width = VideoConstants.resolutions[size - 1][0];
        height = VideoConstants.resolutions[size - 1][1];
        streamType = type;
        Log.e("SDK_LOG_TAG: ", " width " + width + " height: " + height);
        // The running decoder is replaced so the new width, height and stream type take effect.
        stopDecoder();
        startDecoder();
    }

    @Override
    public void onPayload(int type, int sequence, byte[] data, int length) {
        // Type 0 is audio, 96 and 101 are video, 100 is a control packet parsed by handlePacket,
        // and any other type goes to the listener raw.
        switch (type) {
            case 0:
                if (audioPlayer != null) {
                    audioPlayer.write(data);
                }
                break;
            case 96:
            case 101:
                if (videoDecoder != null) {
                    // The same video data feeds both the decoder and, while recording, the
                    // recorder.
                    videoDecoder.pushFrame(sequence, data);
                }
                if (videoRecorder != null) {
                    videoRecorder.enqueue(data);
                }
                break;
            case 100:
                handlePacket(data);
                break;
            default:
                postRawMessage(type, data);
                break;
        }
    }

    @Override
    public void onFrame(Bitmap bitmap) {
        if (frameListener != null) {
            frameListener.onFrame(bitmap, width, height);
        }

        if (snapshotRequested) {
            snapshotRequested = false;
            // The snapshot goes to a new .png path under saveDir, built by StoragePaths.
            String path = StoragePaths.createFilePath(saveDir, StoragePaths.imageDir, ".png");
            VideoDecRec.saveToPicture(path);
        }

        if (pendingPicturePath != null) {
            VideoDecRec.saveToPicture(pendingPicturePath);
            pendingPicturePath = null;
        }
    }


    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setSaveDir(String dir) {
        this.saveDir = dir;
    }

    @Override
    public void onData(byte[] buffer, int read) {
        // Fed only by the TCP socket; packetParser is created in onConnected through
        // ensureStreamer, which must happen before data arrives.
        packetParser.feed(buffer, read);
    }

    public boolean startPlayback(int delay) {
        boolean result = false;
        if (multicastMode) {
            if (isConnected()) {
                result = openMulticast();
            }
        } else {
            // udpState is set to 1 before sending, so further calls are refused until the state
            // returns to 0.
            if (isConnected() && udpState == 0) {
                udpState = 1;
                byte[] data = ByteUtils.buildCommandWithArgs((short) 3857, 0, delay);
                result = sendRaw(data);
            }
        }
        return result;
    }

    public boolean sendCommand(int command, int scope, byte[] content) {
        boolean result = false;
        if (isConnected()) {
            byte[] data;
            // Without content a short command carries scope; with content scope is cast to byte,
            // so only its low eight bits are sent.
            if (content == null) {
                data = ByteUtils.buildCommand((short) command, scope);
            } else {
                data = ByteUtils.buildDataPacket((short) command, (byte) scope, content);
            }
            sendRaw(data);
            // Any connected call reports true, whatever sendRaw returns.
            result = true;
        }
        return result;
    }

    public boolean connect(Context context) {
        // A null ssidPattern skips the Wi-Fi check; otherwise checkSsid returning true refuses the
        // call.
        if (ssidPattern != null && checkSsid(context)) {
            return false;
        }
        // A connection already in progress (2) or open (4) is reused and reported as success.
        if (connectState != 0) {
            return true;
        }
        connectState = 2;
        socketClient = new SocketClient(this, retryCount);
        // SocketClient is run on its own thread and reports back through the SocketListener
        // callbacks.
        new Thread(socketClient).start();
        return true;
    }

    public boolean writeAudio(byte[] data) {
        // Only works after startAudio has created streamPlayer.
        if (streamPlayer != null && data != null) {
            return streamPlayer.write(data);
        } else {
            return false;
        }
    }

    public void onIdle() {
    }

    @Override
    public void onError(int error) {
        Log.e("SDK_LOG_TAG: ", "Socket did error : " + error);
    }

    public boolean requestStartStream() {
        if (isConnected()) {
            sendRaw(ByteUtils.buildCommand((short) 3856, 1));
            return true;
        }
        return false;
    }

    public boolean isConnected() {
        return connectState == 4;
    }

    public boolean stopStream() {
        if (multicastMode) {
            closeMulticast();
        } else if (isConnected()) {
            // Over TCP, 3857 with scope 1 asks the device to stop; in multicast mode closing the
            // socket ends the receiver loop instead.
            sendRaw(ByteUtils.buildCommand((short) 3857, 1));
        }
        return true;
    }

    public boolean isDecoding() {
        return udpState == 2;
    }

    public boolean requestSnapshot() {
        if (isDecoding()) {
            // Only requests the picture; onFrame writes it with the next decoded frame.
            snapshotRequested = true;
            return true;
        }
        return false;
    }

    public boolean startVideoRecord() {
        if (isDecoding() && !isRecording()) {
            recordState = 2;
            // The recorder uses the current stream type and size, which is why decoding must
            // already be running.
            videoRecorder = new RecordThread(saveDir, streamType, width, height);
            videoRecorder.start();
            // Saving this path on the next frame gives the recording its picture.
            pendingPicturePath = videoRecorder.getPngPath();
            return true;
        }
        return false;
    }

    public boolean stopVideoRecord() {
        if (isRecording()) {
            recordState = 0;
            // The recorder is told to halt but not joined, so it may still be finishing when this
            // returns.
            videoRecorder.halt();
            videoRecorder = null;
        }
        return true;
    }

    public boolean isRecording() {
        return recordState == 2;
    }

    public List<File> listPictures() {
        List<File> files = StoragePaths.listImages(saveDir);
        // A null listing is passed straight back to the caller.
        if (files != null) {
            sortByModifiedDesc(files);
        }
        return files;
    }

    public List<File> listVideos() {
        List<File> files = StoragePaths.listVideos(saveDir);
        if (files != null) {
            sortByModifiedDesc(files);
        }
        return files;
    }

    public boolean startAudio() {
        if (streamPlayer == null) {
            // An existing player is reused, and the result of its open is returned.
            streamPlayer = new StreamPlayer();
        }
        return streamPlayer.open();
    }

    public boolean stopAudio() {
        if (streamPlayer != null) {
            streamPlayer.close();
            streamPlayer = null;
        }
        return true;
    }

    @Override
    public void onConnected() {
        Log.e("SDK_LOG_TAG: ", "socketDidConnected !");
        // The parser is created or cleared before the login is sent, so no bytes from an earlier
        // connection stay buffered.
        ensureStreamer();
        // The login packet carries deviceUser and firmwareDate from applyUserConfig as command
        // 3856, scope 0.
        byte[] data = ByteUtils.packStrings(deviceUser, firmwareDate);
        sendRaw(ByteUtils.buildDataPacket((short) 3856, (byte) 0, data));
    }

    @Override
    public void onClosed() {
        Log.e("SDK_LOG_TAG: ", "socketDidDisconnected !");
        resetConnection();
    }

    @Override
    public void onHeartbeat() {
        // Each heartbeat sends the current time as command 3863.
        byte[] data = ByteUtils.currentTimeBytes();
        sendRaw(ByteUtils.buildDataPacket((short) 3863, (byte) 0, data));
    }

    @Override
    public void onSeqLost() {
        // Only the TCP path marks the decoder as started when a sequence number is lost.
        if (!multicastMode) {
            videoDecoder.markStarted();
        }
    }

    @Override
    public void onKeyFrameRequest() {
        // Command 3905, scope 0, asks the device for a key frame.
        byte[] data = ByteUtils.buildCommand((short) 3905, 0);
        sendRaw(data);
    }

    void ensureStreamer() {
        // The parser is built once and reset on later connections, so its listener stays this
        // instance.
        if (packetParser == null) {
            packetParser = new StreamParser(this);
        } else {
            packetParser.reset();
        }
    }

    public interface FrameListener {
        void onFrame(Bitmap bitmap, int width, int height);

        void onConnectChanged(boolean connected);
    }

    public interface MessageListener {
        void onMessage(Message message);
    }

    private enum UserType {
        USER_HJH, USER_GD, USER_WL, USER_CX, USER_CX_STAR, USER_CAR
    }

    /**
     * Holder is initialized on the first getInstance call, which the JVM does once and
     * thread-safely; new Handler() binds to the Looper of the thread making that call, so listener
     * callbacks posted through it run there.
     */
    private static class Holder {
        private static UfoClient instance = new UfoClient();
        private static Handler handler = new Handler();
    }
}
