/*
 * A splash screen that waits two seconds, then opens BriefHelpActivity on the first launch or
 * VideoActivity on later ones, and finishes itself. The first-launch flag lives in private
 * SharedPreferences and is read as true when absent.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.apextoyscn.racedrone.R;

public class StartActivity extends Activity {

	/**
	 * Any message triggers routing; only the one sent from onCreate is ever queued.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			routeByFirstLaunch(StartActivity.this);
		}
	};

	private void routeByFirstLaunch(Context context) {
		final String sharedPrefsName = "StartActivity";
		final String firstLaunch = "isFirstIn";
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				sharedPrefsName, MODE_PRIVATE);
		boolean isFirstLaunch;

		isFirstLaunch = sharedPrefs.getBoolean(firstLaunch, true);

		// The flag is cleared before the help screen opens, so later launches go straight to video
		// even if help is left early; commit writes synchronously.
		if (isFirstLaunch) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean(firstLaunch, false);
			editor.commit();
		}

		if (isFirstLaunch) {
			openBriefHelpActivity();
		} else {
			openVideoActivity();
		}
	}

	private void openVideoActivity() {
		Intent intent = new Intent(this, VideoActivity.class);
		startActivity(intent);
		finish();

		// Called after finish, this picks the fade animation for the switch to video.
		overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
	}

	private void openBriefHelpActivity() {
		Intent intent = new Intent(this, BriefHelpActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		// Routing runs 2000 ms after creation on the main thread.
		handler.sendEmptyMessageDelayed(1, 2000);
	}

	@Override
	protected void onDestroy() {
		// Leaving during the splash cancels the routing.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
