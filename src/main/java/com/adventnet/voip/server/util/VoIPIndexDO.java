package com.adventnet.voip.server.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <P>
 * 	VoIPIndexDO is used to access the VqmRow a far more faster way. When an VqmRow is inserted or updated
 *  then user should call the addRow or updateRow method respectively. To get the VqmRow user should call
 *  any of the getRow methods. Following are the major API's in this class.
 * </P>
 * 
 * <UL>
 *   <LI>addIndex</LI>
 *   <LI>addRow</LI>
 *   <LI>updateRow</LI>
 *   <LI>getRow</LI>
 *   <LI>getRows</LI>
 *   <LI>deleteRow</LI>
 * </UL>
 */
public class VoIPIndexDO 
{
	private static Logger out = Logger.getLogger(VoIPIndexDO.class.getName());
	
	/**
	 * Indicates that the corresponding index will have only one VqmRow for a key.
	 */
	public static final int ONE_TO_ONE = 101;
	
	/**
	 * Indicates that the corresponding index will have more than one VqmRow for a key.
	 */
	public static final int ONE_TO_MANY = 102;
	
	/**
	 * Maps an index name to its key-to-value map. A value is a VqmRow for ONE_TO_ONE indexes and a
	 * List of VqmRow for ONE_TO_MANY, as recorded in idxNameVsIndexType. No locks are held
	 * anywhere in this class.
	 */
	private HashMap<String, HashMap> idxNameVsIdxMap = new HashMap<String, HashMap>();
	private HashMap<String, Integer> idxNameVsIndexType = new HashMap<String, Integer>();
	/**
	 * Indexes whose index and fetch table are the same, keyed by that table.
	 */
	private HashMap<String, List> indexesForTableAsMasterAndSlave = new HashMap<String, List>();
	/**
	 * Joins where the index table is not the master, keyed by the index table and filled when its
	 * rows are added.
	 */
	private HashMap<String, List> indexesForTableAsMaster = new HashMap<String, List>();
	/**
	 * Joins where the index table is the master, keyed by the fetch table and filled when slave
	 * rows are added.
	 */
	private HashMap<String, List> indexesForTableAsSlave = new HashMap<String, List>();
	private HashMap<String, List<IndexStructure>> deleteTableAsMasterAndSlave = new HashMap<String, List<IndexStructure>>();
	/**
	 * Every join index of a table with a different fetch table, keyed by the index table, used to
	 * remove entries on delete.
	 */
	private HashMap<String, List<IndexStructure>> deleteTableAsMaster = new HashMap<String, List<IndexStructure>>();
	private HashMap<String, List<IndexStructure>> deleteTableAsSlave = new HashMap<String, List<IndexStructure>>();
	/**
	 * Holds the primary-key column indices of every table that may be passed to addRow.
	 */
	private HashMap<String, int[]> tableVsPKIndex = new HashMap<String, int[]>();


	/**
	 * To add index for a table - only one table name specified
	 * Calls the addIndex(String, int[], int[], int[], String, boolean, boolean) with the uniqueness check
	 * 
	 * @param indexTableName - Name of the master table on which the index has to be created
	 * @param indexCols - Column number on which the index has to be created
	 * @throws DataAccessException - If an index is already created for the same table and column 
	 */
	public void addIndex(String indexTableName, int[] indexCols) throws DataAccessException
	{
		// The table is its own fetch table, so the index is one-to-one exactly when the columns
		// form the primary key or a unique key.
		addIndex(indexTableName, indexCols, indexCols, indexCols, indexTableName, true, isUnique(indexTableName, indexCols));
	}

	/**
	 * To add index for a table - only one table name specified
	 * 
	 * @param indexTableName - Name of the master table on which the index has to be created
	 * @param indexCols - Column number on which the index has to be created
	 * @param isOneToOne - Specifies whether the index will have always one to one mapping or one to many
	 * 					   mapping for an index entry
	 * @throws DataAccessException - If an index is already created for the same table and column 
	 */
	public void addIndex(String indexTableName, int[] indexCols, boolean isOneToOne) throws DataAccessException
	{
		addIndex(indexTableName, indexCols, indexCols, indexCols, indexTableName, true, isOneToOne);
	}
	
	/**
	 * To add index for a table by a join table
	 * Calls the addIndex(String, int[], int[], int[], String, boolean, boolean) API.
	 * 
	 * @param indexTableName - Name of the master table on which the index has to be created
	 * @param indexCols - Column numbers on which the index has to be created
	 * @param leftColsInJoin - Columns number in indexTableName table
	 * @param rightColsInJoin - Columns number in fetchTableName table
	 * @param fetchTableName - Name of the slave table in the join
	 * @throws DataAccessException - If an index is already created for the same table and column 
	 */
	public void addIndex(String indexTableName, int[] indexCols, int[] leftColsInJoin, int[] rightColsInJoin, String fetchTableName) throws DataAccessException
	{
		try
		{
			// The index table counts as master when metadata names the fetch table as the slave.
			// The index is one-to-one only if both sides are unique.
			addIndex(indexTableName, indexCols, leftColsInJoin, rightColsInJoin, fetchTableName, fetchTableName.equals(MetaDataUtil.getSlaveTableName(indexTableName, fetchTableName)), isUnique(indexTableName, indexCols) && isUnique(fetchTableName, rightColsInJoin));
		}
		catch(MetaDataException mde)
		{
			throw new DataAccessException(mde);
		}
	}
	
	/**
	 * To add index for a table with the index information and primary key index information for the 
	 * tables are specified. Before adding the index the system checks if there is any index is present for 
	 * the same inputs. If yes then DataAccessException will be thrown. Otherwise the indexes will be created 
	 * and the index strucutre will be updated. Also while adding the index this method will also add an index 
	 * on all the primary key field of the two tables. While adding an index proper care must be taken wrt 
	 * primary key index i.e if primary key index was already added then this will take the index information 
	 * created by addIndex API call. Otherwise along with the PK index it will also add some more index.
	 * 
	 * So fields which have unique constraint wrt table and which really can have only one to one mapping 
	 * must be configured properly.
	 * 
	 * @param indexTableName - Name of the master table on which the index has to be created
	 * @param indexCols - Column numbers on which the index has to be created
	 * @param leftColsInJoin - Columns number in indexTableName table
	 * @param rightColsInJoin - Columns number in fetchTableName table
	 * @param fetchTableName - Name of the slave table in the join
	 * @param isIndexTableMaster - Specifies the master table in this join
	 * @param isOneToOne - Specifies whether the index will have always one to one mapping or one to many
	 * 					 mapping for an index entry
	 * @throws DataAccessException - If an index is already created for the same table and column 
	 */
	public void addIndex(String indexTableName, int[] indexCols, int[] leftColsInJoin, int[] rightColsInJoin, String fetchTableName, boolean isIndexTableMaster, boolean isOneToOne) throws DataAccessException
	{
		// A duplicate index name is rejected here, before any primary-key index is touched.
		if(!createIndex(indexTableName, indexCols, leftColsInJoin, rightColsInJoin, fetchTableName, isIndexTableMaster, isOneToOne))
		{
			throw new DataAccessException("Already an index present for the configuration - indexTableName :: "+indexTableName+", indexColumnName :: "+Arrays.toString(indexCols)+", fetchTableName :: "+fetchTableName);
		}

		try
		{
			TableDefinition tableDefn = MetaDataUtil.getTableDefinitionByName(indexTableName);
			// The boolean result is ignored. If a primary-key index for the table already exists,
			// that existing index is kept as it was created.
			createIndex(indexTableName, tableDefn.getKeyIndices(), tableDefn.getKeyIndices(), tableDefn.getKeyIndices(), indexTableName, true, true);
			// Registering the table here is what allows addRow; tables never registered make
			// addRow throw.
			tableVsPKIndex.put(indexTableName, tableDefn.getKeyIndices());

			if(!indexTableName.equals(fetchTableName))
			{
				tableDefn = MetaDataUtil.getTableDefinitionByName(fetchTableName);
				createIndex(fetchTableName, tableDefn.getKeyIndices(), tableDefn.getKeyIndices(), tableDefn.getKeyIndices(), fetchTableName, true, true);
				tableVsPKIndex.put(fetchTableName, tableDefn.getKeyIndices());
				
				// To create a index by the relationship
				try
				{
					String masterTableName = MetaDataUtil.getMasterTableName(indexTableName, fetchTableName);
					String childTableName  = masterTableName.equals(indexTableName) ? fetchTableName : indexTableName;

					TableDefinition masterTableDefn = MetaDataUtil.getTableDefinitionByName(masterTableName);
					TableDefinition slaveTableDefn = MetaDataUtil.getTableDefinitionByName(childTableName);

					List fkList = MetaDataUtil.getForeignKeys(masterTableName, childTableName);

					// Only the first foreign key with constraint type 1 is indexed
					ForeignKeyDefinition fkDefn;
					Iterator fkIterator = fkList.iterator();
					while(fkIterator.hasNext())
					{
						fkDefn = (ForeignKeyDefinition) fkIterator.next();
						if(fkDefn.getConstraints() != 1)
						{
							continue;
						}

						List<String> fkColumns = fkDefn.getFkColumns();
						List<String> fkRefColumns = fkDefn.getFkRefColumns();

						int[] keyCols = new int[fkColumns.size()];
						int[] rightJoinCols = new int[fkRefColumns.size()];

						for(int i = 0; i < fkColumns.size(); i++)
						{
							keyCols[i] = masterTableDefn.getColumnIndex(fkRefColumns.get(i));
						}
						for(int i = 0; i < fkRefColumns.size(); i++)
						{
							rightJoinCols[i] = slaveTableDefn.getColumnIndex(fkColumns.get(i));
						}
						createIndex(masterTableName, keyCols, keyCols, rightJoinCols, childTableName, true, (isUnique(masterTableName, keyCols) && isUnique(childTableName, rightJoinCols)));
						break;
					}
				}
				catch(MetaDataException e)
				{
					// Ignored: the relationship index is simply not created
				}
			}
		}
		catch(MetaDataException mde)
		{
			// The failure is only logged. If it happens before tableVsPKIndex is filled, later
			// addRow calls for that table throw.
			out.log(Level.WARNING, "Exception while creating index for PK for tables : "+indexTableName+", "+fetchTableName, mde);
		}
	}

	private boolean createIndex(String indexTableName, int[] indexCols, int[] leftColsInJoin, int[] rightColsInJoin, String fetchTableName, boolean isIndexTableMaster, boolean isOneToOne)
	{	
		String indexName = getIndexName(indexTableName, indexCols, fetchTableName);
		if(idxNameVsIdxMap.containsKey(indexName))
		{
			return false;
		}

		idxNameVsIdxMap.put(indexName, new HashMap());
		if(isOneToOne)
		{
			idxNameVsIndexType.put(indexName, ONE_TO_ONE);
		}
		else
		{
			idxNameVsIndexType.put(indexName, ONE_TO_MANY);
		}
		IndexStructure idxStructure = new IndexStructure(indexTableName, indexCols, leftColsInJoin, rightColsInJoin, fetchTableName, isIndexTableMaster);

		// Routing decides which rows trigger updates on add and which entries are removed on
		// delete. Both lists key on the same IndexStructure instance.
		if(indexTableName.equals(fetchTableName))
		{
			addIndexToRelation(indexTableName, indexesForTableAsMasterAndSlave, idxStructure);
			addIndexToRelation(indexTableName, deleteTableAsMasterAndSlave, idxStructure);
		}
		else
		{
			addIndexToRelation(indexTableName,deleteTableAsMaster, idxStructure);
			if(isIndexTableMaster)
			{
				addIndexToRelation(fetchTableName,indexesForTableAsSlave, idxStructure);
			}
			else
			{
				addIndexToRelation(indexTableName,indexesForTableAsMaster, idxStructure);
				addIndexToRelation(fetchTableName,deleteTableAsSlave, idxStructure);
			}
		}
		return true;
	}

	/**
	 * Checks for the uniqueness of a column or column combination for a table using meta data
	 * 
	 * @param tableName
	 * @param columnIndices
	 * @return true - If the column combination is unique
	 * @throws DataAccessException - When the table meta data could not be retrived
	 */
	private boolean isUnique(String tableName, int[] columnIndices) throws DataAccessException
	{
		try
		{
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);

			List columnNames = new ArrayList(columnIndices.length);
			List allCols = td.getColumnNames();
			for(int i = 0; i < columnIndices.length; i++)
			{
				// Column indices are 1-based, so 1 selects the first column name.
				columnNames.add(allCols.get(columnIndices[i] - 1));
			}

			List pkCols = td.getPrimaryKey().getColumnList();
			// Compares in both directions, so column order and duplicates do not matter: {2, 1}
			// matches a key on {1, 2}.
			if(pkCols.containsAll(columnNames) && columnNames.containsAll(pkCols))
			{
				return true;
			}

			List uks = td.getUniqueKeys();
			if(uks != null)
			{
				for(int i = 0; i < uks.size(); i++)
				{
					List ukCols = ((UniqueKeyDefinition) uks.get(i)).getColumns();
					if(ukCols.containsAll(columnNames) && columnNames.containsAll(ukCols))
					{
						return true;
					}
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		catch(MetaDataException mde)
		{
			throw new DataAccessException("Exception occured while processing the isUnique "+mde.getMessage());
		}
	}

	/**
	 * To add a VqmRow to the VoIPIndexDO. User must call this method when ever a new VqmRow is inserted 
	 * into the table. If there are indexes then this method will add this VqmRow to indexes.
	 * 
	 * @param rowToAdd - VqmRow to be added
	 * @throws DataAccessException - If indexes are not added for the table
	 */
	public void addRow(VqmRow rowToAdd) throws DataAccessException
	{
		if(rowToAdd != null)
		{
			String tableName = rowToAdd.getTableName();
			if(!tableVsPKIndex.containsKey(tableName))
			{
				throw new DataAccessException("Unable to add row for table "+tableName+" in VoIPIndexDO as the table does not have any index");		
			}

			// Self-table indexes, including the primary-key index, are filled first so that later
			// joins in this instance can find this row.
			updateIndices(indexesForTableAsMasterAndSlave.get(tableName), rowToAdd, true);
			updateIndices(indexesForTableAsMaster.get(tableName), rowToAdd, false);
			updateIndices(indexesForTableAsSlave.get(tableName), rowToAdd, true);
		}
	}

	/**
	 * If the user wants to update the VqmRow then it is recommended to call this method. If
	 * this VqmRow is in the VoIPIndexDO then this method will update that VqmRow. Since indexes
	 * are created on the same VqmRow instance, there is no need to remove and add the row.
	 * 
	 * @param rowToUpdate - VqmRow to be updated
	 */
	public void updateRow(VqmRow rowToUpdate)
	{
		VqmRow rowInCache = getRow(rowToUpdate);
		if(rowInCache != null)
		{
			rowInCache.setAll(rowToUpdate.getValues());
		}

		//No need to remove the row and add into indexes as the add anyway checks for the uniqueness by equals()
	}

	/**
	 * To get all the child rows for a VqmRow. Child rows means the rows which are having the refernce columns 
	 * with this VqmRow and which are added via join table. The VqmRow passed as input will also be in the 
	 * collection got from this call.
	 * 
	 * @param row - To find the child rows for this VqmRow
	 * @return List <VqmRow>
	 */
	public List getChildRows(VqmRow row)
	{
		ArrayList <VqmRow> childRows = new ArrayList <VqmRow>();
		childRows.add(row);
		for(int i = 0; i < childRows.size(); i++)
		{
			row = childRows.get(i);
			String tableName = row.getTableName();
			List<IndexStructure> indexList = deleteTableAsMaster.get(tableName);		
			if(indexList != null)
			{
				Iterator<IndexStructure> idxIterator = indexList.iterator();
				while(idxIterator.hasNext())
				{
					IndexStructure idxStructure = idxIterator.next();
					if(idxStructure.isIndexTableMaster)
					{
						String indexName = idxStructure.toString(); 
						Object key = getKey(idxStructure.indexCols, row);
						Object deletedChildRows = idxNameVsIdxMap.get(indexName).get(key);
						if(deletedChildRows != null)
						{
							if(idxNameVsIndexType.get(indexName) == ONE_TO_ONE)
							{
								if(deletedChildRows != row && !childRows.contains(deletedChildRows))
								{
									childRows.add((VqmRow)deletedChildRows);
								}
							}
							else
							{
								Iterator <VqmRow> iterator = ((List <VqmRow>)deletedChildRows).iterator();
								while(iterator.hasNext())
								{
									VqmRow deletedChildRow = iterator.next();
									if(deletedChildRow != row && !childRows.contains(deletedChildRow))
									{
										childRows.add(deletedChildRow);
									}
								}
							}
						}
					}
				}
			}

			indexList = deleteTableAsSlave.get(tableName);
			if(indexList != null)
			{
				Iterator<IndexStructure> idxIterator = indexList.iterator();
				while(idxIterator.hasNext())
				{
					IndexStructure idxStructure = idxIterator.next();
					String indexName = idxStructure.toString(); 
					Object parentRowKey = getKey(idxStructure.rightColsInJoin, row);
					String parentIndexName = getIndexName(idxStructure.indexTableName, idxStructure.leftColsInJoin, idxStructure.indexTableName);
					VqmRow parentRow = getRowFromIndex(parentIndexName, parentRowKey);
					if(parentRow != null)
					{
						Object keyForRemove = getKey(idxStructure.indexCols, parentRow);
						if(idxNameVsIndexType.get(idxStructure.toString()) == ONE_TO_ONE)
						{
							if(!childRows.contains(parentRow))
							{
								childRows.add(parentRow);
							}
						}
						else
						{
							List list = (List) idxNameVsIdxMap.get(indexName).get(keyForRemove);
							if(list != null &&  list != null && list.contains(row))
							{
								if(!childRows.contains(parentRow))
								{
									childRows.add(parentRow);
								}
							}
						}
					}
				}
			}
		}
		return childRows;
	}

	/**
	 * Deletes the VqmRow from the VoIPIndexDO. Will also delete all the rows which refers
	 * this VqmRow and also all the child rows of the rows which referes this VqmRow.
	 * 
	 * @param rowToDelete - VqmRow to be removed
	 */
	public void deleteRow(VqmRow rowToDelete)
	{
		String tableName = rowToDelete.getTableName();
		List<IndexStructure> indexList = deleteTableAsMaster.get(tableName);
		if(indexList != null)
		{
			Iterator<IndexStructure> idxItr = indexList.iterator();
			while(idxItr.hasNext())
			{
				IndexStructure idxStructure = idxItr.next();
				String indexName = idxStructure.toString();
				Object key = getKey(idxStructure.indexCols, rowToDelete);
				Object objDeleted = idxNameVsIdxMap.get(indexName).remove(key);
				// Removed rows are deleted in turn only for master-side joins between two
				// different tables. A one-to-one entry holds a single row; otherwise it holds a
				// list.
				if(objDeleted != null && idxStructure.isIndexTableMaster && !idxStructure.indexTableName.equals(idxStructure.fetchTableName))
				{
					if(idxNameVsIndexType.get(indexName) == ONE_TO_ONE)
					{
						deleteRow((VqmRow)objDeleted);
					}
					else
					{
						List<VqmRow> rowList = (List<VqmRow>)objDeleted;
						Iterator<VqmRow> iterator = rowList.iterator();
						while(iterator.hasNext())
						{
							deleteRow(iterator.next());
						}
					}
				}
			}
		}

		indexList = deleteTableAsSlave.get(tableName);
		if(indexList != null)
		{
			Iterator<IndexStructure> idxItr = indexList.iterator();
			while(idxItr.hasNext())
			{
				IndexStructure idxStructure = idxItr.next();	
				HashMap hashMap = idxNameVsIdxMap.get(idxStructure.toString());
				Object parentRowKey = getKey(idxStructure.rightColsInJoin, rowToDelete);
				String parentIndexName = getIndexName(idxStructure.indexTableName, idxStructure.leftColsInJoin, idxStructure.indexTableName);
				VqmRow parentRow = getRowFromIndex(parentIndexName, parentRowKey);
				if(parentRow != null)
				{
					Object keyForRemove = getKey(idxStructure.indexCols, parentRow);
					// In a one-to-one join, deleting the slave row always deletes its parent. In a
					// one-to-many join, the parent is deleted only when its last slave row is
					// gone.
					if(idxNameVsIndexType.get(idxStructure.toString()) == ONE_TO_ONE)
					{
						hashMap.remove(keyForRemove);
						deleteRow(parentRow);
					}
					else
					{
						List list = (List) hashMap.get(keyForRemove);
						if(list != null)
						{
							list.remove(rowToDelete);
							if(list.size() == 0)
							{
								hashMap.remove(keyForRemove);
								deleteRow(parentRow);
							}
						}
					}
				}
			}
		}

		indexList = deleteTableAsMasterAndSlave.get(tableName);
		if(indexList != null)
		{
			Iterator<IndexStructure> idxItr = indexList.iterator();
			while(idxItr.hasNext())
			{
				IndexStructure idxStructure = idxItr.next();	
				String indexName = getIndexName(idxStructure.indexTableName, idxStructure.indexCols, idxStructure.indexTableName);
				Object key = getKey(idxStructure.indexCols, rowToDelete);
				idxNameVsIdxMap.get(indexName).remove(key);
			}
		}
	}

	/**
	 * Returns the VqmRow which matches the primary key value for this VqmRow. It is not
	 * checks the values in other fields, means this method just pick the primary key
	 * fields value from the VqmRow and retursn the row which matches the primary key.
	 * 
	 * To make sure that the corresponding VqmRow has the same values for this VqmRow the
	 * user should check the VqmRow fetched from this call with this VqmRow.
	 * 
	 * @param row - To find the matching value from the VoIPIndexDO
	 * @return VqmRow
	 */
	public VqmRow getRow(VqmRow row)
	{
		String tableName = row.getTableName();
		int[] pkCols = row.getKeyIndices();
		String indexName = getIndexName(tableName, pkCols, tableName);
		Object keyToFetch = getKey(pkCols, row);
		return getRowFromIndex(indexName, keyToFetch);
	}

	/**
	 * Returns the VqmRow which matches the column value in the VoIPIndexDO
	 * 
	 * @param indexTableName
	 * @param indexColumn
	 * @param fetchTableName - Name of the table whose row is fetched
	 * @param keyToFetch
	 * @return VqmRow
	 */
	public VqmRow getRow(String indexTableName, int indexColumn, String fetchTableName, Object keyToFetch)
	{
		String indexName = getIndexName(indexTableName, indexColumn, fetchTableName);
		return getRowFromIndex(indexName, keyToFetch);
	}

	/**
	 * Returns the VqmRow which matches the column value in the VoIPIndexDO
	 * 
	 * @param indexTableName
	 * @param indexColumn
	 * @param fetchTableName - Name of the table whose row is fetched
	 * @param keyToFetch
	 * @return VqmRow
	 */
	public VqmRow getRow(String indexTableName, String indexColumn, String fetchTableName, Object keyToFetch)
	{
		TableDefinition td = null;
		try
		{
			td = MetaDataUtil.getTableDefinitionByName(indexTableName);
		}
		catch(MetaDataException mde)
		{
			out.log(Level.WARNING, "Exception occured while converting the columnName :: ["+indexColumn+"] to column index", mde);
			return null;
		}

		// The column name is turned into an index through table metadata.
		return getRow(indexTableName, td.getColumnIndex(indexColumn), fetchTableName, keyToFetch);
	}

	/**
	 * Returns the VqmRow which matches the column value in the VoIPIndexDO
	 * 
	 * @param indexTableName
	 * @param indexColumns
	 * @param fetchTableName - Name of the table whose row is fetched
	 * @param keyToFetch
	 * @return VqmRow
	 */
	public VqmRow getRow(String indexTableName, int[] indexColumns, String fetchTableName, Object keyToFetch)
	{
		String indexName = getIndexName(indexTableName, indexColumns, fetchTableName);
		return getRowFromIndex(indexName, keyToFetch);
	}

	public Iterator getRows(String tableName)
	{
		TableDefinition td = null;
		try
		{
			td = MetaDataUtil.getTableDefinitionByName(tableName);
		}
		catch(MetaDataException mde)
		{
			mde.printStackTrace();
			return null;
		}

		String indexName = getIndexName(tableName, td.getKeyIndices(), tableName);
		HashMap map = idxNameVsIdxMap.get(indexName);
		// Returns null when the table has no primary-key index. The iterator reads the live map,
		// so adding or deleting rows during iteration makes HashMap throw
		// ConcurrentModificationException.
		if(map != null)
		{
			if(idxNameVsIndexType.get(indexName) == ONE_TO_ONE)
			{
				return  map.values().iterator();
			}
			// Reached only if the primary-key index was registered as one-to-many by an earlier
			// addIndex call.
			throw new RuntimeException("No ONE_TO_ONE index found for : "+tableName);
		}
		return null;
	}

	/**
	 * Returns all the rows which matches the column value in the VoIPIndexDO, or null
	 * if there is no index or no matching row.
	 * 
	 * @param indexTableName
	 * @param indexColumn
	 * @param fetchTableName - Name of the table whose rows are fetched
	 * @param keyToFetch
	 * @return Iterator
	 */
	public Iterator getRows(String indexTableName, int indexColumn, String fetchTableName, Object keyToFetch)
	{
		String indexName = getIndexName(indexTableName, indexColumn, fetchTableName);
		return getRowsFromIndex(indexName, keyToFetch);
	}

	/**
	 * Returns all the rows which matches the column value in the VoIPIndexDO, or null
	 * if there is no index or no matching row.
	 * 
	 * @param indexTableName
	 * @param indexColumn
	 * @param fetchTableName - Name of the table whose rows are fetched
	 * @param keyToFetch
	 * @return Iterator
	 */
	public Iterator getRows(String indexTableName, String indexColumn, String fetchTableName, Object keyToFetch)
	{
		TableDefinition td = null;
		try
		{
			td = MetaDataUtil.getTableDefinitionByName(indexTableName);
		}
		catch(MetaDataException mde)
		{
			out.log(Level.WARNING, "Exception occured while converting the columnName :: ["+indexColumn+"] to column index.", mde);
			return null;
		}

		String indexName = getIndexName(indexTableName, td.getColumnIndex(indexColumn), fetchTableName);
		return getRowsFromIndex(indexName, keyToFetch);
	}

	/**
	 * To get the count of all the rows for a table in the VoIPIndexDO
	 * @param tableName
	 * @return the row count, or -1 if the table has no index
	 */
	public int size(String tableName)
	{
		int[] pkIndex = tableVsPKIndex.get(tableName);
		if(pkIndex == null)
		{
			return -1;
		}
		String indexName = getIndexName(tableName, pkIndex, tableName);
		// Counts primary-key entries, which is one per row in a one-to-one index.
		return idxNameVsIdxMap.get(indexName).size();
	}

	/**
	 * To get the list of all the table names which are added in the VoIPIndexDO
	 * 
	 * @return - List <String>
	 */
	public List <String> getTableNames()
	{
		// The returned list is a read-only snapshot of the table names.
		return Collections.unmodifiableList(new ArrayList(tableVsPKIndex.keySet()));
	}

	private void updateIndices(List indexList, VqmRow row, boolean updateSlave)
	{
		if(indexList != null)
		{
			Iterator<IndexStructure> idxIterator = indexList.iterator();
			while(idxIterator.hasNext())
			{
				IndexStructure idxStructure = idxIterator.next();
				VqmRow otherRow = null;
				if(updateSlave)
				{
					Object key = getKey(idxStructure.rightColsInJoin, row);
					String indexName = getIndexName(idxStructure.indexTableName, idxStructure.leftColsInJoin, idxStructure.indexTableName);
					// If the parent is not indexed yet, the key is read from the added row itself
					// at the indexCols positions.
					otherRow = getRowFromIndex(indexName, key);
					if(otherRow == null)
					{
							otherRow = row;
					} 
				}
				else
				{
					Object key = getKey(idxStructure.leftColsInJoin, row);
					String indexName = getIndexName(idxStructure.fetchTableName, idxStructure.rightColsInJoin, idxStructure.fetchTableName);
					otherRow = getRowFromIndex(indexName, key);
					if(otherRow == null)
					{
						continue;
					}
				}

				// When filing a slave row, the key comes from the parent's indexCols and the slave
				// row is stored. Otherwise the key comes from this row and the joined fetch-table
				// row is stored.
				Object key = getKey(idxStructure.indexCols, (updateSlave ? otherRow : row));
				VqmRow rowToAdd = (updateSlave ? row : otherRow);
				addRowToHashMap(idxStructure.toString(), key, rowToAdd);
			}
		}
	}

	private VqmRow getRowFromIndex(String indexName, Object keyToBeFetched)
	{
		Map map = idxNameVsIdxMap.get(indexName);
		if(map == null)
		{
			return null;
		}

		Object rowObj = map.get(keyToBeFetched);
		if(rowObj == null)
		{
			return null;
		}

		if(idxNameVsIndexType.get(indexName) == ONE_TO_ONE)
		{
			return (VqmRow) rowObj;
		}

		// For a one-to-many index, only the first row stored under the key is returned.
		return (VqmRow) ((List) rowObj).get(0);
	}

	private Iterator getRowsFromIndex(String indexName, Object keyToBeFetched) 
	{
		Map map = idxNameVsIdxMap.get(indexName);
		if(map == null)
		{
			return null;
		}

		Object rowObj = map.get(keyToBeFetched);
		if(rowObj == null)
		{
			return null;
		}

		List rowList = null;
		if(idxNameVsIndexType.get(indexName) == ONE_TO_ONE)
		{
			rowList = new ArrayList();
			rowList.add(rowObj);
		}
		else
		{
			// The iterator reads the stored list directly, not a copy.
			rowList = (List) rowObj;
		}

		return  rowList.iterator();
	}

	private void addRowToHashMap(String indexName, Object key, VqmRow rowToAdd)
	{
		HashMap hashMap = idxNameVsIdxMap.get(indexName);
		if(idxNameVsIndexType.get(indexName) == ONE_TO_ONE)
		{
			// One-to-one put replaces any row already stored under the key.
			hashMap.put(key, rowToAdd);
		}
		else
		{
			List list = (List) hashMap.get(key);
			if(list == null)
			{
				list = new ArrayList();
				hashMap.put(key, list);
			}
			// Duplicates are found by equals, so adding the same row twice stores it once.
			if(!list.contains(rowToAdd))
			{
				list.add(rowToAdd);
			}
		}
	}

	private String getIndexName(String indexTableName, int[] indexCols, String fetchTableName)
	{
		// This string must equal IndexStructure.toString(), since that string is used as the key
		// into idxNameVsIdxMap. Example: table "A", columns {1, 2}, fetch table "B" gives "A_[1,
		// 2]_B".
		return indexTableName+"_"+Arrays.toString(indexCols)+"_"+fetchTableName;
	}

	private String getIndexName(String indexTableName, int indexCol, String fetchTableName)
	{
		// Builds the same name as the array form for a single column: column 3 gives "A_[3]_A",
		// matching Arrays.toString(new int[]{3}).
		return indexTableName+"_["+indexCol+"]_"+fetchTableName;
	}

	private Object getKey(int[] idxCols, VqmRow row)
	{
		int size = idxCols.length;
		// A single-column key is the raw column value, and a multi-column key is a List in
		// index-column order. Callers of getRow and getRows must pass keyToFetch in the same
		// shape, because List equality compares element by element.
		if(size == 1)
		{
			return row.get(idxCols[0]);
		}

		List list = new ArrayList();
		for(int i = 0; i < size; i++)
		{
			list.add(row.get(idxCols[i]));
		}
		return list;
	}

	private void addIndexToRelation(String tableName,HashMap hashMap,IndexStructure idxStructure)
	{
		List idxList = (List) hashMap.get(tableName);
		if(idxList == null)
		{
			idxList = new ArrayList();
			hashMap.put(tableName,idxList);
		}
		idxList.add(idxStructure);
	}

	public String toString()
	{
		StringBuilder strBuilder = new StringBuilder("VoIPIndexDO : ");
		strBuilder.append("idxNameVsIdxMap : ").append(idxNameVsIdxMap.toString());
		strBuilder.append("\nindexesForTableAsMaster : ").append(indexesForTableAsMaster.toString());
		strBuilder.append("\nindexesForTableAsSlave : ").append(indexesForTableAsSlave.toString());
		strBuilder.append("\nindexesForTableAsMasterAndSlave : ").append(indexesForTableAsMasterAndSlave.toString());
		strBuilder.append("\ndeleteTableAsMasterAndSlave : ").append(deleteTableAsMasterAndSlave.toString());
		strBuilder.append("\ndeleteTableAsMaster : ").append(deleteTableAsMaster.toString());
		strBuilder.append("\ndeleteTableAsSlave : ").append(deleteTableAsSlave.toString());
		return strBuilder.toString();
	}

	/**
	 * Describes one index. Equality and the name ignore the join columns and the master flag, so
	 * two indexes that differ only in those collide.
	 */
	private class IndexStructure
	{
		String indexTableName;
		int[] indexCols;
		int[] leftColsInJoin;
		int[] rightColsInJoin;
		String fetchTableName;
		boolean isIndexTableMaster;
		private int hashCode = -1;

		public IndexStructure(String indexTableName, int[] indexCols, int[] leftColsInJoin, int[] rightColsInJoin, String fetchTableName, boolean isIndexTableMaster)
		{
			this.indexTableName = indexTableName;
			this.indexCols = indexCols;
			this.leftColsInJoin = leftColsInJoin;
			this.rightColsInJoin = rightColsInJoin;
			this.fetchTableName = fetchTableName;
			this.isIndexTableMaster = isIndexTableMaster;
		}

		public boolean equals(Object objToCompare)
		{
			if(!(objToCompare instanceof IndexStructure))
			{
				return false;
			}

			IndexStructure newIdxStru = (IndexStructure) objToCompare;
			return indexTableName.equals(newIdxStru.indexTableName) && fetchTableName.equals(newIdxStru.fetchTableName) && Arrays.equals(indexCols, newIdxStru.indexCols);
		}

		public int hashCode()
		{
			if(hashCode == -1)
			{
				// The cached value uses -1 as its "not computed" marker, so a real hash of -1 is
				// simply recomputed on each call.
				hashCode = indexTableName.hashCode() + fetchTableName.hashCode() + generateHashCode(indexCols);
			}
			return hashCode;
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer(indexTableName + "_");
			sb.append(Arrays.toString(indexCols)+"_"+fetchTableName);
			return sb.toString();
		}

		private int generateHashCode(int[] s)
		{
			int retValue = 0;

			for (int i = 0; i < s.length; i++)
			{
				// Example: {1, 2} gives 12, and {12} also gives 12, so collisions are possible and
				// equals decides. Long arrays wrap around on int overflow.
				retValue = retValue * 10 + s[i];
			}
			return retValue;
		}

	}
	
	public void shutdown()
	{
		// Logs the whole index content through toString, which can be large.
		out.log(Level.WARNING, "VoIPIndexDO during shutdown : "+ this);
	}
}
