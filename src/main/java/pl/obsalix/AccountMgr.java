/*
 * Lists saved account addresses and lets the user pick one to log in, add a new one, or edit,
 * delete and log in or out through a context menu. Choices go back to the caller as results whose
 * "toLogin" extra holds an address. Result -2 means no accounts are left, and -3 means no default
 * account is set. AccountEditor is started with request code 11 to add and 12 to edit, and
 * onActivityResult either updates the list or passes the choice on. mPosition holds the row that
 * an action targets and has to be set before the delete dialog, the context menu or the edit
 * result uses it.
 */
package pl.obsalix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;

import pl.obsalix.email.ViewUtils;

public class AccountMgr
  extends Activity
{
  private ArrayAdapter<String> accountAdapter;
  /**
   * The list is set in onCreate, and every other method uses it as its source of row addresses.
   */
  private ListView accountList = null;
  /**
   * Keeps the list in plain String.compareTo order after each delete and edit; the order is
   * case-sensitive.
   */
  private Comparator<String> comparator;
  private Dialog deleteDialog = null;
  /**
   * Address shown with a star by AccountListAdapter; an empty string means no row gets a star.
   */
  private String defaultAccount = "";
  /**
   * Set to false as soon as a context menu item is chosen, so that closing the menu afterwards
   * does not finish the activity.
   */
  private boolean isContextMenuInUse = true;
  /**
   * Adapter position of the row being acted on; -1 until a context menu, an edit request or the
   * settings extra sets it.
   */
  private int mPosition = -1;
  private Button noButton = null;
  private Button yesButton = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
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
    setContentView(R.layout.act_account_manager);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.tlt_poczta_obsalix);
    ((TextView)findViewById(R.id.lblTitle)).setText(R.string.strTitleAccountManager);
    this.accountList = ((ListView)findViewById(R.id.lstAccounts));
    registerForContextMenu(this.accountList);
    this.accountAdapter = new AccountListAdapter(this);
    this.accountList.setAdapter(this.accountAdapter);
    AccountDatabase.Account[] accounts = AccountDatabase.getInstance(getApplicationContext()).getAllAccounts();
    // Fills the adapter in database order; the delete handler looks the chosen row's address up.
    if (accounts != null) {
      for (int i = 0; i < accounts.length; i++)
      {
        if (accounts[i].isDefault) {
          this.defaultAccount = accounts[i].address;
        }
        this.accountAdapter.add(accounts[i].address);
      }
    }
    this.comparator = new Comparator<String>()
    {
      @Override
      public final int compare(String first, String second)
      {
        return first.compareTo(second);
      }
    };
    // Tapping a row returns its address to the caller for login and closes the screen.
    this.accountList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        Intent intent = new Intent();
        intent.putExtra("toLogin", AccountMgr.this.accountList.getItemAtPosition(position).toString());
        AccountMgr.this.setResult(RESULT_OK, intent);
        AccountMgr.this.finish();
      }
    });
    // The delete dialog is built once here and reused; onSaveInstanceState and
    // onRestoreInstanceState keep whether it is showing.
    this.deleteDialog = new Dialog(this);
    this.deleteDialog.setContentView(R.layout.dlg_del_account);
    this.deleteDialog.setTitle(R.string.strDlgTitleDel);
    this.yesButton = ((Button)this.deleteDialog.findViewById(R.id.btnYes));
    this.yesButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        AccountDatabase database = AccountDatabase.getInstance(AccountMgr.this.getApplicationContext());
        AccountDatabase.Account[] accounts = database.getAllAccounts();
        // The database entry is removed only when the database still holds more accounts than
        // mPosition. The default address is then read again, because removing the default account
        // may leave none.
        if ((accounts != null) && (accounts.length > AccountMgr.this.mPosition))
        {
          database.removeAccount(database.getAccount((String)AccountMgr.this.accountList.getItemAtPosition(AccountMgr.this.mPosition)));
          AccountDatabase.Account account = database.getDefaultAccount();
          AccountMgr.this.defaultAccount = "";
          if (account != null) {
            AccountMgr.this.defaultAccount = account.address;
          }
        }
        // The row at mPosition is dropped from the list in either case, then the list is sorted
        // again.
        AccountMgr.this.accountAdapter.remove((String)AccountMgr.this.accountList.getItemAtPosition(AccountMgr.this.mPosition));
        AccountMgr.this.accountAdapter.sort(AccountMgr.this.comparator);
        AccountMgr.this.deleteDialog.dismiss();
        // Deleting the last account goes straight to the add screen with request 11.
        if (AccountMgr.this.accountList.getCount() == 0) {
          AccountMgr.this.startActivityForResult(new Intent(AccountMgr.this, AccountEditor.class), 11);
        }
      }
    });
    this.noButton = ((Button)this.deleteDialog.findViewById(R.id.btnNo));
    this.noButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        AccountMgr.this.deleteDialog.dismiss();
        // When the screen was opened only for one account's settings, cancelling the delete closes
        // it.
        if (AccountMgr.this.getIntent().getBooleanExtra("dismiss", false)) {
          AccountMgr.this.finish();
        }
      }
    });
    // With no saved accounts the add screen opens at once; its result is handled under request
    // code 11.
    if ((accounts == null) || (accounts.length == 0)) {
      startActivityForResult(new Intent(this, AccountEditor.class), 11);
    }
    if (getIntent().getStringExtra("toEdit") != null)
    {
      // Remembers the edited row so that the request-12 result can replace its address.
      this.mPosition = this.accountAdapter.getPosition(getIntent().getStringExtra("toEdit"));
      Intent intent = new Intent(this, AccountEditor.class);
      intent.putExtra("toEdit", getIntent().getStringExtra("toEdit"));
      startActivityForResult(intent, 12);
    }
    else if (getIntent().getBooleanExtra("addNew", false))
    {
      startActivityForResult(new Intent(this, AccountEditor.class), 11);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    if ((hasFocus) && (getIntent().hasExtra("showSettings")))
    {
      // Runs once, on first focus, because the extra is removed. It turns on "dismiss" and
      // long-clicks the account's row to open its context menu (a long click on the list itself
      // gives the menu of the row at its top edge).
      this.mPosition = this.accountAdapter.getPosition(getIntent().getStringExtra("showSettings"));
      getIntent().removeExtra("showSettings");
      getIntent().putExtra("dismiss", true);
      // getChildAt counts only visible rows, so the position is made relative to the first visible
      // one: position 5 with row 3 at the top gives child 2.
      this.accountList.getChildAt(this.mPosition - this.accountList.getFirstVisiblePosition()).performLongClick();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The dialog flag is written only when the dialog is showing, and the restore reads it with
    // false as the default.
    if (this.deleteDialog.isShowing()) {
      outState.putBoolean("dlgDA", true);
    }
    outState.putInt("intITE", this.mPosition);
    outState.putString("strDI", this.defaultAccount);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    this.mPosition = savedInstanceState.getInt("intITE");
    this.defaultAccount = savedInstanceState.getString("strDI");
    if (savedInstanceState.getBoolean("dlgDA", false)) {
      this.deleteDialog.show();
    }
  }

  @Override
  public void onDestroy()
  {
    if (this.deleteDialog != null) {
      this.deleteDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.mnu_account_mgr, menu);
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    getMenuInflater().inflate(R.menu.mnu_ctx_account, menu);
    String address;
    // Without menu info, which happens when the menu is opened for the list itself, the header
    // comes from the row stored in mPosition.
    if (menuInfo != null)
    {
      address = this.accountList.getItemAtPosition(((AdapterView.AdapterContextMenuInfo)menuInfo).position).toString();
      menu.setHeaderTitle(address);
    }
    else
    {
      address = this.accountList.getItemAtPosition(this.mPosition).toString();
      menu.setHeaderTitle(address);
    }
    AccountDatabase.Account account = AccountDatabase.getInstance(getApplicationContext()).getAccount(address);
    if (account != null)
    {
      MenuItem logoutItem = menu.findItem(R.id.mnuLogout);
      // The one menu item either logs in or logs out, depending on whether the account's password
      // is remembered.
      if (!account.remember) {
        logoutItem.setTitle(R.string.strMenuLoginAccount);
      } else {
        logoutItem.setTitle(R.string.strMenuLogoutAccount);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.mnuNewAccount:
      startActivityForResult(new Intent(this, AccountEditor.class), 11);
      return true;
    case R.id.mnuBack:
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    if (item.getMenuInfo() != null) {
      // Menu info, when present, gives the row that was long-pressed; otherwise the mPosition set
      // earlier is used.
      this.mPosition = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
    }
    this.isContextMenuInUse = false;
    switch (item.getItemId())
    {
    case R.id.mnuEdit:
    {
      Intent intent = new Intent(this, AccountEditor.class);
      intent.putExtra("toEdit", (String)this.accountList.getItemAtPosition(this.mPosition));
      startActivityForResult(intent, 12);
      return true;
    }
    case R.id.mnuDel:
      this.deleteDialog.show();
      return true;
    case R.id.mnuLogout:
    {
      String address = (String)this.accountList.getItemAtPosition(this.mPosition);
      AccountDatabase.Account account = AccountDatabase.getInstance(getApplicationContext()).getAccount(address);
      if (account != null)
      {
        if (!account.remember) {
          // Logging in reuses the row tap, which returns the address as "toLogin" and finishes; a
          // remembered account is passed to GCMIntentService.removeAccount.
          this.accountList.performItemClick(this.accountList.getChildAt(this.mPosition), this.mPosition, 0L);
        } else {
          GCMIntentService.removeAccount(this, address);
        }
      }
      return true;
    }
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled = true;
    switch (keyCode)
    {
    // Back: with no accounts the result is -2, and with no default account it is -3.
    // Otherwise default handling applies.
    case KeyEvent.KEYCODE_BACK:
      if (this.accountList.getCount() == 0)
      {
        setResult(-2);
        finish();
        break;
      }
      if (AccountDatabase.getInstance(getApplicationContext()).getDefaultAccount() == null)
      {
        setResult(-3);
        finish();
        break;
      }
      // falls through to the default handling
    default:
      handled = super.onKeyDown(keyCode, event);
      break;
    }
    return handled;
  }

  @Override
  public void onContextMenuClosed(Menu menu)
  {
    // Closing the menu without choosing an item finishes the screen when it was opened only for
    // one account's settings.
    if ((this.isContextMenuInUse) && (getIntent().getBooleanExtra("dismiss", false))) {
      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case 11:
      // A newly added account that the database now holds is passed straight back to the caller as
      // the login choice.
      if ((data != null) && (data.hasExtra("toLogin")))
      {
        AccountDatabase.Account account = AccountDatabase.getInstance(getApplicationContext()).getAccount(data.getStringExtra("toLogin"));
        if (account != null)
        {
          Intent intent = new Intent();
          intent.putExtra("toLogin", account.address);
          setResult(RESULT_OK, intent);
          finish();
          return;
        }
      }
      break;
    case 12:
      if ((data != null) && (data.hasExtra("toLogin")))
      {
        AccountDatabase.Account account = AccountDatabase.getInstance(getApplicationContext()).getAccount(data.getStringExtra("toLogin"));
        if (account != null)
        {
          // In single-account mode the edited account is returned for login; otherwise the old row
          // is swapped for the new address: editing "a@x" into "b@x" removes "a@x", adds "b@x" and
          // sorts again.
          if (getIntent().hasExtra("dismiss"))
          {
            Intent intent = new Intent();
            intent.putExtra("toLogin", account.address);
            setResult(RESULT_OK, intent);
            finish();
            return;
          }
          this.accountAdapter.remove((String)this.accountList.getItemAtPosition(this.mPosition));
          if (account.isDefault) {
            this.defaultAccount = account.address;
          }
          this.accountAdapter.add(account.address);
          this.accountAdapter.sort(this.comparator);
          return;
        }
        break;
      }
      // An edit that returns no "toLogin" still closes a single-account screen.
      if (getIntent().hasExtra("dismiss"))
      {
        finish();
        return;
      }
      break;
    default:
      break;
    }
    // After a result from either request, an empty list means no accounts are left, so -2 is
    // returned.
    if (this.accountList.getCount() == 0)
    {
      setResult(-2);
      finish();
    }
  }

  /**
   * Inflates a new row view each time, without reusing convertView, and marks the row that matches
   * defaultAccount with a star icon.
   */
  public final class AccountListAdapter
    extends ArrayAdapter<String>
  {
    public AccountListAdapter(Context context)
    {
      super(context, R.layout.itm_list_item);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
      TextView textView = (TextView)AccountMgr.this.getLayoutInflater().inflate(R.layout.itm_list_item, parent, false);
      if (getItem(position).equals(AccountMgr.this.defaultAccount)) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.poczta_star_icon, 0);
      }
      textView.setText(getItem(position));
      return textView;
    }
  }
}
