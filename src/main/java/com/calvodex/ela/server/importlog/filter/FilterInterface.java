package com.calvodex.ela.server.importlog.filter;

import com.adventnet.persistence.DataAccessException;

import java.util.Map;

/**
 * Contract for import filters: each filter is checked against every record's fields and saved once
 * per import.
 */
public interface FilterInterface {

    /**
     * Function to check if the fields values passed the specified filter value
     * @param fields field value as a Map
     * @return true/false (passed or not)
     */
    boolean isFilterPassed(Map<String, Object> fields);

    /**
     * Adds the current filter's required information to database based on persistence
     * @param importID the import id the filter belongs to
     * @throws DataAccessException if there is any exception in adding data to be
     *                             db
     */
    void addToDb(Object importID) throws DataAccessException;

}
