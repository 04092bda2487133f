package com.google.ads;

/** Stand-in for the legacy AdMob view: the app only declares fields of this type. */
public class AdView
{
}
