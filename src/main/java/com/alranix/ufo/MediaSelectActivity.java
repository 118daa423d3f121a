/*
 * Lets the user choose between two lists in PhotosListAcitivity, sending a "type" extra of 0 or 1,
 * either by touch or by remote messages from VideoActivity. Touch clicks open the list directly,
 * and clickLocked blocks repeats until onResume. A message with what 1 moves the highlight through
 * BACK, PICTURES and VIDEO, and a message with what 2 carries out the highlighted choice. After a
 * list has been opened this way, the next what 2 comes back here instead of acting again.
 * onDestroy asks ActivityCollector to switch to VideoActivity.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.apextoyscn.racedrone.R;
import com.alranix.ufo.util.ActivityCollector;

public class MediaSelectActivity extends Activity implements View.OnClickListener {
	private ImageView backIcon, picturesIcon, videoIcon;
	/**
	 * Set when a list is started by touch and cleared in onResume, so a second tap cannot start
	 * another copy of the list.
	 */
	boolean clickLocked;
	/**
	 * The selection starts at BACK, but nothing is highlighted until the first what 1 message
	 * arrives.
	 */
	SelectOption selectedOption = SelectOption.BACK;
	ImageView selectedView;
	/**
	 * Index of the next option to highlight; it wraps back to 0 after the last enum value.
	 */
	int optionIndex = 0;
	int highlightColor = Color.parseColor("#FFB40D");
	/**
	 * Set only when the handler opens a list. While either flag is set, the highlight stops moving
	 * and the next what 2 returns to this screen.
	 */
	boolean picturesPending, videoPending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_videoselect);
		ActivityCollector.getInstance().addActivity(this);

		backIcon = (ImageView) findViewById(R.id.iv_back);
		picturesIcon = (ImageView) findViewById(R.id.iv_videoselect_local);
		videoIcon = (ImageView) findViewById(R.id.iv_videoselect_tfcard);

		backIcon.setOnClickListener(this);
		picturesIcon.setOnClickListener(this);
		videoIcon.setOnClickListener(this);

		VideoActivity.setHandler(handler);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.iv_videoselect_local:
				intent = new Intent(MediaSelectActivity.this, PhotosListAcitivity.class);
				// Type 0 is the same extra that openPictures sends; type 1 below matches
				// openVideos.
				intent.putExtra("type", 0);
				break;
	
			case R.id.iv_videoselect_tfcard:
				intent = new Intent(MediaSelectActivity.this, PhotosListAcitivity.class);
				intent.putExtra("type", 1);
	
				break;

			case R.id.iv_back:
				// Back leaves intent null, so the method returns at the null check and no list is
				// started.
				finishWithResult();
				break;

			default:
				intent = null;
				break;
		}

		if (intent == null) return;

		if (!clickLocked) {
			clickLocked = true;
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		clickLocked = false;
	}
	
	/**
	 * This exit clears VideoActivity.inMediaSelect but, unlike finishWithResult, sets no result.
	 */
	private void finishSelection() {
		VideoActivity.inMediaSelect = false;
		this.finish();
	}
	
	private void openVideos() {
		videoPending = true;
		Intent intent = new Intent(MediaSelectActivity.this, PhotosListAcitivity.class);
		intent.putExtra("type", 1);
		startActivity(intent);
	}
	
	private void openPictures() {
		picturesPending = true;
		Intent intent = new Intent(MediaSelectActivity.this, PhotosListAcitivity.class);
		intent.putExtra("type", 0);
		startActivity(intent);
	}
	
	/**
	 * RESULT_OK goes back to the startActivityForResult call that MainActivity made.
	 */
	private void finishWithResult() {
		setResult(RESULT_OK);
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		finishWithResult();
		// finishWithResult has already called finish, and the default back handling then closes
		// the activity as well.
		super.onBackPressed();
	}

	public enum SelectOption {
		BACK, PICTURES, VIDEO
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Tracing what 1: from optionIndex 0 the highlight goes to BACK, then PICTURES, then
			// VIDEO. At index 3 the index wraps to 0 and BACK is highlighted again.
			if (msg.what == 1) {
				Log.d("MediaSelectActivity", "getNextOptionMessage");
				// 依次高亮下一个选项
				if (!picturesPending && !videoPending) {
					int optionsCount = SelectOption.values().length;
					if (optionIndex > optionsCount - 1) {
						optionIndex = 0;
					}

					selectedOption = SelectOption.values()[optionIndex];
					optionIndex++;

					// The previous icon's tint is removed, so only one option is highlighted at a
					// time.
					if (selectedView != null) {
						selectedView.clearColorFilter();
					}
					switch (selectedOption) {
					case BACK:
						backIcon.setColorFilter(highlightColor);
						selectedView = backIcon;
						
						break;
					case PICTURES:
						picturesIcon.setColorFilter(highlightColor);
						selectedView = picturesIcon;
						
						break;
					case VIDEO:
						videoIcon.setColorFilter(highlightColor);
						selectedView = videoIcon;
						
						break;

					default:
						break;
					}
				}
			}
			Log.d("MediaSelectActivity", "folderSelectOption:" + selectedOption);
			if (msg.what == 2) {
				// backTo closes the list opened by openPictures or openVideos. Both flags are then
				// reset and the method returns, so this message does not also trigger the
				// highlighted option.
				if (picturesPending || videoPending) {
					ActivityCollector.getInstance().backTo(MediaSelectActivity.class);
					picturesPending = videoPending = false;
					return;
				}

				switch (selectedOption) {
				case BACK:
					finishSelection();
					break;
				case PICTURES:
				    Log.d("MediaSelectActivity", "doPitures");
					openPictures();
					break;
				case VIDEO:
					openVideos();
					break;

				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Leaving this screen asks ActivityCollector to switch to VideoActivity.
		ActivityCollector.getInstance().switchTo(VideoActivity.class);
		super.onDestroy();	
	}
}
