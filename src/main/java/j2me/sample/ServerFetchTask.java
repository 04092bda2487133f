/*
 * Background job started by fetchServer: loads the remote ad settings, then downloads thumbnails
 * for kept ads of type 0. It stops when no list exists.
 */
package j2me.sample;

final class ServerFetchTask implements Runnable
{
	final J2MESampleActivity activity;
	
	ServerFetchTask(J2MESampleActivity sampleActivity)
	{
		activity = sampleActivity;
	}
	
	public final void run() 
	{
		activity.fetchJson();
		if(null == GameConfig.mHaloAds) return;
		for(int i = 0; i < GameConfig.mHaloAds.length; i++)
		{
			HaloAd haloAd = GameConfig.mHaloAds[i];
			if(haloAd.type == 0) activity.fetchThumb(haloAd);
		}
	}
}
