package pl.obsalix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Singleton over one SQLite file holding the accounts and atta tables. Remembered accounts keep
 * their password encrypted and Base64 encoded in pass. Accounts without remember keep "*" in pass,
 * and their password lives only in passwordCache for the life of this object.
 */
public final class AccountDatabase {
    /**
     * Package visible so DownloadThread can write the atta table through the same helper and
     * connection.
     */
    SQLiteOpenHelper dbHelper;
    /** Local cache of account passwords. Used for non-remeberable accounts */
    Map<String, String> passwordCache = new HashMap<String, String>();
    /** Holds a reference to a  Singleton instance */
    private static AccountDatabase instance = null;
    /** Key used for encrypting the data in DB */
    private static SecretKeySpec key = new SecretKeySpec(new byte[] {(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00}, "AES");

    /** Hide constructor - we don't allow creating instances with constructor */
    private AccountDatabase(Context context) {
        // Create an open helper with custom onCreate and onUpgrade
        this.dbHelper = new SQLiteOpenHelper(context, "PocztaObsalix", null, 3) {

            // onCreate runs only on a new file, so the accounts table has just been created and
            // the encryption pass below finds no rows. The steps mirror onUpgrade so both paths
            // end with the same schema: accounts with remember, atta, and no sess.
            @Override
            public final void onCreate(SQLiteDatabase db) {
                // A failing statement is logged and not rethrown; statements that ran before it
                // are not undone here.
                try {
                    // Create accounts table
                    db.execSQL("CREATE TABLE IF NOT EXISTS accounts (" +
                            "address TEXT UNIQUE, " +
                            "pass TEXT NOT NULL, " +
                            "dflt INTEGER" +
                            ")");
                    // Create table for attachments info
                    db.execSQL("CREATE TABLE IF NOT EXISTS atta (" +
                                "id INTEGER UNIQUE NOT NULL, " +
                                "status INTEGER, " +
                                "path TEXT NOT NULL, " +
                                "name TEXT NOT NULL, " +
                                "ct TEXT, " +
                                "size INTEGER, " +
                                "downloaded INTEGER" +
                                ")");
                    // Create new column: remember
                    db.execSQL("ALTER TABLE accounts ADD COLUMN remember INTEGER NOT NULL DEFAULT 1");
                    // Drop the sess table - no longer needed
                    db.execSQL("DROP TABLE IF EXISTS sess");
                    // Encrypt all accounts
                    Map<String, String> tempAcc = new HashMap<String, String>();
                    // Passwords are collected first and written only after the cursor is closed,
                    // so no row is updated while the cursor walks the table. "*" rows must stay
                    // "*", because readers skip decryption only for that exact value.
                    Cursor cursor = db.query("accounts", new String[] {"address", "pass"},
                            null, null, null, null, "address");
                    if (cursor.getCount() >= 0) {
                        // On an empty cursor moveToFirst returns false and the loop below runs
                        // zero times.
                        cursor.moveToFirst();
                        for (int i = 0; i < cursor.getCount(); i++) {
                            // Collect stored passwords (skip the "*" placeholder)
                            if (!"*".equals(cursor.getString(1)))
                                tempAcc.put(cursor.getString(0), cursor.getString(1));
                            cursor.moveToNext();     // Get next account
                        }
                    }
                    cursor.close();
                    for (String acc : tempAcc.keySet()) {
                        ContentValues cv = new ContentValues();
                        cv.put("pass", encrypt(tempAcc.get(acc)));
                        // Store the changed dta in db
                        db.update("accounts", cv,
                                "address=?", new String[]  { acc });
                    }
                } catch (SQLException sqle) {
                    if (db != null)
                        db.close();
                    Log.d("PocztaObsalix/DBHandler/onCreate", sqle.getMessage(), sqle);
                }
            }

            // Upgrades run in version order, so a file at version 1 goes through both blocks.
            // Version 1 rows hold plain passwords, and the block below encrypts them before the
            // remember column exists.
            @Override
            public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                try {
                    // Process the version of database (ver. == 2)
                    if (oldVersion < 2) {
                        // Encrypt all accounts
                        Map<String, String> tempAcc = new HashMap<String, String>();
                        // Same two-pass approach as onCreate: collect by address, close the
                        // cursor, then update each row by address.
                        Cursor cursor = db.query("accounts", new String[] {"address", "pass"},
                                null, null, null, null, "address");
                        if (cursor.getCount() >= 0) {
                            cursor.moveToFirst();
                            for (int i = 0; i < cursor.getCount(); i++) {
                                // Collect stored passwords (skip the "*" placeholder)
                                if (!"*".equals(cursor.getString(1)))
                                    tempAcc.put(cursor.getString(0), cursor.getString(1));
                                cursor.moveToNext();     // Get next account
                            }
                        }
                        cursor.close();
                        for (String acc : tempAcc.keySet()) {
                            ContentValues cv = new ContentValues();
                            cv.put("pass", encrypt(tempAcc.get(acc)));
                            // Store the changed dta in db
                            db.update("accounts", cv,
                                    "address=?", new String[]  { acc });
                        }
                    }
                    // CREATE IF NOT EXISTS does nothing where the table is already there; it
                    // covers files where it never was created.
                    if (oldVersion < 3) {
                        db.execSQL("CREATE TABLE IF NOT EXISTS accounts (" +
                                "address TEXT UNIQUE, " +
                                "pass TEXT NOT NULL, " +
                                "dflt INTEGER" +
                                ")");
                        // Create table for attachments info
                        db.execSQL("CREATE TABLE IF NOT EXISTS atta (" +
                                "id INTEGER UNIQUE NOT NULL, " +
                                "status INTEGER, " +
                                "path TEXT NOT NULL, " +
                                "name TEXT NOT NULL, " +
                                "ct TEXT, " +
                                "size INTEGER, " +
                                "downloaded INTEGER" +
                                ")");
                        // Create new column: remember
                        Cursor cr = db.rawQuery("Select * from accounts limit 1", null);
                        // ADD COLUMN fails if the column already exists, so it is looked up first.
                        // The cursor knows its column names even when the table has no rows.
                        // Existing rows get remember = 1, matching their encrypted passwords.
                        if (cr.getColumnIndex("remember") == -1) {
                            db.execSQL("ALTER TABLE accounts ADD COLUMN remember INTEGER NOT NULL DEFAULT 1");
                        }
                        cr.close();
                        // Drop the sess table - no longer needed
                        db.execSQL("DROP TABLE IF EXISTS sess");
                    }
                } catch (SQLException sqle) {
                    if (db != null)
                        db.close();
                    Log.d("PocztaObsalix/DBHandler/onUpgrade", sqle.getMessage(), sqle);
                }
            }
        };
    }

    /**
     * Destructor that should close the connection to data base.
     */
    @Override
    protected final void finalize() {
        // Close the current connection
        if(isOpen()) {
            // Setting the helper to null makes isOpen return false from then on.
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Returns the instance of this singleton.
     * @param context
     * @return
     */
    public static synchronized AccountDatabase getInstance(Context context) {
        // Only the first caller's context builds the helper; contexts passed in later calls are
        // ignored.
        if(instance == null) instance = new AccountDatabase(context);
        return instance;
    }

    /**
     * Returns null unless the account was added or updated without remember since this object was
     * created. removeAccount also drops the entry.
     */
    public final String getPassword(String account) {
        return (passwordCache.get(account));
    }

    /**
     * Attempts to open the database to write and read
     * @return {@code true} if database is already open and {@code false} if database is closed
     */
    final boolean isOpen() {
        // The first call to getReadableDatabase or getWritableDatabase opens the file and runs
        // onCreate or onUpgrade, so this check has that effect. Either call may throw
        // SQLiteException if the file cannot be opened.
        return ((dbHelper != null) && (dbHelper.getReadableDatabase().isOpen()) && (dbHelper.getWritableDatabase().isOpen()));
    }

    /**
     * Get the number of accounts stored in the database.
     * @return  Accounts count.
     */
    public final int getAccountCount() {
        if (!isOpen()) return 0;
        // All columns are selected only to count the rows.
        Cursor cursor = dbHelper.getReadableDatabase().query("accounts", new String[] {"*"}, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Get default account from database
     * @return  Default account, or {@code null} if no account marked as default was found.
     */
    public final Account getDefaultAccount() {
        Account defaultAccount = null;
        if (isOpen()) {
            // Ordered by address with limit 1: if several rows carry dflt=1, the alphabetically
            // first one is returned.
            Cursor cursor = dbHelper.getReadableDatabase().query("accounts", new String[] {"address", "pass", "remember"}, "dflt=?", new String[] { "1" }, null, null, "address", "1");
            if ( cursor.getCount() == 1) {
                // Default account exists. Copy it
                cursor.moveToFirst();   // Move cursor to first element
                defaultAccount = new Account();  // Create new account
                defaultAccount.address = cursor.getString(0);   // Store account's address in object
                // Get password and decrypt it if necessary
                defaultAccount.password = cursor.getString(1);
                // "*" marks an account without remember. The field then keeps "*", and the real
                // password has to come from getPassword.
                if (!"*".equals(defaultAccount.password))
                    defaultAccount.password = decrypt(defaultAccount.password);
                defaultAccount.isDefault = true;    // Since we are returning the default account, set default to true
                defaultAccount.remember = (cursor.getInt(2) != 0);
            }
            cursor.close();
        }
        return defaultAccount;
    }

    /**
     * Get the account from database when it is the only one stored (query limited to 2 rows).
     * @return  The account, or {@code null} if there is no account or more than one.
     */
    public final Account getSecondaryAccount() {
        // Limit 2 lets a count of 1 mean exactly one row exists. With two or more accounts the
        // result is null.
        Account secondaryAccount = null;
        if (isOpen()) {
            Cursor cursor = dbHelper.getReadableDatabase().query("accounts", new String[] {"address", "pass", "dflt", "remember"}, null, null, null, null, "address", "2");
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();   // Move cursor to first element
                secondaryAccount = new Account();  // Create new account
                secondaryAccount.address = cursor.getString(0);   // Store account's address in object
                // Get password and decrypt it if necessary
                secondaryAccount.password = cursor.getString(1);
                if (!"*".equals(secondaryAccount.password))
                    secondaryAccount.password = decrypt(secondaryAccount.password);
                secondaryAccount.isDefault = (cursor.getInt(2) != 0);
                secondaryAccount.remember = (cursor.getInt(3) != 0);
            }
            cursor.close();
        }
        return secondaryAccount;
    }

    /**
     * Get the specific account from database.
     * @param address Account address to look up.
     * @return  Returned account, or {@code null} if no account with proper address found.
     */
    public final Account getAccount(String address) {
        Account newAccount = null;
        if (isOpen()) {
            // address is UNIQUE, so at most one row can match; the limit only caps the cursor.
            Cursor cursor = dbHelper.getReadableDatabase().query("accounts",
                    new String[] {"address", "pass", "dflt", "remember"},
                    "address=?",
                    new String[] { address },
                    null, null,
                    "address",
                    "1");
            if ( cursor.getCount() == 1) {
                // Account with specified address exists. Copy it
                cursor.moveToFirst();   // Move cursor to first element
                newAccount = new Account();  // Create new account object
                newAccount.address = cursor.getString(0);   // Store account's address in object
                // Get password and decrypt it if necessary
                newAccount.password = cursor.getString(1);
                if (!"*".equals(newAccount.password))
                    newAccount.password = decrypt(newAccount.password);
                newAccount.isDefault = (cursor.getInt(2) != 0);
                newAccount.remember = (cursor.getInt(3) != 0);
            }
            cursor.close();
        }
        return newAccount;
    }

    /**
     * Get all accounts from database.
     * @return All of the database accounts. Returned table is null if
     * there is no database connection.
     */
    public final Account[] getAllAccounts() {
        // Returns an empty array, not null, when the table has no rows. It returns null only when
        // the database is not open.
        Account[] allAccounts = null;
        if (isOpen()) {
            Cursor cursor = dbHelper.getReadableDatabase().query("accounts", new String[] {"address", "pass", "dflt", "remember"}, null, null, null, null, "address");
            if (cursor.getCount() >= 0) {
                // Allocate memory for all our accounts
                allAccounts = new Account[cursor.getCount()];
                cursor.moveToFirst();   // Move to first element

                for (int i = 0; i < cursor.getCount(); i++) {
                    allAccounts[i] = new Account();
                    allAccounts[i].address = cursor.getString(0);
                    // Get password and decrypt it if necessary
                    allAccounts[i].password = cursor.getString(1);
                    if (!"*".equals(allAccounts[i].password))
                        allAccounts[i].password = decrypt(allAccounts[i].password);
                    allAccounts[i].isDefault = (cursor.getInt(2) != 0);
                    allAccounts[i].remember = (cursor.getInt(3) != 0);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return allAccounts;
    }

    /**
     * Adds new account to a database.
     * This method will:
     * <ul>
     * <li>Add an account to a database.
     * <li>If account being added is marked as default, unset default from the current default
     * account.
     * </ul>
     * @param account Account to be added to database
     * @return  {@code true} if adding was successful, {@code false} otherwise
     */
    public final boolean addAccount(Account account) {
        // Order matters: clear the old default, insert, then update the cache. Any failed insert
        // ends the transaction without success and rolls back the cleared flag as well.
        if (!isOpen()) return false;
        // Start a transaction
        dbHelper.getWritableDatabase().beginTransaction();
        // The same ContentValues first carries dflt=0 for the clearing update. Its dflt is then
        // overwritten with the new row's value.
        ContentValues cv = new ContentValues();
        // Get the number of accounts already in database
        int n = getAccountCount();
        if (n > 0) {
            try {
                // Remove flag from the current account marked as default
                if (account.isDefault) {
                    cv.put("dflt", 0);
                    dbHelper.getWritableDatabase().update("accounts", cv, "dflt=?", new String[] { "1" });
                }
            } catch (SQLiteException sqle) {
                // Ignored
            }
        }
        cv.put("address", account.address);    // Set email address
        // Add account password (encrypt it first!) if remember option is checked.
        // If no remember option used, assign password entry to "*"
        cv.put("pass", account.remember? encrypt(account.password) : "*");
        // Mark as default if requested, or mark first account as default
        cv.put("dflt", (account.isDefault || n == 0) ? 1 : 0);
        // Stored as a Boolean value, which SQLite keeps as 1 or 0, the same values updateAccount
        // writes.
        cv.put("remember", account.remember);

        // Try to insert new row into DB
        try {
            // A duplicate address violates UNIQUE and throws here, so the catch below handles it
            // the same way as -1.
            if (dbHelper.getWritableDatabase().insertOrThrow("accounts", null, cv) == -1) {
                dbHelper.getWritableDatabase().endTransaction();
                return false;
            }
        } catch (SQLiteException sqle) {
            dbHelper.getWritableDatabase().endTransaction();
            return false;
        }
        // Add password to the local cache, once the row is in
        if (account.remember) {
            // If remember me is checked, don't add password to cache, but instead remove it
            // if it was there before.
            passwordCache.remove(account.address);
        } else {
            // Otherwise we should put password cache
            passwordCache.put(account.address, account.password);
        }
        // Set the transaction as succesful
        dbHelper.getWritableDatabase().setTransactionSuccessful();
        dbHelper.getWritableDatabase().endTransaction();
        return true;
    }

    /**
     * Replaces the given account with a new one in a database.
     * This method will:
     * <ul>
     * <li>Replace given account with new information.
     * <li>If the new account is marked as default and the old one was not, unset default
     * from the current default account.
     * <li>If the account being replaced is marked as default, and the new replacement account does not,
     * the account returned by {@link #getSecondaryAccount()} (if any) will be set as default.
     * </ul>
     * @param oldAccount Account to be replaced by a newAccount object
     * @param newAccount Account that will replace the old one.
     * @return  {@code true} if replace was successful, {@code false} otherwise
     */
    public final boolean updateAccount(Account oldAccount, Account newAccount) {
        // Runs as one transaction: clear the other default, update the row, reassign the default,
        // update the cache. Every false return ends the transaction without success, so nothing is
        // kept.
        if (!isOpen()) return false;
        // Start a transaction
        dbHelper.getWritableDatabase().beginTransaction();
        ContentValues cv = new ContentValues();
        // Only the current default row is touched here, since the old account was not the default.
        if (newAccount.isDefault && !oldAccount.isDefault) {
            // The new account becomes default, so remove the flag from the current default
            cv.put("dflt", 0);
            try {
                dbHelper.getWritableDatabase().update("accounts", cv, "dflt=?", new String[] { "1" });
            } catch (SQLiteException sqle) {
                // Ignored
            }
        }

        // The address may change. The row is still found by oldAccount.address.
        cv.put("address", newAccount.address);    // Set new email address
        // Add account password (encrypt it first!) if remember option is checked.
        // If no remember option used, assign password entry to "*"
        cv.put("pass", newAccount.remember? encrypt(newAccount.password) : "*");
        // Set default flag as indicated
        cv.put("dflt", newAccount.isDefault? 1 : 0);
        cv.put("remember", newAccount.remember? 1: 0);
        // Try to update the row in DB; no row updated means the old account is not there
        try {
            // No updated row means oldAccount.address is not stored. An address already used by
            // another row throws on UNIQUE; both cases roll back.
            if (dbHelper.getWritableDatabase().update("accounts", cv, "address=?", new String[] { oldAccount.address }) < 1) {
                dbHelper.getWritableDatabase().endTransaction();
                return false;
            }
        } catch (SQLiteException sqle) {
            dbHelper.getWritableDatabase().endTransaction();
            return false;
        }
        // The old default flag was removed, so mark the secondary account as default
        // if there is one
        if (!newAccount.isDefault && oldAccount.isDefault) {
            // This read uses the same connection and sees the uncommitted update. It returns an
            // account only when exactly one row exists. That row is the one just updated, so it is
            // marked default again. With two or more accounts none becomes default.
            Account secondaryAccount = this.getSecondaryAccount();
            if (secondaryAccount != null) {
                // Leaves only dflt in cv, so the other columns of that row stay as they are.
                cv.remove("address");
                cv.remove("pass");
                cv.remove("remember");
                cv.put("dflt", 1);
                // Try to update the row in DB
                try {
                    dbHelper.getWritableDatabase().update("accounts", cv,
                            "address=?", new String[] { secondaryAccount.address });
                } catch (SQLiteException sqle) {
                    dbHelper.getWritableDatabase().endTransaction();
                    return false;
                }
            }
        }
        // Add password to the local cache, once the row is updated
        if (newAccount.remember) {
            // If remember me is checked, don't add password to cache, but instead remove it
            // if it was there before.
            passwordCache.remove(newAccount.address);
        } else {
            // Otherwise we should put password cache
            passwordCache.put(newAccount.address, newAccount.password);
        }
        // Set the transaction as succesful
        dbHelper.getWritableDatabase().setTransactionSuccessful();
        dbHelper.getWritableDatabase().endTransaction();
        return true;
    }

    /**
     * Remove specified account from database.
     * @param account Account to remove.
     */
    public final void removeAccount(Account account) {
        // Runs without a transaction: the delete and the default reassignment are separate writes.
        // The decision uses the caller's isDefault flag, not the stored row.
        if (!isOpen()) return;
        // Remove an entry from passwd cache - no longer needed
        passwordCache.remove(account.address);
        dbHelper.getWritableDatabase().delete("accounts", "address=?", new String[]  { account.address } );
        // If the account we have removed was default, we need to mark any other account as
        // "default" in database
        if (account.isDefault) {
            // The remaining account that comes first by address becomes the new default.
            Cursor cursor = dbHelper.getWritableDatabase().query("accounts", new String[] {"address"}, null, null, null, null, "address", "1");
            // If we have any remaining account
            if (cursor.getCount() == 1) {
                // Other account exists - set it as default
                cursor.moveToFirst();
                ContentValues cv = new ContentValues();
                cv.put("dflt", 1);
                dbHelper.getWritableDatabase().update("accounts", cv, "address=?", new String[] { cursor.getString(0) } );
            }
            cursor.close();
        }
    }

    /**
     * Encrypt an @{code string} using our key.
     * @param input String to encrypt.
     * @return  Encrypted string. If error occured, return empty string "".
     */
    public static String encrypt(String input) {
        // "AES" without a mode uses the provider's default mode and padding, which decrypt must
        // match. getBytes uses the platform default charset, as does new String in decrypt. A null
        // input throws NullPointerException, which is not caught; the checked failures listed
        // return "".
        String ret = "";
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            ret = Base64.encodeToString(cipher.doFinal(input.getBytes()), android.util.Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Decrypt an @{code string} using our key.
     * @param input String to decrypt.
     * @return  Decrypted string. If error occured, return empty string "".
     */
    private static String decrypt(String input) {
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
        // is not caught here.
        String ret = "";
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            ret = new String(cipher.doFinal(Base64.decode(input, Base64.DEFAULT)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** Class representing a single account */
    public static final class Account  implements Cloneable {
        /** Account's password */
        public String password = "";
        /** Account's address */
        public String address = "";
        /** Tells whether account is a default one or not */
        public boolean isDefault = false;
        /** Tells whether password should be saved (with option to remember) or not */
        public boolean remember = true;

        @Override
        protected final Object clone() throws CloneNotSupportedException {
            // Shallow copy; all fields are Strings or primitives.
            return super.clone();
        }

        @Override
        public final boolean equals(Object o) {
            // Compares all four fields. A null address or password throws NullPointerException.
            if (!(o instanceof Account)) return false;
            Account other = (Account) o;
            return address.equals(other.address) && password.equals(other.password)
                    && isDefault == other.isDefault && remember == other.remember;
        }

        @Override
        public final int hashCode() {
            // Uses only address. That is consistent with equals, because equal accounts always
            // share an address.
            return address.hashCode();
        }
    }

}
