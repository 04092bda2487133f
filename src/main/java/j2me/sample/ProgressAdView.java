/*
 * Full-screen black loading overlay with an ad rectangle, a status line and a progress bar.
 * startProgress records the start time and a randomly shifted duration and starts
 * ProgressHandler's loop. When the loop reaches 100 percent it hides the bar, asks for a touch and
 * calls the ProgressListener if one is set. The context must be an Activity, because the ad layout
 * is built from it.
 */
package j2me.sample;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.freezgame.tools.ad.AdLayout;
import com.freezgame.tools.ad.AdLayout.AdSize;
import com.freezgame.tools.ad.AdLayout.CloseType;
import com.google.ads.AdView;

public class ProgressAdView extends LinearLayout
{
	/**
	 * These are the message codes ProgressHandler handles as case 0 and case 1, so the values must
	 * match.
	 */
	private final int PROGRESS_STEP = 0;
	private final int PROGRESS_OVER = 1;
	
	protected AdLayout mAdvBanner;
    protected AdView mAdvView;
	
	ProgressBar mProgress;
	TextView mStatus;
	
	/**
	 * ProgressHandler computes the percentage from this start time and the shifted minimum.
	 */
	long mStartTimeMillis;
	long mMinTimeMillis;
	
	private long mMaxTimeMillis;
	
	/**
	 * True from startProgress until ProgressHandler handles the over message.
	 */
	boolean progressing = false;

	ProgressListener mProgressListener;
	public interface ProgressListener
	{
		public void onProgressOver();
	}
	
	public ProgressAdView(Context context) 
	{
		super(context);
		
		this.setOrientation(VERTICAL);
		this.setBackgroundColor(Color.BLACK);
		this.setGravity(Gravity.CENTER);
		
		View mView = LayoutInflater.from(getContext()).inflate(R.layout.enterview, null);
		
		FrameLayout ad_frame = mView.findViewById(R.id.ad_frame);
		mAdvBanner = new AdLayout((Activity)getContext(), AdSize.Rect, "enterad", CloseType.None);
		mAdvBanner.setAdEventListener(new ProgressAdEventListener(this));
    	ad_frame.addView(mAdvBanner, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,  Gravity.CENTER | Gravity.TOP));

		mStatus = mView.findViewById(R.id.tv_status);
		mStatus.setText("Loading ...");
		
		mProgress = mView.findViewById(R.id.pg);
		
		this.addView(mView);
		
		this.setOnClickListener(new ProgressAdClickListener(this));
	}
	
	public void setProgressListener(ProgressListener progressListener)
	{
		mProgressListener = progressListener;
	}
	
	public void startProgress(long minTime, long maxTime)
	{
		progressing = true;

		// rnd falls in [-2000, 2000) ms and shifts both bounds by the same amount. Example:
		// minTime 10000 with rnd -1500 gives 8500 ms.
		int rnd = (int)(Math.random()*4000)-2000;
		mMinTimeMillis = minTime + rnd;
		mMaxTimeMillis = maxTime + rnd;
		mStartTimeMillis = System.currentTimeMillis();
		mProgress.setVisibility(View.VISIBLE);
		mStatus.setText("Loading ...");
		mHandler.sendEmptyMessageDelayed(PROGRESS_STEP, 100);
	}
	
	/**
	 * Bound to the thread that creates the view, so its messages run on the UI thread.
	 */
	Handler mHandler = new ProgressHandler(this);
}
