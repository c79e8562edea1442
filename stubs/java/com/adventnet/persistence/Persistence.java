/*
 * Stand-in for the vendor framework's persistence ("Persistence"): reads and writes data objects.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;

/**
 * Adds the write operations to ReadOnlyPersistence.
 */
public interface Persistence extends ReadOnlyPersistence
{
    DataObject add(DataObject dataObject) throws DataAccessException;
    DataObject update(DataObject dataObject) throws DataAccessException;
    int update(UpdateQuery query) throws DataAccessException;
    int delete(Criteria criteria) throws DataAccessException;
    int delete(Row row) throws DataAccessException;
    void fillGeneratedValues(DataObject dataObject) throws DataAccessException;
}
