/*
 * A settings screen with an auto-save toggle, a right-hand-mode toggle and a button that resets
 * trim offsets through SettingsPrefs. Auto-save is read from SettingsPrefs when the views are set
 * up and written back on every onStop. Right-hand mode starts false and is held only in its field.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.apextoyscn.racedrone.R;
import com.alranix.ufo.util.SettingsPrefs;

public class SettingActivity extends Activity implements View.OnClickListener {
	/**
	 * Boxed, but initViews assigns it before any click can unbox it.
	 */
	Boolean autoSave;
	Boolean rightHandMode = false;
	ImageView autoSaveIcon;
	ImageView rightHandModeIcon;
	ImageView gravitySensingIcon;

	private void initViews() {
		findViewById(R.id.iv_set_back).setOnClickListener(this);
		findViewById(R.id.layout_set_reset_params).setOnClickListener(this);
		autoSaveIcon = (ImageView) findViewById(R.id.iv_set_params_autosave);
		rightHandModeIcon = (ImageView) findViewById(R.id.iv_set_righthandmode);
		gravitySensingIcon = (ImageView) findViewById(R.id.iv_set_gravity_sensing);
		autoSaveIcon.setOnClickListener(this);
		rightHandModeIcon.setOnClickListener(this);
		gravitySensingIcon.setOnClickListener(this);

		autoSave = SettingsPrefs.isAutoSave(this);

		// Only the off state changes the icon here; when the setting is on, the icon from the
		// layout stays.
		if (!autoSave) {
			autoSaveIcon.setImageResource(R.drawable.close_icon);
		}
		if (rightHandMode) {
			rightHandModeIcon.setImageResource(R.drawable.open_icon);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_set_back:
			finish();
			break;
		case R.id.layout_set_reset_params:
			SettingsPrefs.resetTrimOffsets(this);
			Toast.makeText(this, "Reset  parameters success", Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.iv_set_params_autosave:
			// This only changes the field; onStop saves it.
			autoSave = !autoSave;
			int autoSaveIconId = autoSave ? R.drawable.open_icon
					: R.drawable.close_icon;
			autoSaveIcon.setImageResource(autoSaveIconId);
			break;
		case R.id.iv_set_righthandmode:
			rightHandMode = !rightHandMode;
			int handIconId = !rightHandMode ? R.drawable.close_icon
					: R.drawable.open_icon;
			rightHandModeIcon.setImageResource(handIconId);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving on each stop keeps the choice whether the screen is left by back, the back icon
		// or going to the background.
		SettingsPrefs.setAutoSave(this, autoSave);
	}
}
