/*
 * Collects the constant strings for the app's hooks accounts: the account type id, the auth token
 * type, and the user data keys and type values such as email, facebook and device UUID.
 */
package com.callalin.android.auth;

public final class HooksAccount {

    /**
     * Account type id
     */
    public static final String ACCOUNT_TYPE = "com.callalin.hooks";

    /**
     * Auth token types
     */
    public static final String AUTH_TOKEN_TYPE = "full_access";

    /**
     * User data fields
     */
    public static final String IDENTIFIER = "id";
    public static final String EMAIL_USER_TYPE = "email";
    public static final String FACEBOOK_USER_TYPE = "facebook";
    public static final String DEVICE_UUID_TYPE = "device_uuid";
    public static final String UNKNOWN_USER_TYPE = "unknown";
    public static final String USER_TYPE = "type";
}
