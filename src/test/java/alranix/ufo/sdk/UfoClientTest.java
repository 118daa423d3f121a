package alranix.ufo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static alranix.ufo.sdk.DroneFixture.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;

import alranix.ufo.sdk.decode.DecodeThread;
import alranix.ufo.sdk.decode.RecordThread;
import alranix.ufo.sdk.util.StoragePaths;
import drone.DroneStandIn;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's jobs, each through UfoClient as the app joins it, against the drone stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UfoClientTest {
    /**
     * Thread-safe lists and a volatile frame make listener calls from any thread visible to the
     * test thread.
     */
    private final List<Boolean> connectEvents = new CopyOnWriteArrayList<>();
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private volatile Bitmap frame;
    private UfoClient client;

    @BeforeClass
    public static void startDrone() throws IOException {
        DroneFixture.start();
    }

    @AfterClass
    public static void stopDrone() throws IOException {
        DroneFixture.stop();
    }

    @Before
    public void listen() {
        // UfoClient is a singleton, so each test replaces the listeners of the test before it.
        client = UfoClient.getInstance();
        client.setFrameListener(new UfoClient.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap, int width, int height) {
                frame = bitmap;
            }

            @Override
            public void onConnectChanged(boolean connected) {
                connectEvents.add(connected);
            }
        });
        client.setMessageListener(messages::add);
        DroneFixture.clearOutput();
    }

    @After
    public void stopStreaming() {
        client.stopVideoRecord();
        client.stopStream();
        // Waiting for the decoder keeps its thread from running on into the next test.
        waitFor("decoder stopped", () -> !client.isDecoding());
    }

    private void connect() {
        // A connection left by an earlier test is reused.
        if (!client.isConnected()) {
            assertTrue(client.connect(RuntimeEnvironment.getApplication()));
            waitFor("connected", client::isConnected);
        }
    }

    private void playing() {
        connect();
        assertTrue(client.startPlayback(0));
        // A decoded frame shows the stream has reached the decoder before the test relies on it.
        waitFor("a decoded frame", () -> frame != null);
    }

    private File[] saved(String dir, String extension) {
        // Saved files are named by their time, yyyyMMddHHmmss; other tests' files are left out.
        File[] files = new File(StoragePaths.rootPath("/DCIM/RaceDrone/") + dir).listFiles(
                (d, name) -> name.matches("\\d{14}\\" + extension));
        // The pattern becomes, for example, \d{14}\.png, with the extension's dot escaped;
        // listFiles returns null for a missing folder, which counts as no files.
        return files == null ? new File[0] : files;
    }

    private void dropConnection() throws IOException {
        connect();
        DroneFixture.command("drop");
        // Both conditions are awaited, so the listener has been told before the test reads
        // connectEvents.
        waitFor("disconnected", () -> !client.isConnected() && connectEvents.contains(false));
    }

    @Test
    public void connectLogsInAndSendsTime() throws IOException {
        // Dropping the connection first forces a fresh login, so the login text appears in the
        // output.
        dropConnection();
        connectEvents.clear();
        connect();
        waitFor("time packet", () -> DroneFixture.said("drone: time "));
        assertTrue(DroneFixture.output(), DroneFixture.said("login user=ufouser date=20160109"));
        waitFor("listener told", () -> connectEvents.contains(true));
        // With the output cleared, a second time packet can only come from the periodic heartbeat,
        // not from the login.
        DroneFixture.clearOutput();
        waitFor("the heartbeat's time packet on an idle link", () -> DroneFixture.said("drone: time "));
    }

    @Test
    public void decodeAndRecordThreadsEndWhenHaltedRightAfterStart() throws InterruptedException {
        DecodeThread decoder = new DecodeThread(0, 1, DroneStandIn.WIDTH, DroneStandIn.HEIGHT);
        RecordThread recorder = new RecordThread("/halted", 0, DroneStandIn.WIDTH, DroneStandIn.HEIGHT);
        decoder.start();
        // Halting right after start checks that a thread halted before its loop begins still ends.
        decoder.halt();
        recorder.start();
        recorder.halt();
        // join waits up to 3 s for each thread; a thread still alive after that fails the test.
        decoder.join(3000);
        recorder.join(3000);
        assertFalse("decoder stopped", decoder.isAlive());
        assertFalse("recorder stopped", recorder.isAlive());
        // Pushing a frame to the decoder after it has ended must not throw.
        decoder.pushFrame(1, new byte[] {0, 0, 0, 1, 0x65});
    }

    @Test
    public void droppedConnectionResetsStateAndTellsListener() throws IOException {
        dropConnection();
        assertFalse(client.isConnected());
        assertEquals(Boolean.FALSE, connectEvents.get(connectEvents.size() - 1));
    }

    @Test
    public void playbackDeliversTheStreamsPicture() {
        playing();
        assertEquals(DroneStandIn.WIDTH, frame.getWidth());
        assertEquals(DroneStandIn.HEIGHT, frame.getHeight());
        int left = frame.getPixel(40, 120);
        int right = frame.getPixel(280, 120);
        // Expects green on the left and magenta on the right; the 180 and 80 thresholds leave room
        // for YUV-to-RGB rounding.
        assertTrue("green: " + Integer.toHexString(left), Color.green(left) > 180 && Color.red(left) < 80);
        assertTrue("magenta: " + Integer.toHexString(right), Color.red(right) > 180 && Color.green(right) < 80);
    }

    @Test
    public void snapshotSavesTheNextFrameAsPng() {
        playing();
        // Counting before the request separates this test's picture from earlier ones.
        int before = saved(StoragePaths.imageDir, ".png").length;
        assertTrue(client.requestSnapshot());
        waitFor("a picture", () -> saved(StoragePaths.imageDir, ".png").length > before);
    }

    @Test
    public void recordingWritesAnMp4WithItsPng() throws Exception {
        playing();
        int before = saved(StoragePaths.videoDir, ".mp4").length;
        assertTrue(client.startVideoRecord());
        // pass runs the main looper for 2.5 s of real time while frames are recorded.
        DroneFixture.pass(2500);
        client.stopVideoRecord();
        assertRecorded(before);
    }

    private void assertRecorded(int before) throws IOException {
        waitFor("a video", () -> saved(StoragePaths.videoDir, ".mp4").length > before);
        File[] videos = saved(StoragePaths.videoDir, ".mp4");
        // Names follow yyyyMMddHHmmss, so reverse name order puts the newest file first.
        Arrays.sort(videos, Collections.reverseOrder());
        File video = videos[0];
        // Recording saves a PNG with the same name next to the MP4.
        waitFor("its picture", () -> new File(video.getPath().replace(".mp4", ".png")).exists());
        // The demuxer fails until the file has been finished, so this waits for that before
        // reading frames.
        waitFor("the video finished", () -> {
            try {
                return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack() != null;
            } catch (Exception e) {
                return false;
            }
        });
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
        Packet first = demuxer.getVideoTrack().nextFrame();
        int frames = 1;
        while (demuxer.getVideoTrack().nextFrame() != null) {
            frames++;
        }
        assertEquals(Packet.FrameType.KEY, first.getFrameType());
        // A playable file starts at a key frame, and more than 10 frames in 2.5 s shows that
        // frames kept arriving.
        assertTrue("frames: " + frames, frames > 10);
    }

    @Test
    public void dronesSnapshotAndRecordPacketsSaveFiles() throws Exception {
        playing();
        int pictures = saved(StoragePaths.imageDir, ".png").length;
        int videos = saved(StoragePaths.videoDir, ".mp4").length;
        // Snapshot and record triggered from the drone's side must save files the same way the
        // app's buttons do.
        DroneFixture.command("snap");
        waitFor("a picture", () -> saved(StoragePaths.imageDir, ".png").length > pictures);
        DroneFixture.command("rec 1");
        waitFor("recording", client::isRecording);
        DroneFixture.pass(2500);
        DroneFixture.command("rec 0");
        waitFor("stopped", () -> !client.isRecording());
        assertRecorded(videos);
    }

    @Test
    public void dronesAudioPlaysUntilTurnedOff() throws IOException {
        connect();
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        DroneFixture.command("audio 1");
        // 3200 bytes is 0.2 s at 8000 Hz, 16-bit mono, which is 16000 bytes a second.
        waitFor("PCM played", () -> played.get() >= 3200);
        DroneFixture.command("audio 0");
        // The first 300 ms lets queued audio drain; over the next 300 ms the count must not grow.
        DroneFixture.pass(300);
        int stopped = played.get();
        DroneFixture.pass(300);
        assertEquals(stopped, played.get());
    }

    @Test
    public void appsAudioReachesTheDrone() {
        assertTrue(client.startAudio());
        assertTrue(client.writeAudio(new byte[123]));
        waitFor("drone heard it", () -> DroneFixture.said("drone: audio 123 bytes"));
        client.stopAudio();
        // After stopAudio, writes return false instead of sending.
        assertFalse(client.writeAudio(new byte[123]));
    }

    @Test
    public void stopStreamEndsStreamAndDecoder() {
        playing();
        client.stopStream();
        waitFor("decoder stopped", () -> !client.isDecoding());
        waitFor("drone stopped streaming", () -> DroneFixture.said("video stream stopped"));
    }

    @Test
    public void listsAreNewestFirstAndVideosLeaveOutTheirPng() throws IOException {
        File images = new File(StoragePaths.rootPath("/DCIM/RaceDrone/") + StoragePaths.imageDir);
        File videos = new File(StoragePaths.rootPath("/DCIM/RaceDrone/") + StoragePaths.videoDir);
        images.mkdirs();
        videos.mkdirs();
        for (File f : new File[] {new File(images, "a.png"), new File(images, "b.png"), new File(videos, "a.mp4"),
                new File(videos, "a.png"), new File(videos, "b.mp4")}) {
            // createNewFile returns false when a rerun finds the file already there, and that
            // still passes.
            assertTrue(f.createNewFile() || f.exists());
            // Files starting with a get 4_000_000_000_000 ms and files starting with b get
            // 3_000_000_000_000 ms. Both times are later than the current clock, so these files
            // sort ahead of any saved by other tests, with a before b.
            f.setLastModified(f.getName().startsWith("a") ? 4_000_000_000_000L : 3_000_000_000_000L);
        }
        List<File> pictures = client.listPictures();
        List<File> clips = client.listVideos();
        assertEquals("a.png", pictures.get(0).getName());
        assertEquals("b.png", pictures.get(1).getName());
        List<String> names = new ArrayList<>();
        clips.forEach(f -> names.add(f.getName()));
        // Only the first two names are checked, because other tests' videos follow them.
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), names.subList(0, 2));
        // A video's PNG sits in the same folder but must not appear in the video list.
        assertFalse(names.contains("a.png"));
    }

    /** Command packets from the drone: the length rules that handlePacket applies. */
    @Test
    public void handlePacketLengthRules() {
        assertFalse(client.isConnected());
        // Channel 100 carries command packets; a connect-state packet of 11 bytes is rejected even
        // though its first 10 bytes match.
        client.onPayload(100, 0, new byte[] {0x7e, (byte) 0x8f, 0x10, 4, 0, 4, 0, 0, 0, 0x0d, 0}, 11);
        assertFalse("connect state needs exactly 10 bytes", client.isConnected());
        // The same packet at exactly 10 bytes, with byte 5 = 4, marks the client connected.
        client.onPayload(100, 0, new byte[] {0x7e, (byte) 0x8f, 0x10, 4, 0, 4, 0, 0, 0, 0x0d}, 10);
        assertTrue(client.isConnected());
        // Byte 5 = 0 marks the client disconnected.
        client.onPayload(100, 0, new byte[] {0x7e, (byte) 0x8f, 0x10, 4, 0, 0, 0, 0, 0, 0x0d}, 10);
        assertFalse(client.isConnected());

        client.onPayload(100, 0, new byte[] {0x7e, 0x11, 0x22, 4, 0, 9}, 6);
        // Messages are delivered through the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("under 7 bytes is dropped", messages.isEmpty());
        client.onPayload(100, 0, new byte[] {0x7e, 0x11, 0x22, 4, 0, 9, 8}, 7);
        shadowOf(Looper.getMainLooper()).idle();
        // what comes from bytes 1 and 2 (0x1122), arg1 from byte 5 and arg2 from byte 6.
        assertEquals(0x1122, messages.get(0).what);
        assertEquals(9, messages.get(0).arg1);
        assertEquals(8, messages.get(0).arg2);
    }
}
