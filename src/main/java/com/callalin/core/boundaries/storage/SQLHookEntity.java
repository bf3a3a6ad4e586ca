/*
 * Maps Hook entities onto the Hook SQLite table. It creates the table and its category index,
 * turns a Hook into column values for insert and update, deletes rows by identifier, and rebuilds
 * Hook objects from a query cursor. Both write paths share hookContentValues, and only insert adds
 * the identifier column.
 */
package com.callalin.core.boundaries.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callalin.core.entities.Entity;
import com.callalin.core.entities.Hook;
import com.callalin.core.util.IOUtils;
import com.callalin.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SQLHookEntity extends SQLEntity {
    public SQLHookEntity(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public String getTableName() {
        return "Hook";
    }

    @Override
    public void setupScheme() {
        // Each hook row carries a category identifier pointing at Category(identifier), with the
        // category text stored alongside it.
        String sql = new String();
        sql += " CREATE TABLE IF NOT EXISTS " + getTableName();
        sql += " (identifier INTEGER PRIMARY KEY,";
        sql += " title TEXT NOT NULL,";
        sql += " canonicalTitle TEXT NOT NULL,";
        sql += " form BLOB NOT NULL,";
        sql += " relevance INTEGER,";
        sql += " icon TEXT,";
        sql += " color TEXT,";
        sql += " createdAt TIMESTAMP NOT NULL,";
        sql += " categoryText TEXT NOT NULL,";
        sql += " categoryIdentifier INTEGER NOT NULL,";
        sql += " FOREIGN KEY(categoryIdentifier) REFERENCES Category(identifier) ON DELETE SET NULL)";
        this.getDatabase().execSQL(sql);
    }

    /**
     * Makes no change for any version pair, though Database.onUpgrade still calls it on every
     * upgrade.
     */
    @Override
    public void upgradeScheme(int oldVersion, int newVersion) {

    }

    @Override
    public void createIndexes() {
        // Indexes categoryIdentifier, the column linking a hook to its category. dropIndexes
        // removes the index by the same name, so the two names must stay equal.
        this.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS hookCategoryIdentifierIndex ON " + this.getTableName() + "(categoryIdentifier)");
    }

    @Override
    public void dropIndexes() {
        this.getDatabase().execSQL("DROP INDEX IF EXISTS hookCategoryIdentifierIndex");
    }

    @Override
    public void insertEntity(Entity entity) throws Exception {
        Hook hook = (Hook)entity;
        ContentValues contentValues = hookContentValues(hook);
        contentValues.put("identifier", hook.getIdentifier());
        this.getDatabase().insert(this.getTableName(), null, contentValues);
    }

    @Override
    public void updateEntity(Entity entity) throws Exception {
        Hook hook = (Hook)entity;
        ContentValues contentValues = hookContentValues(hook);
        // Matches the row by identifier; when no row matches, nothing changes and no error is
        // raised.
        this.getDatabase().update(this.getTableName(), contentValues, "identifier = ?", new String[]{hook.getIdentifier()});
    }

    @Override
    public void deleteEntityWithIdentifier(String identifier) throws Exception {
        this.getDatabase().delete(this.getTableName(), "identifier = ?", new String[]{identifier});
    }

    @Override
    public List<Entity> entitiesFromCursor(Cursor cursor) {
        List<Entity> entities = new ArrayList<>();
        do {
            Entity entity = new Hook(cursor);
            entities.add(entity);
        } while (cursor.moveToNext());
        return entities;
    }

    private ContentValues hookContentValues(Hook hook) throws Exception {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", hook.getTitle());
        // canonicalTitle holds StringUtils.normalize of the title, so it is rewritten with the
        // title on every insert and update.
        contentValues.put("canonicalTitle", StringUtils.normalize(hook.getTitle()));
        // The form object is serialized into the BLOB column; a serialization failure propagates
        // and the write does not run.
        contentValues.put("form", IOUtils.serialize(hook.getForm()));
        contentValues.put("relevance", hook.getRelevance());
        contentValues.put("icon", hook.getIcon());
        contentValues.put("color", hook.getColor());
        contentValues.put("createdAt", hook.getCreatedAt().getTime());
        contentValues.put("categoryText", hook.getCategoryText());
        contentValues.put("categoryIdentifier", hook.getCategoryIdentifier());
        return contentValues;
    }
}
