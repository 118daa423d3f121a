/*
 * Reads and writes settings in two SharedPreferences files. "trim_offset" holds one integer per
 * axis, and "userinfo" holds the auto-save and fixed-height flags. Each reader supplies its own
 * default for an unset key.
 */
package com.alranix.ufo.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingsPrefs {
	public static String streamHeader  = "X-Stream";
	public static  int getTrimOffset(Context context, int axis)
	{
		
		
		// Axis 3 reads key "trim_offset3"; an unset key yields 10.
		String				key			= "trim_offset" + Integer.toString(axis);
		SharedPreferences 	preferences = context.getSharedPreferences("trim_offset", 0);
		return preferences.getInt(key, 10);
	}

	public static void setAutoSave(Context context, boolean enable) {
		SharedPreferences 	preferences = context.getSharedPreferences("userinfo", 0);
		// commit writes synchronously before returning.
		preferences.edit().putBoolean("parameters_auto_save", enable).commit();
	}

	public static boolean isAutoSave(Context context) {
		SharedPreferences 	preferences = context.getSharedPreferences("userinfo", 0);
		// Auto-save counts as on until it is explicitly stored as false.
		return preferences.getBoolean("parameters_auto_save", true);
	}

	public static boolean isFixedHeightMode(Context context) {
		SharedPreferences 	preferences = context.getSharedPreferences("userinfo", 0);
		return preferences.getBoolean("isFixedHeightMode", false);
	}
	

	public static void resetTrimOffsets(Context context)
	{
		SharedPreferences 	preferences = context.getSharedPreferences("trim_offset", 0);
		SharedPreferences.Editor editor = preferences.edit();
		// Axes 1 to 3 reset to 10 but axis 4 to 0, unlike the default of 10 that getTrimOffset
		// returns for an unset key.
		editor.putInt("trim_offset" + Integer.toString(1), 10)
		.putInt("trim_offset" + Integer.toString(2), 10)
		.putInt("trim_offset" + Integer.toString(3), 10)
		.putInt("trim_offset" + Integer.toString(4), 0);
		editor.commit();
	}
}
