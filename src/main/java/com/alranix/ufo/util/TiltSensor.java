/*
 * Turns accelerometer readings into two tilt values for an OnTiltListener. Each event's y and x
 * components are scaled by ten, given a dead zone, clamped to -60..60 and passed on as s and t.
 * start and stop register and unregister the sensor listener, and setListener may be called at any
 * time.
 */
package com.alranix.ufo.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class TiltSensor 
{
	private SensorManager 		sensorManager			= null;
	private Sensor 				accelerometer			= null;
	private OnTiltListener		listener				= null;
	private SensorEventListener	sensorListener			= null;
	
	public TiltSensor(Context context) 
	{
		sensorManager       =  (SensorManager)(context.getSystemService(Context.SENSOR_SERVICE));
		accelerometer       =  sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		sensorListener = new SensorEventListener() 
		{
			@Override
			public void onSensorChanged(SensorEvent event) 
			{
				if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				{
					// Scaling by ten and casting truncates toward zero, so 2.37 becomes 23 and
					// -2.37 becomes -23.
					int s = (int) (event.values[1] * 10);
					int t = (int) (event.values[0] * 10);

					// Dead zone of +/-10 around the level position
					if(s > 10)
					{
						s -= 10;
					}
					else if(s < -10)
					{
						s += 10;
					}
					else
					{
						s = 0;
					}

					if(t > 10)
					{
						t -= 10;
					}
					else if(t < -10)
					{
						t += 10;
					}
					else
					{
						t = 0;
					}

					// After the dead zone, a raw 85 becomes 75 and is clamped to 60; outside the
					// dead zone the output starts at 1, so 11 becomes 1.
					s = s > 60 ? 60 : s;
					t = t > 60 ? 60 : t;
					s = s < -60 ? -60 : s;
					t = t < -60 ? -60 : t;

					// Events are dropped while no listener is set.
					if(listener != null)
					{
						listener.onTilt(s, t);
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
			}
		};

	}
	
	public void start()
	{
		if(sensorListener != null)
		{
			// SENSOR_DELAY_GAME requests a rate suited to games, faster than the normal UI rate.
			sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	public void setListener(OnTiltListener tiltListener) 
	{
		this.listener = tiltListener;
	}
	
	public void stop()
	{
		if(sensorListener != null)
		{
			// Unregisters this listener from every sensor it was registered for.
			sensorManager.unregisterListener(sensorListener);
		}
	}
	
	public static interface OnTiltListener
	{
		public void onTilt(int s, int t);
	}
}
