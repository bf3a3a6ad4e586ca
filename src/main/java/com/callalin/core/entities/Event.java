/*
 * Models one feed entry that wraps either a received Notification or a created Alert, chosen by a
 * type string. It can be built from a server map, a database cursor row or a Parcel, and it is
 * written out through writeToParcel. Only the map path derives the event identifier, from the
 * wrapped entity. mType decides which of mNotification or mAlert is filled and which stays null,
 * and getAlertIdentifier and both parcel methods switch on it.
 */
package com.callalin.core.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.callalin.core.util.IOUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import timber.log.Timber;

/**
 * Class for abstracting an Hooks event.
 * An event wraps either a received Notification or a created Alert.
 */
public class Event extends Entity implements Serializable {

    public enum Type {UNKNOWN, NOTIFICATION_RECEIVED, ALERT_CREATED}

    private static final String TYPE = "type";
    private static final String DATA = "data";
    private static final String TIMESTAMP = "timestamp";
    private static final String NOTIFICATION_KEY = "notification";
    private static final String ALERT_KEY = "alert";
    /**
     * These are the two server type strings the map constructor recognises; any other string
     * yields UNKNOWN, which has no payload.
     */
    private static final String NOTIFICATION_RECEIVED_EVENT_TYPE = "notification_received";
    private static final String ALERT_CREATED_EVENT_TYPE = "user_created_alert";

    private Type mType;
    private Alert mAlert;
    private Notification mNotification;
    private Date mCreatedAt;
    private Boolean mUnseen;

    public Event(Map<String, Object> entityMap) {
        this(entityMap, false);
    }

    /**
     * The map must hold strings under timestamp and type, because both are cast and dereferenced
     * without a null check; data is read only for the two known types.
     */
    public Event(Map<String, Object> entityMap, boolean unseen) {

        mUnseen = unseen;

        // The timestamp string is divided by 10000 to get milliseconds, so "20000000" becomes 2000
        // ms after the epoch; integer division drops the remainder.
        mCreatedAt = new Date(Long.parseLong((String)entityMap.get(TIMESTAMP)) / 10000);

        Map<String, Object> data = (Map<String, Object>)entityMap.get(DATA);

        String type = (String)entityMap.get(TYPE);

        if(type.equals(NOTIFICATION_RECEIVED_EVENT_TYPE)) {
            mType = Type.NOTIFICATION_RECEIVED;
            mNotification = new Notification((Map<String, Object>)data.get(NOTIFICATION_KEY));
            // The suffixes keep a notification event and an alert event apart even when the
            // wrapped entities share an identifier: notification 42 gives 42.0, and alert 42 gives
            // 42.1.
            setIdentifier(mNotification.getIdentifier() + ".0");
        } else if(type.equals(ALERT_CREATED_EVENT_TYPE)) {
            mType = Type.ALERT_CREATED;
            mAlert = new Alert((Map<String, Object>)data.get(ALERT_KEY));
            setIdentifier(mAlert.getIdentifier() + ".1");
        } else {
            // Unknown events get no identifier here and no payload.
            mType = Type.UNKNOWN;
        }
    }

    /**
     * In the stored row, type holds the enum name, unseen is an int where any positive value means
     * true, createdAt is in milliseconds, and data is a serialized payload blob.
     */
    public Event(Cursor cursor) {
        super(cursor);
        // Type.valueOf throws IllegalArgumentException for a stored name that is not one of the
        // three constants.
        mType = Type.valueOf(cursor.getString(cursor.getColumnIndex("type")));
        mUnseen = cursor.getInt(cursor.getColumnIndex("unseen")) > 0;
        mCreatedAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));
        // A payload that fails to deserialize is logged and left null rather than aborting the
        // row; UNKNOWN rows never read the data column.
        if(mType == Type.NOTIFICATION_RECEIVED) try {
            mNotification = (Notification)IOUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("data")));
        } catch (Exception e) {
            Timber.e(e, "Event(cursor) constructor fails for type NOTIFICATION_RECEIVED");
        } else if(mType == Type.ALERT_CREATED) try {
            mAlert = (Alert)IOUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("data")));
        } catch (Exception e) {
            Timber.e(e, "Event(cursor) constructor fails for type ALERT_CREATED");
        }
    }

    private Event(Parcel parcel) {
        super(parcel);
        readFromParcel(parcel);
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public void setUnseen(Boolean unseen) { mUnseen = unseen; }

    public Boolean getUnseen() {
        return mUnseen;
    }

    public Alert getAlert() {
        return mAlert;
    }

    public void setAlert(Alert alert) {
        mAlert = alert;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public void setNotification(Notification notification) {
        mNotification = notification;
    }

    /**
     * For a received notification this is the alert that produced it, and for a created alert it
     * is that alert's own identifier. It is null for UNKNOWN or a missing payload.
     */
    public String getAlertIdentifier() {
        switch(mType){
            case NOTIFICATION_RECEIVED:
                return (mNotification != null) ? mNotification.getAlertIdentifier() : null;
            case ALERT_CREATED:
                return (mAlert != null) ? mAlert.getIdentifier() : null;
            default: return null;
        }
    }

    @Override
    public String toString() {
        return "<Event: " +
                "identifier = " + getIdentifier() + ", " +
                "type = " + mType + "," +
                "unseen = " + mUnseen + "," +
                "createdAt = " + mCreatedAt + "," +
                "alert = " + mAlert + "," +
                "notification = " + mNotification + ">";
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel: Entity fields, type name, creation millis,
        // unseen flag, then the payload. mCreatedAt and mUnseen must be non-null, or getTime and
        // unboxing throw.
        super.writeToParcel(dest, flags);
        dest.writeString(mType.toString());
        dest.writeLong(mCreatedAt.getTime());
        dest.writeInt(mUnseen ? 1 : 0);
        // UNKNOWN writes no payload, and readFromParcel reads none for it, so the stream stays
        // aligned.
        switch(mType){
            case NOTIFICATION_RECEIVED:
                dest.writeParcelable(mNotification, flags); break;
            case ALERT_CREATED:
                dest.writeParcelable(mAlert, flags); break;
        }

    }

    private void readFromParcel(Parcel parcel) {

        mType = Type.valueOf(parcel.readString());
        mCreatedAt = new Date(parcel.readLong());
        mUnseen = parcel.readInt() > 0;
        switch(mType){
            case NOTIFICATION_RECEIVED:
                mNotification = parcel.readParcelable(Notification.class.getClassLoader());
                break;
            case ALERT_CREATED:
                mAlert = parcel.readParcelable(Alert.class.getClassLoader());
                break;
        }
    }

}
