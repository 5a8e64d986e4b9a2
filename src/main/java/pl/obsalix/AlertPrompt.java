/*
 * Shows one non-cancelable alert dialog in its own activity, so any Context can raise an alert
 * through showAlert. showAlert packs title and message resource ids, an optional ready-made
 * message, and flags for HTML display and quitting into intent extras. onCreate reads them back
 * and builds either a plain dialog or one whose message is a TextView with clickable links. The
 * static showing flag is set by showAlert and cleared when OK is pressed, and isShowing reports
 * it.
 */
package pl.obsalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.widget.TextView;

public class AlertPrompt extends Activity
{
	public static boolean showing=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// An intent with a title but no message id finishes without showing a dialog.
		if (getIntent()!=null && getIntent().hasExtra("ALERT_TITLE") && !getIntent().hasExtra("ALERT_MESSAGE"))
		{
			finish();
		} else
		{
			if (getIntent().getBooleanExtra("ALERT_HTML", false))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// 6 dp in pixels for this screen's density, e.g. 9 px at a density of 1.5.
				final int dp6InPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
				TextView message=new TextView(this);
				message.setPadding(dp6InPixels, dp6InPixels, dp6InPixels, dp6InPixels);
				// A supplied string is shown as given; otherwise the message resource is parsed as
				// HTML.
				message.setText(getIntent().hasExtra("ALERT_MESSAGE_STRING")?getIntent().getCharSequenceExtra("ALERT_MESSAGE_STRING"):Html.fromHtml(getString(getIntent().getIntExtra("ALERT_MESSAGE", 0))));
				message.setMovementMethod(LinkMovementMethod.getInstance());
				builder.setCancelable(false).setView(message).setTitle(getIntent().getIntExtra("ALERT_TITLE", 0)).
					setPositiveButton(R.string.strButtonOK, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showing=false;
							try
							{
								// If dismiss throws IllegalArgumentException, the activity still
								// finishes below.
								dialog.dismiss();
							} catch (IllegalArgumentException e)
							{
								e.printStackTrace();
							}
							finish();
							// With the quit flag set, the whole process ends once the alert is
							// closed.
							if (getIntent().getBooleanExtra("ALERT_QUIT", false)) System.exit(0);
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			} else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false).setTitle(getIntent().getIntExtra("ALERT_TITLE", 0)).setMessage(getIntent().getIntExtra("ALERT_MESSAGE", 0)).
					setPositiveButton(R.string.strButtonOK, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showing=false;
							dialog.dismiss();
							finish();
							if (getIntent().getBooleanExtra("ALERT_QUIT", false)) System.exit(0);
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	public static synchronized boolean isShowing()
	{
		return showing;
	}
	
	public static synchronized void showBadGoogleAccountAlert(Context context)
	{
		showAlert(context, R.string.strBadGoogleAccountTitle, R.string.strBadGoogleAccountMessage, false, false, null);
	}
	
	public static synchronized void showAlert(Context context, int title, int caption, boolean asHtml, boolean endProgram, CharSequence htmlString)
	{
		showing=true;
		Intent intent = new Intent(context, AlertPrompt.class);
		// Needed to start an activity from a Context that is not an activity, such as a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ALERT_TITLE", title);
		intent.putExtra("ALERT_MESSAGE", caption);
		// Null or empty strings are left out, so onCreate falls back to the message resource.
		if (null!=htmlString && htmlString.length()>0) intent.putExtra("ALERT_MESSAGE_STRING", htmlString);
		intent.putExtra("ALERT_HTML", asHtml);
		intent.putExtra("ALERT_QUIT", endProgram);
		context.startActivity(intent);
	}
}
