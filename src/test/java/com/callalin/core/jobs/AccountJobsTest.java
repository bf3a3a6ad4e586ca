/*
 * Drives one account through the HooksCore singleton against a stub backend started once for the
 * class. The steps are e-mail sign-up, user-info sync, log-out, failed and good sign-in, password
 * reset, device sign-in and a sync after log-out. They run in order and share the core's account
 * state, so each relies on the one before. assertAccount reads the single current account and
 * checks its type, its name and its stored id and type data.
 */
package com.callalin.core.jobs;

import android.accounts.Account;

import com.callalin.Backend;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.accountmanager.AccountManager;
import com.callalin.core.boundaries.network.exception.InvalidCredentialsException;
import com.callalin.core.boundaries.network.exception.NetworkException;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Hook;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Sign up, log out, sign in (right and wrong password), reset password, device sign-in and the silent re-enrolment. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void accountsComeAndGoThroughTheCore() throws Exception {
        HooksCore core = HooksCore.getInstance();
        AccountManager accounts = core.getAccountManager();
        String email = "ana@example.com";

        await(cb -> core.signUp(email, "secret", cb));
        String anaId = backend.userIdByEmail(email);
        assertAccount(accounts, email, anaId, "email");
        await(cb -> core.synchronizeAll(false, false, false, cb));
        // User info is kept as JSON text in the account data, so the id is found as a quoted
        // substring.
        assertTrue(accounts.getAccountData(accounts.getAccount(), HooksCore.UserSettings.UserInfo).contains("\"id\":\"" + anaId + "\""));

        await(core::logOut);
        assertNull(accounts.getAccount());
        // Logging out is expected to empty the stored hooks as well as remove the account.
        assertEquals(0, await(cb -> core.countStorage(new Storage.Request(Hook.class), cb))[0]);

        try {
            await(cb -> core.signIn(email, "wrong", cb));
            fail("signed in with a wrong password");
        } catch (NetworkException e) {
            // A wrong password arrives as a NetworkException whose cause shows that the
            // credentials were refused.
            assertTrue(e.getCause() instanceof InvalidCredentialsException);
        }
        await(cb -> core.signIn(email, "secret", cb));
        assertAccount(accounts, email, anaId, "email");

        await(cb -> core.resetPassword(email, cb));
        // The @ of the address is sent percent-encoded as %40 in the query string.
        assertTrue(backend.requests().contains("GET /setup/forgotPassword?email=ana%40example.com"));

        await(core::deviceSignIn);
        Account device = accounts.getAccount();
        String deviceId = accounts.getAccountData(device, "id");
        // The device account gets its own id from the backend, different from the e-mail user's
        // id.
        assertNotEquals(anaId, deviceId);
        assertAccount(accounts, "HooksDeviceIdentification", deviceId, "device_uuid");

        // With no account nor token the call is refused for authentication: the core enrols the device again and retries.
        await(core::logOut);
        // Taking the request log size before the sync lets the check below look only at the
        // requests that this sync made.
        int before = backend.requests().size();
        await(cb -> core.synchronizeAll(true, false, false, cb));
        // After re-enrolment the account is expected back with the same device id it had before
        // log-out.
        assertAccount(accounts, "HooksDeviceIdentification", deviceId, "device_uuid");
        assertTrue(backend.requests().subList(before, backend.requests().size()).contains("POST /setup/socialConnect"));
    }

    /**
     * Every account the core makes must carry the fixed account type. The name, id and type data
     * differ between e-mail and device accounts.
     */
    private static void assertAccount(AccountManager accounts, String name, String id, String type) {
        Account account = accounts.getAccount();
        assertEquals("com.callalin.hooks", account.type);
        assertEquals(name, account.name);
        assertEquals(id, accounts.getAccountData(account, "id"));
        assertEquals(type, accounts.getAccountData(account, "type"));
    }
}
