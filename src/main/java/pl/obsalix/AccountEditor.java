package pl.obsalix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import pl.obsalix.email.EmailDomains;
import pl.obsalix.email.ViewUtils;

/**
 * Adds or edits one account. With the "toEdit" extra it edits that address. With "loginRequired"
 * as well, it asks for a password to log in. On success it returns RESULT_OK with the address in
 * "toLogin".
 */
public class AccountEditor
  extends Activity
{
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    try
    {
      // Custom title feature. If the window already has conflicting features, they are cleared and
      // the request is retried once. If the retry also fails, the original exception is rethrown.
      requestWindowFeature(7);
    }
    catch (AndroidRuntimeException localAndroidRuntimeException)
    {
      try
      {
        ViewUtils.resetWindowFeatures(getWindow());
        requestWindowFeature(7);
      }
      catch (Exception localException)
      {
        throw localAndroidRuntimeException;
      }
    }
    setContentView(R.layout.act_new_account);
    // Must follow setContentView, which comes after the feature request.
    getWindow().setFeatureInt(7, R.layout.tlt_poczta_obsalix);
    if (!getIntent().hasExtra("toEdit"))
    {
      ((TextView)findViewById(R.id.lblTitle)).setText(R.string.strTitleAddAccount);
      // The first account must be the default, so the box is forced on and locked.
      if (AccountDatabase.getInstance(getApplicationContext()).getAccountCount() == 0)
      {
        ((CheckBox)findViewById(R.id.chkDefault)).setChecked(true);
        ((CheckBox)findViewById(R.id.chkDefault)).setEnabled(false);
      }
      ((CheckBox)findViewById(R.id.chkRemember)).setChecked(true);
    }
    else
    {
      ((TextView)findViewById(R.id.lblTitle)).setText(R.string.strTitleEditAccount);
      if (getIntent().hasExtra("loginRequired"))
      {
        ((Button)findViewById(R.id.btnAdd)).setText(R.string.strButtonLogIn);
        ((TextView)findViewById(R.id.txtPass)).requestFocus();
        ((TextView)findViewById(R.id.lblTitle)).setText(R.string.strTitleLoginAccount);
      }
      else
      {
        ((Button)findViewById(R.id.btnAdd)).setText(R.string.strButtonSave);
      }
      AccountDatabase localAccountDatabase = AccountDatabase.getInstance(getApplicationContext());
      AccountDatabase.Account localAccount = localAccountDatabase.getAccount(getIntent().getStringExtra("toEdit"));
      if (localAccount != null)
      {
        String str = "";
        // Forgotten accounts keep their password apart in the database. A null password shows as
        // an empty field.
        if (!localAccount.remember)
        {
          str = localAccountDatabase.getPassword(localAccount.address);
          if (str == null) {
            str = "";
          }
        }
        ((TextView)findViewById(R.id.txtEmail)).setText(localAccount.address);
        ((TextView)findViewById(R.id.txtPass)).setText(localAccount.remember ? localAccount.password : str);
        ((CheckBox)findViewById(R.id.chkDefault)).setChecked(localAccount.isDefault);
        ((CheckBox)findViewById(R.id.chkRemember)).setChecked(localAccount.remember);
      }
    }
    ((Button)findViewById(R.id.btnAdd)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        // The address is trimmed here and lower-cased before storing, so mixed-case input maps to
        // the same account.
        String str = ((TextView)AccountEditor.this.findViewById(R.id.txtEmail)).getText().toString().trim();
        // Both fields must be non-empty before the address format is checked.
        if ((str.length() != 0) && (((TextView)AccountEditor.this.findViewById(R.id.txtPass)).length() != 0))
        {
          if (!EmailDomains.isValidEmail(str))
          {
            ((TextView)AccountEditor.this.findViewById(R.id.lblError)).setText(R.string.strErrorInvalidEmail);
            return;
          }
          AccountDatabase localAccountDatabase = AccountDatabase.getInstance(AccountEditor.this.getApplicationContext());
          AccountDatabase.Account localAccount = new AccountDatabase.Account();
          localAccount.address = str.toLowerCase();
          localAccount.password = ((TextView)AccountEditor.this.findViewById(R.id.txtPass)).getText().toString();
          localAccount.isDefault = ((CheckBox)AccountEditor.this.findViewById(R.id.chkDefault)).isChecked();
          localAccount.remember = ((CheckBox)AccountEditor.this.findViewById(R.id.chkRemember)).isChecked();
          boolean bool;
          // Adding fails with false when the address already exists, and this shows the
          // existing-account error.
          if (!AccountEditor.this.getIntent().hasExtra("toEdit"))
          {
            bool = localAccountDatabase.addAccount(localAccount);
          }
          else
          {
            AccountDatabase.Account localOldAccount = localAccountDatabase.getAccount(AccountEditor.this.getIntent().getStringExtra("toEdit"));
            if (localOldAccount != null)
            {
              // Nothing changed, so the editor closes with no result, and callers see no
              // "toLogin".
              if (localOldAccount.equals(localAccount))
              {
                AccountEditor.this.finish();
                return;
              }
              bool = localAccountDatabase.updateAccount(localOldAccount, localAccount);
            }
            else
            {
              // The account being edited disappeared, so the existing-account error is shown.
              bool = false;
            }
          }
          if (!bool)
          {
            ((TextView)AccountEditor.this.findViewById(R.id.lblError)).setText(R.string.strErrorExistingAccount);
            return;
          }
          Intent localIntent = new Intent();
          localIntent.putExtra("toLogin", localAccount.address);
          AccountEditor.this.setResult(-1, localIntent);
          AccountEditor.this.finish();
        }
        else
        {
          ((TextView)AccountEditor.this.findViewById(R.id.lblError)).setText(R.string.strErrorEmptyField);
        }
      }
    });
    ((Button)findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        // Cancelling a required login on a forgotten account returns result code 100, so the
        // caller can tell this apart from a plain cancel.
        if ((AccountEditor.this.getIntent().hasExtra("toEdit")) && (AccountEditor.this.getIntent().hasExtra("loginRequired")))
        {
          AccountDatabase.Account localAccount = AccountDatabase.getInstance(AccountEditor.this.getApplicationContext()).getAccount(AccountEditor.this.getIntent().getStringExtra("toEdit"));
          if ((localAccount != null) && (!localAccount.remember)) {
            AccountEditor.this.setResult(100);
          }
        }
        AccountEditor.this.finish();
      }
    });
    ((TextView)findViewById(R.id.txtEmail)).setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      // Completes an address without a domain when the field loses focus.
      @Override
      public final void onFocusChange(View paramAnonymousView, boolean paramAnonymousBoolean)
      {
        // Runs only on focus loss, for non-empty text without a user@domain shape. For "jan" it
        // appends "@" and the domain, and for "jan@" it appends only the domain.
        if ((!paramAnonymousBoolean) && (((TextView)paramAnonymousView).getText().length() != 0) && (!((TextView)paramAnonymousView).getText().toString().matches("^.+@.+$")))
        {
          if (!((TextView)paramAnonymousView).getText().toString().endsWith("@")) {
            ((TextView)paramAnonymousView).append("@");
          }
          ((TextView)paramAnonymousView).append("mail.example");
        }
      }
    });
    ((TextView)findViewById(R.id.txtPass)).setOnKeyListener(new View.OnKeyListener()
    {
      @Override
      public final boolean onKey(View paramAnonymousView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent)
      {
        // Key 66 is Enter, which submits the form like the add button, once: on key down.
        if (paramAnonymousInt == 66)
        {
          if (paramAnonymousKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
            ((Button)AccountEditor.this.findViewById(R.id.btnAdd)).performClick();
          return true;
        }
        return false;
      }
    });
  }
}
