package com.parse;

/** Parse is set up once per process; tests that start the application again end the last set-up first. */
public final class ParseProcess {
    public static void end() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
