// Stand-in for the Facebook SDK 3.x SessionState (Facebook can't be reached from here).
package com.facebook;

/**
 * Lacks the SDK's CREATED and OPENING states.
 */
public enum SessionState {
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
