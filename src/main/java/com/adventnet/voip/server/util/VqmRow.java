/*
 * Represents one table row as an array of column values addressed by 1-based column index, with
 * column names, key columns and defaults taken from the table definition looked up by the base
 * table name. The private constructor builds the name to persist by appending a suffix to the base
 * name, loads the definition and fills in defaults, putting a UniqueValueHolder into each column
 * that has unique value generation. The inner RowIdentifier snapshots the table name and key
 * values and compares them by value, so it can serve as a map key; getPKValues builds it once and
 * caches it. clone gives a copy with its own values array and no cached key.
 */
package com.adventnet.voip.server.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VqmRow implements Cloneable {

	private static transient Logger out = Logger.getLogger(VqmRow.class.getName());        

	private transient TableDefinition tableDefinition;
	private String tableName;
	/**
	 * One slot per column in definition order; column index n lives at values[n-1].
	 */
	private Object[] values;
	/**
	 * Key identifier cached by getPKValues; it is not rebuilt when key columns are set later.
	 */
	private transient RowIdentifier tpkValues = null;
	/**
	 * getPKValues returns this instead of the current key while useOldPK is true and this is
	 * non-null.
	 */
	private transient RowIdentifier toldPkValues =  null;
	private String tableNameToPersist;
	/**
	 * Suffix joined to the base name to form tableNameToPersist; it is empty for the constructors
	 * that take no time.
	 */
	private String appendTableName = "";
	private String aliasTableName;

	String deletedAt = "-1";

	int operationIndex = -1;
	int listIndex = -1;

	public VqmRow(String table)
	{
		this(table, table, "");
	} 

	public VqmRow(String table, String aliasTable)
	{
		this(table, aliasTable, "");
	}

	public VqmRow(String table_name, Long timeToPersist) {
		// The suffix comes from DateBasedTablesUtil for the given time; a null time throws
		// NullPointerException at longValue.
		this(table_name, table_name, DateBasedTablesUtil.getAppendTableName(timeToPersist.longValue()));
	}

	public VqmRow(String table_name,String aliasTableName, Long timeToPersist) {
		this(table_name, aliasTableName, DateBasedTablesUtil.getAppendTableName(timeToPersist.longValue()));
	}
	
	private VqmRow(String baseTableName, String aliasTableName, String appendTableName) {	
		// Only a null base name is rejected; a null alias is accepted.
		if(baseTableName == null) {
			out.log(Level.INFO, "Row object instantiated with table alias as null");
			throw new IllegalArgumentException("Row instantiated with null table alias");
		}
		
		// Example: base "Calls" with suffix "_x" is persisted as "Calls_x", while tableName stays
		// "Calls" for metadata lookups.
		tableNameToPersist = baseTableName + appendTableName;
		this.appendTableName = appendTableName;
		tableName = baseTableName;
		this.aliasTableName = aliasTableName;
		// A lookup that throws surfaces here as IllegalArgumentException; the null check below
		// covers a lookup that returns no definition.
		TableDefinition tableDef = getTableDefinition();
		if(tableDef == null) {
			out.log(Level.INFO, "Row object instantiated for an unknown table {0}", tableName);
			throw new IllegalArgumentException("Row instantiated for an unknown table: "+tableName);
		}
		initFields(tableDef);
	}

	public Object get(String columnName)
	{
		return get(findColumn(columnName));
	}

	public Object get(int columnIndex) {
		try {
			// An out-of-range index is caught and passed to validateIndex, which throws with the
			// table name and column count in the message; for example, index 0 reports that
			// indices start at 1.
			return values[columnIndex - 1];
		} catch(ArrayIndexOutOfBoundsException aie) {
			validateIndex(columnIndex);
		}
		return null;
	}

	public void set(String columnName, Object value) {
		set(findColumn(columnName), value);
	}

	public void set(int columnIndex, Object value) {
		try {
			Object oldValue = values[columnIndex - 1];
			// Null-safe equality; an equal value leaves the array untouched and is only logged.
			if(oldValue == null ? value == null : oldValue.equals(value)) {
				out.log(Level.FINEST, "The old value {0} is same as the new value for the column index {1} in the table {2} with original table name to persist {3}. Ignoring.",new Object[] { value, new Integer(columnIndex), tableName,tableNameToPersist});
			}
			else {
				values[columnIndex - 1] = value;
			}
		} catch(ArrayIndexOutOfBoundsException aie) {
			validateIndex(columnIndex);
		}
	}
	
	public void setAll(List values) {
		// Replaces the array with a new one of the list's length, so size() follows the list; any
		// cached key identifier keeps its old values.
		this.values = values.toArray(new Object[values.size()]);	
	}

	
	public String getTableName()
	{
		return tableName;
	}
	
	public String getTableNameToPersist() {
		return tableNameToPersist;
	}
	
	public String getAppendTableName() {
		return appendTableName;
	}

	public String getAliasTableName() {
		return aliasTableName;
	}
	
	public List getColumns() {
		// Shares the lazily filled tableColumns cache with findColumn.
		if(tableColumns == null) {
			tableColumns = getTableDefinition().getColumnNames();
		}
		return tableColumns;
	}
	
	public List getPKColumns() {
		PrimaryKeyDefinition pkDef = getTableDefinition().getPrimaryKey();
		return pkDef.getColumnList();
	}
	
	transient boolean useOldPK = false;
	void useOldPK(boolean flag) {
		useOldPK = flag;
	}
	public RowIdentifier getPKValues()
	{
		if(useOldPK && toldPkValues != null) {
			return toldPkValues;
		}
		if(tpkValues != null)
			{
				return tpkValues;
			}
		// Built from the current key values on the first call; for example, keys {1,3} give
		// [tableName, value of column 1, value of column 3].
		tpkValues = new RowIdentifier(tableName, getKeyIndices());
		return tpkValues;	
	}
	
	public int[] getKeyIndices() {
		return getTableDefinition().getKeyIndices();
	}
	
	public List getValues() {
		return Arrays.asList(values);
	}

	@Override
	public String toString()
    {
		StringBuffer buff = new StringBuffer();
		buff.append("<").append(tableName).append(" ");
		List columns = getColumns();
		int size = columns.size();
		for (int i = 0; i < size; i++) {
			String columnName = (String) columns.get(i);
			buff.append(columnName);
			buff.append("=\"");
			buff.append(get(i + 1));
			buff.append("\" ");
		}
		buff.append("/>");
		return buff.toString();
    }


	
	private boolean containsUVGColInPK = false;
	
	public boolean hasUVGColInPK() {
		return containsUVGColInPK;
	}
	
	private transient List tableColumns = null;
	public int findColumn(String columnName)
	{
		if (columnName == null) {
			throw new IllegalArgumentException("Column name can not be null");
		}
		// Example: columns [A, B, C] and "B" give indexOf 1, which is returned as column index 2;
		// an unknown name is logged and throws IllegalArgumentException.
		tableColumns = tableColumns == null ? getTableDefinition().getColumnNames() : tableColumns;
		int index =  tableColumns.indexOf(columnName);
		if (index == -1)
			{
				IllegalArgumentException iae = new IllegalArgumentException("Unknown column " + columnName + 
					" in the table " + tableName);
				out.log(Level.FINER, "Value can't be set to unknown column {0} in the row {1}", new Object[] {columnName, this});
				out.log(Level.FINER, "Exception thrown", iae);
				throw iae;
			}
		index++;
		return index;
	}

	private TableDefinition getTableDefinition() {
		// Caches the definition after the first successful lookup; a MetaDataException is rethrown
		// as IllegalArgumentException with the original as its cause.
		if(tableDefinition != null) {
			return tableDefinition;
		}
		try {
			tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
		} catch(MetaDataException mde) {
			out.log(Level.FINER,"Exception occured during getting definition for the table {0}\nMetaDataException: {1}",
                    new Object[] {tableName, mde});
			IllegalArgumentException iae = new IllegalArgumentException("Exception occured during getting definition for the table "+tableName);
			iae.initCause(mde);
			throw iae;
		}
		return tableDefinition;
	}
	
	private void initFields(TableDefinition td) {
		List columnList = td.getColumnList();
		int size = columnList.size();
		values = new Object[size];
		for(int i = 0; i < size; i++) {
			ColumnDefinition cd = (ColumnDefinition) columnList.get(i);
			values[i] = cd.getDefaultValue();
			UniqueValueGeneration uvg  = cd.getUniqueValueGeneration();
			if(uvg != null) {
				UniqueValueHolder uvh = new UniqueValueHolder();
				uvh.setGeneratorName(uvg.getGeneratorName());
				uvh.setTableName(td.getTableName());
				values[i] = uvh;
				// binarySearch gives a reliable answer only if getKeyIndices is sorted ascending;
				// i + 1 turns the 0-based loop position into a column index.
				containsUVGColInPK = containsUVGColInPK || Arrays.binarySearch(getKeyIndices(), i + 1) >= 0;
			}
		}
	}
	
	 /**
	  * Called only after an array access has failed, and throws for any index outside
	  * 1..values.length.
	  */
	 private void validateIndex(int columnIndex) {
		if (columnIndex < 1) {
            throw new ArrayIndexOutOfBoundsException("Column index starts from 1. Given index: " + columnIndex  + 
                ". Table: " + tableName);
        } else if (columnIndex > values.length) {
            throw new ArrayIndexOutOfBoundsException("Column index out of bounds. Index: " + columnIndex + 
                ", Column count: " + values.length + ". Table: " + tableName);
        }
    }
	
	/**
	 * Holds the table name in slot 0 and the key values after it, so rows of different tables with
	 * equal keys still differ.
	 */
	public class RowIdentifier implements Serializable {
		Object[] values;
		RowIdentifier(String tableName, int[] keys)
		{

			values = new Object[keys.length+1];
			values[0] = tableName;
			for(int i=0;i<keys.length;i++)
				{
					values[i+1] = VqmRow.this.get(keys[i]);
				}
		}

		int hashCode = 0;
		@Override
		public int hashCode()
		{
			int length = values.length;
			// Weighted sum of (i+1)*hash per slot; for example, [t, k] gives 1*hash(t) +
			// 2*hash(k). The result is cached in the field, and a sum of 0 is recomputed on every
			// call.
			if(hashCode == 0) {
				for(int i=0;i<length;i++)
					{
						hashCode+=(i+1)*(values[i] != null ?
								values[i].hashCode() : 0);
					}
			}
			return hashCode;
		}

		public void set(int index, Object value)
		{
			// Changes a slot in place without clearing the cached hash code.
			values[index] = value;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj) return true;
			// Rejects cheaply on differing hash codes; equal hashes fall through to an
			// element-wise comparison of the arrays.
			if(hashCode() != obj.hashCode()) return false;
			RowIdentifier rid = (RowIdentifier)obj;
			return Arrays.equals(values, rid.values);
		}

		@Override
		public String toString()
		{
			StringBuffer buff = new StringBuffer();
			buff.append("<");
			buff.append(values[0]);
			buff.append("_PK ");
			List columns = VqmRow.this.getPKColumns();
			for (int i = 1; i < values.length; i++) {
				// Pairs values[i] with key column i-1, since slot 0 holds the table name; the
				// output looks like <Calls_PK ID="5"/>.
				String columnName = (String) columns.get(i - 1);
				buff.append(columnName);
				buff.append("=\"");
				buff.append(values[i]);
				buff.append("\"");
				if (i < values.length - 1) {
					buff.append(", ");
				}
			}
			buff.append("/>");
			return buff.toString();
		}
	}
	int size() {
		return values.length;
	}
	@Override
	public Object clone() {
		VqmRow newRow = null;
		try {
			// super.clone copies fields shallowly, so tableDefinition and the column-name cache
			// stay shared; values gets a fresh array whose elements are the same objects.
			newRow = (VqmRow) super.clone();
			newRow.tableName = tableName;
			newRow.appendTableName = appendTableName;
			newRow.tableNameToPersist = tableNameToPersist;
			newRow.values = cloneArray(values);
			// Clearing the cached keys makes the clone build its identifier from its own values,
			// and both indexes go back to -1.
			newRow.tpkValues = null;
			newRow.toldPkValues = null;
			newRow.operationIndex = -1;
			newRow.listIndex = -1;
		} catch (CloneNotSupportedException cnse) {
			out.log(Level.FINE, "Exception occured while cloning Row", cnse);
		}
		return newRow;
	}
	
	private Object[] cloneArray(Object[] originalArray) {
        if (originalArray == null) {
            return null;
        }
        Object[] newArr = new Object[originalArray.length];
        System.arraycopy(originalArray, 0, newArr, 0, originalArray.length);
        return newArr;
    }
}
