/*
 * Hosts a J2ME game in an Android activity. onCreate checks external storage, unpacks the game
 * resources, starts the VM in a frame with ad overlays, registers the orientation sensor and
 * fetches remote ad settings on a background thread. The back key and onPause show an exit overlay
 * that pauses the VM, and its buttons resume or quit. While the activity is resumed, mHandler
 * keeps a loop going that turns roll into D-pad presses. Background threads reach the views only
 * through mHandler messages.
 */
package j2me.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.freezgame.tools.ad.AdLayout;
import com.freezgame.tools.ad.AdLayout.AdSize;
import com.freezgame.tools.ad.AdLayout.CloseType;
import com.google.ads.AdView;
import com.umeng.analytics.MobclickAgent;
import com.zzcs.vm.VM;
import com.zzcs.vm.core.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class J2MESampleActivity extends Activity implements ExitAdView.ButtonListener
{
	/**
	 * Set in onResume and cleared in onPause; checkSensor reads it to decide whether the sensor
	 * loop goes on.
	 */
	private boolean resumed = false;
	public static Context 	mContext;
	
	public static final String 		EX_PREFIX			= "halogames.";
	public static final String 		WEB_SERVICE_PKG_INFO= "http://config.example/client/1/config";
	public static final String 		SUGGESTGAME_ROOT	= "http://cdn.example/suggest/";

	/**
	 * Runs on the ServerFetchTask thread. Asks for this package and version code with the current
	 * time as the query string, so each request URL differs. It then fills GameConfig.haloAdCount
	 * and mHaloAds from the "version" object. A network or parse failure outside the inner try
	 * blocks is swallowed and leaves GameConfig unchanged.
	 */
	final void fetchJson()
	{	
		try 
		{	
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String url = WEB_SERVICE_PKG_INFO +"/" + EX_PREFIX + getPackageName() + "/" + packageInfo.versionCode + '/'; 
			HttpResponse hr = NetworkApis.httpGet(url +"?"+ System.currentTimeMillis());
			if (null == hr || HttpURLConnection.HTTP_OK != hr.getStatusLine().getStatusCode())
				return;
			
			//process hr	
			String result = EntityUtils.toString( hr.getEntity() );
			hr.getEntity().consumeContent(); 

			JSONObject json = new JSONObject(result).getJSONObject("version");
			
			try
			{
				// The banner is added through mHandler so the view change runs on the main thread.
				// Nothing is added when onCreate already built a top banner.
				if(json.getBoolean("topad") && !GameConfig.TOPADBANNER) 
					mHandler.sendEmptyMessage(ADDTOPBANNER);
			}
			catch(Exception e){}
			
			try
			{
				GameConfig.haloAdCount = json.getInt("adcount");
			}
			catch(Exception e)
			{
				GameConfig.haloAdCount = 0;
			}
			
			if(GameConfig.haloAdCount != 0)
			{
				HaloAd[] haloAds = new HaloAd[GameConfig.haloAdCount];
				int keptCount = 0;
				// keptCount starts at the entry count and drops for each entry whose package name
				// contains this app's package, so the app never lists itself. Example: adcount 3
				// where entry 1 names this package gives keptCount 2 and mHaloAds = {entry 0,
				// entry 2}.
				for(int i = 0; i < GameConfig.haloAdCount; i++)
				{
					haloAds[i] = new HaloAd();
					keptCount++;
					try
					{
						haloAds[i].type = json.getInt("ad_type_" + i);

						//parse thumb
						boolean noThumb = false;
						try
						{
							haloAds[i].thumbUrl = SUGGESTGAME_ROOT + json.getString("ad_thumb_" + i) + ".png";
						}
						catch(Exception e)
						{
							noThumb = true;
						}
						
						//fall back to the default thumb
						if(noThumb) haloAds[i].thumbUrl = SUGGESTGAME_ROOT + "default.png";
						try
						{
							//parse link if needed
							try
							{
								haloAds[i].contentUrl = json.getString("ad_content_" + i);
							}
							catch(Exception e){}
							
							
							try
							{
								haloAds[i].pkgname = json.getString("ad_pkgname_" + i);
								
								if(haloAds[i].pkgname.contains(getPackageName()))
								{
									//remove self
									haloAds[i].selfpkg = true;
									keptCount--;
								}
							}
							catch(Exception e)
							{
								haloAds[i].pkgname = "";
							}
						}
						catch(Exception e)
						{
							haloAds[i].type = 1;
						}
					}
					catch(Exception e)
					{
						// A missing ad_type_i skips that entry's other keys and marks it type 1,
						// which gets no thumbnail download; the entry is still kept.
						haloAds[i].type = 1;
					}
				}

				// When every entry named this app, mHaloAds keeps its previous value instead of
				// becoming an empty array.
				if(keptCount != 0)
				{
					GameConfig.mHaloAds = new HaloAd[keptCount];
					int k = 0;
					for(int i = 0; i < haloAds.length; i++)
						if(!haloAds[i].selfpkg) GameConfig.mHaloAds[k++] = haloAds[i];
				}
			}
	
		} 
		catch (Exception e) 
		{
		}
	}
	
	private void fetchServer()
	{
		ServerFetchTask fetchTask = new ServerFetchTask(J2MESampleActivity.this);
		new Thread(fetchTask).start();
	}
	
	/**
	 * The target file is the ad's package name plus ".png" inside the game's SD card directory.
	 * The download is skipped when the resolved path leaves that directory, for example for a
	 * package name containing "../".
	 */
	final void fetchThumb(HaloAd haloAd)
	{		
		String pkg = haloAd.pkgname;
		String dir = "/sdcard/" + GameConfig.gamename + "/";
		String url = dir + pkg  + ".png";
		if(!isInsideDir(dir, url)) return;
		
		AsyncImageLoader.downloadThumb(url, haloAd.thumbUrl);
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links first. Requiring the separator after base
	 * rejects the directory itself and siblings that share its prefix: base /sdcard/loco rejects
	 * /sdcard/locoX/a.png. An IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path)
	{
		try
		{
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	public static boolean DEBUG = false;
	public static boolean DEBUG_RGB = false;
	public static boolean DEBUG_REG = false; 
	public static boolean DEBUG_FPS = true;
	public static boolean DEBUG_FEEDBACK = false; // show the feedback dialog instead of the exit ad
	
	protected AdLayout 	topAdBanner;
    protected AdView 	mAdvView;
	protected FrameLayout mFrame;
	
	protected final int ADDTOPBANNER = 0;
	
	/**
	 * Created on the main thread during construction, so its messages run there.
	 */
	protected Handler mHandler = new ActivityHandler(this);
	
    /**
     * SensorListener writes the newest roll in degrees here. mLastRoll holds the roll seen by the
     * previous AccelerometerTask run, so the next run can tell which way it moves.
     */
    double mCurrentRoll;
    double mLastRoll;
    /**
     * Set by each AccelerometerTask run; after a run at most one is true.
     */
    boolean goLeft = false;
    boolean goRight = false;
    /**
     * Must equal ActivityHandler's case 1, as ADDTOPBANNER must equal case 0.
     */
    protected final int CHECKSENSOR = 1;  
    
    private int mRunCount = 0;
    private SharedPreferences sPref;
    private SharedPreferences.Editor prefEdit;
    
	private final String SDCARD = Environment.getExternalStorageDirectory().getPath() ;
    
	/**
	 * Loads the native library behind haloOnAppStart and haloOnAppResume when the class is first
	 * initialized, before any native call.
	 */
	static
	{
		System.loadLibrary("halo");
	}
	
    /**
     * Reached through ADDTOPBANNER after fetchJson finds the top ad enabled. Index 1 puts the
     * banner just above the VM view (child 0) and under the enter and exit overlays, which
     * FrameLayout draws later.
     */
    final void addTopBanner()
    {
    	topAdBanner = new AdLayout(this, AdSize.Banner, "topbanner", CloseType.OuterRight);
    	topAdBanner.setAdEventListener(new TopAdListener(this));
    	mFrame.addView(topAdBanner, 1, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER | Gravity.TOP));
    }
    
    /**
     * Each CHECKSENSOR message starts one AccelerometerTask thread, and that thread posts the next
     * message. Once onPause clears resumed, the pending message starts nothing and the loop ends.
     */
    final void checkSensor()
    {
    	if(resumed) new Thread(new AccelerometerTask(J2MESampleActivity.this)).start();
    }
    
    private SensorManager sensorManager; 
    Sensor orientationSensor;
    private final SensorEventListener sensorEventListener = new SensorListener(this);
    
	/**
	 * A plain file in the directory's place is deleted and replaced by a directory. mkdir creates
	 * only the last path element, and failures go unreported.
	 */
	private static void ensurePath(String path)
	{
		File dir = new File(path);
		if(dir.exists()) 
		{
			if(!dir.isDirectory())
			{
				dir.delete();
				dir.mkdir();
			}
		}
		else
		{
			dir.mkdir();
		}
	}
	
	/**
	 * Builds path/file.z only when it is missing. Its parts are assets named file plus a two-digit
	 * index. Example: with assets res00 and res01, res.z gets res00 then res01, and opening res02
	 * fails while is is still null, which ends the loop.
	 */
	private static void releaseResPackage(Context context, String path, String file)
	{
		File f = new File(path);
		if(!f.exists()) ensurePath(path);
		String fullfile = path + "/" + file + ".z";
		
		File zf = new File(fullfile);
		if(!zf.exists())
		{
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(zf);
				// join the numbered asset parts until the next one is missing
				for(int i = 0; true; i++)
				{
					String rf = file + String.format("%02d", i);
					InputStream is = null;
					try
					{
						is = context.getAssets().open(rf);
						byte[] buff = new byte[4096];
						int read = -1;
						while((read = is.read(buff)) != -1)
							fos.write(buff, 0, read);
						
						fos.flush();
						is.close();
					}
					catch(IOException e)
					{
						// A missing part ends the join. An error while reading a part closes it and
						// drops the unfinished res.z, so the next start builds it again.
						if(is != null)
						{
							try { is.close(); } catch(IOException e2) {}
							zf.delete();
						}
						break;
					}
				}
				fos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
    /**
     * In feedback-debug mode this only opens a list dialog and leaves the VM running. Otherwise it
     * pauses the VM before showing the overlay, and hideExitAdView resumes it.
     */
    final void showExitAdView()
    {
    	if(DEBUG_FEEDBACK)
    	{
	    	new AlertDialog.Builder(J2MESampleActivity.this)
			.setIcon( getResources().getDrawable(R.drawable.icon) )
			.setItems(R.array.arr_feedback, new FeedbackDialogListener(J2MESampleActivity.this))
			.create()
			.show();
    	}
    	else
    	{
    		VM.onPause();
    		mExitAdView.setContent();
	    	mExitAdView.setVisibility(View.VISIBLE);
    	}
    }
    
    native private  void haloOnAppStart();
    native private  void haloOnAppResume();
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {

		super.onCreate(savedInstanceState);
		
		// Without writable external storage a dialog whose button quits is shown and onCreate
		// returns early. No VM, overlay or sensor is set up, and mExitAdView stays null, which
		// dispatchKeyEvent and onPause check.
		File f = new File(SDCARD);
		if(f.exists() && f.canWrite())
		{
			sPref = getSharedPreferences(GameConfig.gamename, Context.MODE_PRIVATE);
			prefEdit = sPref.edit();
			countRun();
			haloOnAppStart();
		}
		else 
		{
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setIcon(android.R.drawable.ic_dialog_alert);
			ad.setTitle("SDCARD NOT FOUND");
			ad.setMessage("Please mount the sd card and try again.");
			ad.setButton("Ok", new QuitDialogListener(this));
			ad.show();
			return;
		}

		mContext = J2MESampleActivity.this;
		releaseResPackage(this, "/sdcard/" + GameConfig.gamename + "/", "res");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		GameConfig.mDpi = dm.densityDpi;
		
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		mFrame = new FrameLayout(this);
		// The last two arguments scale the 360x640 game per axis. Example: a 720x1280 display
		// gives 2.0 and 2.0.
		VM.init(this, GameConfig.gameWidth, GameConfig.gameHeight, (float)screenWidth/GameConfig.gameWidth, (float)screenHeight/GameConfig.gameHeight);
		mFrame.addView(VM.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER | Gravity.TOP));
		//add the adView at the same window
		if(GameConfig.TOPADBANNER)
		{
			topAdBanner = new AdLayout(this, AdSize.Banner, "topbanner", CloseType.InnerRight );
			topAdBanner.setAdEventListener(new TopAdListener(this));
	    	mFrame.addView(topAdBanner,  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,  Gravity.CENTER | Gravity.TOP ) );
		}
		
		
		// The enter overlay covers the frame while its progress runs. Two 10 s bounds become about
		// 8 to 12 s after ProgressAdView's random offset.
		if(GameConfig.PROGRESSADBANNER)
		{
	    	mEnterAdView = new ProgressAdView(this);
	    	mFrame.addView(mEnterAdView,  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,  Gravity.CENTER ) );
	    	mEnterAdView.startProgress(GameConfig.PROGRESS_MIN_TIMEMILLIS, GameConfig.PROGRESS_MAX_TIMEMILLIS);
		}
		
    	// Always built but hidden at first; it is added last, so when shown it draws above every
    	// other view.
    	mExitAdView = new ExitAdView(this);
    	mExitAdView.setButtonListener(this);
    	mExitAdView.setVisibility(View.GONE);
    	mFrame.addView(mExitAdView,  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,  Gravity.CENTER ) );
    	
    	setContentView(mFrame);
		
    	VM.setResPath(Util.getStoragePath() + GameConfig.gamename + "/res.z");
		VM.setMediaCachePath(Util.getStoragePath() + GameConfig.gamename + "/cache/" );
		VM.setRmsPath(Util.getStoragePath() + GameConfig.gamename + "/rms/" );

		VM.setProperty("Nokia-MIDlet-No-Exit", "true");
		VM.setProperty("Nokia-MIDlet-On-Screen-Keypad", "no");
		VM.setProperty("Nokia-MIDlet-App-Orientation", "portrait");
		VM.setProperty("Nokia-MIDlet-Category", "Game");
		VM.setProperty("MIDlet-Version", "1.0.29");
		VM.setProperty("MicroEdition-Profile", "MIDP-2.0");
		VM.setProperty("MicroEdition-Configuration", "CLDC-1.1");
		VM.setProperty("MIDlet-Touch-Support", "true");

		VM.loadApp("LocoRocoMIDlet");
		System.setProperty("microedition.platform", "N97");
		VM.onStart();

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); 
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);  
		sensorManager.registerListener(sensorEventListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
		// Runs last, when mHandler and mFrame are ready for the ADDTOPBANNER message that
		// fetchJson may send.
		fetchServer();
	}
	
	protected ProgressAdView mEnterAdView;
	protected ExitAdView mExitAdView;

	/**
	 * commit writes synchronously. The "newuser" analytics event fires only when the stored count
	 * goes from 0 to 1.
	 */
	private void countRun()
	{
		mRunCount = sPref.getInt("runcount", 0);
		mRunCount++;
		prefEdit.putInt("runcount", mRunCount);
		prefEdit.commit();
		if(mRunCount == 1)
			MobclickAgent.onEvent(this, "newuser", getPackageName());
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
    	// Back is handled on release and always consumed. It is ignored while the enter ad shows,
    	// and it cannot close a force-closed exit ad.
    	// Without storage onCreate built no overlays, so back does what it does by default.
    	if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && mExitAdView != null)
		{
			// The flag is tested first, so mEnterAdView is never read while it is null because the
			// enter overlay is off.
			if(GameConfig.PROGRESSADBANNER && mEnterAdView.getVisibility() == View.VISIBLE) 
				return true;
    		
			// In feedback-debug mode the overlay never becomes visible, so each back press opens
			// the feedback dialog again.
			if(mExitAdView.getVisibility() != View.VISIBLE)
				showExitAdView();
			else if(!mExitAdView.forceClose) 
				hideExitAdView();
			
			return true;
		}
    	
		return  super.dispatchKeyEvent(event);
	}
    
    /**
     * In feedback-debug mode nothing is hidden and the VM is not resumed, but the extra key is
     * still sent. With EXTRABACKKEY the VM canvas gets a press and release of key code 46.
     */
    private void hideExitAdView()
    {
    	if(!DEBUG_FEEDBACK)
    	{
	    	VM.onResume();
			mExitAdView.setVisibility(View.GONE);
    	}
		if(GameConfig.EXTRABACKKEY)
		{
			VM.getScreenManager().getCanvasImpl().onKeyDown(46, null);
			VM.getScreenManager().getCanvasImpl().onKeyUp(46, null);
		}
    }
    
	@Override
	public void onPause() 
	{
		// Leaving the app opens the exit overlay, except while the enter ad is still showing or
		// when onCreate built none (no storage).
		if(mExitAdView != null && (!GameConfig.PROGRESSADBANNER || mEnterAdView.getVisibility() != View.VISIBLE)) 
		{
			if(mExitAdView.getVisibility() != View.VISIBLE)
				showExitAdView();
		}
		resumed = false;
		MobclickAgent.onPause(this);
		// In feedback-debug mode showExitAdView never pauses the VM, so it is paused here.
		if(DEBUG_FEEDBACK) VM.onPause();
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		resumed = true;
		// Removing a pending CHECKSENSOR first keeps a single loop. Otherwise a delayed message
		// left from before the pause would start a second chain.
		mHandler.removeMessages(CHECKSENSOR);
		mHandler.sendEmptyMessage(CHECKSENSOR);
		MobclickAgent.onResume(this);
		// Outside that mode the VM paused by showExitAdView stays paused until the resume button
		// or the back key calls hideExitAdView.
		if(DEBUG_FEEDBACK) VM.onResume();
		super.onResume();
	}


	public void onExitClicked() 
	{
		this.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	
	public void onResumeClicked() 
	{
		hideExitAdView();
	}	
	
	/**
	 * Posted through mHandler so ForceExitTask runs on the main thread, whichever thread reports
	 * the VM's end.
	 */
	public void onVMDestroyed()
	{
		mHandler.post(new ForceExitTask(J2MESampleActivity.this));
	}

	private void initGameConfig()
	{
		GameConfig.mHaloAds = new HaloAd[1];
		GameConfig.mHaloAds[0] = new HaloAd();
		GameConfig.mHaloAds[0].type = 1;
	}
	
	

}
