package com.freezgame.tools.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad service's slot view: a plain grey placeholder of the slot's size with the
 * slot name on it. It reports ready when it is shown and a click when it is tapped.
 */
public class AdLayout extends TextView
{
	public enum AdSize
	{
		Banner(320, 50), Rect(300, 250);

		final int width, height;

		AdSize(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}

	public enum CloseType { OuterRight, InnerRight, None }

	public interface AdEventListener
	{
		void onAdClick();
		void onAdReady();
	}

	private AdEventListener listener;

	public AdLayout(Activity activity, AdSize size, String slot, CloseType closeType)
	{
		super(activity);
		float dp = activity.getResources().getDisplayMetrics().density;
		setWidth((int)(size.width * dp));
		setHeight((int)(size.height * dp));
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("AD " + slot);
		setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(listener != null) listener.onAdClick();
			}
		});
	}

	public void setAdEventListener(AdEventListener adEventListener)
	{
		listener = adEventListener;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(listener != null) listener.onAdReady();
	}
}
