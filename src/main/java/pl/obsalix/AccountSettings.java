/*
 * Shows the preference screen for one account, using the activity title (from the "showSettings"
 * extra, kept by onSaveInstanceState) as the account name for every lookup. Taps open
 * AccountEditor, ask to delete the account, or play the chosen notification sound once through the
 * mediaPlayer field. Deletion removes the account from AccountDatabase, unregisters its address
 * and opens AccountMgr. The results of AccountMgr and AccountEditor decide whether this screen
 * finishes and what it hands back.
 */
package pl.obsalix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.io.IOException;

public class AccountSettings extends PreferenceActivity
{
	private MediaPlayer mediaPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.account_settings);
		// On a first launch there is no saved state, so the launching intent's extras are read
		// instead; after recreation the saved bundle wins.
		if (savedInstanceState == null) savedInstanceState=getIntent().getExtras();
		if (savedInstanceState != null && savedInstanceState.containsKey("showSettings"))
			setTitle(savedInstanceState.getString("showSettings"));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mediaPlayer != null) mediaPlayer.release();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("showSettings", getTitle().toString());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if ("editAccount".equals(preference.getKey()))
		{
			Intent toAccountEditor = new Intent(this, AccountEditor.class);
			// The editor learns which account to edit from the title; request code 12 is matched
			// in onActivityResult.
			toAccountEditor.putExtra("toEdit", getTitle().toString());
			startActivityForResult(toAccountEditor, 12);
		} else if ("deleteAccount".equals(preference.getKey()))
			showDialog(1);
		else if ("testNotificationSound".equals(preference.getKey()))
		{
			// Only one test sound plays at a time: further taps are ignored until completion or a
			// failed setup clears the field.
			if (null == mediaPlayer)
			{
				mediaPlayer = new MediaPlayer();
				try
				{
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					// prepare() below blocks until the source is ready, after which this listener
					// starts playback.
					mediaPlayer.setOnPreparedListener(new OnPreparedListener()
					{
						@Override
						public void onPrepared(MediaPlayer mp)
						{
							mp.start();
						}
					});
					mediaPlayer.setOnCompletionListener(new OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							// Clearing the field lets the next tap build a fresh player and keeps
							// onDestroy from releasing it again.
							mp.release();
							mediaPlayer = null;
						}
					});
					mediaPlayer.setOnErrorListener(new OnErrorListener()
					{
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra)
						{
							// Returning false makes MediaPlayer call the completion listener as
							// well, which releases the player and clears the field.
							mp.reset();
							return false;
						}
					});

					Uri selectedRingtone=GCMIntentService.getSoundUri(this);
					mediaPlayer.setDataSource(this, selectedRingtone);
					mediaPlayer.prepare();
				} catch (IllegalArgumentException e)
				{
					// Every setup failure releases the player and clears the field, so a later tap
					// can try again.
					mediaPlayer.release();
					mediaPlayer = null;
					e.printStackTrace();
				} catch (SecurityException e)
				{
					mediaPlayer.release();
					mediaPlayer = null;
					e.printStackTrace();
				} catch (IllegalStateException e)
				{
					mediaPlayer.release();
					mediaPlayer = null;
					e.printStackTrace();
				} catch (IOException e)
				{
					mediaPlayer.release();
					mediaPlayer = null;
					e.printStackTrace();
				}
			}
		}
		// Returning false leaves the click to the framework's default handling.
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;
		switch (id)
		{
		case 1:
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Yes and No share this listener; only the positive button deletes.
					if (DialogInterface.BUTTON_POSITIVE == which)
					{
						final AccountDatabase database = AccountDatabase.getInstance(getApplicationContext());
						// Nothing happens if no stored account has the title's name.
						final AccountDatabase.Account toRemove = database.getAccount(getTitle().toString());
						if (null!=toRemove)
						{
							database.removeAccount(toRemove);
							GCMIntentService.unregisterDevice(AccountSettings.this, toRemove.address);
							// Request code 10 sends AccountMgr's result to onActivityResult, which
							// always finishes this screen.
							startActivityForResult(new Intent(AccountSettings.this, AccountMgr.class), 10);
						}
					}
				}
			};
			dialog = new AlertDialog.Builder(this).setTitle(getTitle()).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.strQueryDeleteAccount).setPositiveButton(R.string.strButtonYes, l).setNegativeButton(R.string.strButtonNo, l).create();
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case 10:
			// A "toLogin" extra is passed up with RESULT_OK; any other return finishes with -2.
			if (null != data && data.hasExtra("toLogin"))
			{
				setResult(RESULT_OK, data);
				finish();
			} else
			{
				setResult(-2);
				finish();
			}
			break;
		case 12:
			// From the editor this screen finishes only when "toLogin" is set, and otherwise stays
			// open.
			if (null != data && data.hasExtra("toLogin"))
			{
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		}
	}
}
