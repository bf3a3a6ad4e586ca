/*
 * Declares how this device's push installation record is saved and deleted.
 */
package com.callalin.core.boundaries.parse;

@Deprecated
public interface InstallationNetwork {
    void saveInstallation(String senderId, String deviceToken) throws Exception;
    void deleteInstallation() throws Exception;
}
