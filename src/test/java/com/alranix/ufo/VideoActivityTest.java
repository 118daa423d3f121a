/*
 * Tests the flight screen against DroneFixture, started once for the class. Before each test it
 * adds an accelerometer, turns tilt mode off, clears the fixture's recorded output, builds
 * VideoActivity and waits until UfoClient reports connected. After each test it finishes and
 * destroys the activity and waits until decoding stops. UfoClient is read through getInstance,
 * while App.tiltMode and Rudder's knob points are static, so this reset matters to the next test.
 * Checks go through DroneFixture.said, ControlPacket.state, Rudder's knob points, view state and
 * the files under StoragePaths.
 */
package com.alranix.ufo;

import static alranix.ufo.sdk.DroneFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import alranix.ufo.sdk.DroneFixture;
import alranix.ufo.sdk.UfoClient;
import alranix.ufo.sdk.util.StoragePaths;

import com.alranix.ufo.util.ControlPacket;
import com.alranix.ufo.view.ConnectDialog;
import com.alranix.ufo.view.rudder.Rudder;
import com.apextoyscn.racedrone.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;

/** The flight screen's jobs, against the drone stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;
    private Sensor accelerometer;

    @BeforeClass
    public static void startDrone() throws IOException {
        // One fixture serves every test in the class; each test only reconnects to it.
        DroneFixture.start();
    }

    @AfterClass
    public static void stopDrone() throws IOException {
        DroneFixture.stop();
    }

    @Before
    public void open() {
        // The sensor is added before the activity is built, so it exists when the screen is set
        // up.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(accelerometer);
        // Tilt mode is static and one test turns it on, so it is reset before each build.
        App.tiltMode = false;
        // Cleared so that said only matches packets sent during this test.
        DroneFixture.clearOutput();
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        activity = controller.get();
        waitFor("connected", () -> UfoClient.getInstance().isConnected());
    }

    @After
    public void close() {
        // Left as the back key leaves it, so a connect report that comes late finds it finishing.
        activity.finish();
        controller.pause().stop().destroy();
        // Waits for the stream to stop so the next test's connect does not overlap with it.
        waitFor("stream stopped", () -> !UfoClient.getInstance().isDecoding());
    }

    private SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Touches down at a knob and moves it by (dx, dy); the move is held to the stick's square. */
    private void drag(int action, int x, int y, int dx, int dy) {
        // Sends the given action and then one move 10 ms later, and nothing more. After a down,
        // the knob stays moved until a later ACTION_UP, which here is followed by a move to (0,
        // 0).
        Rudder rudder = activity.findViewById(R.id.rudder);
        long now = SystemClock.uptimeMillis();
        rudder.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        rudder.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int backgroundOf(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void sticksChangeTheControlPacketTheDroneReceives() {
        // Dragging the right knob far right and up gives the maximum 255 for both pitch and roll.
        drag(MotionEvent.ACTION_DOWN, Rudder.rightKnob.x, Rudder.rightKnob.y, 1000, -1000);
        waitFor("right stick packet", () -> DroneFixture.said("pitch=255 roll=255"));
        drag(MotionEvent.ACTION_UP, 0, 0, 0, 0);
        drag(MotionEvent.ACTION_DOWN, Rudder.leftKnob.x, Rudder.leftKnob.y, -1000, -1000);
        // Dragging the left knob far left and up gives throttle 255 and yaw 0. Pitch and roll are
        // back at the centre value 128 after the right stick was released.
        waitFor("left stick packet", () -> DroneFixture.said("throttle=255 yaw=0 pitch=128 roll=128"));
    }

    /** A touch event of the given pointers, each an id and a point. */
    private static MotionEvent touch(int action, int[] ids, Point... at) {
        // One entry per pointer: ids[i] pairs with at[i].
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i].x;
            coords[i].y = at[i].y;
        }
        long now = SystemClock.uptimeMillis();
        // Uses a meta state of 0, button state 0, precision 1 in x and y, and device, edge flags,
        // source and flags all 0.
        return MotionEvent.obtain(now, now, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void leftStickFollowsItsFingerAfterAnEarlierRightFingerLifts() {
        Rudder rudder = activity.findViewById(R.id.rudder);
        Point right = new Point(Rudder.rightKnob);
        Point left = new Point(Rudder.leftKnob);
        // Encodes pointer index 1 into the action; ACTION_POINTER_INDEX_SHIFT is 8, so this is
        // 256.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        rudder.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[] {0}, right));
        rudder.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, new int[] {0, 1}, right, left));
        // ACTION_POINTER_UP with no index bits lifts pointer index 0, the first (right) finger.
        rudder.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, right, left));
        // Only finger 1 remains and moves 1000 above the left knob, so the left knob must follow
        // it.
        rudder.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {1}, new Point(left.x, left.y - 1000)));
        assertEquals(Rudder.rightHome, Rudder.rightKnob);
        assertTrue("left knob moved up", Rudder.leftKnob.y < left.y);
    }

    @Test
    public void tiltModeMovesRollAndPitchAndLocksTheRightStick() {
        click(R.id.btn_tilt);
        assertTrue(App.tiltMode);
        assertEquals(R.drawable.open_icon, backgroundOf(R.id.btn_tilt));
        // An accelerometer reading of (-7, 7, 0) gives pitch 0 and roll 255.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-7, 7, 0}).build());
        waitFor("tilt packet", () -> DroneFixture.said("pitch=0 roll=255"));
        // In tilt mode the right stick is locked, so the drag leaves the state at the tilt values
        // 255 and 0.
        drag(MotionEvent.ACTION_DOWN, Rudder.rightKnob.x, Rudder.rightKnob.y, -300, 300);
        assertEquals(255, ControlPacket.state[1]);
        assertEquals(0, ControlPacket.state[2]);
        click(R.id.btn_tilt);
        assertFalse(App.tiltMode);
    }

    @Test
    public void connectedShowsTheStreamsFrames() {
        ImageView video = activity.findViewById(R.id.iv_video);
        // Passes once the view shows a bitmap 320 pixels wide, the width of the stream's frames.
        waitFor("a frame of the stream's size", () -> video.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) video.getDrawable()).getBitmap().getWidth() == 320);
    }

    @Test
    public void disconnectedShowsTheDialogWhosePlayConnectsAgain() throws IOException {
        // Makes the fixture drop the connection, which brings up the ConnectDialog.
        DroneFixture.command("drop");
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof ConnectDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ConnectDialog dialog = (ConnectDialog) ShadowDialog.getLatestDialog();
        // The play button dismisses the dialog at once and starts a new connection.
        dialog.findViewById(R.id.tv_goto_play_dialog).performClick();
        assertFalse(dialog.isShowing());
        waitFor("connected again", () -> UfoClient.getInstance().isConnected());
    }

    @Test
    public void snapshotAndRecordSaveTheirFiles() {
        // Snapshot and record need decoded frames, so the stream must be decoding first.
        waitFor("decoding", () -> UfoClient.getInstance().isDecoding());
        File root = new File(StoragePaths.rootPath("/DCIM/RaceDrone/"));
        click(R.id.btn_snapshot);
        waitFor("a picture", () -> new File(root, StoragePaths.imageDir).list() != null
                && new File(root, StoragePaths.imageDir).list().length > 0);
        click(R.id.btn_record);
        assertEquals(R.drawable.open_icon, backgroundOf(R.id.btn_record));
        // Lets 1.5 seconds pass through the fixture so the recording has content before it is
        // stopped.
        DroneFixture.pass(1500);
        click(R.id.btn_record);
        assertEquals(R.drawable.close_icon, backgroundOf(R.id.btn_record));
        // A finished recording leaves at least two entries in the video folder.
        waitFor("a video", () -> new File(root, StoragePaths.videoDir).list().length >= 2);
    }

    @Test
    public void remoteKeysPageHelpAndStepMediaSelect() throws IOException {
        click(R.id.btn_help);
        assertTrue(VideoActivity.inHelp);
        // The help button sets inHelp and starts HelpActivity. The test builds that screen itself,
        // since Robolectric only records the intent.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // Key 1 from the drone turns the open help screen to its next page.
        DroneFixture.command("key 1");
        ViewPager pager = help.findViewById(R.id.pager);
        waitFor("next help page", () -> pager.getCurrentItem() == 1);

        click(R.id.btn_media);
        assertTrue(VideoActivity.inMediaSelect);
        MediaSelectActivity media = Robolectric.setupActivity(MediaSelectActivity.class);
        // With inMediaSelect set, key 1 steps the open picker's highlight, which lands first on
        // BACK.
        DroneFixture.command("key 1");
        waitFor("BACK highlighted", () -> ((ImageView) media.findViewById(R.id.iv_back)).getColorFilter() != null);
        assertNotNull(media.selectedView);
    }
}
