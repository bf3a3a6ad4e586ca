/*
 * Maps Alert entities onto the Alert SQLite table: setupScheme creates the table, insert and
 * update build their rows from one shared helper, and entitiesFromCursor turns a positioned cursor
 * back into Alert objects. The base SQLEntity drives these hooks, dropping the two foreign-key
 * indexes around batch inserts and building queries against this table.
 */
package com.callalin.core.boundaries.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Entity;
import com.callalin.core.util.IOUtils;
import com.callalin.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLAlertEntity extends SQLEntity {

  public SQLAlertEntity(SQLiteDatabase database) {
    super(database);
  }

  @Override
  public String getTableName() {
    return "Alert";
  }

  @Override
  public void setupScheme() {
    // All columns but identifier and the two link columns are declared NOT NULL, so
    // alertContentValues has to put a value for each of them.
    String createSQL = new String();
    createSQL += " CREATE TABLE IF NOT EXISTS " + getTableName();
    createSQL += " (identifier INTEGER PRIMARY KEY,";
    createSQL += " title TEXT NOT NULL,";
    createSQL += " canonicalTitle TEXT NOT NULL,";
    createSQL += " parameters BLOB NOT NULL,";
    createSQL += " createdAt TIMESTAMP NOT NULL,";
    createSQL += " displayAlert BOOLEAN NOT NULL,";
    createSQL += " playAlertSound BOOLEAN NOT NULL,";
    createSQL += " hookIdentifier INTEGER NOT NULL,";
    createSQL += " categoryIdentifier INTEGER NOT NULL,";
    createSQL += " categoryText TEXT NOT NULL,";
    createSQL += " icon VARCHAR(32) NOT NULL,";
    createSQL += " color VARCHAR(7) NOT NULL,";
    createSQL += " alertLink TEXT,";
    createSQL += " alertLinkText TEXT,";
    createSQL += " notificationsCount INTEGER NOT NULL,";
    createSQL += " FOREIGN KEY(hookIdentifier) REFERENCES Hook(identifier) ON DELETE SET NULL,";
    createSQL += " FOREIGN KEY(categoryIdentifier) REFERENCES Category(identifier) ON DELETE SET NULL)";
    getDatabase().execSQL(createSQL);
  }

  @Override
  public void upgradeScheme(int oldVersion, int newVersion) {

  }

  @Override
  public void createIndexes() {
    // Indexes cover the two lookup columns; SQLEntity.insertEntities drops them before a batch of
    // inserts and recreates them afterwards.
    getDatabase().execSQL("CREATE INDEX IF NOT EXISTS alertHookIdentifierIndex ON "
        + getTableName() + "(hookIdentifier)");
    getDatabase().execSQL("CREATE INDEX IF NOT EXISTS alertCategoryIdentifierIndex ON "
        + getTableName() + "(categoryIdentifier)");
  }

  @Override
  public void dropIndexes() {
    getDatabase().execSQL("DROP INDEX IF EXISTS alertHookIdentifierIndex");
    getDatabase().execSQL("DROP INDEX IF EXISTS alertCategoryIdentifierIndex");
  }

  @Override
  public void insertEntity(Entity entity) throws Exception {
    Alert alert = (Alert)entity;
    ContentValues values = alertContentValues(alert);
    // Only inserts set the primary key; updates leave it out so the row keeps its identifier and
    // is matched through the where argument instead.
    values.put("identifier", alert.getIdentifier());
    getDatabase().insert(getTableName(), null, values);
  }

  @Override
  public void updateEntity(Entity entity) throws Exception {
    Alert alert = (Alert)entity;
    ContentValues values = alertContentValues(alert);
    getDatabase().update(getTableName(), values, "identifier = ?",
        new String[] { alert.getIdentifier() });
  }

  @Override
  public void deleteEntityWithIdentifier(String identifier) throws Exception {
    getDatabase().delete(getTableName(), "identifier = ?", new String[] { identifier });
  }

  @Override
  public List<Entity> entitiesFromCursor(Cursor cursor) {
    List<Entity> alerts = new ArrayList<>();
    // Reads the current row before advancing, so the cursor must already sit on its first row;
    // queryEntityWithStorageRequest only calls this after moveToFirst succeeds.
    do {
      alerts.add(new Alert(cursor));
    } while (cursor.moveToNext());
    return alerts;
  }

  private ContentValues alertContentValues(Alert alert) throws Exception {
    ContentValues values = new ContentValues();
    values.put("title", alert.getTitle());
    // The normalized copy backs text search: SQLEntity normalizes LIKE arguments with the same
    // StringUtils.normalize, so both sides compare in one form.
    values.put("canonicalTitle", StringUtils.normalize(alert.getTitle()));
    // Stored as epoch milliseconds, which is what applyExpression reads back for a DATE result via
    // new Date(cursor.getLong(0)).
    values.put("createdAt", alert.getCreatedAt().getTime());
    // The scheme map values are cast to Boolean, so a value of another type throws
    // ClassCastException and aborts the write.
    values.put("displayAlert", (Boolean)alert.getNotificationScheme().get("display_alert"));
    values.put("playAlertSound", (Boolean)alert.getNotificationScheme().get("sound"));
    values.put("hookIdentifier", alert.getHookIdentifier());
    values.put("categoryIdentifier", alert.getCategoryIdentifier());
    values.put("categoryText", alert.getCategoryText());
    values.put("icon", alert.getIcon());
    values.put("color", alert.getColor());
    values.put("alertLink", alert.getAlertUrl());
    values.put("alertLinkText", alert.getAlertUrlText());
    values.put("notificationsCount", alert.getNotificationsCount());
    Map<String, Object> parameters = alert.getParameters();
    // If the parameters cannot be serialized the exception propagates and aborts the insert or
    // update instead of storing a partial row.
    values.put("parameters", IOUtils.serialize(parameters));
    return values;
  }

}
