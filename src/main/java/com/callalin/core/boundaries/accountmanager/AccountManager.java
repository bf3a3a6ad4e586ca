/*
 * Declares the lifecycle of one app account: add it, remove it, fetch it, read its auth token, and
 * get or set per-key user data strings on it.
 */
package com.callalin.core.boundaries.accountmanager;

import android.accounts.Account;

public interface AccountManager {

  void removeAccount();
  void addAccount( String emailAddress, String authToken, String userIdentificationNumber, String accountType );
  Account getAccount();
  String getAccountAuthToken( Account account );
  String getAccountData( Account account, String userDataKey );
  void setAccountData( Account account, String userDataKey, String userDataValue );
}
