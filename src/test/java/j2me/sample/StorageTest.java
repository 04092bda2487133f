package j2me.sample;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** No writable storage. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
	@Test
	public void noStorageShowsTheDialogAndOkEndsTheApp()
	{
		// The host plays a device whose storage is not mounted: its folder is absent.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("java.io.tmpdir"), "unmounted-sdcard"));
		ActivityController<J2MESampleActivity> controller = Robolectric.buildActivity(J2MESampleActivity.class).setup();
		J2MESampleActivity activity = controller.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SDCARD NOT FOUND", shadowOf(dialog).getTitle().toString());
		// Leaving and coming back while it shows needs none of the overlays that onCreate skipped.
		controller.pause().resume();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OverlayTest.idle(0);
		assertTrue(activity.isFinishing());
		// Back, once the dialog is gone, does what it does by default.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
	}
}
