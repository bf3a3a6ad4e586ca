/*
 * Base class for the per-table SQLite mappers: subclasses name their table, create it, and convert
 * between entities and rows, while this class supplies batch writes, identifier listing, and query
 * building from Storage requests. Queries are assembled as SQL text from condition, sort and
 * paging descriptors, with condition values bound through ? placeholders whose order must match
 * the argument array built separately. Insert, update and delete default to doing nothing, so a
 * subclass that does not override them ignores those writes without error.
 */
package com.callalin.core.boundaries.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callalin.core.entities.Entity;
import com.callalin.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class SQLEntity {

  /**
   * Shared by every statement this mapper runs; it is package-private, so classes in this package
   * can reach it directly as well as through getDatabase.
   */
  SQLiteDatabase mDatabase;

  public SQLEntity(SQLiteDatabase database) {
    mDatabase = database;
  }

  protected SQLiteDatabase getDatabase() {
    return mDatabase;
  }

  public abstract String getTableName();
  /**
   * Column list for queryEntityWithStorageRequest; subclasses can narrow it, and the result must
   * still contain whatever entitiesFromCursor reads.
   */
  public String getQueryKeys() { return "*"; }

  /**
   * Returns every identifier in the table as strings, in no specified order; an empty table gives
   * an empty list, and the cursor is closed even if reading fails.
   */
  public List<String> getIdentifiers() {
    List<String> identifiers = new ArrayList<String>();
    Cursor cursor = getDatabase().query(getTableName(), new String[] { "identifier" }, null, null, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        do {
          identifiers.add(cursor.getString(cursor.getColumnIndexOrThrow("identifier")));
        } while (cursor.moveToNext());
      }
    } finally {
      cursor.close();
    }
    return identifiers;
  }

  public abstract void setupScheme();
  public abstract void upgradeScheme(int oldVersion, int newVersion);
  public void insertEntity(Entity entity) throws Exception { }
  public void updateEntity(Entity entity) throws Exception { }
  public void deleteEntityWithIdentifier(String identifier) throws Exception { }
  public abstract List<Entity> entitiesFromCursor(Cursor cursor);
  public void createIndexes() { }
  public void dropIndexes() { }

  /**
   * Indexes are dropped before the loop and rebuilt once at the end, so a large batch does not
   * update them row by row.
   */
  public final void insertEntities(List<Entity> entities) throws Exception {
    dropIndexes();
    for (Entity entity : entities) {
      insertEntity(entity);
    }
    createIndexes();
  }

  public final void updateEntities(List<Entity> entities) throws Exception {
    for (Entity entity : entities) {
      updateEntity(entity);
    }
  }

  public final void deleteEntities(List<Entity> entities) throws Exception {
    for (Entity entity : entities) {
      deleteEntityWithIdentifier(entity.getIdentifier());
    }
  }

  // Query
  public int countEntityWithStorageRequest(Storage.Request request) {
    // Builds, for example, SELECT COUNT(1) FROM Alert WHERE hookIdentifier = ? and returns 0 when
    // the cursor is null or has no row.
    String sqlString = "SELECT COUNT(1) FROM " + getTableName();
    sqlString += whereQueryString(request.getConditionDescriptors());
    String[] args = argumentsFromConditionDescriptors(request.getConditionDescriptors());
    int count = 0;
    Cursor cursor = mDatabase.rawQuery(sqlString, args);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          count = cursor.getInt(0);
        }
      } finally {
        cursor.close();
      }
    }
    return count;
  }

  /**
   * Request pieces are appended in SQL order: where, order by, then limit and offset; a null or
   * empty cursor yields an empty list.
   */
  public List<Entity> queryEntityWithStorageRequest(Storage.Request request) {
    String sqlString = "SELECT " + getQueryKeys() + " FROM " + getTableName();
    sqlString += whereQueryString(request.getConditionDescriptors());
    sqlString += orderByQueryString(request.getSortDescriptors());
    sqlString += limitQueryString(request);
    String[] args = argumentsFromConditionDescriptors(request.getConditionDescriptors());
    List<Entity> result = new ArrayList<>();
    Cursor cursor = mDatabase.rawQuery(sqlString, args);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          // The subclasses' entitiesFromCursor reads the current row first, so it is only called
          // once moveToFirst has placed the cursor on a row.
          result = entitiesFromCursor(cursor);
        }
      } finally {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Runs MAX or MIN over the entity key with the expression's conditions and converts the single
   * result to Integer, Double or Date as requested; it returns null when the cursor is null or
   * empty.
   */
  public Object applyExpression(Storage.Expression expression) {
    String expressionString = "";
    switch (expression.getExpressionFunction()) {
    case MAX:
      expressionString = "MAX(" + expression.getEntityKey() + ")";
      break;
    case MIN:
      expressionString = "MIN(" + expression.getEntityKey() + ")";
      break;
    }
    String sqlString = "SELECT " + expressionString + " FROM " + getTableName();
    sqlString += whereQueryString(expression.getConditionDescriptors());
    String[] args = argumentsFromConditionDescriptors(expression.getConditionDescriptors());
    Object result = null;
    Cursor cursor = mDatabase.rawQuery(sqlString, args);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          switch (expression.getExpressionResult()) {
          case INTEGER:
            result = new Integer(cursor.getInt(0));
            break;
          case DOUBLE:
            result = new Double(cursor.getDouble(0));
            break;
          case DATE:
            // DATE columns hold epoch milliseconds, such as the createdAt values the mappers store
            // with getTime().
            result = new Date(cursor.getLong(0));
            break;
          }
        }
      } finally {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Keys and operators are concatenated as text while values become placeholders, one per bound
   * value, in the order argumentsFromConditionDescriptors produces them. For [title LIKE x,
   * identifier CONTAINED_IN [1, 2, 3], alertLink IS_NULL] it yields " WHERE title LIKE ? AND
   * identifier IN (?, ?, ?) AND alertLink IS NULL ".
   */
  private static String whereQueryString(List<Storage.ConditionDescriptor> conditionDescriptors) {
    String query = new String();
    if (conditionDescriptors != null && !conditionDescriptors.isEmpty()) {
      int i = 0;
      int conditionDescriptorsCount = conditionDescriptors.size();
      while (i < conditionDescriptorsCount) {
        Storage.ConditionDescriptor conditionDescriptor = conditionDescriptors.get(i);
        String whereOrAndLiteral = (i == 0 ? "WHERE" : "AND");
        query += " " + whereOrAndLiteral + " " + conditionDescriptor.getKey() + " " + comparatorToString(conditionDescriptor.getComparator()) + " ";
        switch (conditionDescriptor.getComparator()) {
        case IS_NULL:
        case IS_NOT_NULL:
          // No value
          break;

        case CONTAINED_IN:
        case NOT_CONTAINED_IN:
          // Need a list of values
          List inArray = (List)conditionDescriptor.getValue();
          if (!inArray.isEmpty()) {
            query += "(?";
            int inArrayCount = inArray.size();
            int j = 0;
            while (j < inArrayCount) {
              if (j == 0) {
                // Already added
              } else {
                query += ", ?";
              }
              j++;
            }
            query += ")";
          }
          break;

        default:
          query += "?";
          break;
        }
        i++;
      }
    }
    return query;
  }

  /**
   * For [(createdAt, descending), (title, ascending)] this yields " ORDER BY createdAt DESC,
   * title"; ascending keys get no suffix and a null or empty list yields nothing.
   */
  private static String orderByQueryString(List<Storage.SortDescriptor> sortDescriptors) {
    String query = new String();
    if (sortDescriptors != null && !sortDescriptors.isEmpty()) {
      query += " ORDER BY";
      int i = 0;
      int sortDescriptorsCount = sortDescriptors.size();
      while (i < sortDescriptorsCount) {
        Storage.SortDescriptor sortDescriptor = sortDescriptors.get(i);
        if (i != 0) {
          query += ", " + sortDescriptor.getKey();
        } else {
          query += " " + sortDescriptor.getKey();
        }
        if (!sortDescriptor.getAscending()) {
          query += " DESC";
        }
        i++;
      }
    }
    return query;
  }

  /**
   * An elementsPerPage of -1 means no limit, and pageIndex is then ignored. With 20 per page, 2
   * pages and pageIndex 3 it yields " LIMIT (2 * 20) OFFSET 20 * 3", i.e. up to 40 rows after
   * skipping the first 60; a pageIndex of -1 drops the OFFSET.
   */
  private static String limitQueryString(Storage.Request request) {
    String query = new String();
    if (request.getElementsPerPage().intValue() != -1) {
      query += " LIMIT (" + request.getNumberOfPages() + " * " + request.getElementsPerPage() + ")";
      if (request.getPageIndex().intValue() != -1) {
        query += " OFFSET " + request.getElementsPerPage() + " * " + request.getPageIndex();
      }
    }
    return query;
  }

  /**
   * Builds the bound values in placeholder order: none for null checks, one string per element for
   * IN lists, and the toString of each other value.
   */
  private static String[] argumentsFromConditionDescriptors(List<Storage.ConditionDescriptor> conditionDescriptors) {
    List<String> arguments = new ArrayList<>();
    if (conditionDescriptors != null && !conditionDescriptors.isEmpty()) {
      int i = 0;
      int conditionDescriptorsCount = conditionDescriptors.size();
      while (i < conditionDescriptorsCount) {
        Storage.ConditionDescriptor conditionDescriptor = conditionDescriptors.get(i);
        switch (conditionDescriptor.getComparator()) {
          case IS_NULL:
          case IS_NOT_NULL:
            break;
          case CONTAINED_IN:
          case NOT_CONTAINED_IN:
            // Need a list of values
            List inArray = (List)conditionDescriptor.getValue();
            if (!inArray.isEmpty()) {
              int inArrayCount = inArray.size();
              int j = 0;
              while (j < inArrayCount) {
                Object inObject = inArray.get(j);
                arguments.add(inObject.toString());
                j++;
              }
            }
            break;
          case LIKE:
            String valueString = (String)conditionDescriptor.getValue();
            // LIKE values are normalized and wrapped in % on both sides, so the match is a
            // substring search against normalized text such as canonicalTitle.
            arguments.add("%" + StringUtils.normalize(valueString) + "%");
            break;
          default:
            arguments.add(conditionDescriptor.getValue().toString());
            break;
        }
        i++;
      }
    }
    return arguments.toArray(new String[0]);
  }

  /**
   * Maps each comparator to its SQL operator, which whereQueryString places between the key and
   * the placeholder.
   */
  private static String comparatorToString(Storage.Comparator comparator) {
    String result = null;
    switch (comparator) {
      case CONTAINED_IN:
        result = "IN";
        break;
      case NOT_CONTAINED_IN:
        result = "NOT IN";
        break;
      case IS_NOT_NULL:
        result = "IS NOT NULL";
        break;
      case IS_NULL:
        result = "IS NULL";
        break;
      case EQUAL:
        result = "=";
        break;
      case NOT_EQUAL:
        result = "!=";
        break;
      case GREATER_THAN:
        result = ">";
        break;
      case GREATER_THAN_OR_EQUAL:
        result = ">=";
        break;
      case LESS_THAN:
        result = "<";
        break;
      case LESS_THAN_OR_EQUAL:
        result = "<=";
        break;
      case LIKE:
        result = "LIKE";
        break;
    }
    return result;
  }

}
