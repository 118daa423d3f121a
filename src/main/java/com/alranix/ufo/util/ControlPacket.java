/*
 * Assembles an 11-byte control frame from static shared state. Callers fill state[] with axis
 * values and a button bitmask in state[0], and set the two trim offsets. buildPacket then copies
 * them into fixed slots, recomputes the checksum and returns the same shared array each time.
 * initPacket must run first, since it alone writes the header byte 0xcc, the trailer byte 0x33 and
 * the starting axis values.
 */
package com.alranix.ufo.util;

import android.util.Log;

public class ControlPacket 
{
	public static int 		range 	= 256;
	public static int       center  = range/2;
	/**
	 * Index 0 is the button bitmask; 1, 2 and 4 start at the centre value 128, and 3 starts at 0.
	 */
	public static int[]     state   = new int[5];
	public static byte[] 	packet 	= new byte[11];
	public static int       sequence = 0;
	public static int       trimOffset2,trimOffset1;
	
	
	public static void initPacket() 
	{
		packet[0] = (byte) 0xcc;
		packet[1] = 0x00;
		packet[2] = 0x00;
		packet[3] = 0x00;
		packet[4] = 0x00;
		packet[5] = 0x00;
		packet[6] = 0x00;
		packet[7] = 0x00;
		packet[8] = 0x00;
		// With all payload bytes zero, the checksum is 255 - 0, that is 0xff.
		packet[9] = checksum(packet);
		packet[10] = 0x33;
        state[1] = 128;
        state[2] = 128;
        state[3] = 0;
        state[4] = 128;
	}
	
	// Checksum over the payload bytes, excluding header, checksum and trailer
	private static byte checksum(byte[] data) {
		int sum = 0;
		// Sums indexes 1 through 8 as signed bytes, so 0x80 adds -128; the result is truncated to
		// a byte.
		for (int i = 1; i < data.length - 2; i++) {
			sum += data[i];
		}
		return (byte) (255 - sum);
	}
	
	public static byte[] buildPacket() 
	{	
        // Values below 10 are sent as 0, so 9 becomes 0x00 and 10 becomes 0x0a.
        if (state[3] < 10) {
			packet[1] = 0x00;
		} else {
			packet[1] = (byte) state[3];
		}
		packet[2] = (byte) state[4];
		packet[3] = 0x00;
		packet[4] = (byte) state[2];
        packet[5] = (byte) state[1];
		
		// Each trim step moves the byte by 2 around 44; the stored default of 10 gives 64.
		packet[6] = (byte) (44 + trimOffset1*2);
		
		packet[7] = (byte) (44 + trimOffset2*2);
                packet[8] = (byte) state[0];


		packet[9] = checksum(packet);

		Log.e("send  : ", toHexString(packet));

		// Returns the shared array, which the next call overwrites.
		return packet;
	}
	
	public static void setButton(int button) {
		// button is a bit index into state[0]; setting 3 ORs in 0x08.
		state[0] |= (1 << button);
	}
	
	public static void clearButton(int button) {
		state[0] &= ~(1 << button);
	}
	
	public static String toHexString(byte[] bytes)
	    {
	        StringBuffer buffer = new StringBuffer();
	        int cnt = 0;
	        int len = bytes.length;

	        for (cnt = 0; cnt < len; cnt++) 
	        {
	            buffer.append(String.format("%02x", 0xFF & bytes[cnt]) + " ");
	        }
	        return buffer.toString();
	    }
}
