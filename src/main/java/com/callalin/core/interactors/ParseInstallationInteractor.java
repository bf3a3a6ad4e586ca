/*
 * Saves the current Parse SDK installation unless an earlier run already saved it and the token is
 * unchanged. A shared-preferences flag records whether the last attempt succeeded, and the token
 * passed in is handed back as the result.
 */
package com.callalin.core.interactors;

import com.callalin.android.Application;
import com.callalin.android.util.SharedPreferencesHelper;
import com.parse.ParseInstallation;

import timber.log.Timber;

public class ParseInstallationInteractor extends AbsInteractor {

    /**
     * Preferences flag that is true only after a successful save and is reset to false when a save
     * fails.
     */
    private static final String SHARED_PARSE_INSTALLATION_SAVED = "parse_installation_saved";

    private String mDeviceToken;

    public ParseInstallationInteractor(String deviceToken) {
        super();
        mDeviceToken = deviceToken;
    }

    @Override
    public void interact() throws Exception {
        boolean justSavedParseInstallation = SharedPreferencesHelper.getBooleanValue(
                Application.getApplication().getApplicationContext(), SHARED_PARSE_INSTALLATION_SAVED);
        // Skips the save only when the flag is set and the token is either empty or equal to
        // getGcm's last token; for example, flag true with token "" skips, while flag false always
        // saves.
        if (justSavedParseInstallation && ("".equals(mDeviceToken) || getGcm().getLastToken().equals(mDeviceToken))) {
            Timber.d("ParseInstallation already saved and token is the same");
        } else {
            try {
                ParseInstallation.getCurrentInstallation().save();
                Timber.d("ParseInstallation saved correctly");
                SharedPreferencesHelper.saveBooleanValue(
                        Application.getApplication().getApplicationContext(), SHARED_PARSE_INSTALLATION_SAVED, true);
            } catch (Exception e) {
                Timber.w("ParseInstallation not saved");
                // Clearing the flag forces the next run to save again, and the exception is
                // rethrown to the caller.
                SharedPreferencesHelper.saveBooleanValue(
                        Application.getApplication().getApplicationContext(), SHARED_PARSE_INSTALLATION_SAVED, false);
                throw e;
            }
        }
    }

    @Override
    public Object[] getInteractionResults() {
        // Returns the token exactly as passed to the constructor, whether or not a save took
        // place.
        return new Object[] { mDeviceToken };
    }

    @Override
    public void onPostInteraction() {

    }
}
