package com.callalin.core.entities;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Map;

/** Hook's category entity class. This class maps a JSON value to an entity. */
public class Category extends Entity implements Serializable {
    /******
     * JSON constants
     ******/
    public static final String TITLE = "title";

    /**********************
     * Private attributes *
     **********************/
    private String mTitle;

    /**
     * Default constructor. Build a category from its dictionary representation.
     *
     * @param dictionary
     *      a dictionary representation of the entity
     */
    public Category(final Map<String, Object> dictionary) {
        super(dictionary);
        // A title that is not a String throws ClassCastException. A missing title leaves it null.
        mTitle = (String)dictionary.get(TITLE);
    }

    public Category(final Cursor cursor) {
        super(cursor);
        // Reads the cursor's current row without moving it. The cursor must include a "title"
        // column.
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
    }

    /**
     * Get the category title.
     *
     * @return
     *      the category title
     */
    public String getTitle() { return mTitle; }
}
