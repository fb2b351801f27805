/*
 * Adds table creation and removal, and inserting, updating and deleting features, to a
 * DataProvider. Update and delete find the feature by its PrimaryKey, and both add and update
 * return a key.
 */
package com.zalberio.dp;

/**
 * A data provider that also creates, edits and destroys tables.
 */
public interface UpdateableDataProvider extends DataProvider {

    void createTable(TableInfo table) throws Exception;

    PrimaryKey addFeature(TableDescHelper table, Feature feature) throws Exception;

    PrimaryKey addFeature(TableDescHelper table, Feature feature, boolean flush) throws Exception;

    PrimaryKey updateFeature(TableDescHelper table, PrimaryKey key, Feature feature) throws Exception;

    void deleteFeature(TableDescHelper table, PrimaryKey key) throws Exception;

    void destroyTable(TableDescHelper table) throws Exception;
}
