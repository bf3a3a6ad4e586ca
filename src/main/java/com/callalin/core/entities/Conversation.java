package com.callalin.core.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.callalin.core.util.IOUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/** Hook's conversation entity class. This class maps a JSON value to an entity. */
public class Conversation extends Entity implements Serializable {
    /******
     * JSON constants
     ******/
    public static final String IMAGE_URL = "conversation_image_url",
                           NAME = "conversation_name",
                              RELATED_ALERTS = "related_alerts";
	
    /**********************
     * Private attributes *
     **********************/
    private String mImageUrl, mName;
    private List<String> mRelatedAlerts;

    /**
     * Default constructor. Build a conversation from its
     * dictionary representation.
     *
     * @param dictionary
     *      a dictionary representation of the entity
     */
    @SuppressWarnings("unchecked")
    public Conversation(final Map<String, Object> dictionary) {
        super(dictionary);
        // Missing keys leave these fields null.
        mImageUrl = (String)dictionary.get(IMAGE_URL);
        mName = (String)dictionary.get(NAME);
        // An unchecked cast: the element types are not verified until the entries are used.
        mRelatedAlerts = (List<String>)dictionary.get(RELATED_ALERTS);
	}

    @SuppressWarnings("unchecked")
    public Conversation(final Cursor cursor) {
        super(cursor);
        mImageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        // A failed or unreadable blob yields an empty list, so this path never leaves
        // mRelatedAlerts null.
        try { mRelatedAlerts = (List<String>)IOUtils.deserialize(
                        cursor.getBlob(cursor.getColumnIndex("related_alerts"))); }
        catch(Exception exception) {
            mRelatedAlerts = new ArrayList<String>();
            Timber.e(exception, "Conversation(cursor) constructor fails");
        }
    }

    /**
     * The identifier is read by super first, then the fields in writeToParcel order.
     */
    private Conversation(Parcel parcel) {
        super(parcel);
        readFromParcel(parcel);
    }

	/**
	 * Get the image URL associated to this conversation.
	 *
	 * @return
	 *      the image URL associated to this conversation
	 */
	public String getImageUrl() { return mImageUrl; }

	/**
	 * Set the image URL associated to this conversation.
	 *
	 * @param anImageUrl
	 *      the image URL associated to this conversation
	 */
	public void setImageUrl(String anImageUrl) { mImageUrl = anImageUrl; }

	/**
	 * Get the name of this conversation.
	 *
	 * @return
	 *      the name of this conversation
	 */
	public String getName() { return mName; }

	/**
	 * Set the name of this conversation.
	 *
	 * @param aName
	 *      the name of this conversation
	 */
	public void setName(String aName) { mName = aName; }

	/**
	 * Get the related alerts identifier to this conversation.
	 *
	 * @return
	 *      the related alerts identifier to this conversation
	 */
	public List<String> getRelatedAlerts() { return mRelatedAlerts; }

	/**
	 * Set the related alerts identifier to this conversation.
	 *
	 * @param relatedAlerts
	 *      the related alerts identifier to this conversation
	 */
	public void setRelatedAlerts(List<String> relatedAlerts) { mRelatedAlerts = relatedAlerts; }
	
	/* Entity overriden methods */
	@Override
    public String toString() {
		return "<Conversation: identifier = " + getIdentifier() + ", name = "
				+ mName + "," + "imageUrl = " + mImageUrl + ","
                + "relatedAlerts = " + mRelatedAlerts
                + ">";
	}

    // Parcelable implementation
    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order must match readFromParcel. The list goes last as a length-prefixed byte array; a
        // serialize failure writes neither and is only logged.
        super.writeToParcel(parcel, flags);
        parcel.writeString(mImageUrl); // Write the conversation image URL
        parcel.writeString(mName); // Write the conversation name
        try {
            byte[] relatedAlertsByteArray = IOUtils.serialize(mRelatedAlerts);
            parcel.writeInt(relatedAlertsByteArray.length);
            parcel.writeByteArray(relatedAlertsByteArray);
        } catch(Exception exception) {
            Timber.e(exception, "writeToParcel conversation fails");
        }
    }
    @SuppressWarnings("unchecked")
    private void readFromParcel(Parcel parcel) {
        mImageUrl = parcel.readString(); // Read the image URL
        mName = parcel.readString(); // Read the name
        try {
            // The length read here sizes the array; readByteArray requires it to equal the written
            // length.
            byte[] relatedAlertSchemeByteArray = new byte[parcel.readInt()];
            parcel.readByteArray(relatedAlertSchemeByteArray);
            mRelatedAlerts = (List<String>)IOUtils
                            .deserialize(relatedAlertSchemeByteArray);
        } catch(Exception exception) {
            Timber.e(exception, "readFromParcel conversation fails");
        }
    }

    /**
     * Android looks up this field by name; it must stay public static and named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Conversation createFromParcel(Parcel parcel) { return new Conversation(parcel); }
        @Override
        public Conversation[] newArray(int size) { return new Conversation[size]; }
    };
}
