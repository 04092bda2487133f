/*
 * Handles a tap on the feedback list dialog that showExitAdView opens when DEBUG_FEEDBACK is set.
 * The item at index 0 opens an email chooser, index 1 closes the dialog, and index 2 finishes the
 * activity and kills the process. Any other index does nothing.
 */
package j2me.sample;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.widget.Toast;

final class FeedbackDialogListener implements DialogInterface.OnClickListener
{
	final J2MESampleActivity activity;
	
	FeedbackDialogListener(J2MESampleActivity sampleActivity)
	{
		activity = sampleActivity;
	}
	
	public final void onClick(DialogInterface dialog, int which) 
	{
		switch(which)
	    {
	    	case 0://Start the Email client
		    	try
		    	{
		    		PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		    		int versionCode = pkgInfo.versionCode;
		    		String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
		    		String[] recipients = new String[]{"feedback@mail.example"};
		    		
					Intent emailIntent = new Intent();
					emailIntent.setType("text/plain");
					
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "feedback");
					// The body starts with blank lines for the user's own text. It then appends
					// the device model, product, OS release, CPU architecture, app label and
					// version code.
					emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n===================\n Send from :\n" + Build.MODEL + "\n" + Build.PRODUCT + "\n" + Build.VERSION.RELEASE
							+ System.getProperty( "os.arch" ) + "\nApp name : " + appName + "\nSoftware ver : " + versionCode + "\n(Above info can help us improve this game easily , please delete it if you don't want to share them.)");
					
					emailIntent.setAction(Intent.ACTION_SEND);
					
					emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients); 
					activity.startActivity(Intent.createChooser(emailIntent, "Sending..."));
				}
				catch (Exception e2) 
				{
					// Any exception while building or starting the intent, such as a missing
					// package entry, ends here with a short toast.
					Toast.makeText(activity, "Mail send failed.", Toast.LENGTH_SHORT).show(); 
				}		
				break;
	    	case 1: //Cancel the dialog
	    		dialog.dismiss();
	    		break;
	    	case 2: //Quit the VM
	    		dialog.dismiss();
	    		activity.finish();
	    		// finish alone leaves the process running; killing it ends everything else running
	    		// in it too.
	    		android.os.Process.killProcess(android.os.Process.myPid());
	    		break;
	    }
	}
}
