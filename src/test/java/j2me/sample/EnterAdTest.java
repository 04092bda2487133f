package j2me.sample;

import static j2me.sample.OverlayTest.idle;
import static j2me.sample.OverlayTest.pressBack;
import static org.junit.Assert.*;

import android.view.View;

import com.freezgame.tools.ad.AdLayout;
import com.zzcs.vm.VM;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The enter ad, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EnterAdTest
{
	@Before
	public void setUp()
	{
		new File("/sdcard/loco").mkdirs();
	}

	@After
	public void tearDown()
	{
		OverlayTest.resetStatics();
	}

	@Test
	public void progressThenTouchPromptThenATapHidesIt() throws Exception
	{
		ActivityController<J2MESampleActivity> controller = Robolectric.buildActivity(J2MESampleActivity.class).setup();
		J2MESampleActivity activity = controller.get();
		ProgressAdView ad = activity.mEnterAdView;
		assertTrue(ad.mMinTimeMillis >= 8000 && ad.mMinTimeMillis < 12000);

		// The progress reads the wall clock (notes P9): the host's clock moves on half the minimum time.
		ad.mStartTimeMillis -= ad.mMinTimeMillis / 2;
		idle(100);
		assertTrue(ad.mProgress.getProgress() >= 50 && ad.mProgress.getProgress() < 100);
		ad.mStartTimeMillis -= ad.mMinTimeMillis / 2;
		idle(100);
		assertTrue(ad.mProgress.getProgress() >= 100);
		// The prompt comes 300 ms after the step that reached 100%, a step being at most 100 ms back.
		idle(200);
		assertEquals("Loading ...", ad.mStatus.getText().toString());
		idle(100);
		assertEquals("TOUCH THE SCREEN TO CONTINUE", ad.mStatus.getText().toString());
		assertEquals(View.INVISIBLE, ad.mProgress.getVisibility());

		// The slot (a stand-in) reports ready when attached and a click when tapped to its listener,
		// which sends them as analytics events; the analytics package offers nothing to read back.
		Field listener = AdLayout.class.getDeclaredField("listener");
		listener.setAccessible(true);
		assertSame(ad, ((ProgressAdEventListener)listener.get(ad.mAdvBanner)).adView);
		assertTrue(ad.mAdvBanner.isAttachedToWindow());
		assertTrue(ad.mAdvBanner.performClick());

		ad.performClick();
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void tapBackAndLeavingDuringProgressAreIgnored()
	{
		ActivityController<J2MESampleActivity> controller = Robolectric.buildActivity(J2MESampleActivity.class).setup();
		J2MESampleActivity activity = controller.get();
		activity.mEnterAdView.performClick();
		pressBack(activity);
		controller.pause();
		assertEquals(View.VISIBLE, activity.mEnterAdView.getVisibility());
		assertEquals(View.GONE, activity.mExitAdView.getVisibility());
		assertEquals("started", VM.state);
	}
}
