package j2me.sample;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freezgame.tools.ad.AdLayout;
import com.freezgame.tools.ad.AdLayout.AdSize;
import com.freezgame.tools.ad.AdLayout.CloseType;

/**
 * Full-screen overlay shown on back or when the app is left: a halo ad or the quit ad slot above
 * the Resume and Exit buttons.
 */
public class ExitAdView extends LinearLayout
{
	public interface ButtonListener
	{
		public void onExitClicked();
		public void onResumeClicked();
	}

	/** Set once the VM has ended: back no longer closes the overlay and Resume is gone. */
	boolean forceClose = false;

	ButtonListener mButtonListener;
	final FrameLayout mContent;
	final Button mResume;
	final Button mExit;
	AdLayout mQuitBanner;

	public ExitAdView(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xCC000000);
		setClickable(true);

		mContent = new FrameLayout(context);
		addView(mContent, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mResume = new Button(context);
		mResume.setText("Resume");
		mResume.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(mButtonListener != null) mButtonListener.onResumeClicked();
			}
		});
		addView(mResume);

		mExit = new Button(context);
		mExit.setText("Exit");
		mExit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(mButtonListener != null) mButtonListener.onExitClicked();
			}
		});
		addView(mExit);
	}

	public void setButtonListener(ButtonListener listener)
	{
		mButtonListener = listener;
	}

	public void forceClose()
	{
		forceClose = true;
		mResume.setVisibility(View.GONE);
	}

	/**
	 * Fills the content: the first fetched halo ad (with its saved thumbnail for type 0), else the
	 * quit ad slot.
	 */
	public void setContent()
	{
		mContent.removeAllViews();
		HaloAd[] ads = GameConfig.mHaloAds;
		if(ads != null && ads.length > 0)
		{
			final HaloAd ad = ads[0];
			TextView tv = new TextView(getContext());
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setText(ad.pkgname);
			Drawable thumb = ad.type == 0 ? Drawable.createFromPath("/sdcard/" + GameConfig.gamename + "/" + ad.pkgname + ".png") : null;
			tv.setCompoundDrawablesWithIntrinsicBounds(null, thumb, null, null);
			tv.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(ad.contentUrl != null)
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.contentUrl)));
				}
			});
			mContent.addView(tv);
		}
		else if(GameConfig.QUITADBANNER)
		{
			if(mQuitBanner == null)
				mQuitBanner = new AdLayout((Activity)getContext(), AdSize.Rect, "quitad", CloseType.None);
			mContent.addView(mQuitBanner);
		}
	}
}
