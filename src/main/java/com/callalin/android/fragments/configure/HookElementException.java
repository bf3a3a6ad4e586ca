package com.callalin.android.fragments.configure;

/**
 * This is the exception for Hooks Elements used in a Configuration Fragment.
 */
class HookElementException extends IllegalStateException {

    /**
     * Unchecked, so element parsing can throw it without declared handling.
     */
    public HookElementException(String message) {
        super(message);
    }

    public HookElementException(String message, Throwable cause) {
        super(message, cause);
    }

}
