/*
 * Persists Category entities as identifier and title rows in the Category table, filling the hooks
 * that SQLEntity uses for batch writes and queries.
 */
package com.callalin.core.boundaries.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callalin.core.entities.Category;
import com.callalin.core.entities.Entity;

import java.util.ArrayList;
import java.util.List;

public class SQLCategoryEntity extends SQLEntity {

  public SQLCategoryEntity(SQLiteDatabase database) {
    super(database);
  }

  @Override
  public String getTableName() {
    return "Category";
  }

  @Override
  public void setupScheme() {
    // The identifier column is the INTEGER primary key and title is required, so insertEntity has
    // to put both.
    getDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + getTableName()
                          + " (identifier INTEGER PRIMARY KEY, title TEXT NOT NULL)");
  }

  @Override
  public void upgradeScheme(int oldVersion, int newVersion) {

  }

  @Override
  public void insertEntity(Entity entity) throws Exception {
    Category category = (Category)entity;
    ContentValues values = new ContentValues();
    values.put("identifier", category.getIdentifier());
    values.put("title", category.getTitle());
    getDatabase().insert(getTableName(), null, values);
  }

  @Override
  public void updateEntity(Entity entity) throws Exception {
    Category category = (Category)entity;
    ContentValues values = new ContentValues();
    // Update rewrites only the title; the identifier goes into the where argument, so when no row
    // has that identifier the table is left unchanged.
    values.put("title", category.getTitle());
    getDatabase().update(getTableName(), values, "identifier = ?",
        new String[] { category.getIdentifier() });
  }

  @Override
  public void deleteEntityWithIdentifier(String identifier) throws Exception {
    getDatabase().delete(getTableName(), "identifier = ?", new String[] { identifier });
  }

  @Override
  public List<Entity> entitiesFromCursor(Cursor cursor) {
    List<Entity> categories = new ArrayList<>();
    // Like the other entity mappers, this do-while assumes the cursor is already on its first row.
    do {
      categories.add(new Category(cursor));
    } while (cursor.moveToNext());
    return categories;
  }

}
