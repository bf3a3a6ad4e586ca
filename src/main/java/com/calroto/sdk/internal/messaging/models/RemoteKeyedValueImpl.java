/*
 * Holds one key/value entry attached to a stream or event object, with its database id, deletion
 * date, key type and an update clock. Equality and hashing look only at the object type, the
 * object id and the key. The two nested enums map between constants and their stored string or
 * integer codes. The static builder turns a collection of these entries into a metadata key-path
 * map that pairs each value with its clock.
 */
package com.calroto.sdk.internal.messaging.models;

import com.calroto.sdk.internal.utils.MetadataUtils;

import java.util.Date;

public class RemoteKeyedValueImpl {

    private Long id;
    private Date deleteDate;
    private ObjectType objectType;
    private Long objectId;
    private KeyType keyType;
    private String key;
    private String value;
    /**
     * Update clock exposed through getTimestamp and setTimestamp; buildKeyPathMap stores it with
     * the value in each MetadataString.
     */
    private Long updateClock;


    public final Long getDatabaseId() {
        return this.id;
    }

    public final void setDatabaseId(Long id) {
        this.id = id;
    }


    public final Date getDeletedAt() {
        return this.deleteDate;
    }

    public final void setDeletedAt(Date deleteDate) {
        this.deleteDate = deleteDate;
    }


    public final ObjectType getObjectType() {
        return this.objectType;
    }

    public final void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }


    public final Long getObjectId() {
        return this.objectId;
    }

    /**
     * Writes the same objectId field that getObjectId reads, even though the two accessor names
     * differ.
     */
    public final void setObjectDatabaseId(Long objectId) {
        this.objectId = objectId;
    }


    public final KeyType getKeyType() {
        return this.keyType;
    }

    public final void setKeyType(KeyType keyType) {
        this.keyType = keyType;
    }


    public final String getKey() {
        return this.key;
    }

    public final void setKey(String key) {
        this.key = key;
    }


    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }


    public final Long getTimestamp() {
        return this.updateClock;
    }

    public final void setTimestamp(Long updateClock) {
        this.updateClock = updateClock;
    }


    /**
     * Entries count as equal when key, objectId and objectType match, so two entries for the same
     * key on the same object are equal even if their value, clock, key type or deletion date
     * differ.
     */
    @Override
    public boolean equals(Object _o) {
        if (this == _o) {
            return true;
        }
        if (_o == null || this.getClass() != _o.getClass()) {
            return false;
        }
        RemoteKeyedValueImpl that = (RemoteKeyedValueImpl) _o;
        // Precondition: key must be non-null on this instance, since it is dereferenced directly;
        // objectId may be null and then matches only another null.
        return (this.key.equals(that.key))
                && (this.objectId != null ? this.objectId.equals(that.objectId) : that.objectId == null)
                && (this.objectType == that.objectType);
    }

    @Override
    public int hashCode() {
        // Precondition: objectType and key must be non-null. A null objectId adds 0, and the
        // fields match those in equals, so equal entries get equal hashes.
        int result = objectType.hashCode();
        result = 31 * result + (objectId != null ? objectId.hashCode() : 0);
        result = 31 * result + key.hashCode();
        return result;
    }


    public enum ObjectType {

        STREAM("stream"),
        EVENT("event");

        private final String value;

        ObjectType(String _value) {
            this.value = _value;
        }

        public final String getValue() {
            return this.value;
        }

        /**
         * Case-sensitive linear search over the constants: "event" gives EVENT, while "Event", any
         * other string or null gives null.
         */
        public static ObjectType fromValue(String _value) {
            for (ObjectType v : values()) {
                if (v.value.equals(_value)) {
                    return v;
                }
            }
            return null;
        }
    }


    public enum KeyType {

        TRANSIENT(0),
        SYNCABLE_METADATA(1),
        SYNCABLE_CONFIGURATION(2);

        private final int value;

        KeyType(int _value) {
            this.value = _value;
        }

        public final int getValue() {
            return this.value;
        }

        /**
         * Matches the numeric code, e.g. 2 gives SYNCABLE_CONFIGURATION; any code outside 0 to 2
         * gives null.
         */
        public static KeyType fromValue(int _value) {
            for (KeyType v : values()) {
                if (v.value == _value) {
                    return v;
                }
            }
            return null;
        }
    }


    /**
     * A null iterable yields an empty map. Entries are added in iteration order, using each key as
     * the key path, and objectType, objectId and keyType are not consulted.
     */
    public static MetadataUtils.MetadataKeyPathMap buildKeyPathMap(Iterable<RemoteKeyedValueImpl> _it) {
        MetadataUtils.MetadataKeyPathMap map = new MetadataUtils.MetadataKeyPathMap();
        if (_it != null) {
            for (RemoteKeyedValueImpl keyedValue : _it) {
                map.putKeyPath(keyedValue.key,
                        new MetadataUtils.MetadataString(keyedValue.value, keyedValue.updateClock));
            }
        }
        return map;
    }
}
