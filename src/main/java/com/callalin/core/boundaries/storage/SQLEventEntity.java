/*
 * Persists Event entities, storing the notification or alert an event carries as a serialized data
 * blob alongside the identifiers pulled out of it for filtering. Insert and update share
 * eventContentValues, which picks the columns and the createdAt time by event type;
 * entitiesFromCursor rebuilds Event objects from a cursor already on its first row.
 */
package com.callalin.core.boundaries.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callalin.core.entities.Entity;
import com.callalin.core.entities.Event;
import com.callalin.core.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

public class SQLEventEntity extends SQLEntity {

  public SQLEventEntity(SQLiteDatabase database) {
    super(database);
  }

  @Override
  public String getTableName() {
    return "Event";
  }

  @Override
  public void setupScheme() {
    String createSQL = new String();
    createSQL += " CREATE TABLE IF NOT EXISTS " + getTableName();
    // The key is TEXT, and the three identifier columns are nullable because each event type fills
    // only some of them.
    createSQL += " (identifier TEXT PRIMARY KEY,";
    createSQL += " type VARCHAR(32),";
    createSQL += " unseen BOOLEAN NOT NULL,";
    createSQL += " data BLOB NOT NULL,";
    createSQL += " canonicalMessage TEXT,";
    createSQL += " notificationIdentifier INTEGER,";
    createSQL += " alertIdentifier INTEGER,";
    createSQL += " categoryIdentifier INTEGER,";
    createSQL += " createdAt TIMESTAMP NOT NULL)";
    getDatabase().execSQL(createSQL);
  }

  @Override
  public void upgradeScheme(int oldVersion, int newVersion) {

  }

  @Override
  public void createIndexes() {
    // createdAt and notificationIdentifier are indexed; SQLEntity.insertEntities drops these
    // before a batch insert and recreates them after.
    getDatabase().execSQL("CREATE INDEX IF NOT EXISTS eventCreatedAtIndex ON " + getTableName() + "(createdAt)");
    getDatabase().execSQL("CREATE INDEX IF NOT EXISTS eventNotificationIdentifierIndex ON "
        + getTableName() + "(notificationIdentifier)");
  }

  @Override
  public void dropIndexes() {
    getDatabase().execSQL("DROP INDEX IF EXISTS eventNotificationIdentifierIndex");
    getDatabase().execSQL("DROP INDEX IF EXISTS eventCreatedAtIndex");
  }

  @Override
  public void insertEntity(Entity entity) throws Exception {
    Event event = (Event)entity;
    ContentValues values = eventContentValues(event);
    values.put("identifier", event.getIdentifier());
    getDatabase().insert(getTableName(), null, values);
  }

  @Override
  public void updateEntity(Entity entity) throws Exception {
    Event event = (Event)entity;
    ContentValues values = eventContentValues(event);
    getDatabase().update(getTableName(), values, "identifier = ?",
        new String[] { event.getIdentifier() });
  }

  @Override
  public void deleteEntityWithIdentifier(String identifier) throws Exception {
    getDatabase().delete(getTableName(), "identifier = ?", new String[] { identifier });
  }

  @Override
  public List<Entity> entitiesFromCursor(Cursor cursor) {
    List<Entity> events = new ArrayList<>();
    do {
      // Assumes the cursor is already on a row, as queryEntityWithStorageRequest guarantees by
      // calling moveToFirst first.
      events.add(new Event(cursor));
    } while (cursor.moveToNext());
    return events;
  }

  private ContentValues eventContentValues(Event event) throws Exception {
    ContentValues values = new ContentValues();
    Event.Type eventType = event.getType();
    values.put("type", eventType.toString());
    values.put("unseen", event.getUnseen());
    try {
      // Only NOTIFICATION_RECEIVED and ALERT_CREATED events put data and the matching identifier
      // columns; on insert the columns left out are NULL, and on update they keep their stored
      // values.
      if (eventType == Event.Type.NOTIFICATION_RECEIVED) {
        values.put("data", IOUtils.serialize(event.getNotification()));
        values.put("notificationIdentifier", event.getNotification().getIdentifier());
        values.put("categoryIdentifier", event.getNotification().getCategoryIdentifier());
      } else if (eventType == Event.Type.ALERT_CREATED) {
        values.put("data", IOUtils.serialize(event.getAlert()));
        values.put("alertIdentifier", event.getAlert().getIdentifier());
        values.put("categoryIdentifier", event.getAlert().getCategoryIdentifier());
      }
    } catch (Exception e) {
      // A serialization failure propagates and aborts the write, so the event is not lost silently.
      throw e;
    }
    // createdAt follows the payload: a received notification uses the notification's time, a
    // created alert the alert's time, and any other type the event's own time, all as epoch
    // milliseconds.
    if (event.getType().equals(Event.Type.NOTIFICATION_RECEIVED)) {
      values.put("createdAt", event.getNotification().getCreatedAt().getTime());
    } else if (event.getType().equals(Event.Type.ALERT_CREATED)) {
      values.put("createdAt", event.getAlert().getCreatedAt().getTime());
    } else {
      values.put("createdAt", event.getCreatedAt().getTime());
    }
    return values;
  }

}
