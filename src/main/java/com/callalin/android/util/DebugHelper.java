/*
 * Decides whether the device counts as a debug device by scanning its accounts for an email-shaped
 * name that ends with one of the entries in a fixed list of domains and addresses. isDebug only
 * delegates to that check.
 */
package com.callalin.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

public class DebugHelper {

    public static boolean isDebug(Context context) {
        return (isDebugUser(context));
    }

    public static boolean isDebugUser(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (account.name != null &&
                    !account.name.isEmpty() &&
                    Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                for (OrganizationDebugDomain debugDomain : OrganizationDebugDomain.values()) {
                    // Entries that start with @ match any address in that domain. Full-address
                    // entries match that address, or any longer name that ends with it.
                    if (account.name.endsWith(debugDomain.getDomain())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private enum OrganizationDebugDomain {
        ANDROIDSX("@studio.example"),
        HOOKS("@company.example"),
        // individual developer accounts
        JOSELE("developer.one@mail.example"),
        MIGUEL("developer.two@mail.example"),
        OLEG("developer.three@mail.example");

        private String domain;

        OrganizationDebugDomain(String domain) {
            this.domain = domain;
        }

        public String getDomain() {
            return domain;
        }
    }
}
