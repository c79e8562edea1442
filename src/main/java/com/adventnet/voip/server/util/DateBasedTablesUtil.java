/*
 * Keeps the list of dynamic tables defined in VQDynamicTable and creates the physical tables they
 * stand for. A static initializer loads every entry into a map keyed by table name, and puts
 * DAYSUMMARY entries in a second map keyed by template name. It then creates each table whose type
 * is not DAILY. A DAILY entry maps to one table per day, named by appending an underscore and a
 * two-digit year, month and day to the entry name. createDateBasedTable builds such a table by
 * copying the template table's definition and then sets its storage engine.
 */
package com.adventnet.voip.server.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateBasedTablesUtil {
    private static final String DAILY_TABLE_STRING = "DAILY";
    private static final String DAY_SUMMARY_TABLE_STRING = "DAYSUMMARY";
    private static final String ONCE_TABLE_STRING = "ONCE" ;

    private static final Logger LOGGER = Logger.getLogger(DateBasedTablesUtil.class.getName());
    /**
     * Formats in the JVM default time zone; SimpleDateFormat keeps mutable state, so each use
     * below locks on this instance.
     */
    private static final SimpleDateFormat TABLE_DATE_FORMAT = new SimpleDateFormat("_yyMMdd");
    /**
     * Filled once by the static initializer and only read afterwards; holds every VQDynamicTable
     * entry keyed by its dynamic table name.
     */
    private static HashMap<String, DynamicTableDetails> dynamicTablesMap = new HashMap<String, DynamicTableDetails>();
    private static HashMap<String, DynamicTableDetails> daySummaryTablesMap = new HashMap<String, DynamicTableDetails>();

    static { //create the summary tables
        // An instance is needed because loadDynamicTableDetails builds DynamicTableDetails, an
        // inner class whose objects require an enclosing instance. If loading fails, the maps stay
        // empty and only the error is logged, so the class still loads and every name is treated
        // as non-dynamic.
        DateBasedTablesUtil dateBaseTableUtil = new DateBasedTablesUtil();
        try {
            dateBaseTableUtil.loadDynamicTableDetails();
            DateBasedTablesUtil.createNonDailyTables();
        } catch(DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception while instantiating DateBasedTablesUtil.", dae);
        }
    }

    private DateBasedTablesUtil() {}// instantiated only by the static initializer

    /**
     * Reads all VQDynamicTable rows, taking the dynamic name from column 2, the template name from
     * column 3 and TABLETYPE by name. A later row with the same dynamic name replaces the earlier
     * one in the map.
     */
    private void loadDynamicTableDetails() {
        try {
            Table vqDynTable = new Table("VQDynamicTable");
            SelectQuery selQuery = new SelectQueryImpl(vqDynTable);
            selQuery.addSelectColumn(new Column("VQDynamicTable", "*"));
            LOGGER.log(Level.FINE, "Select query to fetch from VQDYNAMICTABLE", selQuery);
            DataObject dObj = VoIPCommonUtil.PERSISTENCE.get(selQuery);
            Iterator vqDynTableItr = dObj.getRows("VQDynamicTable");
            if(vqDynTableItr != null) {
                while(vqDynTableItr.hasNext()) {
                    Row dynTableRow = (Row)vqDynTableItr.next();
                    String dynTableName = (String)dynTableRow.get(2);
                    String templateTableName = (String)dynTableRow.get(3);
                    String tableType = (String)dynTableRow.get("TABLETYPE");
                    DynamicTableDetails dynTabDetails = new DynamicTableDetails(dynTableName, templateTableName, tableType);
                    LOGGER.log(Level.FINE, "dynTableName : "+dynTableName+", templateTableName : "+templateTableName+", isDailyTable : "+dynTabDetails.isDailyTable);
                    dynamicTablesMap.put(dynTableName, dynTabDetails);
                    // Day summary entries are also kept separately, keyed by their template table
                    // name.
                    if(tableType.equals(DAY_SUMMARY_TABLE_STRING)) {
                        daySummaryTablesMap.put(templateTableName, dynTabDetails);
                    }
                }
            }
        } catch(DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Unable to fetch the dynamic table details.", dae);
        }
    }

    /**
     * Appends the day suffix only for DAILY entries. For example, a DAILY entry CallCausecodeStat
     * yields CallCausecodeStat followed by an underscore and the yyMMdd digits of that time.
     */
    public static String getDateBasedTable(String dynTableName, long time) {
        DynamicTableDetails tabDetails = dynamicTablesMap.get(dynTableName);
        if(tabDetails != null && tabDetails.isDailyTable) {
            return dynTableName+getAppendTableName(time);
        }
        return dynTableName; //we may be getting non-dynamic/daily table. So return as is.
    }

    public static boolean isDateBasedTableAvailable(String dynTableName, long time) {
        String dateBasedTable = getDateBasedTable(dynTableName, time);
        return isDateBasedTableAvailable(dateBasedTable);
    }

    /**
     * A table counts as available when the metadata layer holds a definition for the name; a
     * metadata error counts as not available.
     */
    public static boolean isDateBasedTableAvailable(String dateBasedTable) {
        try {
            if(MetaDataUtil.getTableDefinitionByName(dateBasedTable) != null) {
                return true;
            } else {
                return false;
            }
        } catch(MetaDataException mde) {
            LOGGER.log(Level.WARNING, "Exception while getting MetaData for : "+dateBasedTable, mde);
            return false;
        }
    }

    public static String createDateBasedTable(String dynTableName, long time) throws DataAccessException {
        return createDateBasedTable(dynTableName, getAppendTableName(time));
    }

    /**
     * dynTableName must be an entry loaded at class init, and non-daily entries ignore
     * appendTableName. The method is synchronized so that the existence check and the creation run
     * as one step for concurrent callers. An existing table is returned untouched.
     */
    public static synchronized String createDateBasedTable(String dynTableName, String appendTableName) throws DataAccessException {
        String tableToCreate = dynTableName;
        DynamicTableDetails dynTabDetails = dynamicTablesMap.get(dynTableName);
        if(dynTabDetails.isDailyTable) {
            tableToCreate = tableToCreate + appendTableName;
        }

        if(isDateBasedTableAvailable(tableToCreate)) {
            return tableToCreate;
        }

        // The new definition copies the template's columns, primary key, unique keys and indexes,
        // and renames each generator, key and index after the new table.
        TableDefinition newTableDefn = new TableDefinition();
        try {
            TableDefinition oldTableDefn = MetaDataUtil.getTableDefinitionByName(dynTabDetails.templateTableName);
            PrimaryKeyDefinition oldPKDefn = oldTableDefn.getPrimaryKey();

            newTableDefn.setTableName(tableToCreate);
            newTableDefn.setDescription(oldTableDefn.getDescription());
            newTableDefn.setDisplayName(oldTableDefn.getDisplayName());

            List<ColumnDefinition> oldColumnList = oldTableDefn.getColumnList();
            for(ColumnDefinition oldColumnDefn : oldColumnList) {
                ColumnDefinition newColDefn = new ColumnDefinition();
                newColDefn.setTableName(tableToCreate);
                newColDefn.setDescription(oldColumnDefn.getDescription());
                newColDefn.setDisplayName(oldColumnDefn.getDisplayName());
                newColDefn.setColumnName(oldColumnDefn.getColumnName());
                newColDefn.setDataType(oldColumnDefn.getDataType());
                newColDefn.setSQLType(oldColumnDefn.getSQLType());
                newColDefn.setMaxLength(oldColumnDefn.getMaxLength());
                newColDefn.setDefaultValue(oldColumnDefn.getDefaultValue());
                newColDefn.setAllowedValues(oldColumnDefn.getAllowedValues());
                newColDefn.setNullable(oldColumnDefn.isNullable());
                newColDefn.setConstraints(oldColumnDefn.getConstraints());
                newColDefn.setUnique(oldColumnDefn.isUnique());
                newColDefn.setKey(oldColumnDefn.isKey());

                UniqueValueGeneration oldUVG = oldColumnDefn.getUniqueValueGeneration();
                if(oldUVG != null) {
                        UniqueValueGeneration newUVG = new UniqueValueGeneration();
                        // Each copied column that has a unique value generator gets its own
                        // generator name, made of the table name, an underscore and the column
                        // name.
                        newUVG.setGeneratorName(tableToCreate+"_"+oldColumnDefn.getColumnName());
                        newUVG.setNameColumn(oldUVG.getNameColumn());
                        newColDefn.setUniqueValueGeneration(newUVG);
                }
                newTableDefn.addColumnDefinition(newColDefn);
            }

            PrimaryKeyDefinition newPKDefn = new PrimaryKeyDefinition();
            newPKDefn.setTableName(tableToCreate);
            newPKDefn.setName(tableToCreate+"_PK");
            for(String columnName : oldPKDefn.getColumnList()) {
                newPKDefn.addColumnName(columnName);
            }
            newTableDefn.setPrimaryKey(newPKDefn);

            List<UniqueKeyDefinition> oldUniqueKeys = oldTableDefn.getUniqueKeys();
            if(oldUniqueKeys != null) {
                // Unique keys are numbered from 1, as table_1, table_2 and so on.
                int uniqueKeyCounter = 1;
                for(UniqueKeyDefinition oldUniqueKey : oldUniqueKeys) {
                    UniqueKeyDefinition newUniqueKey = new UniqueKeyDefinition();
                    newUniqueKey.setName(tableToCreate+"_"+uniqueKeyCounter++);
                    List<String> uniqueCols = oldUniqueKey.getColumns();
                    for(String columnName : uniqueCols) {
                        newUniqueKey.addColumn(columnName);
                    }
                    newTableDefn.addUniqueKey(newUniqueKey);
                }
            }

            List<IndexDefinition> oldIndexList = oldTableDefn.getIndexes();
            // The counter is shared with the foreign key loop below, so with two template indexes
            // and one foreign key the names run table_1, table_2, table_3.
            int indexCount = 1; //Indexes within a table has to be unique
            if(oldIndexList != null) {
                for(IndexDefinition index : oldIndexList) {
                    List<String> indexCols = new ArrayList<String>(index.getColumns());
                    IndexDefinition newIndexDefn = new IndexDefinition();
                    newIndexDefn.setName(tableToCreate+"_"+indexCount++);
                    for(String columnName : indexCols) {
                        newIndexDefn.addColumn(columnName);
                    }
                    newTableDefn.addIndex(newIndexDefn);
                }
            }
            // foreign key columns of the template become plain indexes on the new table
            List<ForeignKeyDefinition> fkList = oldTableDefn.getForeignKeyList();
            if(fkList != null) {
                for(ForeignKeyDefinition fkDefn : fkList) {
                    List<String> fkCols = new ArrayList<String>(fkDefn.getFkColumns());
                    IndexDefinition newIndexDefn = new IndexDefinition();
                    newIndexDefn.setName(tableToCreate+"_"+indexCount++);
                    for(String columnName : fkCols) {
                        newIndexDefn.addColumn(columnName);
                    }
                    newTableDefn.addIndex(newIndexDefn);
                }
            }
        } catch(Exception e) {
            // Any failure while reading or copying the template, such as an unknown template name,
            // is rethrown as DataAccessException before anything is created.
            throw new DataAccessException("Exception while creating TableDefinition for date based table : "+tableToCreate, e);
        }
        try {
            String sqlString = null;
            DataAccess.createTable("VoIPDynamic", newTableDefn);
            // The ALTER runs after creation: tables whose name contains TZS are switched to
            // InnoDB, and all others to MyISAM.
            if(!tableToCreate.contains("TZS")){
                sqlString = "ALTER TABLE "+tableToCreate+" ENGINE = MyISAM";
            }
            else{
                sqlString = "ALTER TABLE "+tableToCreate+" ENGINE = InnoDB";
            }
            VoIPCommonUtil.RELATIONALAPI.execute(sqlString);
        } catch(SQLException sqe) {
            sqe.printStackTrace();
            throw new DataAccessException("Exception while creating date based table : "+tableToCreate, sqe);
        }
        return tableToCreate;
    }
    
    /**
     * Produces the suffix used for daily table names: an underscore followed by yyMMdd of the
     * given time in the default time zone.
     */
    public static String getAppendTableName(long time) {
        synchronized(TABLE_DATE_FORMAT) {
            return TABLE_DATE_FORMAT.format(new Date(time));
        }
    }

    /**
     * When the requested table is missing, createDateBasedTable runs for every loaded entry with
     * the same suffix, so all daily tables for that day are made together. Entries that already
     * exist return early, and non-daily ones are only checked. The returned name is the plain
     * concatenation of the two arguments.
     */
    public static String checkAndCreateTable(String dynTableName, String appendName) throws DataAccessException {
        String newTableName = dynTableName+appendName;
        if(!isDateBasedTableAvailable(newTableName)) {
            for(String dynTabToCreate : dynamicTablesMap.keySet()) {
                createDateBasedTable(dynTabToCreate, appendName);
            }
        }
        return newTableName;
    }

    public static String checkAndCreateTable(String dynTableName, long time) throws DataAccessException {
        return checkAndCreateTable(dynTableName, getAppendTableName(time));
    }

    /**
     * Creates only the DAILY entries for the given suffix and skips any that already exist.
     */
    public static void createAllDynamicTables(String appendTableName) throws DataAccessException {
        for(DynamicTableDetails dynTableDetails : dynamicTablesMap.values()) {
            if(dynTableDetails.isDailyTable) {
                createDateBasedTable(dynTableDetails.dynTableName, appendTableName);
            }
        }
    }

    public static boolean isDateBasedTable(String dynTableName) {
        DynamicTableDetails dynTableDetails = dynamicTablesMap.get(dynTableName);
        if(dynTableDetails == null) {
            return false;
        }
        return dynTableDetails.isDailyTable;
    }

    /**
     * Only names loaded at class init have an entry to read the template from.
     */
    public static String getTemplateTableName(String dynTableName) {
        DynamicTableDetails dynTableDetails = dynamicTablesMap.get(dynTableName);
        return dynTableDetails.templateTableName;
  }

    /**
     * Looks up by the template table name as stored at load time. Returns null when the name is not
     * the template of a DAYSUMMARY entry.
     */
    public static String getDaySummaryTableName(String templateTableName) {
        DynamicTableDetails dynTableDetails = daySummaryTablesMap.get(templateTableName);
        if(dynTableDetails != null) {
            return dynTableDetails.dynTableName;
        }
        return null;
    }

    /**
     * Non-daily entries take no suffix, so the empty string passed here is never appended.
     */
    public static void createNonDailyTables() throws DataAccessException {
        for(DynamicTableDetails dynTableDetails : dynamicTablesMap.values()) {
            if(!dynTableDetails.isDailyTable) {
                createDateBasedTable(dynTableDetails.dynTableName, "");
            }
        }
    }

    /**
     * Reverses getAppendTableName: it expects the leading underscore and returns the start of that
     * day in the default time zone, or -1 when the string does not parse.
     */
    public static long getTimeFromAppendTableName(String dateString) { 
        long toReturn = -1;
        try {
            synchronized (TABLE_DATE_FORMAT) {
                return TABLE_DATE_FORMAT.parse(dateString).getTime();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, " Unparsable date string "+dateString,ex);
        }
        return toReturn;
    }

    /**
     * Holds one VQDynamicTable entry; isDailyTable is fixed at construction by whether the type is
     * exactly DAILY.
     */
    private class DynamicTableDetails {
        public String dynTableName;
        public String templateTableName;
        public boolean isDailyTable;
        public String tableType;
        public ArrayList<String> excludeCols = new ArrayList<String>();

        public DynamicTableDetails(String dynTableName, String templateTableName, String tableType) {
            this.dynTableName = dynTableName;
            this.templateTableName = templateTableName;
            this.tableType = tableType;
            this.isDailyTable = tableType.equals(DAILY_TABLE_STRING);
        }

        /**
         * Adds a column name once; a repeated name is ignored.
         */
        public void addExcludeColumn(String columnName) {
            if(!excludeCols.contains(columnName)) {
                excludeCols.add(columnName);
            }
        }
    }
}
