/*
 * Stores Conversation entities in the Conversation table keyed by a text identifier, with the
 * related alerts held as a serialized blob. Insert and update share conversationContentValues, and
 * entitiesFromCursor rebuilds Conversation objects from a cursor already on its first row.
 */
package com.callalin.core.boundaries.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callalin.core.entities.Conversation;
import com.callalin.core.entities.Entity;
import com.callalin.core.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SQLConversationEntity extends SQLEntity {

  public SQLConversationEntity(SQLiteDatabase database) {
    super(database);
  }

  @Override
  public String getTableName() {
    return "Conversation";
  }

  @Override
  public void setupScheme() {
    String createSQL = new String();
    createSQL += " CREATE TABLE IF NOT EXISTS " + getTableName();
    // Unlike the Alert and Category tables the key here is TEXT, and image_url and related_alerts
    // may be null.
    createSQL += " (identifier TEXT PRIMARY KEY,";
    createSQL += " name TEXT NOT NULL,";
    createSQL += " image_url TEXT,";
    createSQL += " related_alerts BLOB)";
    getDatabase().execSQL(createSQL);
  }

  @Override
  public void upgradeScheme(int oldVersion, int newVersion) {

  }

  @Override
  public void insertEntity(Entity entity) throws Exception {
    Conversation conversation = (Conversation)entity;
    ContentValues values = conversationContentValues(conversation);
    // The identifier is added only on insert; update matches the existing row by it and rewrites
    // the other three columns.
    values.put("identifier", conversation.getIdentifier());
    getDatabase().insert(getTableName(), null, values);
  }

  @Override
  public void updateEntity(Entity entity) throws Exception {
    Conversation conversation = (Conversation)entity;
    getDatabase().update(getTableName(), conversationContentValues(conversation), "identifier = ?",
        new String[] { conversation.getIdentifier() });
  }

  @Override
  public void deleteEntityWithIdentifier(String identifier) throws Exception {
    getDatabase().delete(getTableName(), "identifier = ?", new String[] { identifier });
  }

  @Override
  public List<Entity> entitiesFromCursor(Cursor cursor) {
    List<Entity> conversations = new ArrayList<>();
    do {
      conversations.add(new Conversation(cursor));
    } while (cursor.moveToNext());
    return conversations;
  }

  private ContentValues conversationContentValues(Conversation conversation) {
    ContentValues values = new ContentValues();
    values.put("name", conversation.getName());
    values.put("image_url", conversation.getImageUrl());
    try {
      // Serialization failures are logged and the column is stored as null, which the nullable
      // related_alerts column accepts, so the rest of the row is still written; SQLAlertEntity
      // instead lets the exception abort the write.
      values.put("related_alerts", IOUtils.serialize(conversation.getRelatedAlerts()));
    } catch (Exception e) {
      Timber.e(e, "Could not serialize related_alerts: " + conversation.getRelatedAlerts());
      values.putNull("related_alerts");
    }
    return values;
  }

}
