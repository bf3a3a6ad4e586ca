/*
 * Persists strings and Serializable objects in one private SharedPreferences file. putObject
 * serialises an object with ObjectOutputStream, encodes the bytes with B64.encode and stores the
 * text through putString. getObject reverses this through getString, B64.decode and
 * ObjectInputStream. A null value removes the key, and each write commits synchronously.
 */
package com.calroto.sdk.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SharedPreferencesWrapper {
    private static final Log.Tag logTag = Log.tag(SharedPreferencesWrapper.class);

    private final Context context;

    public SharedPreferencesWrapper(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("layer_sdk_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns commit's result, which blocks until the write is persisted; false means the value
     * may not have been stored.
     */
    public final boolean putString(String key, String value) {
        if (value == null) return remove(key);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public final String getString(String key) {
        return getPreferences().contains(key) ? getPreferences().getString(key, null) : null;
    }

    private boolean remove(String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * Returns true only when the commit succeeds. An IOException while serialising is logged and
     * returns false, leaving any earlier value under the key in place.
     */
    public final boolean putObject(String key, Serializable object) {
        boolean success = false;
        if (object == null) {
            success = remove(key);
        } else {
            ObjectOutputStream oos = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                oos = new ObjectOutputStream(bos);
                // Flushing before toByteArray moves any bytes still buffered inside
                // ObjectOutputStream into bos.
                oos.writeObject(object);
                oos.flush();
                bos.flush();

                byte[] bytes = bos.toByteArray();
                success = bytes == null ? remove(key) : putString(key, B64.encode(bytes));
            } catch (IOException e) {
                Log.e(logTag, "IOException", e);
            } finally {
                // Closing is skipped when the ObjectOutputStream constructor itself failed; bos
                // holds only memory, so leaving it open then costs nothing.
                if (oos != null) {
                    try {
                        oos.close();
                        bos.close();
                    } catch (IOException e) {
                        Log.e(logTag, "IOException closing the stream", e);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Returns null for a missing key, an empty stored string, or bytes that cannot be read back as
     * an object.
     */
    public final Object getObject(String key) {
        Object obj = null;
        String serialisedData = getString(key);
        byte[] bytes = serialisedData == null || serialisedData.isEmpty() ? null : B64.decode(serialisedData);
        if (bytes != null) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                // A stored class that cannot be loaded here ends in a logged
                // ClassNotFoundException and a null result.
                obj = ois.readObject();
            } catch (IOException e) {
                Log.e(logTag, "IOException reading the stream", e);
            } catch (ClassNotFoundException e) {
                Log.e(logTag, "ClassNotFoundException", e);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        Log.e(logTag, "IOException closing the stream", e);
                    }
                }
            }
        }
        return obj;
    }

}
