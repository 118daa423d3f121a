/*
 * Wraps AudioManager for the system stream. The maximum is read once at construction, getVolume
 * reads the live level on each call, and setVolume writes a new level.
 */
package com.alranix.ufo.util;

import android.content.Context;
import android.media.AudioManager;

public class VolumeController 
{
	private int maxVolume		= 0;

	private Context context		= null;

	private int currentVolume	= 0;

	private AudioManager audioManager = null;

	public VolumeController(Context context) 
	{
		this.context 		= context;
		audioManager 		= (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume    		= audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		currentVolume 		= audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

	}

	public int getVolume() 
	{
		return audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
	}

	/**
	 * volume should lie between 0 and getMaxVolume.
	 */
	public void setVolume(int volume) 
	{
		currentVolume = volume;
		// Flags 0 change the level without showing the volume UI or playing a sound.
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, currentVolume, 0); 
	}

	public int getMaxVolume() 
	{
		return maxVolume;
	}
}
