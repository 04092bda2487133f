/*
 * Tests the exit overlay and also holds helpers the other j2me.sample tests share: resetStatics,
 * idle, pressBack and startPastEnterAd. Back or a pause shows the overlay and pauses the VM; Back
 * again or the Resume button hides it and resumes the VM, and Exit finishes the activity. A config
 * served through LaunchTest.proxy puts its halo ad, with a downloaded thumbnail, in place of the
 * quit ad slot. After a VM end the overlay is forced on, and Back cannot close it.
 */
package j2me.sample;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.freezgame.tools.ad.AdLayout;
import com.sun.net.httpserver.HttpServer;
import com.zzcs.vm.VM;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The exit overlay and the VM's end, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest
{
	/**
	 * Where the test expects the thumbnail for package other.game; setUp deletes it so the wait
	 * loop sees only this run's download.
	 */
	static final File THUMB = new File("/sdcard/loco/other.game.png");
	/**
	 * Set only by the thumbnail test, so tearDown stops it only when it is not null.
	 */
	HttpServer server;

	@Before
	public void setUp()
	{
		new File("/sdcard/loco").mkdirs();
		THUMB.delete();
	}

	@After
	public void tearDown()
	{
		resetStatics();
		if(server != null) server.stop(0);
	}

	/**
	 * Clears static state that would otherwise carry into the next test: the fetched halo ads and
	 * their count, the feedback flag, and the proxy properties LaunchTest.proxy sets.
	 */
	static void resetStatics()
	{
		GameConfig.mHaloAds = null;
		GameConfig.haloAdCount = 0;
		J2MESampleActivity.DEBUG_FEEDBACK = false;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Advances the main looper's clock by millis and runs each task that falls due; idle(0) runs
	 * only tasks already due.
	 */
	static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Sends Back as a down followed by an up, the way a real press arrives.
	 */
	static void pressBack(J2MESampleActivity activity)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Starts the app and waits out the enter ad, then taps it away. */
	static J2MESampleActivity startPastEnterAd(ActivityController<J2MESampleActivity> controller)
	{
		// setup() takes the activity through create, start and resume.
		J2MESampleActivity activity = controller.setup().get();
		// The progress reads the wall clock (notes P9): the host's clock moves past the minimum time.
		activity.mEnterAdView.mStartTimeMillis -= activity.mEnterAdView.mMinTimeMillis;
		// 400 ms covers one progress step of up to 100 ms plus the 300 ms wait before the touch
		// prompt, after which a tap hides the ad.
		idle(400);
		activity.mEnterAdView.performClick();
		assertEquals(View.GONE, activity.mEnterAdView.getVisibility());
		return activity;
	}

	@Test
	public void backOrLeavingShowsTheOverlayAndResumeOrBackHidesIt()
	{
		ActivityController<J2MESampleActivity> controller = Robolectric.buildActivity(J2MESampleActivity.class);
		J2MESampleActivity activity = startPastEnterAd(controller);
		ExitAdView overlay = activity.mExitAdView;

		pressBack(activity);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("paused", VM.state);
		// No config was fetched (mHaloAds is null): the quit ad slot fills the overlay.
		assertTrue(overlay.mContent.getChildAt(0) instanceof AdLayout);
		pressBack(activity);
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals("resumed", VM.state);
		// The canvas has recorded exactly one key press, as a down and an up.
		assertEquals(Arrays.asList("down 46", "up 46"), VM.getScreenManager().getCanvasImpl().keys);

		// A pause followed by a resume with no Back also brings up the overlay.
		controller.pause().resume();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("paused", VM.state);
		overlay.mResume.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals("resumed", VM.state);
		// Resume adds one more down/up pair, making four events.
		assertEquals(4, VM.getScreenManager().getCanvasImpl().keys.size());

		pressBack(activity);
		overlay.mExit.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void overlayShowsTheFetchedHaloAdWithItsThumbnail() throws Exception
	{
		// png is served for any path ending in /thumb.png; every other path gets the config JSON
		// below, with one ad whose package is other.game.
		final byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
		server = LaunchTest.proxy(exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith("/thumb.png") ? png
				: "{\"version\":{\"adcount\":1,\"ad_type_0\":0,\"ad_thumb_0\":\"thumb\",\"ad_pkgname_0\":\"other.game\"}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});

		J2MESampleActivity activity = startPastEnterAd(Robolectric.buildActivity(J2MESampleActivity.class));
		// The thumbnail is downloaded in the background; the loop waits up to 100 × 100 ms = 10 s
		// of real time until THUMB holds at least png.length bytes (length() is 0 while the file
		// is absent).
		for(int i = 0; i < 100 && THUMB.length() < png.length; i++)
			Thread.sleep(100);
		pressBack(activity);
		// The fetched ad replaces the AdLayout as the first child: a TextView showing the package
		// name, with the thumbnail as its top compound drawable (index 1).
		TextView ad = (TextView)activity.mExitAdView.mContent.getChildAt(0);
		assertEquals("other.game", ad.getText().toString());
		assertNotNull(ad.getCompoundDrawables()[1]);
	}

	@Test
	public void vmEndForcesTheOverlayAndBackCannotCloseIt()
	{
		J2MESampleActivity activity = startPastEnterAd(Robolectric.buildActivity(J2MESampleActivity.class));
		activity.onVMDestroyed();
		idle(0);
		// A VM end shows the overlay and pauses the VM, even though Back was never pressed.
		assertEquals(View.VISIBLE, activity.mExitAdView.getVisibility());
		assertEquals("paused", VM.state);
		pressBack(activity);
		assertEquals(View.VISIBLE, activity.mExitAdView.getVisibility());
		// Back neither closes the forced overlay nor reaches the VM's canvas.
		assertTrue(VM.getScreenManager().getCanvasImpl().keys.isEmpty());
	}
}
