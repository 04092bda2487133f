package j2me.sample;

public class GameConfig 
{
	//gamename 
	public static String	gamename = "loco";

	public static boolean	passMoveTouchEvent = true;
	public static int		gameWidth = 360;
	public static int		gameHeight = 640;

	//enter ad configs 
	public static boolean TOPADBANNER 		= false;
	public static boolean PROGRESSADBANNER 	= true;
	public static boolean QUITADBANNER 		= true;
	public static boolean EXTRABACKKEY 		= true;
	//set progress time to 10 sec
	public static long PROGRESS_MIN_TIMEMILLIS = 10 * 1000;
	/**
	 * Min and max are equal, so every run lasts the same base time before ProgressAdView adds its
	 * random offset.
	 */
	public static long PROGRESS_MAX_TIMEMILLIS = 10 * 1000;


	//halo support 
	public static int haloAdCount = 0;  				//the number of ads
	/**
	 * Filled by fetchJson without this app's own entries, so its length can be smaller than
	 * haloAdCount.
	 */
	public static HaloAd[] mHaloAds = null;
	public static float mDpi = 240;
}
