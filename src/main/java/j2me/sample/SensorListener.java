/*
 * Copies the orientation sensor's roll, values[2] in degrees, into mCurrentRoll, where the next
 * AccelerometerTask run reads it. Accuracy changes are ignored.
 */
package j2me.sample;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class SensorListener implements SensorEventListener 
{
	final J2MESampleActivity activity;
	
	SensorListener(J2MESampleActivity sampleActivity)
	{
		activity = sampleActivity;
	}	
	
	public final void onAccuracyChanged(Sensor sensor, int accuracy) { }
	
	public final void onSensorChanged(SensorEvent sensorEvent) 
	{
		activity.mCurrentRoll = sensorEvent.values[2];
	}	
}
