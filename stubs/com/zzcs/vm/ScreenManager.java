package com.zzcs.vm;

import android.app.Activity;
import android.view.View;

/** Part of the VM stand-in: holds the plain view that shows the game and its canvas. */
public class ScreenManager
{
	private final CanvasImpl canvas;

	ScreenManager(Activity activity)
	{
		canvas = new CanvasImpl(activity);
	}

	View getView()
	{
		return canvas;
	}

	public CanvasImpl getCanvasImpl()
	{
		return canvas;
	}
}
