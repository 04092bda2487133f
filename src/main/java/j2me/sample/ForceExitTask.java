/*
 * Runs on the activity's handler after the VM reports its end. It quits in feedback-debug mode and
 * otherwise shows the exit overlay in its force-closed state.
 */
package j2me.sample;

final class ForceExitTask implements Runnable
{
	final J2MESampleActivity activity;
	
	ForceExitTask(J2MESampleActivity sampleActivity)
	{
		activity = sampleActivity;
	}
	
	public final void run() 
	{
	    if (activity.DEBUG_FEEDBACK)
	    {		
			activity.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
	    }
	    else
	    {
	    	activity.mExitAdView.forceClose();
	    	activity.showExitAdView();
	    }
	}
}
