/*
 * Represents one user-entered value keyed by a form field uid, with the value kept as an arbitrary
 * object. It can be built from a map, through newInstance from a uid and a value, or from a
 * database row whose value column holds serialized bytes.
 */
package com.callalin.core.entities;

import android.database.Cursor;

import com.callalin.core.util.IOUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Class for abstracting an Hooks user parameter.
 */
public class UserParameter extends Entity implements Serializable {

    public static final String VALUE = "value";

    private static final String FIELD_UID = "field_uid";

    private Object value;

    /**
     * Wraps the two arguments in a map so that creation goes through the same constructor used for
     * map data.
     */
    public static UserParameter newInstance(String fieldUid, Object value) {
        Map<String, Object> entityMap = new HashMap<String, Object>();
        entityMap.put(FIELD_UID, fieldUid);
        entityMap.put(VALUE, value);
        return new UserParameter(entityMap);
    }

    public UserParameter(Map<String, Object> entityMap) {
        super(entityMap);
        // This is set after super(entityMap), so the field uid is the identifier the object ends
        // with.
        setIdentifier((String)entityMap.get(FIELD_UID));
        value = entityMap.get(VALUE);
    }

    public UserParameter(Cursor cursor) {
        super(cursor);
        // A blob that fails to deserialize is logged and leaves value null.
        try{
            value = IOUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("value")));
        } catch(Exception e){
            value = null;
            Timber.e(e, "UserParameter(cursor) deserialize fails");
        }
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "<UserParameter: " +
                "identifier = " + getIdentifier() + ", " +
                "value = " + value +
                ">";
    }
}
