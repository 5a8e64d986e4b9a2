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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;

import pl.obsalix.email.ViewUtils;

/**
 * Lists accounts by address. It returns the chosen address in "toLogin" with RESULT_OK. Extras
 * "toEdit", "addNew" and "showSettings" open an action straight away. "dismiss" makes the screen
 * close after that action.
 */
public class AccountMgr
  extends Activity
{
  private ArrayAdapter<String> accountAdapter;
  private ListView accountList = null;
  private Comparator<String> comparator;
  private Dialog deleteDialog = null;
  /**
   * The address marked with a star in the list. It is empty when there is no default.
   */
  private String defaultAccount = "";
  /**
   * Stays true until a context item is chosen. If the menu then closes while still true, a
   * "dismiss" launch ends the activity.
   */
  private boolean isContextMenuInUse = true;
  /**
   * Index of the list row the dialog and context actions work on.
   */
  private int mPosition = -1;
  private Button noButton = null;
  private Button yesButton = null;

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    try
    {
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
    setContentView(R.layout.act_account_manager);
    getWindow().setFeatureInt(7, R.layout.tlt_poczta_obsalix);
    ((TextView)findViewById(R.id.lblTitle)).setText(R.string.strTitleAccountManager);
    this.accountList = ((ListView)findViewById(R.id.lstAccounts));
    registerForContextMenu(this.accountList);
    this.accountAdapter = new AccountListAdapter(this);
    this.accountList.setAdapter(this.accountAdapter);
    AccountDatabase.Account[] arrayOfAccount = AccountDatabase.getInstance(getApplicationContext()).getAllAccounts();
    // Fills the adapter in database order; the delete handler looks the chosen row's address up.
    if (arrayOfAccount != null) {
      for (int i = 0; i < arrayOfAccount.length; i++)
      {
        if (arrayOfAccount[i].isDefault) {
          this.defaultAccount = arrayOfAccount[i].address;
        }
        this.accountAdapter.add(arrayOfAccount[i].address);
      }
    }
    this.comparator = new Comparator()
    {
      @Override
      public final int compare(Object paramAnonymousObject1, Object paramAnonymousObject2)
      {
        return ((String)paramAnonymousObject1).compareTo((String)paramAnonymousObject2);
      }
    };
    this.accountList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public final void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
      {
        Intent localIntent = new Intent();
        localIntent.putExtra("toLogin", AccountMgr.this.accountList.getItemAtPosition(paramAnonymousInt).toString());
        AccountMgr.this.setResult(-1, localIntent);
        AccountMgr.this.finish();
      }
    });
    this.deleteDialog = new Dialog(this);
    this.deleteDialog.setContentView(R.layout.dlg_del_account);
    this.deleteDialog.setTitle(R.string.strDlgTitleDel);
    this.yesButton = ((Button)this.deleteDialog.findViewById(R.id.btnYes));
    this.yesButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        AccountDatabase localAccountDatabase = AccountDatabase.getInstance(AccountMgr.this.getApplicationContext());
        AccountDatabase.Account[] arrayOfAccount = localAccountDatabase.getAllAccounts();
        // Only removes from the database when the index is inside the current account array. The
        // default star is then refreshed, because removal may change the default.
        if ((arrayOfAccount != null) && (arrayOfAccount.length > AccountMgr.this.mPosition))
        {
          localAccountDatabase.removeAccount(localAccountDatabase.getAccount((String)AccountMgr.this.accountList.getItemAtPosition(AccountMgr.this.mPosition)));
          AccountDatabase.Account localAccount = localAccountDatabase.getDefaultAccount();
          AccountMgr.this.defaultAccount = "";
          if (localAccount != null) {
            AccountMgr.this.defaultAccount = localAccount.address;
          }
        }
        AccountMgr.this.accountAdapter.remove((String)AccountMgr.this.accountList.getItemAtPosition(AccountMgr.this.mPosition));
        AccountMgr.this.accountAdapter.sort(AccountMgr.this.comparator);
        AccountMgr.this.deleteDialog.dismiss();
        // Once the last account is deleted, the add-account editor opens at once.
        if (AccountMgr.this.accountList.getCount() == 0) {
          AccountMgr.this.startActivityForResult(new Intent(AccountMgr.this, AccountEditor.class), 11);
        }
      }
    });
    this.noButton = ((Button)this.deleteDialog.findViewById(R.id.btnNo));
    this.noButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        AccountMgr.this.deleteDialog.dismiss();
        // When the screen was opened only to show one account's settings, declining the delete
        // also closes it.
        if (AccountMgr.this.getIntent().getBooleanExtra("dismiss", false)) {
          AccountMgr.this.finish();
        }
      }
    });
    // With no accounts, the user goes straight to adding one.
    if ((arrayOfAccount == null) || (arrayOfAccount.length == 0)) {
      startActivityForResult(new Intent(this, AccountEditor.class), 11);
    }
    if (getIntent().getStringExtra("toEdit") != null)
    {
      this.mPosition = this.accountAdapter.getPosition(getIntent().getStringExtra("toEdit"));
      Intent localIntent = new Intent(this, AccountEditor.class);
      localIntent.putExtra("toEdit", getIntent().getStringExtra("toEdit"));
      startActivityForResult(localIntent, 12);
    }
    else if (getIntent().getBooleanExtra("addNew", false))
    {
      startActivityForResult(new Intent(this, AccountEditor.class), 11);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean paramBoolean)
  {
    if ((paramBoolean) && (getIntent().hasExtra("showSettings")))
    {
      // Runs once, on first focus, because the extra is removed. It turns on "dismiss" and
      // long-clicks the account's row to open its context menu (a long click on the list itself
      // gives the menu of the row at its top edge).
      this.mPosition = this.accountAdapter.getPosition(getIntent().getStringExtra("showSettings"));
      getIntent().removeExtra("showSettings");
      getIntent().putExtra("dismiss", true);
      this.accountList.getChildAt(this.mPosition - this.accountList.getFirstVisiblePosition()).performLongClick();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    // The dialog's visibility, the chosen row and the default address survive recreation under the
    // keys "dlgDA", "intITE" and "strDI".
    if (this.deleteDialog.isShowing()) {
      paramBundle.putBoolean("dlgDA", true);
    }
    paramBundle.putInt("intITE", this.mPosition);
    paramBundle.putString("strDI", this.defaultAccount);
  }

  @Override
  public void onRestoreInstanceState(Bundle paramBundle)
  {
    this.mPosition = paramBundle.getInt("intITE");
    this.defaultAccount = paramBundle.getString("strDI");
    // The dialog is shown again here because it was created fresh in onCreate.
    if (paramBundle.getBoolean("dlgDA", false)) {
      this.deleteDialog.show();
    }
  }

  @Override
  public void onDestroy()
  {
    // Dismissed so the dialog window does not outlive the activity.
    if (this.deleteDialog != null) {
      this.deleteDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(R.menu.mnu_account_mgr, paramMenu);
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo)
  {
    getMenuInflater().inflate(R.menu.mnu_ctx_account, paramContextMenu);
    String str;
    // Menu info is null when the menu was opened by code rather than by long-pressing a row. In
    // that case the stored mPosition picks the row.
    if (paramContextMenuInfo != null)
    {
      str = this.accountList.getItemAtPosition(((AdapterView.AdapterContextMenuInfo)paramContextMenuInfo).position).toString();
      paramContextMenu.setHeaderTitle(str);
    }
    else
    {
      str = this.accountList.getItemAtPosition(this.mPosition).toString();
      paramContextMenu.setHeaderTitle(str);
    }
    AccountDatabase.Account localAccount = AccountDatabase.getInstance(getApplicationContext()).getAccount(str);
    if (localAccount != null)
    {
      MenuItem localMenuItem = paramContextMenu.findItem(R.id.mnuLogout);
      // The same item reads as log in for forgotten accounts and as log out for remembered ones.
      if (!localAccount.remember) {
        localMenuItem.setTitle(R.string.strMenuLoginAccount);
      } else {
        localMenuItem.setTitle(R.string.strMenuLogoutAccount);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    switch (paramMenuItem.getItemId())
    {
    case R.id.mnuNewAccount:
      startActivityForResult(new Intent(this, AccountEditor.class), 11);
      return true;
    case R.id.mnuBack:
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(paramMenuItem);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    if (paramMenuItem.getMenuInfo() != null) {
      this.mPosition = ((AdapterView.AdapterContextMenuInfo)paramMenuItem.getMenuInfo()).position;
    }
    // Choosing an item stops onContextMenuClosed from finishing the activity.
    this.isContextMenuInUse = false;
    switch (paramMenuItem.getItemId())
    {
    case R.id.mnuEdit:
    {
      Intent localIntent = new Intent(this, AccountEditor.class);
      localIntent.putExtra("toEdit", (String)this.accountList.getItemAtPosition(this.mPosition));
      startActivityForResult(localIntent, 12);
      return true;
    }
    case R.id.mnuDel:
      this.deleteDialog.show();
      return true;
    case R.id.mnuLogout:
    {
      String str = (String)this.accountList.getItemAtPosition(this.mPosition);
      AccountDatabase.Account localAccount = AccountDatabase.getInstance(getApplicationContext()).getAccount(str);
      if (localAccount != null)
      {
        if (!localAccount.remember) {
          // Logging in acts like tapping the row, which returns the address to the caller.
          this.accountList.performItemClick(this.accountList.getChildAt(this.mPosition), this.mPosition, 0L);
        } else {
          GCMIntentService.removeAccount(this, str);
        }
      }
      return true;
    }
    default:
      return super.onOptionsItemSelected(paramMenuItem);
    }
  }

  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    boolean bool = true;
    switch (paramInt)
    {
    // Key 4 is Back. With no accounts the result is -2, and with no default account it is -3.
    // Otherwise default handling applies.
    case 4:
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
      bool = super.onKeyDown(paramInt, paramKeyEvent);
      break;
    }
    return bool;
  }

  @Override
  public void onContextMenuClosed(Menu paramMenu)
  {
    if ((this.isContextMenuInUse) && (getIntent().getBooleanExtra("dismiss", false))) {
      finish();
    }
  }

  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    switch (paramInt1)
    {
    // Code 11 means an account was added. A valid new address is passed straight back to the
    // caller.
    case 11:
      if ((paramIntent != null) && (paramIntent.hasExtra("toLogin")))
      {
        AccountDatabase.Account localAccount = AccountDatabase.getInstance(getApplicationContext()).getAccount(paramIntent.getStringExtra("toLogin"));
        if (localAccount != null)
        {
          Intent localIntent = new Intent();
          localIntent.putExtra("toLogin", localAccount.address);
          setResult(-1, localIntent);
          finish();
          return;
        }
      }
      break;
    // Code 12 means an account was edited. The old row is replaced by the possibly renamed
    // address, and the list is re-sorted.
    case 12:
      if ((paramIntent != null) && (paramIntent.hasExtra("toLogin")))
      {
        AccountDatabase.Account localAccount = AccountDatabase.getInstance(getApplicationContext()).getAccount(paramIntent.getStringExtra("toLogin"));
        if (localAccount != null)
        {
          if (getIntent().hasExtra("dismiss"))
          {
            Intent localIntent = new Intent();
            localIntent.putExtra("toLogin", localAccount.address);
            setResult(-1, localIntent);
            finish();
            return;
          }
          this.accountAdapter.remove((String)this.accountList.getItemAtPosition(this.mPosition));
          if (localAccount.isDefault) {
            this.defaultAccount = localAccount.address;
          }
          this.accountAdapter.add(localAccount.address);
          this.accountAdapter.sort(this.comparator);
          return;
        }
        break;
      }
      // Editing was cancelled on a "dismiss" launch, so the screen closes too.
      if (getIntent().hasExtra("dismiss"))
      {
        finish();
        return;
      }
      break;
    default:
      break;
    }
    // Leaving an empty list reports -2, the same as pressing Back with no accounts.
    if (this.accountList.getCount() == 0)
    {
      setResult(-2);
      finish();
    }
  }

  public final class AccountListAdapter
    extends ArrayAdapter<String>
  {
    public AccountListAdapter(Context paramContext)
    {
      super(paramContext, R.layout.itm_list_item);
    }

    /**
     * Inflates a new row each time without reusing convertView. The default address gets a star
     * drawn at its end.
     */
    @Override
    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      TextView localTextView = (TextView)AccountMgr.this.getLayoutInflater().inflate(R.layout.itm_list_item, paramViewGroup, false);
      if (((String)getItem(paramInt)).equals(AccountMgr.this.defaultAccount)) {
        localTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.poczta_star_icon, 0);
      }
      localTextView.setText((CharSequence)getItem(paramInt));
      return localTextView;
    }
  }
}
