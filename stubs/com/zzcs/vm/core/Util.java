package com.zzcs.vm.core;

/** Part of the VM stand-in: the device's storage root, the same folder as the app's "/sdcard/". */
public class Util
{
	public static String getStoragePath()
	{
		return "/sdcard/";
	}
}
