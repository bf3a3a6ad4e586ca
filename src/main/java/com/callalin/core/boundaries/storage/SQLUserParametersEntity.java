/*
 * Stores user parameters in a two-column table keyed by a text identifier, with each parameter's
 * value serialized into the value column. Insert and update share userParameterContentValues, only
 * insert adds the identifier, and entitiesFromCursor rebuilds UserParameter objects row by row.
 */
package com.callalin.core.boundaries.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callalin.core.entities.Entity;
import com.callalin.core.entities.UserParameter;
import com.callalin.core.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SQLUserParametersEntity extends SQLEntity {
    public SQLUserParametersEntity(SQLiteDatabase database) { super(database); }

    @Override
    public String getTableName() { return "UserParameters"; }

    @Override
    public void setupScheme() {
        // identifier is TEXT PRIMARY KEY, so the constraint refuses a second insert with the same
        // identifier; updateEntity is the path for changing an existing value.
        this.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + this.getTableName() + " (identifier TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    /**
     * Leaves the table unchanged for every version pair.
     */
    @Override
    public void upgradeScheme(int oldVersion, int newVersion) {
    }

    @Override
    public void insertEntity(Entity entity) throws Exception {
        UserParameter userParameter = (UserParameter)entity;
        ContentValues contentValues = userParameterContentValues(userParameter);
        contentValues.put("identifier", userParameter.getIdentifier());
        this.getDatabase().insert(this.getTableName(), null, contentValues);
    }

    @Override
    public void updateEntity(Entity entity) throws Exception {
        UserParameter userParameter = (UserParameter)entity;
        ContentValues contentValues = userParameterContentValues(userParameter);
        this.getDatabase().update(this.getTableName(), contentValues, "identifier = ?", new String[]{userParameter.getIdentifier()});
    }

    @Override
    public void deleteEntityWithIdentifier(String identifier) throws Exception {
        this.getDatabase().delete(this.getTableName(), "identifier = ?", new String[]{identifier});
    }

    @Override
    public List<Entity> entitiesFromCursor(Cursor cursor) {
        List<Entity> entities = new ArrayList<>();
        do {
            Entity entity = new UserParameter(cursor);
            entities.add(entity);
        } while (cursor.moveToNext());
        return entities;
    }

    /**
     * As in the hook mapping, a serialization error is thrown (after logging it), so the insert or
     * update fails instead of silently storing nothing.
     */
    private ContentValues userParameterContentValues(UserParameter userParameter) throws Exception {
        ContentValues contentValues = new ContentValues();

        try {
            // The value is serialized before storage, so the column holds its serialized form, not
            // the raw object.
            contentValues.put("value", IOUtils.serialize(userParameter.getValue()));
        } catch (Exception exception) {
            Timber.e(exception, "Failed to serialize value of field_uid " + userParameter.getIdentifier());
            throw exception;
        }

        return contentValues;
    }
}
