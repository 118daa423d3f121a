/*
 * Splash screen that shows the loading layout for 3000 ms and then opens MainActivity, unless the
 * user pressed back in the meantime. It finishes itself in both cases.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.apextoyscn.racedrone.R;

public class LoadingActivity extends Activity {
	private boolean backPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		
		// The delayed task runs on the main thread 3000 ms after creation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// A back press during the wait sets backPressed, so MainActivity is not opened
				// after the user has already left.
				if (backPressed == false) {
					Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
		}, 3000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
		}
		
		// Back still goes through the default handling, which closes the splash screen right away.
		return super.onKeyDown(keyCode, event);
	}
}
