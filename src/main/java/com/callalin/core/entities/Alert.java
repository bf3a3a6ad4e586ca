package com.callalin.core.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.callalin.core.util.IOUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/** Hook's alert entity class. This class maps a JSON value to an entity. */
public class Alert extends Entity implements Serializable {
    /*****************************
     * Constants and identifiers *
     *****************************/
    public static final String DISPLAY_ALERT_KEY = "display_alert",
                        PLAY_SOUND_KEY = "sound";

    /*****************************
     * JSON constants definition *
     *****************************/
    private static final String ALERT_URL = "alert_link",
                        ALERT_URL_TEXT = "alert_link_text",
                        PARAMETERS = "alert_params",
                        COLOR = "color",
                        ICON = "icon",
                        CREATED_AT = "created_at",
                        NOTIFICATIONS_COUNT = "count_notifications",
                        NOTIFICATION_SCHEME = "notification_scheme",
                        HOOK_IDENTIFIER = "hook_id",
                        CATEGORY_IDENTIFIER = "category_id",
                        CATEGORY_TEXT = "category_text",
                        TITLE = "alert_text",
                        NAME = "name";

    /**********************
     * Private attributes *
     **********************/
    private String mTitle, mColor, mIcon, mAlertUrl, mAlertUrlText,
                    mHookIdentifier, mCategoryIdentifier, mCategoryText;
    private Date mCreatedAt;
    /**
     * May stay null: the JSON path leaves them null when the keys are absent, and a failed
     * deserialize leaves them null too.
     */
    private Map<String, Object> mParameters, mNotificationScheme;
    private Integer mNotificationsCount;

    /**
     * Default constructor. Build an Hook alert from its
     * dictionary representation.
     *
     * @param dictionary
     *      a dictionary representation of the entity
     */
    @SuppressWarnings("unchecked")
    public Alert(final Map<String, Object> dictionary) {
        // Entity reads the "id" key, which must be a String.
        super(dictionary);

        // Takes "alert_text", falling back to "name". If both are missing, the replace below
        // throws NullPointerException. Every "#" is removed, e.g. "#Mom on exit" becomes "Mom on
        // exit".
        String title = (String)dictionary.get(TITLE);
        if (title == null) title = (String)dictionary.get(NAME);
        mTitle = title.replace("#", "");
        // The cast is to HashMap, so a non-null value of another Map type throws
        // ClassCastException.
        mParameters = (HashMap<String, Object>)dictionary.get(PARAMETERS);

        // The count arrives as a String. A missing count gives 0, and non-numeric text throws
        // NumberFormatException out of the constructor.
        String notificationsCount = (String)dictionary.get(NOTIFICATIONS_COUNT);
        if (notificationsCount != null)
            mNotificationsCount = new Integer(Integer.parseInt(notificationsCount));
        else mNotificationsCount = 0;

        mColor = (String)dictionary.get(COLOR);
        mIcon = (String)dictionary.get(ICON);
        mHookIdentifier = (String)dictionary.get(HOOK_IDENTIFIER);
        mCategoryIdentifier = (String)dictionary.get(CATEGORY_IDENTIFIER);
        mCategoryText = (String)dictionary.get(CATEGORY_TEXT);

        String createdAt = (String)dictionary.get(CREATED_AT);
        // created_at is in epoch seconds and Date takes milliseconds, e.g. "1500000000" gives
        // 1500000000000. A missing value also lands in the catch, since parseLong(null) throws
        // NumberFormatException, and falls back to the current time.
        try { mCreatedAt = new Date(Long.parseLong(createdAt) * 1000); }
        catch(NumberFormatException exception) {
            mCreatedAt = new Date();
            Timber.w("Failed to parse the date \"" + createdAt + "\" for " + "\"" + title +
                            "\" (" + mHookIdentifier + ")");
        }

        mAlertUrl = (String)dictionary.get(ALERT_URL);
        mAlertUrlText = (String)dictionary.get(ALERT_URL_TEXT);

        mNotificationScheme = (Map<String, Object>)dictionary.get(NOTIFICATION_SCHEME);
    }

    /**
     * Database columns use their own names. createdAt is stored in milliseconds here, so there is
     * no ×1000.
     */
    @SuppressWarnings("unchecked")
    public Alert(final Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        try { mParameters = (Map<String, Object>)IOUtils.deserialize(
                        cursor.getBlob(cursor.getColumnIndex("parameters"))); }
        catch(Exception exception) {
            Timber.e(exception, "Alert(cursor) constructor fails");
        }
        // Flags are stored as integers; any value above 0 counts as true.
        boolean playAlertSound = (cursor.getInt(cursor.getColumnIndex("playAlertSound")) > 0),
                displayAlert = (cursor.getInt(cursor.getColumnIndex("displayAlert")) > 0);
        mNotificationScheme = new HashMap<String, Object>();
        // These literals equal DISPLAY_ALERT_KEY and PLAY_SOUND_KEY, so both construction paths
        // expose the same keys.
        mNotificationScheme.put("display_alert", displayAlert);
        mNotificationScheme.put("sound", playAlertSound);
        mNotificationsCount = cursor.getInt(cursor.getColumnIndex("notificationsCount"));
        mColor = cursor.getString(cursor.getColumnIndex("color"));
        mIcon = cursor.getString(cursor.getColumnIndex("icon"));
        mCreatedAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));
        mAlertUrl = cursor.getString(cursor.getColumnIndex("alertLink"));
        mAlertUrlText = cursor.getString(cursor.getColumnIndex("alertLinkText"));
        mHookIdentifier = cursor.getString(cursor.getColumnIndex("hookIdentifier"));
        mCategoryIdentifier = cursor.getString(cursor.getColumnIndex("categoryIdentifier"));
        mCategoryText = cursor.getString(cursor.getColumnIndex("categoryText"));
    }

    /**
     * super reads the identifier first; the rest must then be read in exactly the order
     * writeToParcel wrote it.
     */
    private Alert(Parcel parcel) {
        super(parcel);
        readFromParcel(parcel);
    }

    /**
     * Get the title of the alert.
     *
     * @return
     *      the title of the alert (ex: Mom on exit)
     */
    public String getTitle() { return mTitle; }

    /**
     * Set the title of the alert. 
     *
     * @param aTitle
     *      the title of the alert (ex: Mom on exit)
     */
    public void setTitle(String aTitle) { mTitle = aTitle; }

    /**
     * Get the parameters of the hook associated to the alert (these
     * are unparsed).
     *
     * @return
     *      the parameters of the associated hook
     */
    public Map<String, Object> getParameters() { return mParameters; }

    /**
     * Set the parameters of the hook associated to the alert (these
     * are unparsed)
     *
     * @param aParameters
     *      the parameters of the associated hook
     */
    public void setParameters(Map<String, Object> aParameters) { mParameters = aParameters; }

    /**
     * Get the number of notifications for this alert.
     *
     * @return
     *      the number of notifications for this alert
     */
    public Integer getNotificationsCount() { return mNotificationsCount; }

    /**
     * Set the number of notifications for this alert.
     *
     * @param aCount
     *      the number of notifications for this alert
     */
    public void setNotificationsCount(Integer aCount) { mNotificationsCount = aCount; }

    /**
     * Get the color of this alert (hex representation).
     *
     * @return
     *      the color of this alert (hex representation).
     */
    public String getColor() { return mColor; }

    /**
     * Set the color of this alert (hex representation).
     *
     * @param aColor
     *      the color of this alert (hex representation).
     */
    public void setColor(String aColor) { mColor = aColor; }

    /**
     * Get the icon of this alert (icon name).
     *
     * @return
     *      the icon of this alert (icon name)
     */
    public String getIcon() { return mIcon; }

    /**
     * Set the icon of this alert (icon name).
     *
     * @param anIcon
     *      the icon of this alert (icon name)
     */
    public void setIcon(String anIcon) { mIcon = anIcon; }

    /**
     * Get the date when this alert was added.
     *
     * @return
     *      the date when this alert was added
     */
    public Date getCreatedAt() { return mCreatedAt; }

    /**
     * Set the date when this alert was added.
     *
     * @param aCreatedAt
     *      the date when this alert was added
     */
    public void setCreatedAt(Date aCreatedAt) { mCreatedAt = aCreatedAt; }

    /**
     * Get the external URL to open for this alert.
     *
     * @return
     *      the external URL to open for this alert
     */
    public String getAlertUrl() { return mAlertUrl; }

    /**
     * Set the external URL to open for this alert.
     *
     * @param anAlertUrl
     *      the external URL to open for this alert
     */
    public void setAlertUrl(String anAlertUrl) { mAlertUrl = anAlertUrl; }

    /**
     * Get the external URL text to use for this alert.
     *
     * @return
     *      the external URL text to use for this alert
     */
    public String getAlertUrlText() { return mAlertUrlText; }

    /**
     * Set the external URL text to use for this alert.
     *
     * @param anAlertUrlText
     *      the external URL text to use for this alert
     */
    public void setAlertUrlText(String anAlertUrlText) { mAlertUrlText = anAlertUrlText; }

    /**
     * Get the notifications scheme associated to this alert (these
     * are unparsed).
     *
     * @return
     *      the notifications scheme associated to this alert
     */
    public Map<String, Object> getNotificationScheme() { return mNotificationScheme; }

    /**
     * Set the notifications scheme associated to this alert (these
     * are unparsed).
     *
     * @param aScheme
     *      the notifications scheme associated to this alert
     */
    public void setNotificationScheme(Map<String, Object> aScheme) { mNotificationScheme = aScheme; }

    /**
     * Get the hook identifier of this alert.
     *
     * @return
     *      the hook identifier of this alert
     */
    public String getHookIdentifier() { return mHookIdentifier; }

    /**
     * Set the hook identifier of this alert.
     *
     * @param aHookIdentifier
     *      the hook identifier of this alert
     */
    public void setHookIdentifier(String aHookIdentifier) { mHookIdentifier = aHookIdentifier; }

    /**
     * Get the category identifier of this alert.
     *
     * @return
     *      the category identifier of this alert
     */
    public String getCategoryIdentifier() { return mCategoryIdentifier; }

    /**
     * Set the category identifier of this alert.
     *
     * @param aCategory
     *      the category identifier of this alert
     */
    public void setCategoryIdentifier(String aCategory) { mCategoryIdentifier = aCategory; }

    /**
     * Get the category text of this alert (readable text associated
     * to the category identifier).
     *
     * @return
     *      the category text of this alert
     */
    public String getCategoryText() { return mCategoryText; }

    /**
     * Set the category text of this alert (readable text associated
     * to the category identifier).
     *
     * @param aCategoryText
     *      the category text of this alert
     */
    public void setCategoryText(String aCategoryText) { mCategoryText = aCategoryText; }

    /* Entity overriden methods */
    @Override
    public String toString() {
        return "<Alert: identifier = " + getIdentifier() + ", title = "
                    + mTitle + "," + "parameters = " + mParameters + ","
                    + "notificationCount = " + mNotificationsCount + ","
                    + "color = " + mColor + "," + "icon = " + mIcon + ","
                    + "createdAt = " + mCreatedAt + "," + "alertUrl = "
                    + mAlertUrl + "," + "alertUrlText = " + mAlertUrlText + ","
                    + "notificationScheme = " + mNotificationScheme + ","
                    + "hookIdentifier = " + mHookIdentifier + ","
                    + "categoryIdentifier = " + mCategoryIdentifier + "," +
                    "categoryText = " + mCategoryText + "," + ">";
    }

    // Parcelable implementation
    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here must mirror readFromParcel one for one; adding a field means changing
        // both in the same position.
        super.writeToParcel(parcel, flags);
        parcel.writeString(mTitle); // Write the alert title
        parcel.writeInt(mNotificationsCount); // Write the notifications count
        parcel.writeString(mColor); // Write the color of the alert
        parcel.writeString(mIcon); // Write the alert icon
        parcel.writeLong(mCreatedAt.getTime()); // Write the created at date
        parcel.writeString(mAlertUrl); // Write the alert URL
        parcel.writeString(mAlertUrlText); // Write the alert URL text
        parcel.writeString(mHookIdentifier); // Write the hook identifier
        parcel.writeString(mCategoryIdentifier); // Write the category identifier
        parcel.writeString(mCategoryText); // Write the category text
        // Each map is written as a length followed by its bytes, and the reader sizes its array
        // from that length. If serializing parameters throws, nothing after it is written; the
        // error is only logged.
        try {
            byte[] parametersByteArray = IOUtils.serialize(mParameters);
            parcel.writeInt(parametersByteArray.length);
            parcel.writeByteArray(parametersByteArray);

            byte[] notificationSchemeByteArray = IOUtils.serialize(mNotificationScheme);
            parcel.writeInt(notificationSchemeByteArray.length);
            parcel.writeByteArray(notificationSchemeByteArray);
        } catch(Exception exception) {
            Timber.e(exception, "writeToParcel alert fails");
        }
    }
    @SuppressWarnings("unchecked")
    private void readFromParcel(Parcel parcel) {
        mTitle = parcel.readString(); // Read the alert title
        mNotificationsCount = parcel.readInt(); // Read the notification count
        mColor = parcel.readString(); // Read the alert color
        mIcon = parcel.readString(); // Read the alert icon
        mCreatedAt = new Date(parcel.readLong()); // Read the created at date
        mAlertUrl = parcel.readString(); // Read the alert URL
        mAlertUrlText = parcel.readString(); // Read the alert URL text
        mHookIdentifier = parcel.readString(); // Read the hook identifier
        mCategoryIdentifier = parcel.readString(); // Read the category identifier
        mCategoryText = parcel.readString(); // Read the category text
        try {
            // Parcel.readByteArray throws when the array length differs from the written one, so
            // this int must be the one written just before the bytes.
            byte[] parametersByteArray = new byte[parcel.readInt()];
            parcel.readByteArray(parametersByteArray);
            mParameters = (Map<String, Object>)IOUtils.deserialize(parametersByteArray);

            byte[] notificationSchemeByteArray = new byte[parcel.readInt()];
            parcel.readByteArray(notificationSchemeByteArray);
            mNotificationScheme = (Map<String, Object>)IOUtils.deserialize(notificationSchemeByteArray);
        } catch(Exception exception) {
            Timber.e(exception, "readFromParcel alert fails");
        }
    }

    /**
     * Android looks up this field by name to recreate the object; it must stay public static and
     * named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Alert createFromParcel(Parcel parcel) { return new Alert(parcel); }
        @Override
        public Alert[] newArray(int size) { return new Alert[size]; }
    };
}
