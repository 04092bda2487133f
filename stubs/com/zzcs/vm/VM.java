package com.zzcs.vm;

import android.app.Activity;
import android.view.View;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the J2ME VM on Android (a host program, not rebuilt here). It keeps what the
 * activity tells it, shows a plain view, hands resources on with Class.getResourceAsStream and
 * records key presses and the app's state. Android types stay out of the members the game calls
 * (getResourceAsStream, fakeGC), so the game can load this class on MicroEmulator.
 */
public class VM
{
	public static int gameWidth, gameHeight;
	public static float scaleX, scaleY;
	public static String resPath, mediaCachePath, rmsPath, appName;
	public static final Map<String, String> properties = new HashMap<String, String>();
	/** "loaded", "started", "paused" or "resumed". */
	public static String state;
	private static ScreenManager screenManager;

	public static void init(Activity activity, int width, int height, float sx, float sy)
	{
		gameWidth = width;
		gameHeight = height;
		scaleX = sx;
		scaleY = sy;
		screenManager = new ScreenManager(activity);
	}

	public static View getView()
	{
		return screenManager.getView();
	}

	public static ScreenManager getScreenManager()
	{
		return screenManager;
	}

	public static void setResPath(String path) { resPath = path; }

	public static void setMediaCachePath(String path) { mediaCachePath = path; new java.io.File(path).mkdirs(); }

	public static void setRmsPath(String path) { rmsPath = path; new java.io.File(path).mkdirs(); }

	public static void setProperty(String key, String value) { properties.put(key, value); }

	public static void loadApp(String name) { appName = name; state = "loaded"; }

	public static void onStart() { state = "started"; }

	public static void onPause() { state = "paused"; }

	public static void onResume() { state = "resumed"; }

	public static InputStream getResourceAsStream(Class<?> c, String path)
	{
		return c.getResourceAsStream(path);
	}

	public static void fakeGC()
	{
	}
}
