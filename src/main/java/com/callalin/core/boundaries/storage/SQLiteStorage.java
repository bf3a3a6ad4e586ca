/*
 * Implements Storage on a single SQLite file, hooks.db, opened through a SQLiteOpenHelper held in
 * mSQLiteDatabase. Each call picks the table mapper for the entity class, binds it to the helper's
 * database and delegates the work. synchronizeEntities instead runs the whole compare-and-write
 * pass inside one transaction. drop deletes the file and replaces the helper, which recreates
 * every table through onCreate on its next open. The inner Database class handles schema setup and
 * upgrades and records upgrades in a shared preference flag.
 */
package com.callalin.core.boundaries.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.core.boundaries.Boundary;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Category;
import com.callalin.core.entities.Conversation;
import com.callalin.core.entities.Entity;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Hook;
import com.callalin.core.entities.UserParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * SQLite-backed Storage; public methods are synchronized on this instance so they do not
 * interleave, and no read meets the helper while drop replaces it.
 */
public class SQLiteStorage
        extends Boundary
        implements Storage {
    /**
     * Preference key that onUpgrade sets true for any older version except 1 and that drop resets
     * to false.
     */
    public static final String UPGRADED_HOOKS_DATABASE = "upgraded_hooks_database";
    private String mTag = this.getClass().getCanonicalName();
    /**
     * drop replaces this helper, so each method reads the field afresh on every call.
     */
    private Database mSQLiteDatabase;

    public SQLiteStorage(Context context) {
        super(context);
        mSQLiteDatabase = new Database(context);
    }

    /**
     * A new mapper is built on every call; the per-entity list handling lives in SQLEntity.
     */
    public synchronized void insertEntities(List<Entity> entities, Class<?> cls) throws Exception {
        SQLEntity entity = this.sqlEntityFromClass(cls, mSQLiteDatabase.getReadableDatabase());
        entity.insertEntities(entities);
    }

    public synchronized void updateEntities(List<Entity> entities, Class<?> cls) throws Exception {
        SQLEntity entity = this.sqlEntityFromClass(cls, mSQLiteDatabase.getReadableDatabase());
        entity.updateEntities(entities);
    }

    public synchronized void deleteEntities(List<Entity> entities, Class<?> cls) throws Exception {
        SQLEntity entity = this.sqlEntityFromClass(cls, mSQLiteDatabase.getReadableDatabase());
        entity.deleteEntities(entities);
    }

    public synchronized SynchronizationInfo synchronizeEntities(List<Entity> entities, Class<?> cls) throws Exception {
        SQLiteDatabase db = mSQLiteDatabase.getWritableDatabase();
        SynchronizationInfo result;
        // Every write performEntitySynchronization makes happens inside this transaction. It is
        // marked successful only after that call returns, so if an exception is thrown,
        // endTransaction rolls back every delete, update and insert of the pass.
        db.beginTransaction();

        try {
            result = this.performEntitySynchronization(cls, entities, db);
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            throw exception;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    public synchronized boolean storageExists() {
        // Checks only for the file. The helper opens the database lazily, so right after drop this
        // returns false until some call opens it again.
        File databaseFile = this.getApplicationContext().getDatabasePath(Database.DATABASE_NAME);
        return databaseFile.exists();
    }

    public synchronized void drop() throws Exception {
        File databaseFile = this.getApplicationContext().getDatabasePath(Database.DATABASE_NAME);
        // With no file there is nothing to drop, and neither the helper nor the flag is touched.
        if (databaseFile.exists()) {
            // The helper is closed before the file is deleted so that its open connection is
            // released first.
            mSQLiteDatabase.close();
            mSQLiteDatabase = null;

            // A failed delete is only logged; the helper is still replaced and the flag is still
            // reset.
            if (databaseFile.delete()) {
                Timber.i("Database dropped successfully");
            } else {
                Timber.i("Database drop failed");
            }

            mSQLiteDatabase = new Database(this.getApplicationContext());
            // A fresh file is built by onCreate, not onUpgrade, so the upgrade flag goes back to
            // false.
            SharedPreferencesHelper.saveBooleanValue(this.getApplicationContext(), UPGRADED_HOOKS_DATABASE, false);
        }
    }

    /**
     * Sorts the given entities against the stored identifiers. For example, given a, b and c with
     * b, c and d stored, full options delete d, update b and c, and insert a; for Event only a is
     * inserted, and b, c and d are left alone. The result lists each identifier under the action
     * taken.
     */
    private SynchronizationInfo performEntitySynchronization(Class<?> cls, List<Entity> entities, SQLiteDatabase db) throws Exception {
        SQLEntity entity = this.sqlEntityFromClass(cls, db);
        int options = this.synchronizationOptionsFromSQLEntityClass(cls);
        SynchronizationInfo synchronizationInfo = new SynchronizationInfo();
        // If two given entities share an identifier, the later one replaces the earlier, so only
        // the later one is written.
        HashMap<String, Entity> indexedEntities = new HashMap<>();
        Iterator iterator = entities.iterator();
        while (iterator.hasNext()) {
            Entity currentEntity = (Entity)iterator.next();
            indexedEntities.put(currentEntity.getIdentifier(), currentEntity);
        }

        // Stored entities that are also in the given list get updated; the rest may be deleted
        List<Entity> localEntities = new ArrayList<>();
        iterator = entity.getIdentifiers().iterator();
        while (iterator.hasNext()) {
            String identifier = (String)iterator.next();
            Entity currentEntity = indexedEntities.get(identifier);
            if (currentEntity != null) {
                localEntities.add(currentEntity);
                // Removing matched identifiers leaves only entities with no stored row, which the
                // insert step below relies on.
                indexedEntities.remove(identifier);
            } else if ((options & SynchronizationOption.DeleteNonExistingOnes) != 0) {
                entity.deleteEntityWithIdentifier(identifier);
                synchronizationInfo.getDeletedEntities().add(identifier);
            }
        }

        if ((options & SynchronizationOption.UpdateExistingOnes) != 0) {
            iterator = localEntities.iterator();
            while (iterator.hasNext()) {
                Entity currentEntity = (Entity)iterator.next();
                entity.updateEntity(currentEntity);
                synchronizationInfo.getUpdatedEntities().add(currentEntity.getIdentifier());
            }
        }

        // Whatever is left in the index is not stored yet
        if ((options & SynchronizationOption.InsertNewOnes) != 0) {
            // Inserts follow HashMap iteration order, not the order of the given list.
            iterator = indexedEntities.values().iterator();
            while (iterator.hasNext()) {
                Entity currentEntity = (Entity)iterator.next();
                entity.insertEntity(currentEntity);
                synchronizationInfo.getInsertedEntities().add(currentEntity.getIdentifier());
            }
        }

        Timber.d("Synchronized '" + cls.getSimpleName() + "' entities (" + synchronizationInfo.getInsertedEntities().size() + " inserted, " + synchronizationInfo.getUpdatedEntities().size() + " updated, " + synchronizationInfo.getDeletedEntities().size() + " deleted)");
        return synchronizationInfo;
    }

    @Override
    public synchronized Integer countForRequest(Request request) {
        SQLEntity entity = this.sqlEntityFromClass(request.getEntityClass(), mSQLiteDatabase.getReadableDatabase());
        return entity.countEntityWithStorageRequest(request);
    }

    @Override
    public synchronized List<Entity> executeRequest(Request request) {
        SQLEntity entity = this.sqlEntityFromClass(request.getEntityClass(), mSQLiteDatabase.getReadableDatabase());
        return entity.queryEntityWithStorageRequest(request);
    }

    @Override
    public synchronized Object applyExpression(Expression expression) {
        SQLEntity entity = this.sqlEntityFromClass(expression.getEntityClass(), mSQLiteDatabase.getReadableDatabase());
        return entity.applyExpression(expression);
    }

    /**
     * The mapper is chosen by exact class equality, so a subclass of a listed class is refused,
     * and any class outside the six listed throws IllegalArgumentException.
     */
    private SQLEntity sqlEntityFromClass(Class<?> cls, SQLiteDatabase db) {
        SQLEntity entity;
        if (cls.equals(Category.class)) {
            entity = new SQLCategoryEntity(db);
        } else if (cls.equals(Hook.class)) {
            entity = new SQLHookEntity(db);
        } else if (cls.equals(Alert.class)) {
            entity = new SQLAlertEntity(db);
        } else if (cls.equals(Event.class)) {
            entity = new SQLEventEntity(db);
        } else if (cls.equals(UserParameter.class)) {
            entity = new SQLUserParametersEntity(db);
        } else {
            if (!cls.equals(Conversation.class)) {
                throw new IllegalArgumentException("Unrecognized SQL entity class");
            }

            entity = new SQLConversationEntity(db);
        }

        return entity;
    }

    private int synchronizationOptionsFromSQLEntityClass(Class<?> cls) {
        int options;
        if (cls.equals(Event.class)) {
            // Synchronization only adds events: stored events are never updated or deleted here.
            options = SynchronizationOption.InsertNewOnes;
        } else {
            // All three flags combined, value 7.
            options = SynchronizationOption.FullSynchronization;
        }

        return options;
    }

    private class Database extends SQLiteOpenHelper {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, passing the
         * stored version as oldVersion.
         */
        private static final int DATABASE_VERSION = 5;
        public static final String DATABASE_NAME = "hooks.db";

        public Database(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when the database is first created; it builds all six tables, with Category
            // before Hook.
            Timber.i("onCreate");
            (new SQLCategoryEntity(db)).setupScheme();
            (new SQLHookEntity(db)).setupScheme();
            (new SQLAlertEntity(db)).setupScheme();
            (new SQLEventEntity(db)).setupScheme();
            (new SQLUserParametersEntity(db)).setupScheme();
            (new SQLConversationEntity(db)).setupScheme();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Timber.i("Upgrade database from " + oldVersion + " to " + newVersion);

            // Upgrading from version 1 creates the Conversation table and leaves the flag unset.
            // Upgrading from any other older version sets the flag true and creates no table here.
            if (oldVersion == 1) {
                (new SQLConversationEntity(db)).setupScheme();
            } else {
                SharedPreferencesHelper.saveBooleanValue(SQLiteStorage.this.getApplicationContext(), UPGRADED_HOOKS_DATABASE, true);
            }

            (new SQLCategoryEntity(db)).upgradeScheme(oldVersion, newVersion);
            (new SQLHookEntity(db)).upgradeScheme(oldVersion, newVersion);
            (new SQLAlertEntity(db)).upgradeScheme(oldVersion, newVersion);
            (new SQLEventEntity(db)).upgradeScheme(oldVersion, newVersion);
            (new SQLUserParametersEntity(db)).upgradeScheme(oldVersion, newVersion);
            (new SQLConversationEntity(db)).upgradeScheme(oldVersion, newVersion);
        }
    }
}
