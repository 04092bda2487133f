/*
 * Runs activity work on the main thread: what 0 (ADDTOPBANNER) adds the top banner, what 1
 * (CHECKSENSOR) continues the sensor loop, and other codes are ignored.
 */
package j2me.sample;

import android.os.Handler;
import android.os.Message;

final class ActivityHandler extends Handler 
{
	final J2MESampleActivity activity;
	
	ActivityHandler(J2MESampleActivity sampleActivity) 
	{
		activity = sampleActivity;
	}
	
	public final void handleMessage(Message message) 
	{
		switch (message.what) 
		{
			case 0: 
				activity.addTopBanner();	
				break;
			case 1:
				activity.checkSensor();	
				break;
		}
	}
}
