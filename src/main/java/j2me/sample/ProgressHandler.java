/*
 * Runs ProgressAdView's loading loop on the UI thread. Step messages recompute the bar and repost
 * every 100 ms, and the over message ends the loading state.
 */
package j2me.sample;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class ProgressHandler extends Handler 
{
	final ProgressAdView progressView;
	
	ProgressHandler(ProgressAdView adView)
	{
		super();
		progressView = adView;
	}
	
	public final void handleMessage(Message message) 
	{
		switch (message.what) 
		{
			case 0: // progress step
			{
				// Elapsed time over mMinTimeMillis as a percentage: 4250 ms of 8500 ms gives 50.
				// The float division turns a zero duration into infinity, which casts to
				// Integer.MAX_VALUE.
				int percent = (int)((System.currentTimeMillis() - progressView.mStartTimeMillis)/(float)progressView.mMinTimeMillis * 100);
				progressView.mProgress.setProgress(percent);
				if(percent >= 100)
				{
					progressView.mHandler.sendEmptyMessageDelayed(1, 300);
				}
				else
				{
					progressView.mHandler.sendEmptyMessageDelayed(0, 100);
				}
			}
			break;
			case 1: // progress over
				progressView.mProgress.setVisibility(View.INVISIBLE);
				progressView.mStatus.setText("TOUCH THE SCREEN TO CONTINUE");
				progressView.progressing = false;
				if(progressView.mProgressListener != null)
					progressView.mProgressListener.onProgressOver();
				break;
		}
	}
}
