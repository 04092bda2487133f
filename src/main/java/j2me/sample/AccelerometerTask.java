/*
 * Turns the latest device roll into a left or right D-pad key press for the game, then schedules
 * the next check. It runs on a worker thread started by checkSensor, and the CHECKSENSOR message
 * it posts 100 ms later starts the next run while the activity is resumed.
 */
package j2me.sample;

import android.app.Instrumentation;
import android.view.KeyEvent;

final class AccelerometerTask implements Runnable
{
	final J2MESampleActivity activity;
	Instrumentation instrumentation;
	
	AccelerometerTask(J2MESampleActivity sampleActivity)
	{
		activity = sampleActivity;
		instrumentation = new Instrumentation();
	}
	
	public final void run() 
	{
	    // Beyond 10 degrees either way the tilt picks a direction, and the inner test reverses it
	    // when the roll moved back by more than 1 since the last run. Example: current -15 and
	    // last -17 give a change of 2, so left is sent; within ±10 no key is sent.
	    if (activity.mCurrentRoll < -10)
	    {	
	    	activity.goRight = true;
	    	activity.goLeft = false;
	    	if(activity.goRight && (activity.mCurrentRoll - activity.mLastRoll) > 1)
	    	{
            	activity.goLeft = true;
            	activity.goRight = false;	    		
	    	} 	
	    } 
	    else if (activity.mCurrentRoll > 10) 
	    {
	    	activity.goRight = false;
	    	activity.goLeft = true;
	    	if(activity.goLeft && (activity.mLastRoll - activity.mCurrentRoll) > 1)
	    	{
	        	activity.goRight = true;
		        activity.goLeft = false;	    		         
            }
	    } 
	    else 
	    {
	        activity.goRight = false;
	        activity.goLeft = false;
	    }
		
	    if(activity.mLastRoll != activity.mCurrentRoll)
	    	activity.mLastRoll = activity.mCurrentRoll;
		
		if(activity.goRight)
			instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_RIGHT);
		else
			if(activity.goLeft)
				instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_LEFT);
		activity.mHandler.sendEmptyMessageDelayed(activity.CHECKSENSOR, 100);
	}
}
