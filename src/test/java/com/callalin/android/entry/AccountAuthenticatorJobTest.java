/*
 * Checks the account authenticator in two ways. Through the package manager, exactly one service
 * of the app must answer the authenticator action, and its metadata must name the
 * com.callalin.hooks account type. The service is then bound and called over its binder interface,
 * each call answered into a small response stub that keeps the result bundle and fails the test on
 * an error. Adding an account, asking for a token when none is valid and confirming credentials
 * all answer with an intent to the welcome screen. A signed-in account's cached token is handed
 * back as it is.
 */
package com.callalin.android.entry;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.callalin.Backend;
import com.callalin.android.activity.welcome.WelcomeActivity;
import com.callalin.android.auth.HooksAuthenticatorService;
import com.callalin.core.HooksCore;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job: the system binds the authenticator the manifest names for com.callalin.hooks accounts, and it answers. */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorJobTest {
    /**
     * The intent action account authenticators are found by; also the key their metadata XML is
     * read under.
     */
    private static final String ACTION = "android.accounts.AccountAuthenticator";
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void theAuthenticatorAnswersForHooksAccounts() throws Exception {
        PackageManager pm = Host.app().getPackageManager();
        Intent bind = new Intent(ACTION).setPackage(Host.app().getPackageName());
        // GET_META_DATA is needed so serviceInfo carries the metadata that loadXmlMetaData reads.
        List<ResolveInfo> services = pm.queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        ServiceInfo info = services.get(0).serviceInfo;
        assertEquals(HooksAuthenticatorService.class.getName(), info.name);
        XmlResourceParser xml = info.loadXmlMetaData(pm, ACTION);
        // Skips to the first start tag, the root element whose android:accountType attribute the
        // next line reads.
        while (xml.next() != XmlPullParser.START_TAG) { }
        assertEquals("com.callalin.hooks", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

        // The account manager (which holds ACCOUNT_MANAGER) binds the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // The binder from onBind is wrapped as the authenticator interface, so calls go through
        // the same entry points the account manager uses.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(HooksAuthenticatorService.class, bind).create().get().onBind(bind));
        Response added = new Response();
        // Adding an account with no credentials answers with an intent rather than an account, and
        // that intent points at the welcome screen.
        authenticator.addAccount(added, "com.callalin.hooks", "full_access", null, new Bundle());
        assertEquals(WelcomeActivity.class.getName(), intent(added).getComponent().getClassName());

        backend.signUp("ann@example.com", "secret");
        // After signing in through the core, the account and its full_access token are read from
        // the account manager.
        await(cb -> HooksCore.getInstance().signIn("ann@example.com", "secret", cb));
        AccountManager accounts = AccountManager.get(Host.app());
        Account account = accounts.getAccountsByType("com.callalin.hooks")[0];
        String token = accounts.peekAuthToken(account, "full_access");
        Response asked = new Response();
        authenticator.getAuthToken(asked, account, "full_access", new Bundle());
        // The authenticator returns that cached token together with its account type.
        assertEquals(token, asked.result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("com.callalin.hooks", asked.result.getString(AccountManager.KEY_ACCOUNT_TYPE));

        // With the token invalidated there is none to hand back, so getAuthToken answers with the
        // welcome-screen intent instead.
        accounts.invalidateAuthToken("com.callalin.hooks", token);
        Response again = new Response();
        authenticator.getAuthToken(again, account, "full_access", new Bundle());
        assertEquals(WelcomeActivity.class.getName(), intent(again).getComponent().getClassName());

        Response confirmed = new Response();
        // Confirming credentials takes the same route to the welcome screen.
        authenticator.confirmCredentials(confirmed, account, new Bundle());
        assertEquals(WelcomeActivity.class.getName(), intent(confirmed).getComponent().getClassName());
    }

    private static Intent intent(Response response) {
        return response.result.getParcelable(AccountManager.KEY_INTENT);
    }

    /** What the account manager hands the authenticator for its answer. */
    private static final class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Set by onResult; null until the authenticator answers.
         */
        Bundle result;

        @Override public void onResult(Bundle value) { result = value; }
        /**
         * Left empty: a continued request brings no result to record.
         */
        @Override public void onRequestContinued() { }
        /**
         * Turns an authenticator error into a test failure carrying its code and message.
         */
        @Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
    }
}
