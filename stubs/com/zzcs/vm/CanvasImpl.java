package com.zzcs.vm;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Part of the VM stand-in: a plain black view that records the key presses sent to the game. */
public class CanvasImpl extends View
{
	/** "down 46", "up 46", ... in the order they came. */
	public final List<String> keys = new ArrayList<String>();

	CanvasImpl(Context context)
	{
		super(context);
		setBackgroundColor(Color.BLACK);
		setMinimumHeight(640);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		keys.add("down " + keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		keys.add("up " + keyCode);
		return true;
	}
}
