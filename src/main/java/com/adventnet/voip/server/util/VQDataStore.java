/*
 * Writes database changes for one named store into numbered batch directories under
 * server.home/vqdata/<name>, then hands each finished batch to VQPersistence. Inserts go as CSV
 * lines into <table>.csv, while updates, deletes and raw SQL go into <table>.sql; getFileStore
 * picks the file and keeps one open stream per file. Callers add, update or delete rows, then call
 * store(), which closes every stream, passes the directory and its table mappings on, and moves to
 * the next directory number. The public write methods and store() synchronize on the instance, so
 * a batch cannot be handed off while it is being written.
 */
package com.adventnet.voip.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unchecked")
public class VQDataStore {

	/**
	 * Used only by store() to report a stream that failed to close.
	 */
	private static final Logger LOGGER = Logger.getLogger(VQDataStore.class.getName());
	private String vqDataStoreName;
	/**
	 * Number of the batch subdirectory being written; store() and createWriteDir() only ever raise
	 * it.
	 */
	private int writeDir = 0;
	private String directoryName = null;
	/**
	 * Open streams keyed by full file path, so repeated writes to one table in a batch append to
	 * the same file.
	 */
	private Map<String,FileStore> fileNameVsFileStore = new HashMap<>();
	/**
	 * Shared by every instance and guarded by locking the list itself; names are added and never
	 * removed, so a name stays taken for the life of the JVM.
	 */
	private static ArrayList<String> vqmDataStores = new ArrayList<>();
	/**
	 * Maps each template table name to the table names its data was written under in the current
	 * batch; store() passes it on and then replaces it.
	 */
	private Map<String,HashSet<String>> templateTableVsStoreTable = new HashMap<>();
	/**
	 * Append table names seen by getFileStore; store() passes a copy and does not clear it, so
	 * later batches also carry names recorded in earlier ones.
	 */
	private HashSet<String> appendTableNames = new HashSet<>();


	private static final String CORRUPTION_HANDLING = "CORRUPTION_HANDLING";
	private static final String DAILY_SCHEDULE = "DAILY_SCHEDULE";


	public VQDataStore (String vqDataStoreName) {
		synchronized (vqmDataStores) {
			// A repeated name is rejected only while the registry holds neither special name; once
			// either one has been registered, any name may be registered again.
			if (vqmDataStores.contains(vqDataStoreName) && !(vqmDataStores.contains(CORRUPTION_HANDLING)) && !(vqmDataStores.contains(DAILY_SCHEDULE))) {
				throw new IllegalArgumentException("Already a VQDataStore created with name : "
						+ vqDataStoreName);
			}
			vqmDataStores.add(vqDataStoreName);
		}
		this.vqDataStoreName = vqDataStoreName;
		directoryName = System.getProperty("server.home") + "/vqdata/" + this.vqDataStoreName;
		// Removes whatever an earlier run left in this store's directory, so batch numbering
		// starts fresh at 0.
		VoIPCommonUtil.deleteDir(directoryName);
		createWriteDir();
	}

	//Used while executing simple sql query
	public synchronized void add(final String sqlString, final String baseTableName, final String tableNameToPersist, final String appendTableName){
		try {
			// false selects the .sql file of the persist table.
			FileStore fStore = getFileStore(baseTableName,tableNameToPersist,appendTableName, false);
			fStore.write(sqlString);
			// The caller's SQL is written as given, so the newline keeps each statement on its own
			// line.
			fStore.write("\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Used while single encapsulated sql query
	public void add(final String sqlString, final String tableName){
		// The table is used both as template and persist name, with an empty append name.
		add(sqlString,tableName,tableName,"");
	}

	//Used while adding row
	public synchronized void addRow(VqmRow rowToAdd){
		try {
			// The line is built before the file is opened, so a failure while formatting leaves no
			// new file behind.
			String rowCSV = getRowAsCSV(rowToAdd);
			FileStore fStore = getFileStore(rowToAdd.getTableName(),rowToAdd.getTableNameToPersist(),
					rowToAdd.getAppendTableName(),true);
			fStore.write(rowCSV);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Used while updating row
	public synchronized void updateRow(VqmRow rowToUpdate){
		try {
			// Every column of the row is written; a row with a null column list yields null and
			// nothing is written.
			String query = getUpdateQuery(rowToUpdate);
			if(query != null){
				FileStore fStore = getFileStore(rowToUpdate.getTableName(),rowToUpdate.getTableNameToPersist(),
						rowToUpdate.getAppendTableName(),false);
				fStore.write(query);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Used while deleting row
	public synchronized void deleteRow(VqmRow rowToDelete){
		try {
			// The statement matches on the row's key columns only.
			String query = getDeleteQuery(rowToDelete);
			if(query != null){
				FileStore fStore = getFileStore(rowToDelete.getTableName(),rowToDelete.getTableNameToPersist(),
						rowToDelete.getAppendTableName(),false);
				fStore.write(query);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All errors are caught and printed, so the declared exception is never thrown; a failure
	 * skips the rest of the object's rows.
	 */
	public synchronized void addDO(DataObject dObj) throws Exception{
		try {
			List<String> tableNames = dObj.getTableNames();
			for (String table : tableNames) {
				Iterator<Row> itr = dObj.getRows(table);
				// Each table's rows go to <table>.csv under the same name, with no append table.
				FileStore fStore = getFileStore(table,table,"",true);
				while (itr.hasNext()) {
					fStore.write(getRowAsCSV(itr.next()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Not synchronized itself; each updateRow call takes the lock separately, so other writers may
	 * interleave between rows. An element that is not a VqmRow throws ClassCastException, which
	 * ends the loop and is printed.
	 */
	public void updateQueryFromItr(Iterator itr){
		try {
			while(itr.hasNext()){
				updateRow((VqmRow)itr.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void updateDO(DataObject dObj){
		try {
			List<String> tableNames = dObj.getTableNames();
			for (String table : tableNames) {
				Iterator<Row> itr = dObj.getRows(table);
				// Only columns marked as changed are written, and rows with no changed columns are
				// skipped.
				FileStore fStore = getFileStore(table,table,"",false);
				while (itr.hasNext()) {
					String query = getUpdateQuery(itr.next());
					if(query != null){
						fStore.write(query);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Numbers and booleans are written bare, booleans as 1 or 0; other values are written
	 * unquoted, with each single quote doubled. Example: values 5, true, null, O'Hara give
	 * "5,1,NULL,O''Hara" plus a newline. toString is used, so a comma inside a value is not
	 * escaped.
	 */
	private String getRowAsCSV(final Row row){
		List values = row.getValues();
		StringBuilder strBuilder = new StringBuilder(values.size()*10);
		for(int i=0;i<values.size();i++){
			if(i != 0){
				strBuilder.append(",");
			}
			Object value = values.get(i);
			if (value == null) {
				strBuilder.append("NULL");
			} else if (value instanceof Number) {
				strBuilder.append(value.toString());
			} else if (value instanceof Boolean) {
				strBuilder.append(((Boolean) value).booleanValue() ? "1" : "0");
			} else {
				strBuilder.append(value.toString().replaceAll("'","''"));
			}
		}
		strBuilder.append("\n");
		return strBuilder.toString();
	}


	/**
	 * Unlike the Row version, every non-null value is wrapped in single quotes, numbers and
	 * booleans included; null stays bare NULL. Example: 5, false, it's gives "'5','0','it''s'"
	 * plus a newline.
	 */
	private String getRowAsCSV(final VqmRow row){
		List values = row.getValues();
		StringBuilder strBuilder = new StringBuilder(values.size()*10);
		for(int i=0;i<values.size();i++){
			if(i != 0){
				strBuilder.append(",");
			}
			Object value = values.get(i);
			if (value == null) {
				strBuilder.append("NULL");
			} else if (value instanceof Number) {
				strBuilder.append('\'').append(value.toString()).append('\'');
			} else if (value instanceof Boolean) {
				strBuilder.append('\'').append(((Boolean) value).booleanValue() ? "1" : "0").append('\'');
			} else {
				strBuilder.append("'");
				strBuilder.append(value.toString().replaceAll("'","''"));
				strBuilder.append("'");
			}
		}
		strBuilder.append("\n");
		return strBuilder.toString();
	}


	/**
	 * Sets only the changed columns and matches on the primary key; column indexes from the row
	 * are 1-based, hence the -1. Example: columns [ID, NAME], changed {2}, key {1}, values 7 and
	 * Bob give "UPDATE T SET NAME = 'Bob' WHERE ID = 7;" plus a newline. Returns null when no
	 * column is marked changed.
	 */
	private String getUpdateQuery(final Row row){
		int[] updatedCols = row.getChangedColumnIndex();
		if(updatedCols != null){
			List columnNames = row.getColumns();
			int[] pkIndexes = row.getKeyIndices();
			StringBuilder strBuilder = new StringBuilder(updatedCols.length*20);
			strBuilder.append("UPDATE ").append(row.getTableName()).append(" SET ");
			for(int i=0;i<updatedCols.length;i++){
				if(i != 0){
					strBuilder.append(",");
				}
				strBuilder.append(columnNames.get(updatedCols[i] - 1)).append(" = ");
				Object value = row.get(updatedCols[i]);
				if (value == null) {
					strBuilder.append("NULL");
				} else if (value instanceof Number) {
					strBuilder.append(value.toString());
				} else if (value instanceof Boolean) {
					strBuilder.append(((Boolean) value).booleanValue() ? "1" : "0");
				} else {
					strBuilder.append("'");
					strBuilder.append(value.toString().replaceAll("'","''"));
					strBuilder.append("'");
				}
			}
			strBuilder.append(" WHERE ");
			for(int i=0;i<pkIndexes.length;i++){
				if(i != 0){
					strBuilder.append(" AND ");
				}
				strBuilder.append(columnNames.get(pkIndexes[i] - 1)).append(" = ");
				Object value = row.get(pkIndexes[i]);
				if (value == null) {
					strBuilder.append("NULL");
				} else if (value instanceof Number) {
					strBuilder.append(value.toString());
				} else if (value instanceof Boolean) {
					strBuilder.append(((Boolean) value).booleanValue() ? "1" : "0");
				} else {
					strBuilder.append("'");
					strBuilder.append(value.toString().replaceAll("'","''"));
					strBuilder.append("'");
				}
			}
			strBuilder.append(";\n");

			return strBuilder.toString();
		}
		return null;
	}

	/**
	 * Sets every column, each looked up by name, and writes under the persist table name rather
	 * than the template name; key indexes are 1-based positions in the same column list.
	 */
	private String getUpdateQuery(final VqmRow row){
		List columnNames = row.getColumns();
		if(columnNames == null)
			return null;
		int colSize = columnNames.size();
		int[] pkIndexes = row.getKeyIndices();
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("UPDATE ").append(row.getTableNameToPersist()).append(" SET ");
		for(int i=0;i<colSize;i++){
			if(i != 0){
				strBuilder.append(",");
			}
			String colName = (String) columnNames.get(i);
			strBuilder.append(colName).append(" = ");
			Object value = row.get(colName);
			if (value == null) {
				strBuilder.append("NULL");
			} else if (value instanceof Number) {
				strBuilder.append(value.toString());
			} else if (value instanceof Boolean) {
				strBuilder.append(((Boolean) value).booleanValue() ? "1" : "0");
			} else {
				strBuilder.append("'");
				strBuilder.append(value.toString().replaceAll("'","''"));
				strBuilder.append("'");
			}
		}
		strBuilder.append(" WHERE ");
		for(int i=0;i<pkIndexes.length;i++){
			if(i != 0){
				strBuilder.append(" AND ");
			}
			strBuilder.append(columnNames.get(pkIndexes[i] - 1)).append(" = ");
			Object value = row.get(pkIndexes[i]);
			if (value == null) {
				strBuilder.append("NULL");
			} else if (value instanceof Number) {
				strBuilder.append(value.toString());
			} else if (value instanceof Boolean) {
				strBuilder.append(((Boolean) value).booleanValue() ? "1" : "0");
			} else {
				strBuilder.append("'");
				strBuilder.append(value.toString().replaceAll("'","''"));
				strBuilder.append("'");
			}
		}
		strBuilder.append(";\n");

		return strBuilder.toString();
	}

	/**
	 * Builds a DELETE that matches on every key column, joined with AND; it never returns null.
	 */
	private String getDeleteQuery(final VqmRow row){
		List columnNames = row.getColumns();
		int[] pkIndexes = row.getKeyIndices();
		StringBuilder strBuilder = new StringBuilder("DELETE FROM ");
		strBuilder.append(row.getTableNameToPersist()).append(" WHERE ");
		for(int i=0;i<pkIndexes.length;i++){
			if(i != 0){
				strBuilder.append(" AND ");
			}
			strBuilder.append(columnNames.get(pkIndexes[i] - 1)).append(" = ");
			Object value = row.get(pkIndexes[i]);
			if (value == null) {
				strBuilder.append("NULL");
			} else if (value instanceof Number) {
				strBuilder.append(value.toString());
			} else if (value instanceof Boolean) {
				strBuilder.append(((Boolean) value).booleanValue() ? "1" : "0");
			} else {
				strBuilder.append("'");
				strBuilder.append(value.toString().replaceAll("'","''"));
				strBuilder.append("'");
			}
		}
		strBuilder.append(";\n");
		return strBuilder.toString();
	}


	/**
	 * Registers the template-to-store mapping and the append name on every call, even when the
	 * stream already exists. Example: store "vq", batch 2, table Calls, isAddOperation true gives
	 * <server.home>/vqdata/vq/2/Calls.csv. A failure while opening a new file throws before the
	 * map is updated, so the next call tries again.
	 */
	private synchronized FileStore getFileStore(String templateTableName, String storeTableName, String appendTableName, boolean isAddOperation) throws IOException{
		HashSet storeTableSet = templateTableVsStoreTable.get(templateTableName);
		if(storeTableSet == null){
			storeTableSet = new HashSet();
			templateTableVsStoreTable.put(templateTableName, storeTableSet);
		}
		storeTableSet.add(storeTableName);
		String fileName = directoryName+"/"+writeDir+"/"+storeTableName;
		if(isAddOperation){
			fileName += ".csv";
		}
		else{
			fileName += ".sql";
		}
		FileStore fStore = fileNameVsFileStore.get(fileName);
		if(fStore == null){
			fStore = new FileStore(fileName);
			fileNameVsFileStore.put(fileName, fStore);
		}
		appendTableNames.add(appendTableName);
		return fStore;
	}


	/**
	 * Wraps one buffered output file; data reaches disk only as the buffer fills or when close()
	 * is called from store().
	 */
	private class FileStore{
		BufferedOutputStream bos = null;
		String fileName;

		public FileStore(String fileName) throws IOException{
			bos = new BufferedOutputStream(new FileOutputStream(fileName));
			this.fileName = fileName;
		}

		public void write(String str) throws IOException{
			// Encodes with the platform default charset.
			bos.write(str.getBytes());
		}

		public void write(String[] str) throws IOException{
			for(int i=0;i<str.length;i++){
				bos.write(str[i].getBytes());
			}
		}

		public void close() throws IOException{
			bos.close();
		}

		public String getFileName(){
			return fileName;
		}
	}

	/**
	 * With no writes since the last call it returns without handing anything off or moving to a
	 * new directory. A stream that fails to close is logged, and the batch is still handed off.
	 */
	public synchronized void store() {
		if(fileNameVsFileStore.size() == 0){
			return;
		}
		Collection fileStores = fileNameVsFileStore.values();
		Iterator<FileStore> iter = fileStores.iterator();
		while(iter.hasNext()){
			FileStore fs = iter.next();
			try{
				fs.close();
			}catch(IOException ioe){
				LOGGER.log(Level.WARNING, "Unable to close the filestream : "+fs.getFileName());
			}
		}
		// The append names are copied here because the field itself stays in use, while the table
		// map is handed over and replaced on the next line.
		VQPersistence.getInstance().addDirToPersist(directoryName+"/"+writeDir, templateTableVsStoreTable, new HashSet<String>(appendTableNames));
		fileNameVsFileStore.clear();
		templateTableVsStoreTable = new HashMap<String,HashSet<String>>();
		// Later writes go to a fresh directory, so a batch that has been handed off is never
		// written to again.
		writeDir++;
		createWriteDir();
	}

	/**
	 * Finds a usable directory for writeDir: an existing one is deleted, and if the delete fails
	 * the number is raised and the next one is tried. Example: if 3 exists and cannot be deleted,
	 * 4 is checked, and so on until one is deleted or does not exist, and that one is then
	 * created.
	 */
	private synchronized void createWriteDir(){
		File dir = new File(directoryName+"/"+writeDir);
		while(dir.exists()){
			boolean deleteStatus = VoIPCommonUtil.deleteDir(dir.toString());
			if(!deleteStatus){
				dir = new File(directoryName+"/"+(++writeDir));
			}
			else{
				break;
			}
		}
		dir.mkdirs();
	}
}
