/*
 * Stand-in for the vendor framework's read side of persistence ("CachedPersistence"). It reads the
 * database itself, so it always sees what Persistence wrote.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface ReadOnlyPersistence
{
    DataObject get(SelectQuery query) throws DataAccessException;
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;
    DataObject get(String tableName, Row condition) throws DataAccessException;
    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;
    DataObject get(List tableNames, Row condition) throws DataAccessException;
    DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;
    DataObject constructDataObject() throws DataAccessException;
}
