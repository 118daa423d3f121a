/*
 * Plays local video files one after another in a VideoPlayer, building the playlist from every
 * entry in the folder of the "path" extra. currentIndex into videoPaths drives next and previous,
 * which wrap around at both ends, and the reload after stop. When a video is prepared, the seek
 * bar gets its duration in milliseconds and progressUpdater polls the position once a second on
 * the shared handler until the end is near. CompletionListener moves on a second after a video
 * ends. The volume bar follows VolumeController, refreshed on volume keys and applied when a drag
 * ends.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.apextoyscn.racedrone.R;
import com.alranix.ufo.util.AppUtils;
import com.alranix.ufo.util.VolumeController;
import com.alranix.ufo.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayBackActivity extends Activity implements OnClickListener {
	private String tag = "VideoPlayBackActivity";
	/**
	 * Set by the stop button; after stopPlayback the path must be set again before start can
	 * resume.
	 */
	private boolean stopped = false;
	private boolean firstLaunch = true;

	private ImageView backIcon = null;
	private ImageView backgroundIcon = null;
	private ImageView nextIcon = null;
	private ImageView pauseIcon = null;
	private ImageView prevIcon = null;
	private ImageView stopIcon = null;

	private RelativeLayout topLayout = null;
	private RelativeLayout bottomLayout = null;

	Handler handler = new Handler();
	/**
	 * Restores the playing icon, then advances; posted by CompletionListener.
	 */
	Runnable playNextTask = new Runnable() {

		@Override
		public void run() {
			pauseIcon.setImageResource(R.drawable.mediacontroller_pause);
			playNextVideo();
		}
	};

	private List<String> videoPaths = new ArrayList<String>();
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			long curTime = videoPlayer.getCurrentPosition();
			int curSec = (int) (curTime / 1000);
			String timeStr = AppUtils.formatTime(curSec);

			// Polling stops once less than a second remains, and the label shows the full length.
			// E.g. duration 61500 and position 60800 leave 700 ms, so "61 s" is shown and nothing
			// is reposted.
			if (duration - curTime < 1000) {
				timeStr = AppUtils.formatTime(duration / 1000);
			} else {
				// Reposting itself keeps the label and bar moving about once a second.
				handler.postDelayed(progressUpdater, 1000);
			}

			curTimeText.setText(timeStr);
			// The bar counts milliseconds because its max is the duration in milliseconds.
			timeBar.setProgress((int) curTime);
		}
	};

	private VideoPlayer videoPlayer = null;
	private SeekBar timeBar = null;
	private SeekBar voiceBar = null;
	/**
	 * The length in milliseconds from getDuration; 0 until the first video is prepared.
	 */
	private int duration = 0;

	private TextView curTimeText = null;
	private TextView leftTimeText = null;

	private VolumeController volumeController;
	private int currentIndex = 0;

	private void playNextVideo() {
		// Wraps past the end, e.g. with 3 videos index 2 goes to 0.
		if (currentIndex < videoPaths.size() - 1) {
			currentIndex++;
		} else {
			currentIndex = 0;
		}
		String nextVideo = videoPaths.get(currentIndex);
		videoPlayer.setVideoPath(nextVideo);
		videoPlayer.start();
	}

	private void bindViews() {
		videoPlayer = (VideoPlayer) findViewById(R.id.v_videoview_videoplayer);
		curTimeText = (TextView) findViewById(R.id.tv_cur_time_videoplayer);
		leftTimeText = (TextView) findViewById(R.id.tv_left_time_videoplayer);
		stopIcon = (ImageView) findViewById(R.id.iv_stop_videoplayer);
		prevIcon = (ImageView) findViewById(R.id.iv_prev_videoplayer);
		nextIcon = (ImageView) findViewById(R.id.iv_next_videoplayer);
		backIcon = (ImageView) findViewById(R.id.iv_back_icon_videoplayer);
		pauseIcon = (ImageView) findViewById(R.id.iv_pause_videoplayer);
		backgroundIcon = (ImageView) findViewById(R.id.iv_bg_videoplayer);

		timeBar = (SeekBar) findViewById(R.id.sb_timebar_videoplayer);
		voiceBar = (SeekBar) findViewById(R.id.sb_voice_control_videoplayer);

		stopIcon.setOnClickListener(this);
		pauseIcon.setOnClickListener(this);
		prevIcon.setOnClickListener(this);
		nextIcon.setOnClickListener(this);
		backIcon.setOnClickListener(this);

		timeBar.setOnSeekBarChangeListener(new TimeSeekListener());
		voiceBar.setOnSeekBarChangeListener(new VoiceSeekListener());

		// Bar range and start value match the stream volume of VolumeController.
		voiceBar.setMax(volumeController.getMaxVolume());
		voiceBar.setProgress(volumeController.getVolume());

		// All four align rules stretch the player over the whole parent layout.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		videoPlayer.setLayoutParams(layoutParams);

		videoPlayer.setOnCompletionListener(new CompletionListener());
		videoPlayer.setOnPreparedListener(new PreparedListener());
		videoPlayer.setOnErrorListener(new ErrorListener());
	}

	private void loadVideoList() {
		Intent intent = getIntent();
		String videoPath = intent.getStringExtra("path");
		File file = new File(videoPath);

		File parentDir = file.getParentFile();
		// Every entry in the folder is added, whatever its type.
		File[] subFiles = parentDir.listFiles();

		for (File f : subFiles) {
			videoPaths.add(f.getAbsolutePath());
		}

		// Playback starts at the file that was passed in.
		currentIndex = videoPaths.indexOf(videoPath);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		videoPlayer.stopPlayback();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back_icon_videoplayer:
			onBackPressed();
			break;
		case R.id.iv_next_videoplayer:
			// Cancels a pending auto-advance so it can't skip one more video after this tap.
			handler.removeCallbacks(playNextTask);
			stopped = false;
			playNextVideo();
			break;
		case R.id.iv_prev_videoplayer:
			handler.removeCallbacks(playNextTask);
			stopped = false;
			if (videoPlayer.isPlaying()) {
				videoPlayer.stopPlayback();
			}

			// Wraps backward, e.g. from index 0 to the last path.
			if (currentIndex > 0) {
				currentIndex--;
			} else {
				currentIndex = videoPaths.size() - 1;
			}

			String prevVideo = videoPaths.get(currentIndex);
			videoPlayer.setVideoPath(prevVideo);
			videoPlayer.start();
			break;
		case R.id.iv_pause_videoplayer:
			// The icon shows the current state: the play drawable while playing, the pause
			// drawable while paused or stopped.
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
				pauseIcon.setImageResource(R.drawable.alarm_pause_btn);
			} else {
				// Stopped playback has no video loaded, so the current path is set again.
				if (stopped) {
					String currentVideo = videoPaths.get(currentIndex);
					videoPlayer.setVideoPath(currentVideo);
				}

				videoPlayer.start();
				stopped = false;
				pauseIcon.setImageResource(R.drawable.alarm_play_btn);
			}

			break;
		case R.id.iv_stop_videoplayer:
			videoPlayer.stopPlayback();
			stopped = true;
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoplayer);
		volumeController = new VolumeController(this);
		bindViews();
		loadVideoList();
		// onCreate plays the entry found by loadVideoList, so bindViews and the VolumeController
		// it uses must come first.
		String currentVideo = videoPaths.get(currentIndex);
		videoPlayer.setVideoPath(currentVideo);
		videoPlayer.setKeepScreenOn(true);
		videoPlayer.start();
		pauseIcon.setImageResource(R.drawable.alarm_play_btn);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On volume keys the bar is synced with the controller, and the key still goes to super.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int volume = volumeController.getVolume();
			voiceBar.setProgress(volume);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Pausing in the background keeps the position; the pause button resumes it later.
		if (videoPlayer.isPlaying()) {
			videoPlayer.pause();
			pauseIcon.setImageResource(R.drawable.alarm_pause_btn);
		}
	}

	@Override
	protected void onDestroy() {
		// The progress polling and a pending move to the next video end with the screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Waits one second after a video ends before moving on; tapping next or previous first
	 * cancels it.
	 */
	private class CompletionListener implements
			OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			handler.postDelayed(playNextTask, 1000);
		}

	}

	private class VoiceSeekListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Volume is applied only when the drag ends, not on every step.
			int curVolume = seekBar.getProgress();
			volumeController.setVolume(curVolume);
		}
	}

	private class TimeSeekListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress is in milliseconds, e.g. 95000 shows as 95 s, and seekTo takes the same
			// unit.
			int curSeconds = seekBar.getProgress() / 1000;
			String timeStr = AppUtils.formatTime(curSeconds);
			curTimeText.setText(timeStr);
			videoPlayer.seekTo(seekBar.getProgress());
		}
	}

	private class PreparedListener implements OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			if (videoPlayer.isPlaying()) {
				pauseIcon.setImageResource(R.drawable.alarm_play_btn);
			}

			long pos = videoPlayer.getCurrentPosition();
			// Each prepared video resets the bar's max and the right-hand length label.
			duration = videoPlayer.getDuration();
			timeBar.setMax(duration);
			timeBar.setProgress((int) pos);
			curTimeText.setText(AppUtils.formatTime((int) (pos / 1000)));
			leftTimeText.setText(AppUtils.formatTime(duration / 1000));

			// Polling starts again for each prepared video.
			handler.post(progressUpdater);
		}

	}

	private class ErrorListener implements OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			videoPlayer.stopPlayback();
			pauseIcon.setImageResource(R.drawable.alarm_pause_btn);
			// Returning true marks the error handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}

	}
}
