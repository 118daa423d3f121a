/*
 * Sends a message to the Android info log under the given tag.
 */
package com.alranix.ufo.util;

import android.util.Log;

public class LogUtils 
{
	public static void log(String tag, String msg)
	{
		Log.i(tag, msg);
	}
}
