/*
 * Declares the storage contract, in which a Java entity class selects the kind of stored entity a
 * call concerns, together with the value types callers build to describe work. Request carries
 * conditions, sort order and paging for counts and queries. Expression carries conditions, a key
 * and an aggregate function for applyExpression. SynchronizationOption holds bit flags that decide
 * which steps a synchronization takes, and SynchronizationInfo reports the identifiers each step
 * touched.
 */
package com.callalin.core.boundaries.storage;

import com.callalin.core.entities.Entity;

import java.util.ArrayList;
import java.util.List;

public interface Storage {
    public void insertEntities(List<Entity> entities, Class<?> cls) throws Exception;

    public void updateEntities(List<Entity> entities, Class<?> cls) throws Exception;

    public void deleteEntities(List<Entity> entities, Class<?> cls)
            throws Exception;

    /**
     * Brings the stored entities of the class in line with the given list, as far as that class's
     * options allow, and returns the identifiers inserted, updated and deleted.
     */
    public SynchronizationInfo synchronizeEntities(List<Entity> entities, Class<?> cls) throws Exception;

    /**
     * Counts, queries and aggregates take their entity class from the Request or Expression itself
     * rather than from a separate argument.
     */
    public Integer countForRequest(Request request)
            throws Exception;

    public List<Entity> executeRequest(Request request)
            throws Exception;

    public Object applyExpression(Expression expression)
            throws Exception;

    /**
     * Reports whether the backing store is present and, unlike the other operations, declares no
     * exception.
     */
    public boolean storageExists();

    public void drop() throws Exception;

    /**
     * The comparison a ConditionDescriptor applies between its key and its value.
     */
    enum Comparator {
        EQUAL,
        NOT_EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        CONTAINED_IN,
        NOT_CONTAINED_IN,
        LIKE,
        IS_NULL,
        IS_NOT_NULL
    }


    /**
     * The aggregate an Expression applies over its entity key.
     */
    enum ExpressionFunction {
        MAX, MIN
    }

    /**
     * The kind of value an Expression declares for its result through setExpressionResult.
     */
    enum ExpressionResult {
        INTEGER, DOUBLE, DATE
    }

    /**
     * The flags are distinct powers of two, so they combine with | and are tested with &. For
     * example, InsertNewOnes | UpdateExistingOnes is 3, which inserts and updates but never
     * deletes, and FullSynchronization is 1 | 2 | 4 = 7.
     */
    final class SynchronizationOption {
        public static final int InsertNewOnes = 1;
        public static final int UpdateExistingOnes = 2;
        public static final int DeleteNonExistingOnes = 4;

        public static final int FullSynchronization = InsertNewOnes | UpdateExistingOnes | DeleteNonExistingOnes;
    }

    /**
     * Fixed once built: the key, comparator and value have getters only.
     */
    class ConditionDescriptor {
        private String mKey;
        private Comparator mComparator;
        private Object mValue;

        public ConditionDescriptor(String key, Comparator comparator, Object value) {
            mKey = key;
            mComparator = comparator;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public Comparator getComparator() {
            return mComparator;
        }

        public Object getValue() {
            return mValue;
        }
    }

    class SortDescriptor {
        private String mKey;
        /**
         * Boxed, so it can hold null as well as true or false.
         */
        private Boolean mAscending;

        public SortDescriptor(String key, Boolean ascending) {
            mKey = key;
            mAscending = ascending;
        }

        public String getKey() {
            return mKey;
        }

        public Boolean getAscending() {
            return mAscending;
        }
    }

    /**
     * Under both constructors the function and result type start null and are set afterwards
     * through their setters.
     */
    class Expression {
        private String mEntityKey;
        private Class mEntityClass;
        private List<ConditionDescriptor> mConditionDescriptors;
        private ExpressionFunction mExpressionFunction;
        private ExpressionResult mExpressionResult;

        /**
         * Leaves the entity key null and starts with an empty, mutable condition list.
         */
        public Expression(Class entityClass) {
            mEntityClass = entityClass;
            mConditionDescriptors = new ArrayList<>();
        }

        public Expression(Class entityClass, String entityKey, List<ConditionDescriptor> conditionDescriptors) {
            mEntityClass = entityClass;
            mEntityKey = entityKey;
            // Stores the caller's list reference, so later changes to that list show up in the
            // expression.
            mConditionDescriptors = conditionDescriptors;
        }

        public Class getEntityClass() {
            return mEntityClass;
        }

        public void setEntityClass(Class entityClass) {
            mEntityClass = entityClass;
        }

        public String getEntityKey() {
            return mEntityKey;
        }

        public void setEntityKey(String entityKey) {
            mEntityKey = entityKey;
        }

        public List<ConditionDescriptor> getConditionDescriptors() {
            return mConditionDescriptors;
        }

        public void setConditionDescriptors(List<ConditionDescriptor> conditionDescriptors) {
            mConditionDescriptors = conditionDescriptors;
        }

        public ExpressionFunction getExpressionFunction() {
            return mExpressionFunction;
        }

        public void setExpressionFunction(ExpressionFunction function) {
            mExpressionFunction = function;
        }

        public ExpressionResult getExpressionResult() {
            return mExpressionResult;
        }

        public void setExpressionResult(ExpressionResult result) {
            mExpressionResult = result;
        }
    }

    class Request {
        private Class mEntityClass;
        private List<ConditionDescriptor> mConditionDescriptors;
        private List<SortDescriptor> mSortDescriptors;
        private Integer mElementsPerPage;
        private Integer mPageIndex;
        private Integer mNumberOfPages;

        /**
         * Starts with empty condition and sort lists and paging values of -1 elements per page, -1
         * page index and 1 page; the other constructor sets the same paging values.
         */
        public Request(Class entityClass) {
            mEntityClass = entityClass;
            mConditionDescriptors = new ArrayList<>();
            mSortDescriptors = new ArrayList<>();
            mElementsPerPage = -1;
            mPageIndex = -1;
            mNumberOfPages = 1;
        }

        public Request(Class entityClass,
                       List<ConditionDescriptor> conditionDescriptors,
                       List<SortDescriptor> sortDescriptors) {
            mEntityClass = entityClass;
            // Stores the given lists by reference, so the caller and the request share them.
            mConditionDescriptors = conditionDescriptors;
            mSortDescriptors = sortDescriptors;
            mElementsPerPage = -1;
            mPageIndex = -1;
            mNumberOfPages = 1;
        }

        public Class getEntityClass() {
            return mEntityClass;
        }

        public void setEntityClass(Class entityClass) {
            mEntityClass = entityClass;
        }

        public List<ConditionDescriptor> getConditionDescriptors() {
            return mConditionDescriptors;
        }

        public void setConditionDescriptors(List<ConditionDescriptor> conditionDescriptors) {
            mConditionDescriptors = conditionDescriptors;
        }

        public List<SortDescriptor> getSortDescriptors() {
            return mSortDescriptors;
        }

        public void setSortDescriptors(List<SortDescriptor> sortDescriptors) {
            mSortDescriptors = sortDescriptors;
        }

        public Integer getElementsPerPage() {
            return mElementsPerPage;
        }

        public void setElementsPerPage(Integer elementsPerPage) {
            mElementsPerPage = elementsPerPage;
        }

        public Integer getPageIndex() {
            return mPageIndex;
        }

        public void setPageIndex(Integer pageIndex) {
            mPageIndex = pageIndex;
        }

        public Integer getNumberOfPages() {
            return mNumberOfPages;
        }

        public void setNumberOfPages(Integer numberOfPages) {
            mNumberOfPages = numberOfPages;
        }
    }

    /**
     * performEntitySynchronization fills a no-arg instance by appending to the lists these getters
     * return, since the getters hand out the live lists.
     */
    class SynchronizationInfo {
        private List<String> mInsertedEntities;
        private List<String> mUpdatedEntities;
        private List<String> mDeletedEntities;

        public SynchronizationInfo() {
            mInsertedEntities = new ArrayList<>();
            mUpdatedEntities = new ArrayList<>();
            mDeletedEntities = new ArrayList<>();
        }

        /**
         * Takes the three lists as given, without copying them.
         */
        public SynchronizationInfo(List<String> inserted, List<String> updated, List<String> deleted) {
            mInsertedEntities = inserted;
            mUpdatedEntities = updated;
            mDeletedEntities = deleted;
        }

        public List<String> getInsertedEntities() {
            return mInsertedEntities;
        }

        public List<String> getUpdatedEntities() {
            return mUpdatedEntities;
        }

        public List<String> getDeletedEntities() {
            return mDeletedEntities;
        }
    }
}
