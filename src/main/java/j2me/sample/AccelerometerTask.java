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
	
	/**
	 * Runs on its own thread because the synchronous Instrumentation key calls cannot be made from
	 * the main thread.
	 */
	public final void run() 
	{
	    if (activity.mCurrentAcce < -10)
	    {	
	    	activity.goRight = true;
	    	activity.goLeft = false;
	    	// A tilt moving back toward level by more than 1 since the last run reverses the
	    	// direction.
	    	if(activity.goRight && (activity.mCurrentAcce - activity.mLastAcce) > 1)
	    	{
            	activity.goLeft = true;
            	activity.goRight = false;	    		
	    	} 	
	    } 
	    else if (activity.mCurrentAcce > 10) 
	    {
	    	activity.goRight = false;
	    	activity.goLeft = true;
	    	if(activity.goLeft && (activity.mLastAcce - activity.mCurrentAcce) > 1)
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
		
	    if(activity.mLastAcce != activity.mCurrentAcce)
	    	activity.mLastAcce = activity.mCurrentAcce;
		
		if(activity.goRight)
			instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_RIGHT);
		else
			if(activity.goLeft)
				instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_LEFT);
		// Repeats every 100 ms through the activity handler while the activity stays resumed.
		activity.mHandler.sendEmptyMessageDelayed(1, 100);
	}
}
