package com.callalin;

import com.callalin.android.Application;
import com.callalin.stub.backend.BackendStub;

import java.io.IOException;

/**
 * The backend stand-in, started once per JVM on a free port, with the app's server setting pointed
 * at it. Call from a @BeforeClass method: the setting must be in place before the Application is made.
 */
public final class Backend {
    /**
     * One stub for the whole JVM, shared by every test class that calls start.
     */
    private static BackendStub stub;

    public static synchronized BackendStub start() throws IOException {
        if (stub == null) {
            stub = BackendStub.start();
            // Set only on the first start, so every later caller gets the same URL.
            System.setProperty(Application.SERVER_URL_SETTING, stub.baseUrl());
        }
        return stub;
    }
}
