/*
 * Holds one notification from the server: message, links, image, icon, color, time, favourite
 * flag, and the alert and category it belongs to. It is built from a server map or a Parcel. Event
 * carries it as a payload and, in its cursor constructor, reads it back from a serialized blob.
 * The public key constants name the map entries the constructor reads, and PARAMS gathers all
 * twelve. Writing to and reading from a Parcel share one fixed field order.
 */
package com.callalin.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Class for abstracting an Hooks notification
 */
public class Notification extends Entity implements Serializable {

    public static final String MESSAGE = "message";
    public static final String URL = "url";
    public static final String LINK = "link";
    public static final String IMAGE_URL = "image_url";
    public static final String COLOR = "color";
    public static final String ICON = "icon";
    public static final String CREATED_AT = "created_at";
    public static final String FAVOURITED = "favorited";
    public static final String ALERT_IDENTIFIER = "alert_id";
    public static final String ALERT_TEXT = "alert_text";
    public static final String CATEGORY_IDENTIFIER = "category_id";
    public static final String CATEGORY_TEXT = "category_text";

    /**
     * This is a fixed-size list from Arrays.asList holding every key constant above. Its order
     * differs from the field order, with ICON before COLOR.
     */
    public static final List<String> PARAMS = Arrays.asList(MESSAGE, URL, LINK, IMAGE_URL, ICON, COLOR, CREATED_AT, FAVOURITED, CATEGORY_IDENTIFIER,CATEGORY_TEXT, ALERT_IDENTIFIER, ALERT_TEXT);

    private String mMessage;
    private String mUrl;
    private String mLink;
    private String mImageUrl;
    private String mIcon;
    private String mColor;
    private Date mCreatedAt;
    private Boolean mIsFavourited;
    private String mAlertIdentifier;
    private String mAlertText;
    private String mCategoryIdentifier;
    private String mCategoryText;

    /**
     * message, favorited and alert_text must be present as strings because their values are
     * dereferenced. Any other missing key just gives a null field.
     */
    public Notification(Map<String, Object> entityMap) {
        super(entityMap);
        // '#' characters are stripped from the message and the alert text.
        mMessage = ((String)entityMap.get(MESSAGE)).replace("#","");
        mUrl = (String)entityMap.get(URL);
        mLink = (String)entityMap.get(LINK);
        mImageUrl = (String)entityMap.get(IMAGE_URL);
        mIcon = (String)entityMap.get(ICON);
        mColor = (String)entityMap.get(COLOR);
        // created_at is in seconds and is scaled to milliseconds. Any failure, such as a missing
        // or non-numeric value, falls back to the current time instead of aborting construction.
        try{
            mCreatedAt = new Date(1000 * Long.parseLong((String)entityMap.get(CREATED_AT)));
        } catch (Exception e){
            mCreatedAt = new Date();
        }
        // Only the exact string "1" counts as favourited; "0", "true" or an empty string all give
        // false.
        mIsFavourited = ((String)entityMap.get(FAVOURITED)).equals("1");
        mAlertIdentifier = (String)entityMap.get(ALERT_IDENTIFIER);
        mAlertText = ((String)entityMap.get(ALERT_TEXT)).replace("#","");
        mCategoryIdentifier = (String)entityMap.get(CATEGORY_IDENTIFIER);
        mCategoryText = (String)entityMap.get(CATEGORY_TEXT);
    }

    private Notification(Parcel parcel) {
        super(parcel);
        readFromParcel(parcel);
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getLink() { return mLink; }

    public String getImageUrl() { return mImageUrl; }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getIcon() {
        return mIcon;
    }


    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public Boolean getIsFavourited() {
        return mIsFavourited;
    }

    public void setIsFavourited(Boolean isFavourited) {
        mIsFavourited = isFavourited;
    }

    public String getAlertIdentifier() {
        return mAlertIdentifier;
    }

    public void setAlertIdentifier(String alertIdentifier) {
        mAlertIdentifier = alertIdentifier;
    }

    public String getAlertText() {
        return mAlertText;
    }

    public void setAlertText(String alertText) {
        mAlertText = alertText;
    }

    public String getCategoryIdentifier() {
        return mCategoryIdentifier;
    }

    public void setCategoryIdentifier(String categoryIdentifier) {
        mCategoryIdentifier = categoryIdentifier;
    }

    public String getCategoryText() {
        return mCategoryText;
    }

    public void setCategoryText(String categoryText) {
        mCategoryText = categoryText;
    }

    @Override
    public String toString() {
        return "<Notification: " +
                "identifier = " + getIdentifier() + ", " +
                "message = " + mMessage + "," +
                "url = " + mUrl + "," +
                "link = " + mLink + "," +
                "imageUrl = " + mImageUrl + "," +
                "color = " + mColor + "," +
                "icon = " + mIcon + "," +
                "createdAt = " + mCreatedAt + "," +
                "isFavourited = " + mIsFavourited + "," +
                "alertIdentifier = " + mAlertIdentifier + "," +
                "alertText = " + mAlertText + "," +
                "categoryIdentifier = " + mCategoryIdentifier + "," +
                "categoryText = " + mCategoryText + "," +
                ">";
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel: Entity fields, message, url, link, image url, then
        // color before icon, creation millis, favourite flag as 1 or 0, and the alert and category
        // fields. mCreatedAt and mIsFavourited must be non-null.
        super.writeToParcel(dest, flags);
        dest.writeString(mMessage);
        dest.writeString(mUrl);
        dest.writeString(mLink);
        dest.writeString(mImageUrl);

        dest.writeString(mColor);
        dest.writeString(mIcon);
        dest.writeLong(mCreatedAt.getTime());
        dest.writeInt(mIsFavourited ? 1 : 0);
        dest.writeString(mAlertIdentifier);
        dest.writeString(mAlertText);
        dest.writeString(mCategoryIdentifier);
        dest.writeString(mCategoryText);
    }

    private void readFromParcel(Parcel parcel) {

        mMessage = parcel.readString();
        mUrl = parcel.readString();
        mLink = parcel.readString();
        mImageUrl = parcel.readString();

        mColor = parcel.readString();
        mIcon = parcel.readString();
        mCreatedAt = new Date(parcel.readLong());
        // Any non-zero int reads as favourited, which matches the 1 or 0 that writeToParcel
        // writes.
        mIsFavourited = parcel.readInt() != 0;
        mAlertIdentifier = parcel.readString();
        mAlertText = parcel.readString();
        mCategoryIdentifier = parcel.readString();
        mCategoryText = parcel.readString();
    }

}
