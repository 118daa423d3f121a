/*
 * Stand-in for the Wi-Fi camera drone, which no machine here has. It serves the drone's protocol on
 * this machine: TCP 6320 (commands both ways), UDP 8989 (the video stream, H.264 that it encodes
 * itself with jcodec from moving synthetic pictures) and UDP 8990 (the app's audio). Commands on
 * standard input send the drone's packets: snap, rec 1, rec 0, key N, audio 1, audio 0, drop, quit.
 *
 * Start: mvn -q compile exec:exec@drone   (binds 127.0.0.1, or the address given as -Dhost=...)
 */
package drone;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

/**
 * Plays the drone's side of its protocol on this machine: an accept thread reads the app's framed
 * TCP packets, a video thread starts a paced H.264 stream to whoever sends the single byte 1, and
 * an audio thread counts what the app sends, while standard-input commands push the drone's own
 * packets. Unlike a real flying camera, it only prints the app's control and time packets, answers
 * every login with the same reply, and always sends one 320 by 240 test pattern at 25 frames a
 * second.
 */
public class DroneStandIn implements AutoCloseable {
    public static final int TCP_PORT = 6320;
    public static final int VIDEO_PORT = 8989;
    public static final int AUDIO_PORT = 8990;
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    /** Row of the app's resolution table (1-based) that WIDTH x HEIGHT is. */
    static final int RESOLUTION_ROW = 1;
    static final int FPS = 25;
    static final int MAX_FRAGMENT = 1400;
    static final int CHANNEL_COMMAND = 0x64;
    static final int CHANNEL_VIDEO = 0x60;
    static final int CHANNEL_AUDIO = 0x00;

    private final PrintStream out;
    private final ServerSocket server;
    private final DatagramSocket videoSocket;
    private final DatagramSocket audioSocket;
    private volatile Socket client;
    private volatile DatagramSocket stream;
    private volatile boolean audioOn;
    private volatile boolean keyFrameWanted;
    private volatile boolean closed;
    private int commandSeq;
    private long audioBytes;

    public DroneStandIn(String host, PrintStream out) throws IOException {
        this.out = out;
        InetAddress address = InetAddress.getByName(host);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, TCP_PORT));
        videoSocket = new DatagramSocket(new InetSocketAddress(address, VIDEO_PORT));
        audioSocket = new DatagramSocket(new InetSocketAddress(address, AUDIO_PORT));
        start(this::acceptLoop);
        start(this::videoLoop);
        start(this::audioLoop);
    }

    public static void main(String[] args) throws IOException {
        try (DroneStandIn drone = new DroneStandIn(System.getProperty("host", "127.0.0.1"), System.out)) {
            drone.out.println("drone: listening on TCP " + TCP_PORT + ", UDP " + VIDEO_PORT + " and " + AUDIO_PORT);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && drone.command(line)) {
                // each line is one command
            }
        }
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs one command line; false when told to quit. */
    public boolean command(String line) throws IOException {
        String[] words = line.trim().split("\\s+");
        int arg = words.length > 1 ? Integer.parseInt(words[1]) : 0;
        switch (words[0]) {
            case "snap":
                sendCommand(0x8F51, 0);
                break;
            case "rec":
                sendCommand(0x8F52, arg);
                break;
            case "key":
                sendCommand(0x8F53, arg);
                break;
            case "audio":
                sendCommand(0x8F12, arg == 1 ? 2 : 0);
                if (arg == 1 && !audioOn) {
                    audioOn = true;
                    start(this::toneLoop);
                } else if (arg != 1) {
                    audioOn = false;
                }
                break;
            case "drop":
                Socket socket = client;
                if (socket != null) {
                    socket.close();
                }
                break;
            case "quit":
                return false;
            case "":
                break;
            default:
                out.println("drone: unknown command " + line);
        }
        return true;
    }

    /** A 10-byte command packet: 7e idHi idLo 04 00 b5 b6 00 checksum 0d. */
    static byte[] commandPacket(int id, int b5) {
        byte[] packet = {0x7e, (byte) (id >> 8), (byte) id, 4, 0, (byte) b5, 0, 0, 0, 0x0d};
        int sum = 0;
        for (int i = 1; i < packet.length - 2; i++) {
            sum += packet[i];
        }
        packet[8] = (byte) (0x55 - sum);
        return packet;
    }

    /** The 22-byte header the app's parser reads, then the payload. */
    static byte[] frame(int channel, int seq, int fragment, byte[] payload, int offset, int length) {
        byte[] data = new byte[22 + length];
        data[0] = (byte) 0x90;
        data[1] = (byte) channel;
        data[2] = (byte) (seq >> 8);
        data[3] = (byte) seq;
        if (fragment != 0) {
            data[12] = 0x1c;
            data[13] = (byte) fragment;
        }
        data[14] = RESOLUTION_ROW;
        data[20] = (byte) length;
        data[21] = (byte) (length >> 8);
        System.arraycopy(payload, offset, data, 22, length);
        return data;
    }

    private synchronized void sendCommand(int id, int b5) throws IOException {
        sendTcp(frame(CHANNEL_COMMAND, ++commandSeq, 0, commandPacket(id, b5), 0, 10));
    }

    private synchronized void sendTcp(byte[] data) throws IOException {
        Socket socket = client;
        if (socket == null) {
            out.println("drone: no app connected");
            return;
        }
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    private void acceptLoop() {
        while (!closed) {
            try (Socket socket = server.accept()) {
                client = socket;
                out.println("drone: app connected from " + socket.getRemoteSocketAddress());
                readPackets(socket.getInputStream());
            } catch (IOException e) {
                if (!closed) {
                    out.println("drone: connection ended: " + e.getMessage());
                }
            }
            client = null;
            audioOn = false;
        }
    }

    /** Reads the app's packets: 7e idHi idLo len type data... checksum 0d, len + 6 bytes in all. */
    private void readPackets(InputStream in) throws IOException {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            pending.write(buffer, 0, read);
            byte[] data = pending.toByteArray();
            int pos = 0;
            while (data.length - pos >= 4) {
                if (data[pos] != 0x7e) {
                    pos++;
                    continue;
                }
                int total = (data[pos + 3] & 0xff) + 6;
                if (data.length - pos < total) {
                    break;
                }
                onPacket(Arrays.copyOfRange(data, pos, pos + total));
                pos += total;
            }
            pending.reset();
            pending.write(data, pos, data.length - pos);
        }
        out.println("drone: app closed the connection");
    }

    private void onPacket(byte[] p) throws IOException {
        int id = (p[1] & 0xff) << 8 | p[2] & 0xff;
        switch (id) {
            case 0x0F10: {
                int userLength = p[5];
                String user = new String(p, 6, userLength);
                String date = new String(p, 7 + userLength, p[6 + userLength]);
                out.println("drone: login user=" + user + " date=" + date);
                sendCommand(0x8F10, 4);
                break;
            }
            case 0x0F17: {
                long seconds = ByteBuffer.wrap(p, 5, 4).getInt() & 0xffffffffL;
                out.println("drone: time " + seconds + " (" + new Date(seconds * 1000) + " as UTC)");
                break;
            }
            case 0x0F41:
                out.println("drone: key frame request");
                keyFrameWanted = true;
                break;
            case 0x0F20:
                out.println("drone: control throttle=" + (p[6] & 0xff) + " yaw=" + (p[7] & 0xff) + " pitch="
                        + (p[9] & 0xff) + " roll=" + (p[10] & 0xff) + " trim=" + (p[11] & 0xff) + ","
                        + (p[12] & 0xff) + " buttons=" + (p[13] & 0xff));
                break;
            default:
                out.printf("drone: packet id=0x%04x length=%d%n", id, p.length);
        }
    }

    private void videoLoop() {
        byte[] buffer = new byte[16];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                videoSocket.receive(packet);
                if (packet.getLength() == 1 && buffer[0] == 1) {
                    out.println("drone: video start from " + packet.getSocketAddress());
                    DatagramSocket old = stream;
                    DatagramSocket socket = new DatagramSocket();
                    socket.connect(packet.getSocketAddress());
                    stream = socket;
                    if (old != null) {
                        old.close();
                    }
                    start(() -> streamVideo(socket));
                }
            } catch (IOException e) {
                if (!closed) {
                    out.println("drone: video socket: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Encodes and sends moving pictures until the app goes away or a newer stream replaces this one; a
     * key frame every second, and as the next frame after the app asks for one.
     */
    private void streamVideo(DatagramSocket socket) {
        H264Encoder encoder = null;
        Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
        ByteBuffer buffer = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
        int seq = 0;
        int frames = 0;
        try {
            while (!closed && stream == socket) {
                long start = System.currentTimeMillis();
                if (encoder == null || keyFrameWanted) {
                    // A new encoder's first frame is a key frame: SPS, PPS and IDR.
                    keyFrameWanted = false;
                    encoder = H264Encoder.createH264Encoder();
                    encoder.setKeyInterval(FPS);
                }
                paint(picture, frames++);
                buffer.clear();
                ByteBuffer encoded = encoder.encodeFrame(picture, buffer).getData();
                byte[] data = new byte[encoded.remaining()];
                encoded.get(data);
                // The drone's encoder marks its P slices 0x41 (nal_ref_idc 2), as the app expects;
                // jcodec writes 0x61, which differs in the reference priority only.
                if ((data[4] & 0x1f) == 1) {
                    data[4] = 0x41;
                }
                for (int pos = 0; pos < data.length; pos += MAX_FRAGMENT) {
                    int length = Math.min(MAX_FRAGMENT, data.length - pos);
                    int fragment = data.length <= MAX_FRAGMENT ? 0
                            : pos == 0 ? 0x80 : pos + length == data.length ? 0x40 : 0x20;
                    byte[] datagram = frame(CHANNEL_VIDEO, ++seq & 0xffff, fragment, data, pos, length);
                    socket.send(new DatagramPacket(datagram, datagram.length));
                }
                Thread.sleep(Math.max(1, 1000 / FPS - (System.currentTimeMillis() - start)));
            }
        } catch (IOException | InterruptedException e) {
            out.println("drone: video stream ended: " + e.getMessage());
        }
        socket.close();
        out.println("drone: video stream stopped after " + frames + " frames");
    }

    /**
     * The synthetic picture: green on the left, magenta on the right, and a white bar that moves across
     * the middle third. Plane values are jcodec's, the pixel value less 128.
     */
    static void paint(Picture picture, int frame) {
        int barX = WIDTH / 3 + (frame * 4) % (WIDTH / 3 - 16);
        fill(picture, 0, WIDTH / 2, 150, 44, 21);
        fill(picture, WIDTH / 2, WIDTH / 2, 105, 212, 235);
        fill(picture, barX, 16, 255, 128, 128);
    }

    /** Fills the full-height band of width pixels from x with one colour, given as Y, Cb, Cr. */
    private static void fill(Picture picture, int x, int width, int lumaValue, int cb, int cr) {
        byte[] luma = picture.getPlaneData(0);
        for (int row = 0; row < HEIGHT; row++) {
            Arrays.fill(luma, row * WIDTH + x, row * WIDTH + x + width, (byte) (lumaValue - 128));
        }
        for (int row = 0; row < HEIGHT / 2; row++) {
            Arrays.fill(picture.getPlaneData(1), row * WIDTH / 2 + x / 2, row * WIDTH / 2 + (x + width) / 2, (byte) (cb - 128));
            Arrays.fill(picture.getPlaneData(2), row * WIDTH / 2 + x / 2, row * WIDTH / 2 + (x + width) / 2, (byte) (cr - 128));
        }
    }

    private void audioLoop() {
        byte[] buffer = new byte[65536];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                audioSocket.receive(packet);
                audioBytes += packet.getLength();
                out.println("drone: audio " + packet.getLength() + " bytes from the app (" + audioBytes + " in all)");
            } catch (IOException e) {
                if (!closed) {
                    out.println("drone: audio socket: " + e.getMessage());
                }
            }
        }
    }

    /** A 440 Hz tone, 16-bit mono PCM at 8000 Hz, 20 ms a packet on the audio channel. */
    private void toneLoop() {
        int seq = 0;
        long sample = 0;
        try {
            while (audioOn && !closed) {
                byte[] pcm = new byte[320];
                for (int i = 0; i < pcm.length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
                    pcm[i] = (byte) value;
                    pcm[i + 1] = (byte) (value >> 8);
                }
                sendTcp(frame(CHANNEL_AUDIO, ++seq & 0xffff, 0, pcm, 0, pcm.length));
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            out.println("drone: tone ended: " + e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        audioOn = false;
        Socket socket = client;
        if (socket != null) {
            socket.close();
        }
        DatagramSocket video = stream;
        stream = null;
        if (video != null) {
            video.close();
        }
        server.close();
        videoSocket.close();
        audioSocket.close();
    }
}
