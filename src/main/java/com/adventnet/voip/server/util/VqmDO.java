/*
 * Holds rows in memory grouped by table, keeping each table's rows in insertion order and keyed by
 * the row's primary-key identifier, so a lookup, replace or delete finds a row by its key values
 * rather than by reference. addRow creates a table's row map and records its alias the first time
 * that table is seen. getRow, updateRow, deleteRow, size and getRows then work on that map, and
 * deleteAllRowsForTable drops the map and the alias together. Within this class, only addRow and
 * deleteAllRowsForTable change the table-name keys that the two maps share.
 */
package com.adventnet.voip.server.util;

import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VqmDO {

	private static final String CLASS_NAME = VqmDO.class.getName();
	private static Logger out = Logger.getLogger(CLASS_NAME);

    
    // table name -> (primary key-> pkValues, row value -> row) 
    protected HashMap<String,LinkedHashMap> tableToRowList = new HashMap<String,LinkedHashMap>();
    /**
     * Holds the alias taken from the first row added for each table; the aliases of later rows for
     * that table are not stored.
     */
    protected HashMap<String, String> tableNameVsAliasName = new HashMap<String, String>();
  
    public void addRow(VqmRow newRow) throws DataAccessException
    {
        // A null key column is only logged; the row is still stored under an identifier that holds
        // that null.
        if( isPKNull(newRow) )
			{
				out.log(Level.INFO, " Value for at least one of the PK columns is null in the row {0}", newRow);
			}
        String tableName = newRow.getTableName();
        LinkedHashMap rowListHash = tableToRowList.get(tableName);
        if(rowListHash  == null)
            {// no entry yet
                rowListHash=new LinkedHashMap();
                tableToRowList.put(tableName,rowListHash);
                tableNameVsAliasName.put(tableName, newRow.getAliasTableName());
            }

        // The key is the row's cached identifier (table name plus key values), so two distinct row
        // objects with equal key values collide here and the second one is rejected.
        Object key = newRow.getPKValues();
        // Checking the old row, as the coming one - newRow may be referring to same reference

        //if the same row is referred, it will have the same primary key(Pk can't be changed). 
        if(!rowListHash.containsKey(key))
            {
                rowListHash.put(key, newRow);
            }
        else
            {
                out.log(Level.FINEST,"Already a row with the same set of primary keys as the passed row {0} found in this object {1}",
                        new Object[] {newRow,this}
					);   
                // Duplicates are refused rather than replaced; updateRow is the way to change the
                // values of a row that is already stored.
                throw new DataAccessException(
					"Already a row with the same set of primary keys found in this object, "
					+"this row "+newRow+" already exists in this dataobject "+this
					);
            }
    }

    /**
     * The newly modified VqmRow will be replaced to the older references
     */
    public boolean updateRow(VqmRow modifRow) throws DataAccessException
    {
        //old reference is unavailable. So the row can't be updated and it returns false
        VqmRow oldRow =  getRow(modifRow);
        // getRow matches by key values, so modifRow may be a separate object built with the same
        // key.
        if(oldRow == null)
			{
				out.log(Level.INFO,
					"Cannot update the Row, since there is no old row reference found in hash for modifRow{0}"
					,new Object[] { modifRow}
					);   
				return false;
			}
        //Row old Row and new Row refers the same object i.e., there is no change. 
        //So no need to update the Row, as the original(newly modified row) will be referred
        if(oldRow != modifRow)
			{
				// Copies the values into the stored row, which gets its own new array from setAll;
				// the stored object and its cached key stay in the map unchanged.
				oldRow.setAll(modifRow.getValues());
				return true;
			}
		// Reached when modifRow is the very object stored, so its values already are the stored
		// ones; false here means there is nothing to copy, not that the update failed.
		out.log(Level.INFO, "Cannot update the Row, since there is no change between the old and modif Rows- "
		+"OLD Row {0}, MODIF Row{1}" ,new Object[] { oldRow,modifRow});
        return false;
    }
    
    public boolean deleteRow(VqmRow rowToDel) throws DataAccessException
    {
        String tableName = rowToDel.getTableName();
        LinkedHashMap rowListHash = tableToRowList.get(tableName);
        if(rowListHash  == null)
			{

				//no entry created for this table
				out.log(Level.FINEST,
							"No entry created for this table in this object {1}",
							new Object[] { rowToDel,this}
						);  

				return false;
			}

        Object rowIdenKey = rowToDel.getPKValues();
        // Removes the row whose key values match; the table's map stays even when it becomes
        // empty, so containsTable stays true and size returns 0.
        if(rowListHash.containsKey(rowIdenKey))
			{
				rowListHash.remove(rowIdenKey);
				return true;
			}
		out.log(Level.FINEST,
					"Cannot delete the Row as the older reference does not present. Row {0}",
					new Object[] { rowToDel}
					);   
        return false;
    }

    public VqmRow getRow(VqmRow row) throws DataAccessException
    {
        String tableName = row.getTableName();
        LinkedHashMap rowListHash = tableToRowList.get(tableName);
        if(rowListHash  == null)
			{

				//no entry created for this table
				out.log(Level.FINEST,
							"No entry created for this table in this object {1}",
							new Object[] { row,this}
						);  

            return null;
			}

        Object rowIden = row.getPKValues();
        // Returns null both when the table is unknown and when no row has this key.
        return (VqmRow)rowListHash.get(rowIden);
    }


    
    private boolean isPKNull(VqmRow row)
    {
        boolean isNull = false;
        int pkColumns[]=row.getKeyIndices();
        // Stops at the first null key column; a table with no key columns yields false.
        for(int j=0;j<pkColumns.length;j++)
			{
				Object value = row.get(pkColumns[j]);
				if(value == null) {
					isNull = true;
					break;
				}
			}
        return isNull;
    }

    public boolean containsTable(String tableName) throws DataAccessException
    {
        return tableToRowList.get(tableName) != null;
    }
    
    
     public List getTableNames() throws DataAccessException
     {
        // Copies the keys into a new list, so changes to the result do not affect this object; the
        // order follows the HashMap and is unspecified.
        ArrayList tableNamesList = new ArrayList();
        Iterator itr = tableToRowList.keySet().iterator();
        while(itr.hasNext())
			{
				tableNamesList.add(itr.next());
			}
        return tableNamesList; 
       
     }

    public int size(String tableName)
    {
        if(tableName == null)
			{
				out.log(Level.FINEST,
							"TableName must not be null {0}",
							tableName);  
				
				return -1;
			}
		
        if(tableToRowList == null)
			{
				out.log(Level.FINEST,  "No row found in DataObject {0}",this);  
				
				return -1;
			}
        // -1 marks a null or never-added table, which is distinct from 0 for a table whose rows
        // were all deleted.
        if(! tableToRowList.containsKey(tableName) )
			{
				out.log(Level.FINEST,"No row found for tableName {0} in DataObject {1}", new Object[] {tableName,this});   
				return -1;
			}

        LinkedHashMap<List,VqmRow> rowListHash = tableToRowList.get(tableName);
        return rowListHash.values().size();
    }

    public Iterator getRows(String tableName)
    {
       
        LinkedHashMap<String,VqmRow> allRowsHash = tableToRowList.get(tableName);
        // Returns null rather than an empty iterator for an unknown table, so callers must check
        // for null before iterating the stored rows in insertion order.
        if(allRowsHash == null) 
			{
				out.log(Level.FINE,
							"No rows present in the dataobject for tablename {0}",
							new Object[] {tableName}
						);  
				return null;
			}
        //Returns an iterator instance which allows the remove() operation
        return allRowsHash.values().iterator();
    }

    public boolean isEmpty()
    {
        // True only when no table map exists; a table whose rows were all deleted still counts, so
        // this can be false while no rows are held.
        return tableToRowList.isEmpty();
    }

    
    public void deleteAllRowsForTable(String tableName)
   {
       // Unlike deleteRow, this drops the table's map and alias, so afterwards containsTable is
       // false and size returns -1.
       tableToRowList.remove(tableName);
       tableNameVsAliasName.remove(tableName);
   }

   public String getAliasTableName(String tableName) {
       return tableNameVsAliasName.get(tableName);
   }

}
