/*
 * Holds one hook definition: title, icon name, color, relevance, creation time, category and a
 * form kept as a nested map. It is filled from a server map, a database cursor row or a Parcel.
 * The form is the only non-scalar field. The cursor and parcel paths carry it as bytes through
 * IOUtils and only log when that conversion throws. writeToParcel and readFromParcel must keep the
 * same field order.
 */
package com.callalin.core.entities;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.callalin.core.util.IOUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import timber.log.Timber;

/**
 * Class for abstracting an Hooks hook, with its form, icon, color and category.
 */
public class Hook extends Entity implements Serializable {

    private static final String TITLE = "hook_description";
    private static final String ICON = "icon";
    private static final String COLOR = "color";
    private static final String RELEVANCE = "relevance";
    private static final String CREATED_AT = "created_at";
    private static final String CATEGORY_IDENTIFIER = "category_id";
    private static final String CATEGORY_TEXT = "category_text";
    private static final String FORM = "form_json";

    private String mTitle;
    private String mIcon;
    private String mColor;
    private Map<String, Object> mForm;
    private Integer mRelevance;
    private Date mCreatedAt;
    private String mCategoryIdentifier;
    private String mCategoryText;

    /**
     * title, relevance and created_at must be present as strings, or the casts, replace and parse
     * calls throw.
     */
    public Hook(Map<String, Object> entityMap) {
        super(entityMap);
        // Every '#' is removed from the title, so "#Weather#" becomes "Weather".
        mTitle = ((String)entityMap.get(TITLE)).replace("#","");
        mForm = (Map<String, Object>)entityMap.get(FORM);
        mIcon = (String)entityMap.get(ICON);
        mColor = (String)entityMap.get(COLOR);
        mRelevance = new Integer(Integer.parseInt((String)entityMap.get(RELEVANCE)));
        // created_at is in seconds and is scaled to milliseconds, so "1500" becomes 1500000 ms;
        // the product is a long, which keeps large values from overflowing int.
        mCreatedAt = new Date(1000 * Long.parseLong((String)entityMap.get(CREATED_AT)));
        mCategoryIdentifier = (String)entityMap.get(CATEGORY_IDENTIFIER);
        mCategoryText = (String)entityMap.get(CATEGORY_TEXT);
    }

    public Hook(Cursor cursor) {
        super(cursor);
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        // If the form blob fails to deserialize, mForm stays null and the remaining columns are
        // still read.
        try{
            mForm = (Map<String, Object>) IOUtils.deserialize(cursor.getBlob(cursor.getColumnIndex("form")));
        } catch(Exception e){
            Timber.e(e, "Hook(cursor) constructor fails");
        }
        mIcon = cursor.getString(cursor.getColumnIndex("icon"));
        mColor = cursor.getString(cursor.getColumnIndex("color"));
        mRelevance = cursor.getInt(cursor.getColumnIndex("relevance"));
        mCreatedAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));
        mCategoryIdentifier = cursor.getString(cursor.getColumnIndex("categoryIdentifier"));
        mCategoryText = cursor.getString(cursor.getColumnIndex("categoryText"));
    }

    private Hook(Parcel parcel) {
        super(parcel);
        readFromParcel(parcel);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getIcon() {
        return mIcon;
    }
    /**
     * Maps the icon name to a string resource id. Hyphens become underscores because Android
     * resource names cannot contain them, so "arrow-left" is looked up as string arrow_left.
     * Resources.getIdentifier returns 0 when there is no such resource, and a null icon throws.
     */
    public int getIconAsStringId(Context context) {
        String packageName = context.getPackageName();
        String parseableIconName = getIcon().replace("-", "_");
        return context.getResources().getIdentifier(parseableIconName, "string", packageName);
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

    public Integer getRelevance() {
        return mRelevance;
    }

    public void setRelevance(Integer relevance) {
        mRelevance = relevance;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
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

    public Map<String, Object> getForm() {
        return mForm;
    }

    public void setForm(Map<String, Object> form) {
        mForm = form;
    }

    @Override
    public String toString() {
        return "<Hook: " +
                "identifier = " + getIdentifier() + ", " +
                "title = " + mTitle + "," +
                "icon = " + mIcon + "," +
                "color = " + mColor + "," +
                "relevance = " + mRelevance + "," +
                "createdAt = " + mCreatedAt + "," +
                "categoryIdentifier = " + mCategoryIdentifier + "," +
                "categoryText = " + mCategoryText + "," +
                "form = " + mForm + "," +
                ">";
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Hook createFromParcel(Parcel in) {
            return new Hook(in);
        }

        @Override
        public Hook[] newArray(int size) {
            return new Hook[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mTitle);
        dest.writeString(mIcon);
        dest.writeString(mColor);
        // mRelevance is unboxed here, so it must be non-null.
        dest.writeInt(mRelevance);
        dest.writeLong(mCreatedAt.getTime());
        dest.writeString(mCategoryIdentifier);
        dest.writeString(mCategoryText);
        try{
            // The form is written as its serialized length followed by the bytes, and
            // readFromParcel reads the length first to size its buffer. If serialization throws,
            // the error is only logged and nothing is written for the form.
            byte[] formByteArray = IOUtils.serialize(mForm);
            dest.writeInt(formByteArray.length);
            dest.writeByteArray(formByteArray);
        } catch(Exception e){
            Timber.e(e, "writeToParcel hook fails");
        }
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; Entity's fields have already been
     * consumed by the super constructor.
     */
    private void readFromParcel(Parcel parcel) {

        mTitle = parcel.readString();
        mIcon = parcel.readString();
        mColor = parcel.readString();
        mRelevance = parcel.readInt();
        mCreatedAt = new Date(parcel.readLong());
        mCategoryIdentifier = parcel.readString();
        mCategoryText = parcel.readString();
        try{
            // The buffer is sized from the length int written just before the bytes, so
            // readByteArray can fill it exactly; any failure leaves mForm null.
            byte[] formSchemeByteArray = new byte[parcel.readInt()];
            parcel.readByteArray(formSchemeByteArray);
            mForm = (Map<String, Object>)IOUtils.deserialize(formSchemeByteArray);
        } catch(Exception e){
            Timber.e(e, "readFromParcel hook fails");
        }

    }

}
