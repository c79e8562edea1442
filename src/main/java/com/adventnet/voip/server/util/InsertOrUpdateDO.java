/*
 * Buffers rows per table on top of VqmDO and turns each table's buffered rows into a single
 * insert-or-update SQL statement for a shared VQDataStore. Rows enter through addRow or
 * addOrUpdateRow. A table is flushed when it has grown past maxTableSize, and syncDO flushes every
 * table. Per-alias column lists registered with addTableDetails tell the SQL builder which columns
 * take the min, max, add and replace operations and which columns to exclude.
 */
package com.adventnet.voip.server.util;

import com.adventnet.persistence.DataAccessException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InsertOrUpdateDO extends VqmDO {

    private static final String ADD_OPERATION_COLS = "ADD_OPERATION_COLS";
    private static final String MIN_OPERATION_COLS = "MIN_OPERATION_COLS";
    private static final String MAX_OPERATION_COLS = "MAX_OPERATION_COLS";
    private static final String REPLACE_OPERATION_COLS = "REPLACE_OPERATION_COLS";
    private static final String EXCLUDE_OPERATION_COLS = "EXCLUDE_OPERATION_COLS";

    private VQDataStore dataStore = null;
    private int maxTableSize = 0;
    private HashMap<String,HashMap<String,String[]>> tableAliasVsOpers = new HashMap<String,HashMap<String,String[]>>();

    public InsertOrUpdateDO(VQDataStore dataStore,int maxTableSize) {
        this.dataStore= dataStore;
        this.maxTableSize = maxTableSize;
    }

    /**
     * Calling again for the same alias replaces all five column lists; null lists are stored as
     * null and passed on to the SQL builder unchanged.
     */
    public void addTableDetails(String tableAlias, String[] minValCols, String[] maxValCols, String[] addValCols, String[] repValCols, String[] excludeColumns) {
        HashMap operMap = tableAliasVsOpers.get(tableAlias);

        if(operMap == null) {
            operMap = new HashMap();
            tableAliasVsOpers.put(tableAlias, operMap);
        }

        operMap.put(MIN_OPERATION_COLS, minValCols);
        operMap.put(MAX_OPERATION_COLS, maxValCols);
        operMap.put(ADD_OPERATION_COLS, addValCols);
        operMap.put(REPLACE_OPERATION_COLS,repValCols);
        operMap.put(EXCLUDE_OPERATION_COLS, excludeColumns);
    }

    @Override
    public void addRow(VqmRow rowToAdd) throws DataAccessException{
        String tableName = rowToAdd.getTableName();
        // The check runs before adding, so a table can hold maxTableSize + 1 rows. With 1000, the
        // 1001st row is still added, and the next call flushes first.
        if(size(tableName) > maxTableSize) {
            syncTable(tableName,rowToAdd.getAliasTableName());
        }
        super.addRow(rowToAdd);
    }
    public void addOrUpdateRow(VqmRow rowToAddOrUpdate) throws DataAccessException {

        // Rows already buffered are updated in place, so updates never trigger the size check or a
        // flush.
        VqmRow rowFromCache = getRow(rowToAddOrUpdate);

        if(rowFromCache == null) {
            addRow(rowToAddOrUpdate);
            return;
        }
        updateRow(rowToAddOrUpdate);

    }

    public void syncDO() throws DataAccessException {
        List<String> tableNames = getTableNames();
        for(String tableName : tableNames) {
            syncTable(tableName,getAliasTableName(tableName));
        }
    }

    private void syncTable(String tableName, String aliasTableName) {
        // Column rules are looked up by alias, while rows are read by real table name; without
        // rules the plain query form is used.
        HashMap<String,String[]> opers = tableAliasVsOpers.get(aliasTableName);
        Iterator itr = getRows(tableName);
        if(itr != null && itr.hasNext()) {
            String sqlString = null;
            if(opers == null) {
                sqlString = VoIPCommonUtil.getInsertOrUpdateQuery(tableName,itr,null);
            } else {
                sqlString = VoIPCommonUtil.getInsertOrUpdateQuery(tableName, itr, opers.get(MIN_OPERATION_COLS), opers.get(MAX_OPERATION_COLS),
                                                                      opers.get(ADD_OPERATION_COLS), opers.get(REPLACE_OPERATION_COLS), opers.get(EXCLUDE_OPERATION_COLS));
            }
            dataStore.add(sqlString,tableName);
            // Flushed rows are removed so that the next flush does not send them again.
            deleteAllRowsForTable(tableName);
        }
    }

}
