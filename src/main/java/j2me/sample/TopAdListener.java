/*
 * Listener for the top banner; both callbacks are empty, so ad clicks and readiness change
 * nothing.
 */
package j2me.sample;

import com.freezgame.tools.ad.AdLayout.AdEventListener;

final class TopAdListener implements AdEventListener
{
	final J2MESampleActivity activity;
	
	TopAdListener(J2MESampleActivity sampleActivity)
	{
		activity = sampleActivity;
	}
	
	public final void onAdClick() 
	{
	}

	public final void onAdReady() 
	{		
	}
}
