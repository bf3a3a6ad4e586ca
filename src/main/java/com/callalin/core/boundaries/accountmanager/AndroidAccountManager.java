/*
 * Keeps a single app account in two stores at once: the Android account manager, under account
 * type "com.callalin.hooks", and a SharedPreferences cache written through
 * SharedPreferencesHelper. addAccount and setAccountData write to both stores. Reads prefer the
 * Android account and fall back to the cache when it is missing or returns nothing. When no
 * Android account exists but a cached token does, getAccount builds an Account with the mock type,
 * and isAccountFromAndroidAvailable then sends every later call for that Account to the cache
 * alone. All public methods are synchronized on the instance, so the remove-then-write sequence in
 * addAccount does not interleave with reads.
 */
package com.callalin.core.boundaries.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.Boundary;
import com.callalin.core.common.NotificationCenter;

import timber.log.Timber;

public class AndroidAccountManager extends Boundary implements AccountManager {

  /**
   * Name given to the account built from the cache when a token is cached but the username is
   * blank.
   */
  private static final String HOOKS_MOCK_ACCOUNT_NAME = "MockAccountName";
  /**
   * Type that marks an Account built from the cache rather than read from Android;
   * isAccountFromAndroidAvailable checks for it.
   */
  private static final String HOOKS_MOCK_ACCOUNT_TYPE = "MockAccountType";

  private static final String AUTH_TOKEN_CACHED_PREFS_NAME = "auth_token";
  /**
   * Format for per-key metadata cache entries: the key "id" becomes "user_metadata_id".
   */
  private static final String KEY_VALUE_METATADA_CACHED_PREFS_NAME = "user_metadata_%s";
  private static final String USERNAME_CACHED_PREFS_NAME = "username";

  public AndroidAccountManager( Context applicationContext ) {
    super( applicationContext );
  }

  /**
   * removeAccount runs first, dropping the first existing account of this type and blanking the
   * cached token and username, before the new values are written.
   */
  public synchronized void addAccount( String emailAddress, String authToken, String userIdentificationNumber, String accountType ) {
    removeAccount();
    // The cache is filled before the Android account is created, so it already holds the new
    // values if one of the Android calls below throws.
    SharedPreferencesHelper.saveStringValue( getApplicationContext(), AUTH_TOKEN_CACHED_PREFS_NAME, authToken );
    SharedPreferencesHelper.saveStringValue( getApplicationContext(), String.format( KEY_VALUE_METATADA_CACHED_PREFS_NAME, "type" ), accountType );
    SharedPreferencesHelper.saveStringValue( getApplicationContext(), String.format( KEY_VALUE_METATADA_CACHED_PREFS_NAME, "id" ), userIdentificationNumber );
    SharedPreferencesHelper.saveStringValue( getApplicationContext(), USERNAME_CACHED_PREFS_NAME, emailAddress );
    android.accounts.AccountManager androidAccountManager = android.accounts.AccountManager.get( getApplicationContext() );
    // The Android account uses the email as its name and carries id and type as user data, with a
    // null password.
    Account account = new Account( emailAddress, "com.callalin.hooks" );
    Bundle userData = new Bundle();
    userData.putString( "id", userIdentificationNumber );
    userData.putString( "type", accountType );
    androidAccountManager.addAccountExplicitly( account, null , userData );
    // The token type "full_access" must match the one requested in getAccountAuthToken, or that
    // lookup will not find this token.
    androidAccountManager.setAuthToken( account, "full_access", authToken );
    // Posted after both stores are written, so observers of DidUpdateAccount see the new account.
    // The same id is posted by setAccountData.
    NotificationCenter.getInstance().postNotificationName( HooksCore.Notifications.DidUpdateAccount );
  }

  /**
   * Removes only the first account of this type. Exceptions from the Android side are logged and
   * swallowed, so the cache is cleared in every case.
   */
  public synchronized void removeAccount() {
    try {
      android.accounts.AccountManager androidAccountManager = android.accounts.AccountManager.get( getApplicationContext() );
      Account[] accounts = androidAccountManager.getAccountsByType( "com.callalin.hooks" );
      if ( accounts.length > 0 ) {
        // No callback or handler is passed and the returned future is never read, so this call
        // does not wait for the removal to finish.
        androidAccountManager.removeAccount( accounts[0], null, null );
        Timber.i( "Removed account: " + accounts[0].name );
      }
    }
    catch ( Exception e ) {
      Timber.e( e, "Error while deleting the account" );
    }
    // An empty string marks the cached token and username as cleared; the user_metadata_ entries
    // stay, and addAccount overwrites type and id right after.
    SharedPreferencesHelper.saveStringValue( getApplicationContext(), AUTH_TOKEN_CACHED_PREFS_NAME, "" );
    SharedPreferencesHelper.saveStringValue( getApplicationContext(), USERNAME_CACHED_PREFS_NAME, "" );
  }

  /**
   * Returns the first Android account of this type; otherwise builds an Account from the cache, or
   * returns null when no token is cached.
   */
  public synchronized Account getAccount() {
    Account account;
    android.accounts.AccountManager androidAccountManager = android.accounts.AccountManager.get( getApplicationContext() );
    Account[] accounts = androidAccountManager.getAccountsByType( "com.callalin.hooks" );
    if ( accounts.length > 0 && accounts[0] != null ) {
      account = accounts[0];
    }
    else {
      String cachedAuthToken = SharedPreferencesHelper.getStringValue( getApplicationContext(), AUTH_TOKEN_CACHED_PREFS_NAME );
      // A blank cached token means no account was ever stored, so the method returns null instead
      // of building a mock Account.
      if ( cachedAuthToken.equals( "" ) ) {
        Timber.w( "The android account has never been added, and the fallback never set" );
        account = null;
      }
      else {
        String cachedUsername = SharedPreferencesHelper.getStringValue( getApplicationContext(), USERNAME_CACHED_PREFS_NAME );
        // Example: with a token cached and username "", the result is Account("MockAccountName",
        // "MockAccountType").
        if ( "".equals( cachedUsername ) ) {
          cachedUsername = HOOKS_MOCK_ACCOUNT_NAME;
        }
        account = new Account( cachedUsername, HOOKS_MOCK_ACCOUNT_TYPE );
      }
    }
    return account;
  }

  /**
   * For an Android account, asks Android for the "full_access" token and uses the cache when that
   * throws or yields null. Null or mock accounts read only the cache. The result can be null or
   * empty; that is logged, but the value is still returned.
   */
  public synchronized String getAccountAuthToken( Account account ) {
    String authToken = null;
    if ( isAccountFromAndroidAvailable( account ) ) {
      Throwable throwable = null;
      boolean fallbackToCachedAuthToken = false;
      android.accounts.AccountManager androidAccountManager = android.accounts.AccountManager.get( getApplicationContext() );
      // notifyAuthFailure is false, so no failure notification is added for the user; getResult
      // below blocks until the result is ready or throws.
      AccountManagerFuture<Bundle> accountManagerFuture = androidAccountManager.getAuthToken( account, "full_access", null, false, null, null );
      try {
        Bundle accountBundle = accountManagerFuture.getResult();
        String accountAuthToken = (String) accountBundle.get( "authtoken" );
        if ( accountAuthToken == null ) {
          fallbackToCachedAuthToken = true;
        }
        else {
          authToken = accountAuthToken;
        }
      }
      catch ( Exception e ) {
        throwable = e;
        Timber.w( throwable, "getAccountAuthToken failed" );
        fallbackToCachedAuthToken = true;
      }
      finally {
        // Because this runs in finally, the null-token path and the exception path share one cache
        // fallback and one error log.
        if ( fallbackToCachedAuthToken ) {
          authToken = SharedPreferencesHelper.getStringValue( getApplicationContext(), AUTH_TOKEN_CACHED_PREFS_NAME );
          if ( authToken == null || "".equals( authToken ) ) {
            if ( throwable != null ) {
              Timber.e( throwable, "Fallback to the cached auth token, and it is also null" );
            }
            else {
              Timber.e( "Fallback to the cached auth token, and it is also null" );
            }
          }
        }
      }
    }
    else {
      authToken = SharedPreferencesHelper.getStringValue( getApplicationContext(), AUTH_TOKEN_CACHED_PREFS_NAME );
      if ( authToken == null || "".equals( authToken ) ) {
        Timber.e( "Both account and cached token are null" );
      }
    }
    return authToken;
  }

  /**
   * Reads the Android user data first and falls back to the "user_metadata_<key>" cache entry when
   * that is null or empty; mock and null accounts read only the cache.
   */
  public synchronized String getAccountData( Account account, String userDataKey ) {
    String userData;
    if ( isAccountFromAndroidAvailable( account ) ) {
      android.accounts.AccountManager androidAccountManager = android.accounts.AccountManager.get( getApplicationContext() );
      userData = androidAccountManager.getUserData( account, userDataKey );
      if ( userData == null || userData.equals( "" ) ) {
        userData = SharedPreferencesHelper.getStringValue( getApplicationContext(), String.format( KEY_VALUE_METATADA_CACHED_PREFS_NAME, userDataKey ) );
      }
    }
    else {
      userData = SharedPreferencesHelper.getStringValue( getApplicationContext(), String.format( KEY_VALUE_METATADA_CACHED_PREFS_NAME, userDataKey ) );
    }
    return userData;
  }

  /**
   * Writes the Android user data only for a real Android account but always updates the cache, so
   * a later getAccountData finds the value either way. It then posts DidUpdateAccount.
   */
  public synchronized void setAccountData( Account account, String userDataKey, String userDataValue ) {
    if ( isAccountFromAndroidAvailable( account ) ) {
      android.accounts.AccountManager androidAccountManager = android.accounts.AccountManager.get( getApplicationContext() );
      androidAccountManager.setUserData( account, userDataKey, userDataValue );
    }
    SharedPreferencesHelper.saveStringValue( getApplicationContext(), String.format( KEY_VALUE_METATADA_CACHED_PREFS_NAME, userDataKey ), userDataValue );
    NotificationCenter.getInstance().postNotificationName( HooksCore.Notifications.DidUpdateAccount );
  }

  /**
   * False for null and for accounts that getAccount built from the cache; any other Account is
   * treated as held by Android.
   */
  private boolean isAccountFromAndroidAvailable( Account account ) {
    return account != null && ! HOOKS_MOCK_ACCOUNT_TYPE.equals( account.type );
  }
}
