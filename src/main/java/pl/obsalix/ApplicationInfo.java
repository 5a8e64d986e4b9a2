package pl.obsalix;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.Calendar;

import pl.obsalix.email.ViewUtils;

public class ApplicationInfo extends Activity
{
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.act_application_info);
      
		TextView lblLicense = (TextView)findViewById(R.id.lblLicense);
		TextView lblPrivacyPolicy = (TextView)findViewById(R.id.lblPrivacyPolicy);
		lblLicense.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewUtils.openUrl(ApplicationInfo.this, ApplicationInfo.this.getResources().getString(R.string.strLicenseURL));
			}
		});
		lblPrivacyPolicy.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewUtils.openUrl(ApplicationInfo.this, ApplicationInfo.this.getResources().getString(R.string.strPrivacyPolicyURL));
			}
		});
		
		lblLicense.setText(Html.fromHtml(getResources().getString(R.string.strLicense)));
		lblPrivacyPolicy.setText(Html.fromHtml(getResources().getString(R.string.strPrivacyPolicy)));
		
		try
		{
			final TextView lblVersion = (TextView)findViewById(R.id.lblVersion);
			// The text from the layout stays as a prefix, with versionName appended after a space;
			// any exception leaves the label as laid out.
			final String version = lblVersion.getText()+" "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			lblVersion.setText(version);
		}catch (Exception e)
		{
		}
		
		final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		String copyrightNote = this.getResources().getString(R.string.strCopyrightNote);
		// Years before 2016 are raised to 2016 and later years are used as they are, so the format
		// always gets a year of at least 2016.
		copyrightNote = String.format(copyrightNote, Integer.valueOf(currentYear<2016?2016:currentYear));
		
		final TextView lblCopyright = (TextView)findViewById(R.id.lblCopyright);
		lblCopyright.setText(copyrightNote);
   }
}
