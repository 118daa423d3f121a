/*
 * Runs the flight screen. On resume it starts a 50 ms loop that sends ControlPacket's current
 * state to the drone, while the two sticks and, in tilt mode, the tilt sensor write stick
 * positions into ControlPacket.state. UfoClient reports three kinds of events: frames, drawn on
 * the UI thread; connection changes, which either start playback or show a reconnect dialog; and
 * messages. Remote-key messages are passed on through a static handler only while a help or media
 * screen opened from here is flagged, and the flags and handler are cleared on every resume.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import alranix.ufo.sdk.UfoClient;

import com.apextoyscn.racedrone.R;
import com.alranix.ufo.util.ActivityCollector;
import com.alranix.ufo.util.AppUtils;
import com.alranix.ufo.util.ControlPacket;
import com.alranix.ufo.util.SettingsPrefs;
import com.alranix.ufo.util.TiltSensor;
import com.alranix.ufo.view.ConnectDialog;
import com.alranix.ufo.view.rudder.Rudder;

/**
 * The flight screen: shows the drone's video, flies it with the two sticks or by tilt, and sends
 * the drone's remote-control keys to the help or media screen that is open.
 */
public class VideoActivity extends Activity implements View.OnClickListener, UfoClient.FrameListener,
		UfoClient.MessageListener, Rudder.RudderListener, TiltSensor.OnTiltListener {
	/** Command id of the control packet, sent every SEND_INTERVAL_MS. */
	public static final int CONTROL_COMMAND = 0x0F20;
	/**
	 * At 50 ms per packet the loop sends about 20 control packets a second.
	 */
	public static final int SEND_INTERVAL_MS = 50;
	/** The drone's remote-control key report; its byte 5 is the key (1 next, 2 select). */
	public static final int REMOTE_KEY = (short) 0x8F53;
	/** The drone's record packet. */
	public static final int RECORD_PACKET = (short) 0x8F52;
	/**
	 * Tilt readings are scaled as offsets over this radius, so a reading of ±60 reaches the edge
	 * of the control range and larger readings are clamped.
	 */
	public static final int TILT_RANGE = 60;

	/**
	 * Set just before the help or media screen is started and cleared in onResume, so key
	 * forwarding stops once this screen is back in front.
	 */
	public static boolean inHelp;
	public static boolean inMediaSelect;
	/**
	 * Static, so the other screen can register without holding a reference to this activity.
	 */
	private static Handler handler;

	private ImageView videoView;
	private View recordButton;
	private View tiltButton;
	private TiltSensor tiltSensor;
	private ConnectDialog dialog;
	private final Handler sendHandler = new Handler();
	private final Runnable sendTask = new Runnable() {
		@Override
		public void run() {
			UfoClient.getInstance().sendCommand(CONTROL_COMMAND, 0, ControlPacket.buildPacket());
			// The task re-posts itself, so a single post starts a loop that runs until onPause
			// removes it.
			sendHandler.postDelayed(this, SEND_INTERVAL_MS);
		}
	};

	/** The open help or media screen registers here the handler that the remote keys go to. */
	public static void setHandler(Handler screenHandler) {
		handler = screenHandler;
	}

	/** Maps an offset over radius onto ControlPacket.range around its center, held to 0..255. */
	static int toControl(int offset, int radius) {
		// Multiplication comes before division, so integer truncation happens only once. For
		// example, if center were 128 and range 256, an offset of 50 over a radius of 100 gives
		// 128 + 50*128/100 = 192, and an offset of -100 gives 0. The radius must not be zero.
		int value = ControlPacket.center + offset * (ControlPacket.range / 2) / radius;
		// Clamping keeps a finger or a tilt beyond the radius from leaving the byte range.
		return Math.max(0, Math.min(255, value));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		ActivityCollector.getInstance().addActivity(this);
		// The packet state is set up before any stick, tilt or send callback can touch it.
		ControlPacket.initPacket();

		videoView = (ImageView) findViewById(R.id.iv_video);
		recordButton = findViewById(R.id.btn_record);
		tiltButton = findViewById(R.id.btn_tilt);
		((Rudder) findViewById(R.id.rudder)).setRudderListener(this);
		int[] controls = { R.id.btn_snapshot, R.id.btn_record, R.id.btn_media, R.id.btn_help,
				R.id.btn_settings, R.id.btn_tilt };
		for (int id : controls) {
			findViewById(id).setOnClickListener(this);
		}
		tiltSensor = new TiltSensor(this);
		tiltSensor.setListener(this);
		// Draws the tilt button for the mode stored in App, which outlives this activity.
		showTilt();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning here means the help or media screen has closed, so key forwarding stops until
		// one is opened again.
		inHelp = false;
		inMediaSelect = false;
		handler = null;
		// Settings are read again on every resume, so changes made in SettingActivity take effect.
		App.fixedHeightMode = SettingsPrefs.isFixedHeightMode(this);
		ControlPacket.trimOffset1 = SettingsPrefs.getTrimOffset(this, 1);
		ControlPacket.trimOffset2 = SettingsPrefs.getTrimOffset(this, 2);

		UfoClient client = UfoClient.getInstance();
		client.setFrameListener(this);
		client.setMessageListener(this);
		// An existing connection is handled like a fresh one and starts playback; otherwise the
		// result of connect arrives through the listener set above.
		if (client.isConnected()) {
			onConnectChanged(true);
		} else {
			client.connect(this);
		}
		if (App.tiltMode) {
			tiltSensor.start();
		}
		// Recording may have been toggled while this screen was away, for example by the drone's
		// record packet, so the button is redrawn.
		showRecording();
		// Because onPause removes the task, each visible period runs a single send loop.
		sendHandler.post(sendTask);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// No control packets are sent while the screen is not in front.
		sendHandler.removeCallbacks(sendTask);
		tiltSensor.stop();
		AppUtils.scanMediaFiles(this);
	}

	@Override
	protected void onDestroy() {
		UfoClient.getInstance().stopVideoRecord();
		UfoClient.getInstance().stopStream();
		// Dismissing here keeps a showing dialog from outliving its window.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		UfoClient client = UfoClient.getInstance();
		switch (v.getId()) {
		case R.id.btn_snapshot:
			client.requestSnapshot();
			break;
		case R.id.btn_record:
			if (client.isRecording()) {
				client.stopVideoRecord();
			} else {
				client.startVideoRecord();
			}
			// The button is redrawn from the client's actual state after the toggle, not from the
			// state it was assumed to reach.
			showRecording();
			break;
		case R.id.btn_media:
			inMediaSelect = true;
			startActivity(new Intent(this, MediaSelectActivity.class));
			break;
		case R.id.btn_help:
			inHelp = true;
			startActivity(new Intent(this, HelpActivity.class));
			break;
		case R.id.btn_settings:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.btn_tilt:
			// Tilt mode is global in App, so the toggle also decides whether onResume restarts the
			// sensor.
			App.tiltMode = !App.tiltMode;
			if (App.tiltMode) {
				tiltSensor.start();
			} else {
				tiltSensor.stop();
			}
			showTilt();
			break;
		}
	}

	private void showRecording() {
		recordButton.setBackgroundResource(UfoClient.getInstance().isRecording() ? R.drawable.open_icon
				: R.drawable.close_icon);
	}

	private void showTilt() {
		tiltButton.setBackgroundResource(App.tiltMode ? R.drawable.open_icon : R.drawable.close_icon);
	}

	@Override
	public void onLeftRudderMoved(int x, int y, int rudderRadius) {
		// The left stick drives slots 4 and 3, and the right stick drives slots 1 and 2.
		ControlPacket.state[4] = toControl(x, rudderRadius);
		// y is negated because screen y grows downward, so pushing the stick up raises the value
		// above center.
		ControlPacket.state[3] = toControl(-y, rudderRadius);
	}

	@Override
	public void onRightRudderMoved(int x, int y, int rudderRadius) {
		ControlPacket.state[1] = toControl(x, rudderRadius);
		ControlPacket.state[2] = toControl(-y, rudderRadius);
	}

	@Override
	public void onTilt(int s, int t) {
		// Tilt writes the same slots 1 and 2 as the right stick, so whichever reported last is
		// what the next packet carries.
		ControlPacket.state[1] = toControl(s, TILT_RANGE);
		ControlPacket.state[2] = toControl(t, TILT_RANGE);
	}

	@Override
	public void onFrame(final Bitmap bitmap, int width, int height) {
		// runOnUiThread lets a frame arrive on any thread while the view is changed only on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				videoView.setImageBitmap(bitmap);
				videoView.invalidate();
			}
		});
	}

	@Override
	public void onConnectChanged(boolean connected) {
		// A finishing activity must neither start playback nor show a dialog.
		if (isFinishing()) {
			return;
		}
		final UfoClient client = UfoClient.getInstance();
		if (connected) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Playback restarts on every connect, including reconnects made from the dialog.
			client.startPlayback(0);
		} else if (dialog == null || !dialog.isShowing()) {
			dialog = ConnectDialog.createFromResource(this, R.string.connect_tip, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry dismisses the dialog and connects again; another failure builds a
					// fresh dialog.
					dialog.dismiss();
					client.connect(VideoActivity.this);
				}
			});
		}
	}

	@Override
	public void onMessage(Message msg) {
		// Keys are passed on only while a help or media screen is flagged and has registered its
		// handler, with msg.arg1 becoming the what of an empty message. REMOTE_KEY holds the
		// sign-extended short value, so msg.what must carry the same negative number.
		if (msg.what == REMOTE_KEY && (inHelp || inMediaSelect) && handler != null) {
			handler.sendEmptyMessage(msg.arg1);
		} else if (msg.what == RECORD_PACKET) {
			showRecording();
		}
	}
}
