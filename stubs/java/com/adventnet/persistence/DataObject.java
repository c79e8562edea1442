/*
 * Stand-in for the vendor framework's data object: rows of one or more tables with the add,
 * update and delete operations done on them since they were read.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

/**
 * Interface only: rows of named tables are added, updated, deleted and looked up by table name,
 * column, Criteria or a condition Row; all behaviour is left to implementations.
 */
public interface DataObject extends Cloneable
{
    void addRow(Row row) throws DataAccessException;
    void updateRow(Row row) throws DataAccessException;
    void deleteRow(Row row) throws DataAccessException;
    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator get(String tableName, int columnIndex) throws DataAccessException;
    Iterator get(String tableName, String columnName) throws DataAccessException;
    Iterator getRows(String tableName) throws DataAccessException;
    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;
    Iterator getRows(String tableName, Row condition) throws DataAccessException;
    Row getRow(String tableName) throws DataAccessException;
    Row getRow(String tableName, Criteria criteria) throws DataAccessException;
    Row getRow(String tableName, Row condition) throws DataAccessException;
    Row getFirstRow(String tableName) throws DataAccessException;
    Object getFirstValue(String tableName, String columnName) throws DataAccessException;
    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;
    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;
    Object getValue(String tableName, int columnIndex, Criteria criteria) throws DataAccessException;
    Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;
    Object getValue(String tableName, int columnIndex, Row condition) throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;
    void append(DataObject other) throws DataAccessException;
    boolean isEmpty();
    int size(String tableName) throws DataAccessException;
    List getTableNames() throws DataAccessException;
    boolean containsTable(String tableName) throws DataAccessException;
    void clearOperations();
    Object clone();
}
