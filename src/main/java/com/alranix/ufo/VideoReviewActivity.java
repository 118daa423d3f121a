/*
 * Plays one video, whose path comes in the "path" extra, in a Vitamio VideoView with a media
 * controller, a share button and a return button. Views are set up only when Vitamio reports it is
 * initialized; otherwise no layout is set and videoView stays null, and the null checks in
 * closeVideo and onConfigurationChanged cover that.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.apextoyscn.racedrone.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.File;

public class VideoReviewActivity extends Activity {
	private VideoView videoView;
	private String videoPath = null;

	private void initViews() {
		videoView = (VideoView) findViewById(R.id.introduce_view);
		videoView.setVideoQuality(16);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mplayer) {
				// When a video ends, it goes back to the start so the controller can play it
				// again.
				mplayer.seekTo(0L);
			}
		});

		findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the file as a file Uri through a system chooser; videoPath is read when
				// the button is tapped.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("video/*");
				File f = new File(videoPath);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				startActivity(Intent.createChooser(intent, "Share Video"));
			}
		});
		findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeVideo();
			}
		});
	}

	/**
	 * finish comes first; the view, if the library check let it be set, is then released and
	 * cleared so onConfigurationChanged skips it.
	 */
	private void closeVideo() {
		finish();
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closeVideo();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is set again on rotation only while a view exists.
		if (videoView != null)
			videoView.setVideoLayout(1, 0.0F);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Vitamio.isInitialized(getApplicationContext())) {
			setContentView(R.layout.activity_videoreview);
			initViews();

			// The path is read after initViews but before any share tap, which reads it later.
			videoPath = getIntent().getExtras().getString("path");
			videoView.setVideoPath(videoPath);
		}
	}
}
