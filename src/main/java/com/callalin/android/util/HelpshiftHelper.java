/*
 * Opens a Helpshift support conversation with metadata about the signed-in account, then records a
 * didSelectFeedback event with the referrer. setupHelpshiftMetadata builds that metadata and also
 * sets the Helpshift user identifier as a side effect.
 */
package com.callalin.android.util;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.helpshift.Helpshift;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.accountmanager.AccountManager;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.HashMap;

public class HelpshiftHelper {

  /**
   * Same as the three-argument form with isFeedback false, so no feedback tag is sent.
   */
  public static void showConversation(Activity activity, String referrer) {
    showConversation(activity,referrer, false);
  }

  public static void showConversation(Activity activity, String referrer, boolean isFeedback) {
    HashMap config = setupHelpshiftMetadata(activity, referrer, isFeedback);
    Helpshift.showConversation(activity, config);

    Pixalytics.get().trackEvent(activity,
    new Event.Builder().name("didSelectFeedback")
        .property("referrer", referrer)
        .build(),
      TrackingPlatform.FLURRY.getId());
    }

  /**
   * The map holds "hs-tags" only for feedback, and the account fields only when both an account
   * manager and an account exist; with neither, it is empty. REFERRER is added only in the account
   * case.
   */
  private static HashMap setupHelpshiftMetadata(Context context, String referrer, boolean isFeedback) {
    HashMap customMetadata = new HashMap();

    if (isFeedback) {
      String[] tags = {"feedback"};
      customMetadata.put("hs-tags", tags);
    }

    // Any Throwable is caught so the conversation still opens, though with whatever entries were
    // put before the failure.
    try {
      AccountManager accountManager = HooksCore.getInstance().getAccountManager();
      if (accountManager != null) {
        Account account = accountManager.getAccount();
        if (account != null) {
          // Identify the Helpshift user by the account id
          Helpshift.setUserIdentifier(accountManager.getAccountData(account, "id"));
          customMetadata.put("REFERRER", referrer);
          customMetadata.put("ACCOUNT_USER_TYPE", accountManager.getAccountData(account, "type"));
          customMetadata.put("ACCOUNT_USER_NAME", account.name);
          customMetadata.put("DEVICE_ID", DeviceInfoHelper.getDeviceId(context));
          customMetadata.put("DEVICE_MODEL", DeviceInfoHelper.getDeviceModel());
        }
      }
    } catch (Throwable ignored) {
      Log.e("Application", "Error tracking account");
    }

    return customMetadata;
  }
}
