package com.callalin.core.boundaries.gcm;

/**
 * Registration with the push service, and the last token it gave.
 */
public interface Gcm {

    String getGCMSenderId();

    /**
     * Returns the new token. Any failure is thrown to the caller.
     */
    String register() throws Exception;

    void unregister() throws Exception;

    void saveToken(String lastToken);

    String getLastToken();
}
