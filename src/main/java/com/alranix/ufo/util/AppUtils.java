/*
 * Static helpers shared across the app: the image file extension and external storage path, a
 * Wi-Fi signal level, a minutes:seconds formatter, a hex dump of bytes, and a media-scanner
 * broadcast for the pictures and videos the UfoClient lists.
 */
package com.alranix.ufo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import alranix.ufo.sdk.UfoClient;

import java.io.File;
import java.util.List;

public class AppUtils {
	/**
	 * PicGridAdapter uses this to map media files to their image thumbnails.
	 */
	public static String imageExtension = ".png";
	public static String externalDir    = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public static int getWifiSignalLevel(Context context) 
	{
		WifiManager 	wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo 		wifiInfo 	= wifiManager.getConnectionInfo();

		if(wifiInfo != null)
		{
			// RSSI is mapped onto 8 levels, so the result is 0 to 7; 0 is also returned when there
			// is no connection info.
			return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 8);
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Hours are dropped: 3725 seconds gives 62 minutes, then 62 % 60 = 2, and 5 seconds, so the
	 * result is "02:05".
	 */
	public static String formatTime(int seconds) 
	{
		int sec = seconds % 60;
		int min = seconds / 60;

		min = min % 60;

		StringBuffer buffer = new StringBuffer();

		if (min < 10) {
			buffer.append("0");
		}
		buffer.append(min);
		buffer.append(":");

		if (sec < 10) {
			buffer.append("0");
		}
		buffer.append(sec);

		return buffer.toString();
	}
	
	public static String toHexString(byte[] bytes)
    {
        StringBuffer buffer = new StringBuffer();
        int cnt = 0;
        int len = bytes.length;

        for (cnt = 0; cnt < len; cnt++) 
        {
            // Masking with 0xFF stops sign extension, so byte -52 prints as "cc"; every byte,
            // including the last, is followed by a space.
            buffer.append(String.format("%02x", 0xFF & bytes[cnt])
                    + " ");
        }
        return buffer.toString();
    }

	/**
	 * Sends one scanner broadcast per listed file so the system media index picks them up; a null
	 * list is skipped.
	 */
	public static void scanMediaFiles(Context context)
	{
		List<File> pictures = UfoClient.getInstance().listPictures();
		if (null != pictures) {
			for (File file : pictures) {
				Uri uri = Uri.fromFile(file);
				Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
				context.sendBroadcast(scanFileIntent);
			}
		}

		List<File> videos = UfoClient.getInstance().listVideos();
		if (null != videos) {
			for (File file : videos) {
				Uri uri = Uri.fromFile(file);
				Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
				context.sendBroadcast(scanFileIntent);
			}
		}
	}

}
