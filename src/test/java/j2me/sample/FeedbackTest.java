/*
 * Checks feedback mode, switched on by setting the static J2MESampleActivity.DEBUG_FEEDBACK before
 * each test and cleared again by OverlayTest.resetStatics after it. Once the enter ad is tapped
 * away, Back opens an alert list matching R.array.arr_feedback: item 0 starts a mail chooser, item
 * 1 closes the list and leaves the app running, and item 2 finishes the activity. A VM end
 * finishes the activity as well.
 */
package j2me.sample;

import static j2me.sample.OverlayTest.idle;
import static j2me.sample.OverlayTest.pressBack;
import static j2me.sample.OverlayTest.startPastEnterAd;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;

import com.zzcs.vm.VM;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Feedback mode and the VM's end in it. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest
{
	@Before
	public void setUp()
	{
		new File("/sdcard/loco").mkdirs();
		J2MESampleActivity.DEBUG_FEEDBACK = true;
	}

	@After
	public void tearDown()
	{
		OverlayTest.resetStatics();
	}

	/**
	 * Presses Back and returns the newest alert dialog, failing unless it is showing;
	 * ShadowAlertDialog tracks the latest one, so each call returns the list this press opened.
	 */
	static AlertDialog openFeedback(J2MESampleActivity activity)
	{
		pressBack(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void backOpensTheListToMailCancelOrQuit()
	{
		ActivityController<J2MESampleActivity> controller = Robolectric.buildActivity(J2MESampleActivity.class);
		J2MESampleActivity activity = startPastEnterAd(controller);

		AlertDialog dialog = openFeedback(activity);
		// The list's items are the resource array's strings, in the same order.
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.arr_feedback)), Arrays.asList(shadowOf(dialog).getItems()));
		// Item 0 mails: a chooser wrapping an ACTION_SEND whose text holds the device model on its
		// own line and the app name.
		shadowOf(dialog).clickOnItem(0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL + "\n"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App name : J2ME Sample"));

		// A fresh Back opens the list again for each later choice.
		dialog = openFeedback(activity);
		shadowOf(dialog).clickOnItem(1);
		// Item 1 only dismisses the list; the activity keeps running.
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// With the list closed, pausing and resuming still pass through to the VM's state.
		controller.pause();
		assertEquals("paused", VM.state);
		controller.resume();
		assertEquals("resumed", VM.state);

		shadowOf(openFeedback(activity)).clickOnItem(2);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void vmEndEndsTheApp()
	{
		J2MESampleActivity activity = startPastEnterAd(Robolectric.buildActivity(J2MESampleActivity.class));
		activity.onVMDestroyed();
		// idle(0) runs the main looper's tasks that are already due, so anything onVMDestroyed
		// posted has happened before the check.
		idle(0);
		assertTrue(activity.isFinishing());
	}
}
