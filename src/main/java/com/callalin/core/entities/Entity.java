package com.callalin.core.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Map;

/** Hook entity representation. This class is use to represent an object as an entity. */
public class Entity implements Serializable, Parcelable {
    /******
     * JSON constants
     ******/
    private static final String ENTITY_IDENTIFIER = "id";

    /**********************
     * Private attributes *
     **********************/
    private String mIdentifier;

    /**
     * Default constructor. Build an entity from its dictionary representation.
     *
     * @param dictionary
     *      a dictionary representation of the entity
     */
    public Entity(final Map<String, Object> dictionary) {
        // A missing "id" leaves the identifier null, and a non-String value throws
        // ClassCastException.
        mIdentifier = (String)dictionary.get(ENTITY_IDENTIFIER);
    }
    /**
     * Leaves the identifier null until setIdentifier is called.
     */
    public Entity() {}
    protected Entity(final Cursor cursor) {
        mIdentifier = cursor.getString(cursor.getColumnIndex("identifier"));
    }
    /**
     * Subclass parcel constructors call this first, so the identifier is always the first value
     * read.
     */
    protected Entity(Parcel parcel) {
        mIdentifier = parcel.readString();
    }

    /**
     * Define the entity identifier.
     *
     * @param anIdentifier
     *      the entity identifier
     */
    public void setIdentifier(String anIdentifier) {
        mIdentifier = anIdentifier;
    }

    /**
     * Get the entity identifier.
     *
     * @return
     *      the entity identifier
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    // Parcelable implementation
    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Subclasses call this before writing their own fields, which keeps the identifier first
        // in the parcel.
        parcel.writeString(mIdentifier); // Write the entity identifier
    }
}
