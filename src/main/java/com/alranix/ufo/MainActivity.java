/*
 * Home screen with three buttons that open VideoActivity, MediaSelectActivity or HelpActivity for
 * a result. The navigating flag is set when one of them is launched, so further taps are ignored
 * until onResume clears it on return.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.apextoyscn.racedrone.R;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * navigating is true from the moment one screen is launched until this activity resumes, which
	 * blocks double launches from quick repeated taps.
	 */
	boolean navigating;

	private void bindClickListeners() {
		this.findViewById(R.id.iv_home_help).setOnClickListener(this);
		this.findViewById(R.id.iv_home_preview).setOnClickListener(this);
		this.findViewById(R.id.iv_home_play).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (navigating) return;

		Intent intent = null;
		switch (v.getId()) {
		case R.id.iv_home_play:
			intent = new Intent(MainActivity.this, VideoActivity.class);
			break;

		case R.id.iv_home_preview:
			intent = new Intent(MainActivity.this, MediaSelectActivity.class);
			break;

		case R.id.iv_home_help:
			intent = new Intent(MainActivity.this, HelpActivity.class);
			break;

		default:
			break;
		}

		if (!navigating) {
			navigating = true;
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		bindClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to this screen re-enables the buttons.
		navigating = false;
	}
}
