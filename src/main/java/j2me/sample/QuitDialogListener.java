/*
 * Used by the storage-missing dialog: any button finishes the activity and kills its process.
 */
package j2me.sample;

import android.content.DialogInterface;

final class QuitDialogListener implements DialogInterface.OnClickListener
{
	final J2MESampleActivity activity;
	
	QuitDialogListener(J2MESampleActivity sampleActivity)
	{
		activity = sampleActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which) 
	{
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
