/*
 * Registers this device as a push installation with the Parse REST installations endpoint and
 * removes it again, keeping the server-assigned objectId in private shared preferences between
 * calls. The first saveInstallation call creates the record with a POST; later calls only PUT the
 * new device token to that id. deleteInstallation sends a DELETE for the stored id and then clears
 * it. Both methods are synchronized, so on one instance a save and a delete cannot interleave
 * their reads and writes of the stored id.
 */
package com.callalin.core.boundaries.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.callalin.core.boundaries.Boundary;
import com.callalin.core.common.HTTPRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class ParseInstallationNetwork extends Boundary implements InstallationNetwork {

    private static final String BASE_URL = "https://api.parse.com/1/installations";

    private static final String PARSE_APPLICATION_ID_HEADER = "X-Parse-Application-Id";
    private static final String PARSE_MASTER_KEY_HEADER = "X-Parse-Master-Key";
    private static final String PARSE_REST_API_KEY_HEADER = "X-Parse-REST-API-Key";

    private static final String PARSE_APPLICATION_ID_VALUE = "YOUR_PARSE_APPLICATION_ID";
    private static final String PARSE_REST_API_KEY_VALUE = "YOUR_PARSE_REST_API_KEY";
    private static final String PARSE_MASTER_KEY_VALUE = "YOUR_PARSE_MASTER_KEY";

    /**
     * Key for the server-assigned installation id, which is both read from the POST response and
     * kept in the "ParseInstallation" preferences file.
     */
    private static final String PREFERENCES_OBJECT_ID_KEY = "objectId";

    private static final String PARSE_GCM_SENDER_ID_KEY = "GCMSenderId";
    private static final String PARSE_DEVICE_TOKEN = "deviceToken";
    private static final String PARSE_APP_IDENTIFIER = "appIdentifier";
    private static final String PARSE_APP_NAME = "appName";
    private static final String PARSE_APP_VERSION = "appVersion";
    private static final String PARSE_PUSH_TYPE = "pushType";
    private static final String PARSE_DEVICE_TYPE = "deviceType";
    private static final String PARSE_CHANNELS = "channels";

    private SharedPreferences mPreferences;
    private HTTPRequester mHTTPRequester;

    public ParseInstallationNetwork(Context context) {
        super(context);

        mPreferences = context.getSharedPreferences("ParseInstallation", Context.MODE_PRIVATE);
        mHTTPRequester = new HTTPRequester(BASE_URL);
    }

    @Override
    public synchronized void saveInstallation(String senderId, String deviceToken) throws Exception {
        Map<String, String> header = new HashMap<>();
        // Creation and update authenticate with the REST API key, while deletion uses the master
        // key instead.
        header.put(PARSE_REST_API_KEY_HEADER, PARSE_REST_API_KEY_VALUE);
        header.put(PARSE_APPLICATION_ID_HEADER, PARSE_APPLICATION_ID_VALUE);
        header.put("Content-Type", "application/json");

        // The literal string "null" is the default here and marks that no installation has been
        // created yet.
        String objectId = mPreferences.getString(PREFERENCES_OBJECT_ID_KEY, "null");

        if(objectId.equals("null")) {
            Map parameters = getParameters(senderId, deviceToken);

            // The response is cast to a Map and its objectId is read; if the request throws,
            // nothing is stored and the next call tries the POST again.
            Map result = (Map) mHTTPRequester.request(HTTPRequester.HttpMethod.POST, "", parameters, header);
            objectId = (String) result.get(PREFERENCES_OBJECT_ID_KEY);

            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.putString(PREFERENCES_OBJECT_ID_KEY, objectId);
            // commit writes synchronously, so the id is on disk before the method returns.
            preferencesEditor.commit();
        } else {
            // On update only the token is sent; sender id, app details and channels from the first
            // POST are not sent again.
            Map<String, String> parameters = new HashMap<>();
            parameters.put(PARSE_DEVICE_TOKEN, deviceToken);

            mHTTPRequester.request(HTTPRequester.HttpMethod.PUT, "/" + objectId, parameters, header);
        }
    }

    @Override
    public synchronized void deleteInstallation() throws Exception {
        Map<String, String> header = new HashMap<>();
        header.put(PARSE_APPLICATION_ID_HEADER, PARSE_APPLICATION_ID_VALUE);
        header.put(PARSE_MASTER_KEY_HEADER, PARSE_MASTER_KEY_VALUE);

        String objectId = mPreferences.getString(PREFERENCES_OBJECT_ID_KEY, "null");

        // With no stored id there is nothing to delete, and no request is made.
        if(!objectId.equals("null")) {
            mHTTPRequester.request(HTTPRequester.HttpMethod.DELETE, "/" + objectId, null, header);

            // The id is removed only after the DELETE returns; if the request throws, the id is
            // kept so a later call can retry.
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.remove(PREFERENCES_OBJECT_ID_KEY);
            preferencesEditor.commit();
        }
    }

    /**
     * Builds the first-registration body: sender id and token, this app's package name and version
     * name, a fixed app name, gcm push type, android device type and an empty channel list. Throws
     * if the package manager cannot find this app's package info.
     */
    private Map getParameters(String senderId, String deviceToken) throws Exception {
        PackageInfo packageInfo = getApplicationContext().getPackageManager()
                .getPackageInfo(getApplicationContext().getPackageName(), 0);

        Map parameters = new HashMap();
        parameters.put(PARSE_GCM_SENDER_ID_KEY, senderId);
        parameters.put(PARSE_DEVICE_TOKEN, deviceToken);
        parameters.put(PARSE_APP_IDENTIFIER, packageInfo.packageName);
        parameters.put(PARSE_APP_NAME, "Hooks");
        parameters.put(PARSE_APP_VERSION, packageInfo.versionName);
        parameters.put(PARSE_PUSH_TYPE, "gcm");
        parameters.put(PARSE_DEVICE_TYPE, "android");
        parameters.put(PARSE_CHANNELS, new ArrayList<String>());

        return parameters;
    }
}
