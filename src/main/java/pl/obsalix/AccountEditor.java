/*
 * Screen for adding an account or editing an existing one, chosen by whether the launching intent
 * carries a "toEdit" address. The "loginRequired" extra turns edit mode into a login prompt.
 * Pressing the add button validates the fields and then adds the account, or updates the stored
 * one, through AccountDatabase. On success it returns RESULT_OK with the lowercased address in
 * "toLogin". Cancelling a login prompt for an account whose password is not remembered returns
 * result code 100 instead.
 */
package pl.obsalix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import pl.obsalix.email.EmailDomains;
import pl.obsalix.email.ViewUtils;

public class AccountEditor
  extends Activity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The custom title has to be requested before setContentView. If that request throws, the
    // window features are reset and the request is tried once more. If the second try also fails,
    // the first exception is thrown.
    try
    {
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }
    catch (AndroidRuntimeException e)
    {
      try
      {
        ViewUtils.resetWindowFeatures(getWindow());
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      }
      catch (Exception resetFailure)
      {
        throw e;
      }
    }
    setContentView(R.layout.act_new_account);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.tlt_poczta_obsalix);
    // Add mode: when the database is empty, the new account is forced to be the default and the
    // checkbox is locked, so the first account is always the default.
    if (!getIntent().hasExtra("toEdit"))
    {
      ((TextView)findViewById(R.id.lblTitle)).setText(R.string.strTitleAddAccount);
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
      // A login prompt puts focus on the password field, because the address is filled in below.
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
      AccountDatabase database = AccountDatabase.getInstance(getApplicationContext());
      AccountDatabase.Account account = database.getAccount(getIntent().getStringExtra("toEdit"));
      if (account != null)
      {
        // When the account's password is not remembered, the field shows the password held in the
        // database, or stays empty if the database has none.
        String password = "";
        if (!account.remember)
        {
          password = database.getPassword(account.address);
          if (password == null) {
            password = "";
          }
        }
        ((TextView)findViewById(R.id.txtEmail)).setText(account.address);
        ((TextView)findViewById(R.id.txtPass)).setText(account.remember ? account.password : password);
        ((CheckBox)findViewById(R.id.chkDefault)).setChecked(account.isDefault);
        ((CheckBox)findViewById(R.id.chkRemember)).setChecked(account.remember);
      }
    }
    ((Button)findViewById(R.id.btnAdd)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        String address = ((TextView)AccountEditor.this.findViewById(R.id.txtEmail)).getText().toString().trim();
        // The address is trimmed before the empty check, but the password is taken exactly as
        // typed, and the check only looks at its length.
        if ((address.length() != 0) && (((TextView)AccountEditor.this.findViewById(R.id.txtPass)).length() != 0))
        {
          if (!EmailDomains.isValidEmail(address))
          {
            ((TextView)AccountEditor.this.findViewById(R.id.lblError)).setText(R.string.strErrorInvalidEmail);
            return;
          }
          AccountDatabase database = AccountDatabase.getInstance(AccountEditor.this.getApplicationContext());
          AccountDatabase.Account account = new AccountDatabase.Account();
          // The address is stored lowercased, so "Jan@X" and "jan@x" refer to the same account in
          // the database and in the result.
          account.address = address.toLowerCase();
          account.password = ((TextView)AccountEditor.this.findViewById(R.id.txtPass)).getText().toString();
          account.isDefault = ((CheckBox)AccountEditor.this.findViewById(R.id.chkDefault)).isChecked();
          account.remember = ((CheckBox)AccountEditor.this.findViewById(R.id.chkRemember)).isChecked();
          boolean saved;
          if (!AccountEditor.this.getIntent().hasExtra("toEdit"))
          {
            saved = database.addAccount(account);
          }
          else
          {
            AccountDatabase.Account oldAccount = database.getAccount(AccountEditor.this.getIntent().getStringExtra("toEdit"));
            if (oldAccount != null)
            {
              // If nothing was changed, the screen closes without setting a result, so the caller
              // receives no "toLogin".
              if (oldAccount.equals(account))
              {
                AccountEditor.this.finish();
                return;
              }
              // The result of updateAccount decides success. If the edited account has disappeared
              // from the database, the save counts as failed.
              saved = database.updateAccount(oldAccount, account);
            }
            else
            {
              saved = false;
            }
          }
          // Every failed add or update shows the existing-account message, whatever the cause.
          if (!saved)
          {
            ((TextView)AccountEditor.this.findViewById(R.id.lblError)).setText(R.string.strErrorExistingAccount);
            return;
          }
          Intent intent = new Intent();
          intent.putExtra("toLogin", account.address);
          AccountEditor.this.setResult(RESULT_OK, intent);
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
      public final void onClick(View view)
      {
        // Result 100 is set only when a login prompt for an account without a remembered password
        // is cancelled; any other cancel finishes without setting a result.
        if ((AccountEditor.this.getIntent().hasExtra("toEdit")) && (AccountEditor.this.getIntent().hasExtra("loginRequired")))
        {
          AccountDatabase.Account account = AccountDatabase.getInstance(AccountEditor.this.getApplicationContext()).getAccount(AccountEditor.this.getIntent().getStringExtra("toEdit"));
          if ((account != null) && (!account.remember)) {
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
      public final void onFocusChange(View view, boolean hasFocus)
      {
        if ((!hasFocus) && (((TextView)view).getText().length() != 0) && (!((TextView)view).getText().toString().matches("^.+@.+$")))
        {
          if (!((TextView)view).getText().toString().endsWith("@")) {
            ((TextView)view).append("@");
          }
          ((TextView)view).append("mail.example");
        }
      }
    });
    ((TextView)findViewById(R.id.txtPass)).setOnKeyListener(new View.OnKeyListener()
    {
      @Override
      public final boolean onKey(View view, int keyCode, KeyEvent event)
      {
        // Enter submits the form like the add button, once: on key down.
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
          if (event.getAction() == KeyEvent.ACTION_DOWN)
            ((Button)AccountEditor.this.findViewById(R.id.btnAdd)).performClick();
          // Returning true on key up as well keeps that Enter event away from the password field's
          // own handling.
          return true;
        }
        return false;
      }
    });
  }
}
