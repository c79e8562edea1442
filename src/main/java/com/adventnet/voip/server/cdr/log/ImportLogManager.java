/*
 * Keeps scheduled CDR log imports in step with the ImportedLogs and Imported_DirLogs tables.
 * getInstance builds one shared manager, and its constructor starts a ClockDaemon and reschedules
 * every stored ImportedLogs row through importLog. importLog inserts a new row when no IL_ID is
 * given, then schedules either a CDRDirImportTask or a CDRLogImportTask. Each scheduled task is
 * kept in two maps keyed by IL_ID: statmap holds the task and taskHash holds the scheduler handle.
 * enableImport, disableImport and deleteImport drive that schedule, and the updateStatus overloads
 * write progress codes and record counts back to the database.
 */
package com.adventnet.voip.server.cdr.log;

import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportLogManager{
	private static final Logger  LOGGER = Logger.getLogger(ImportLogManager.class.getName());
	/**
	 * Status codes 1000 to 1009 are stored in the STATUS column as an import moves along; 1010 to
	 * 1014 are also what enableImport and disableImport return.
	 */
	public static final int IMPORT_STARTED = 1000;
	public static final int LOCALLY_AVAILABLE = 1001;
	public static final int NOT_MODIFIED = 1002;
	public static final int MARKER_FOUND = 1003;
        public static final int PARSING_WHOLE_FILE = 1004;
        public static final int BATCH_PROCESS = 1005;
        public static final int BATCH_REPORTS = 1006;
        public static final int IMPORT_COMPLETE = 1007;
	public static final int MODIFIED = 1008;
	public static final int IMPORT_FAILED = 1009;
	public static final int ENABLED = 1010;
	public static final int DISABLED = 1011;
	public static final int ALREADY_STOPPED = 1012;
	public static final int ALREADY_RUNNING = 1013;
	public static final int NO_SUCH_TASK = 1014;
        /**
         * Values compared against the LOG_TYPE entry of an import's properties.
         */
        public static final String LOCAL_IMPORT = "LOCAL_IMPORT";
        public static final String REMOTE_IMPORT = "REMOTE_IMPORT";
        public static final String LOCAL_DIR_IMPORT = "LOCAL_DIR_IMPORT";
        public static final String ARCHIVE = "ARCHIVE";
        public static final String REMOTE_DIR_IMPORT = "REMOTE_DIR_IMPORT";
        
	private static ImportLogManager logMgr = null;
	private ClockDaemon scheduler = null;
	/**
	 * IL_ID to the task object, so disableImport can tell which task type it is stopping and flag
	 * it to abort.
	 */
	private HashMap statmap = new HashMap();
	/**
	 * IL_ID to the scheduler handle; a key being present here is what enableImport and
	 * disableImport treat as "running".
	 */
	private Hashtable taskHash = new Hashtable();
        /**
         * Location string to IL_ID, filled by updateDirDB when a call carries an IL_ID and read
         * back by later calls for the same location that do not.
         */
        private Hashtable locationVsilid = new Hashtable();
        private Hashtable hashTask =  new Hashtable();
	private HashMap directoryHash = null;
	private List filesList = null;

        /**
         * The scheduler must exist before initializeTasks, because each rebuilt import is handed
         * to it at once.
         */
        private ImportLogManager() {
		startScheduler();
		initializeTasks();
        }
	/**
	 * Synchronized on the class so only one instance, and so one scheduler, is ever created.
	 */
	public static synchronized ImportLogManager getInstance(){
		if(logMgr == null){
			logMgr = new ImportLogManager();
			}
		return logMgr;
		}
	/**
	 * Returns ALREADY_RUNNING when a handle is already held, or NO_SUCH_TASK when no row is found.
	 * Otherwise it reschedules from the stored row's non-null columns, marks it ENABLED and
	 * returns ENABLED.
	 */
	public synchronized int enableImport(Long ilId) throws Exception {
	if(taskHash.get(ilId) != null){
			return ALREADY_RUNNING;
			}
		DataObject dobj = getConfiguration(ilId);
		if(dobj == null){
			return NO_SUCH_TASK;
			}	
		Row row = dobj.getFirstRow("ImportedLogs");
		importLog(getProperties(row));
 		updateStatus(ilId,ENABLED,null);
		return ENABLED;
		}    

	/**
	 * Turns a row into column-name to value pairs; null columns are left out, because a Hashtable
	 * rejects null values.
	 */
	private Hashtable getProperties(Row row){
			List list = row.getColumns();
			Hashtable doHash = new Hashtable();
			Iterator it = list.iterator();
			String name = null;
			while(it.hasNext()){
					name = (String) it.next();
					if(row.get(name) != null){
					doHash.put(name,row.get(name));			
					}
				}		
			return doHash;
		}

	/**
	 * Shallow clone, so masking the password in log output leaves the caller's table unchanged.
	 */
	private Hashtable maskSecrets(Hashtable hash){
			// copy used only for logging, with the remote password hidden
			Hashtable copy = (Hashtable)hash.clone();
			if(copy.containsKey("REMOTE_PASSWORD")){
				copy.put("REMOTE_PASSWORD","*****");
			}
			return copy;
		}

	/**
	 * Removes the task and handle before writing DISABLED. If updateStatus then finds no row, it
	 * calls cleanInvalidEntry, which comes back here and stops at ALREADY_STOPPED instead of
	 * looping.
	 */
	public synchronized int disableImport(Long ilId) throws Exception {
		if(taskHash.get(ilId) == null){
			return ALREADY_STOPPED;
			}
		Object obj = statmap.get(ilId);
                if(obj instanceof CDRDirImportTask) {
                    CDRDirImportTask tsk = null;
                    tsk = (CDRDirImportTask)statmap.remove(ilId);
                }else {
                    CDRLogImportTask tsk = null;
                    tsk = (CDRLogImportTask)statmap.remove(ilId);
                    // Sets the abort flag on a file import task; a directory task is only
                    // unscheduled.
                    tsk.abort = true;
                }
		Object taskHandle = taskHash.remove(ilId);
		scheduler.cancel(taskHandle);
		updateStatus(ilId,DISABLED,null);
		return DISABLED;
		}  

       /**
        * Disabling runs first and its result is ignored, so a task that was already stopped is
        * still deleted from the table.
        */
       public void deleteImport(Long cdrId) throws Exception{
	 disableImport(cdrId);
         DataObject dataObj = getConfiguration(cdrId);
         if(dataObj == null){
		throw new DataAccessException("No CDR log found with ID : "+cdrId);
		}
	dataObj.deleteRow(dataObj.getFirstRow("ImportedLogs"));
        VoIPCommonUtil.PERSISTENCE.update(dataObj);
        }

       /**
        * Looks up the directory file row by both IL_ID and FILE_ID, and throws when no data object
        * comes back.
        */
       public void deleteDirFileImport(Long fileId, Long cdrId) throws Exception{
	 DataObject dobj = null;
         try{
         Row dirRow = new Row("Imported_DirLogs");
         dirRow.set("IL_ID",cdrId);
         dirRow.set("FILE_ID",fileId);
	 dobj = VoIPCommonUtil.PERSISTENCE.get("Imported_DirLogs",dirRow);
         }catch(Exception e){
		e.printStackTrace();
		LOGGER.log(Level.INFO, "Failed to get RECORD_MARKER");
		}
         if(dobj == null){
		throw new DataAccessException("No CDR & CMR file found with ID : "+fileId);
		}
	dobj.deleteRow(dobj.getFirstRow("Imported_DirLogs"));
        VoIPCommonUtil.PERSISTENCE.update(dobj);
        }


	/**
	 * Runs updateDB first so a new request gets its IL_ID. If the insert failed, no IL_ID is set
	 * and this method throws before anything is scheduled.
	 */
	public synchronized void importLog(Hashtable hash) throws Exception{
		updateDB(hash);
		if(hash.get("IL_ID") == null){
			throw new DataAccessException("Unable to add import log entry");
		}
		LOGGER.log(Level.FINER, "ImportLogMgr:import log request<->{0}", maskSecrets(hash));
		// TIME_INTERVAL is in minutes; a Long of 5 gives 5*60*1000 = 300000 ms. An empty string
		// leaves -1 and stores null. A value that does not parse, or is of another type, also
		// leaves -1, and the original entry is kept.
		long timeInMilliSec = -1;
		try{
			Long tempLong = null;
			Object tObj = hash.get("TIME_INTERVAL");
			if(tObj != null && (tObj instanceof Long)){
				tempLong = (Long)tObj;							
				timeInMilliSec = (tempLong).longValue()*60*1000;	
				}	
			else if(tObj != null && !("".equalsIgnoreCase(((String)tObj))) ){
				tempLong = Long.valueOf(((String)tObj));			
				timeInMilliSec = (tempLong).longValue()*60*1000;	
				}
			hash.put("TIME_INTERVAL",tempLong);
		}catch(Exception e){
			timeInMilliSec = -1;
			LOGGER.log(Level.FINER,"Invalid time format<->{0}<->",hash.get("TIME_INTERVAL"));
		}
		
                // A local directory log type forces the directory path even when the caller set no
                // importType.
                if(((String)hash.get("LOG_TYPE")).equals(LOCAL_DIR_IMPORT)) { 
                    hash.put("importType", "directory"); 
                }
                String importType = (String)hash.get("importType");
                if((importType != null) && ("directory".equals(importType))) {
                    LOGGER.log(Level.FINER,"ImportLogManager::>> Hashtable:{0} ",new Object[] {maskSecrets(hash)});
                    boolean isRemote = true;
                    // The task gets its own copy, with isRemote and, for local imports,
                    // LOCAL_FILEPATH taken from LOCATION.
                    Hashtable hashTask = (Hashtable)hash.clone();
                    if(((String)hashTask.get("LOG_TYPE")).equals(LOCAL_DIR_IMPORT)) {
                        isRemote = false;
                        hashTask.put("LOCAL_FILEPATH",hash.get("LOCATION"));
                    }
                    hashTask.put("isRemote",isRemote);
                    CDRDirImportTask task = new CDRDirImportTask(hashTask);
		    statmap.put((Long)hash.get("IL_ID"),task); 
		    // The true flag makes the directory task run at once and then repeat every interval.
		    Object taskHandle = scheduler.executePeriodically(timeInMilliSec,task, true);
		    taskHash.put((Long)hash.get("IL_ID"),taskHandle);
                }else {
                    CDRLogImportTask task = new CDRLogImportTask(hash);
		    statmap.put((Long)hash.get("IL_ID"),task); 
		    Object taskHandle = null;
		    // With no usable interval, the file import runs once after 1 ms. On a warm start it is
		    // not run again, and it gets no handle, so disableImport reports ALREADY_STOPPED for
		    // it.
		    if(timeInMilliSec == -1 || timeInMilliSec == 0)
		    {
                        if(hash.get("warmStart") != null) return;
			taskHandle = scheduler.executeAfterDelay((long)1,task);
		    }
		    else
			taskHandle = scheduler.executePeriodically(timeInMilliSec,task, true);	
		    taskHash.put((Long)hash.get("IL_ID"),taskHandle);
		    LOGGER.log(Level.FINER, "ImportLogManager :: taskHandle: {0}", new Object[] {taskHandle});
                }
		}

		/**
		 * Only inserts when IL_ID is absent; an existing entry returns at once and the table is
		 * left unchanged.
		 */
		public void updateDB(Hashtable hash){
			LOGGER.log(Level.FINER,"ImportLogMgr:updateDB request<->{0}",maskSecrets(hash));
			if(hash.containsKey("IL_ID")){
				return;
				}
			LOGGER.log(Level.FINER,"ImportLogMgr:adding new entry <->{0}",maskSecrets(hash));
                        String fileName = (String)hash.get("FILE_NAME");
                        // Derives a missing FILE_NAME from the text after the last slash of
                        // remoteLocation, so "/var/log/cdr.txt" gives "cdr.txt". A name with no
                        // slash, or with a slash only at index 0, leaves FILE_NAME unset.
                        if(fileName == null) {
                            String loc = (String)hash.get("remoteLocation");
                            int indexOfSlash = loc != null ? loc.lastIndexOf("/") : -1;
                            if(indexOfSlash > 0) {
                                fileName = loc.substring(indexOfSlash+1,loc.length());
                                hash.put("FILE_NAME",fileName);
                            }
                        }
                        LOGGER.log(Level.FINER, "ImportLogMgr:FILE_NAME ::-->{0}",new Object[] {fileName});
 			// LOCATION is required; a File is stored by its path, and any other object by
 			// toString.
 			Object obj = hash.get("LOCATION");
			String location= null;
			if(obj instanceof File){
				location = ((File)obj).getPath();
				}
			else{
				location = obj.toString();
				}
			Row row = new Row("ImportedLogs");
			String params[]= {"FILE_NAME","LOG_TYPE","REMOTE_CLIENT","SIZE","PROTOCOL","CALL_SERVER_NAME","CLEANUP_DURATION", "REMOTE_HOSTNAME", "REMOTE_USERNAME", "REMOTE_PASSWORD", "REMOTE_DIR", "TIME_INTERVAL"	};
                        row.set("LOCATION",location);
                        row.set("STATUS", new Integer(IMPORT_STARTED));
			// Missing text columns are stored as "-". A missing TIME_INTERVAL or CLEANUP_DURATION
			// is left unset, and when present these two are parsed from their string form into
			// Long.
			for(int i=0;i<params.length;i++){
				String key = params[i];
				Object val = hash.get(key);
				if( val == null &&    !(key.equals("TIME_INTERVAL")) && !(key.equals("CLEANUP_DURATION"))){
					val = "-";
					}	
				if(val != null && ! (key.equals("TIME_INTERVAL")) && !(key.equals("CLEANUP_DURATION")) ){
					row.set(key,val);
					}
				else if(val !=null){				
				row.set(key, new Long((String)val));
				}
			}
			row.set("IMPORTED_TIME",hash.get("IMPORTED_TIME"));
			try{
				DataObject dobj = DataAccess.constructDataObject();
				dobj.addRow(row);
				dobj = VoIPCommonUtil.PERSISTENCE.add(dobj);
				// The generated IL_ID is written back into the caller's table; importLog depends
				// on this to continue.
				hash.put("IL_ID",dobj.getFirstValue("ImportedLogs","IL_ID"));
        			}catch(Exception ex){
				ex.printStackTrace();
				LOGGER.log(Level.INFO, "Failed to get IL_ID");
				}
			}

			/**
			 * A new file gets its own Imported_DirLogs row through updateDirDB; an existing file
			 * only has its RECORD_MARKER written.
			 */
			public void importDirLog(Hashtable hash, boolean newFile) {
			if(newFile) {
			    updateDirDB(hash,newFile);
			}else { 
			    try{
				Row dirRow = new Row("Imported_DirLogs");
                                if(hash.get("RECORD_MARKER")!= null)
                                  dirRow.set("RECORD_MARKER",hash.get("RECORD_MARKER"));
				DataObject dobj = DataAccess.constructDataObject();
				dobj.updateRow(dirRow);
				dobj = VoIPCommonUtil.PERSISTENCE.update(dobj);
			    } catch(Exception e){
				e.printStackTrace();
				LOGGER.log(Level.INFO, "ImportLogManager: Exception while updating Record marker for existing file import.");
			    }
			} 
			LOGGER.log(Level.FINER,"ImportLogMgr:import Directory log request<->{0}",hash);
			// Normalizes TIME_INTERVAL in the table to a Long of minutes, using the same rules as
			// importLog.
			long timeInMilliSec = -1;
			try{
				Long tempLong = null;
				Object tObj = hash.get("TIME_INTERVAL");
				if(tObj != null && (tObj instanceof Long)){
					tempLong = (Long)tObj;							
					timeInMilliSec = (tempLong).longValue()*60*1000;	
					}	
				else if(tObj != null && !("".equalsIgnoreCase(((String)tObj))) ){
					tempLong = Long.valueOf(((String)tObj));			
					timeInMilliSec = (tempLong).longValue()*60*1000;	
					}
				hash.put("TIME_INTERVAL",tempLong);
			}catch(Exception e){
				timeInMilliSec = -1;
				LOGGER.log(Level.INFO,"Invalid time format<->{0}<->",hash.get("TIME_INTERVAL"));
			}
			}
                    
                    /**
                     * Runs a one-shot file import over a directory's file list after 1 ms. It is
                     * kept in neither statmap nor taskHash, so disableImport cannot cancel it.
                     */
                    public void executeTask(HashMap directoryHash, List filesList, String logDirType, Long ilId) {
			try {
                            CDRLogImportTask task = new CDRLogImportTask(directoryHash,filesList,logDirType,ilId);
                            scheduler.executeAfterDelay((long)1,task);
			} catch(Exception e) {
				e.printStackTrace();
				LOGGER.log(Level.INFO, "Exception while Directory import...");
			}
                    }

			/**
			 * LAST_MODIFIED_TIME must hold a Date, because it is turned into a Timestamp for the
			 * row in both branches.
			 */
			public void updateDirDB(Hashtable hash, boolean newFile){ 
                        String fileName = (String)hash.get("FILE_NAME");
                        LOGGER.log(Level.FINER, "ImportLogMgr:FILE_NAME ::-->{0}",new Object[] {fileName});
                        if(fileName == null) {
                            String loc = (String)hash.get("remoteLocation");
                            int indexOfSlash = loc != null ? loc.lastIndexOf("/") : -1;
                            if(indexOfSlash > 0) {
                                fileName = loc.substring(indexOfSlash+1,loc.length());
                                hash.put("FILE_NAME",fileName);
                            }
                        }
 			Object obj = hash.get("LOCATION");
			String location= null;
			if(obj instanceof File){
				location = ((File)obj).getPath();
				}
			else{
				location = obj.toString();
				}
			Row dirRow = new Row("Imported_DirLogs");
			dirRow.set("LOCATION",location);
                        dirRow.set("STATUS", new Integer(IMPORT_STARTED));
			dirRow.set("TIME_INTERVAL", hash.get("TIME_INTERVAL"));
			dirRow.set("FILE_NAME", hash.get("FILE_NAME"));
			dirRow.set("SIZE", hash.get("SIZE"));
                        Date lastModifTime = (Date)hash.get("LAST_MODIFIED_TIME");
                        Timestamp lastModifTs = new Timestamp(lastModifTime.getTime());
                        if(! newFile) {
                            dirRow.set("LAST_MODIFIED_TIME", lastModifTs );
                        }else {
                            lastModifTime = (Date)hash.get("LAST_MODIFIED_TIME");
                            lastModifTs = new Timestamp(lastModifTime.getTime());
                            dirRow.set("LAST_MODIFIED_TIME", lastModifTs);
                        } if(hash.get("IL_ID") != null) {
                            dirRow.set("IL_ID", hash.get("IL_ID"));
                            locationVsilid.put(location, hash.get("IL_ID"));
                        }else {
                            long ilId = ((Long)locationVsilid.get(location)).longValue();
                            hash.put("IL_ID",ilId);
                            LOGGER.log(Level.FINER,"ilid value from Hash table:{0}",new Object[] {ilId});
                            dirRow.set("IL_ID",new Long(ilId));
                        }
			dirRow.set("IMPORTED_TIME",hash.get("IMPORTED_TIME"));
			try{
				DataObject dobj = DataAccess.constructDataObject();
				dobj.addRow(dirRow);
				dobj = VoIPCommonUtil.PERSISTENCE.add(dobj);
				// The new FILE_ID is written back into the caller's table so later status updates
				// can find this row.
				hash.put("FILE_ID",dobj.getFirstValue("Imported_DirLogs","FILE_ID"));
        			}catch(Exception ex){
				ex.printStackTrace();
				LOGGER.log(Level.INFO, "Failed to get FILE_ID");
				}
			}
		
	private void shutdownScheduler(){
		scheduler.shutDown();
		}
	/**
	 * Static so it can be called without creating the manager; it does nothing when no instance
	 * exists.
	 */
	public static void shutdown(){
		if(logMgr != null){
			logMgr.shutdownScheduler();
			}
		}
	private void startScheduler(){
		scheduler = new ClockDaemon();
		}

	/**
	 * Every stored import is rebuilt with warmStart set. Because each row already has an IL_ID,
	 * updateDB inserts nothing. One exception stops the loop, so the rows after it are not
	 * scheduled.
	 */
	private void initializeTasks() {
		try{
			Table expTable = new Table("ImportedLogs");
			SelectQueryImpl sql = new SelectQueryImpl(expTable);
			Column col = new Column("ImportedLogs","*");
			sql.addSelectColumn(col);
			DataObject dobj = VoIPCommonUtil.PERSISTENCE.get(sql);
			Iterator it = dobj.getRows("ImportedLogs");
			while (it.hasNext()) {
					Row row = (Row)it.next();
					LOGGER.log(Level.FINER,"Initializing task {0}",maskSecrets(getProperties(row)));
					Hashtable hash = getProperties(row);
					hash.put("warmStart","true");
					importLog(hash);
					}
		}catch(Exception e){
			e.printStackTrace();
			LOGGER.log(Level.INFO, "unable to intialize task ");
			}
		}

		/**
		 * Returns null for a null id or when the lookup throws; callers treat null as "no such
		 * import".
		 */
		public DataObject getConfiguration(Long ilId){
			if(ilId == null){
				return null;
			}
			try{
				DataObject dobj = null;
				Row row = new Row("ImportedLogs");
				row.set("IL_ID",ilId);
				dobj = VoIPCommonUtil.PERSISTENCE.get("ImportedLogs",row);
			return dobj;
			}catch(Exception e){
				e.printStackTrace();
				LOGGER.log(Level.INFO, "Failed to get RECORD_MARKER");
				return null;
			}
		}

		/**
		 * Same lookup as getConfiguration, but by FILE_ID in Imported_DirLogs.
		 */
		public DataObject getDirConfiguration(Long fileId){
			if(fileId == null){
				return null;
			}
			try{
				DataObject dobj = null;
				Row dirRow = new Row("Imported_DirLogs");
				dirRow.set("FILE_ID",fileId);
				dobj = VoIPCommonUtil.PERSISTENCE.get("Imported_DirLogs",dirRow);
			return dobj;
			}catch(Exception e){
				e.printStackTrace();
				LOGGER.log(Level.INFO, "Failed to get RECORD_MARKER");
				return null;
			}
		}


		/**
		 * Wraps a single key and value in a map for the HashMap overload.
		 */
		private void updateStatus(Long ilId, int type, Object key,Object value){
			HashMap map = new HashMap();
			map.put(key,value);
			updateStatus(ilId,type,map);	
		}
	
        /**
         * Goes through getInstance, so it acts on the shared schedule even when called on another
         * reference.
         */
        public void cleanInvalidEntry(Long ilId) {
		LOGGER.log(Level.FINER,"Unable to fetch import log entry so disabling:{0}",ilId);
		try{
			getInstance().disableImport(ilId);
		}catch(Exception e){
			e.printStackTrace();
			LOGGER.log(Level.INFO, "Unable to disable import log task:{0}",ilId);
		}
	}

	/**
	 * Sets STATUS to type and merges the map into the ImportedLogs row. A missing row disables the
	 * import instead of failing.
	 */
	public void updateStatus(Long ilId, int type, HashMap hash ){
		try{
			DataObject dobj = getInstance().getConfiguration(ilId);
			if(dobj == null){
				cleanInvalidEntry(ilId);
				return;
				}
                        Row row = dobj.getFirstRow("ImportedLogs");
                        row.set("STATUS",new Integer(type));
			LOGGER.log(Level.FINER,"Import complete debug{0}<->{1}",new Object[]{maskSecrets(getProperties(row)),hash});
			if(hash != null){
				// RECORDS is taken out of the map, so the copy loop below does not overwrite the
				// running total. PARSING_WHOLE_FILE resets it to 0; otherwise it adds up, so a
				// stored 120 plus 30 gives 150, and no stored value gives 30.
				Long l = (Long)hash.remove("RECORDS");
				if(l != null){
					Long rowLong = (Long)row.get("RECORDS");
					if(type == PARSING_WHOLE_FILE){
                                                row.set("RECORDS",new Long(0));
					}
					else{
						row.set("RECORDS",new Long(rowLong != null?rowLong.longValue() + l.longValue(): l.longValue()));
					}
				}
				// Every other entry left in the map is written to the column with the same name.
				Iterator it = hash.keySet().iterator();
				Object key = null;
				while(it.hasNext()){
					key = it.next();
					row.set((String)key,hash.get(key));
				}
			}
			dobj.updateRow(row);
			LOGGER.log(Level.FINER,"Final data object...<->{0}",maskSecrets(getProperties(row)));
			VoIPCommonUtil.PERSISTENCE.update(dobj);
	
	
			}catch(Exception e){
				e.printStackTrace();
				LOGGER.log(Level.INFO, "Exception while updating import log status :{0}",new Integer(type));
			}
		}

                /**
                 * Updates the file's Imported_DirLogs row and its parent ImportedLogs row
                 * together, giving both the same STATUS. A lookup that finds nothing only disables
                 * the import when a fileId was given.
                 */
                public void updateStatus(Long ilId, int type, HashMap hash, Long fileId ){
			try{
			DataObject dobj = getInstance().getDirConfiguration(fileId);
			if(dobj == null){
				if(fileId != null){
					cleanInvalidEntry(ilId);
				}
				return;
				}
			Row dirRow = dobj.getFirstRow("Imported_DirLogs");
			dirRow.set("STATUS",new Integer(type));
                        Persistence persist = VoIPCommonUtil.PERSISTENCE;
			// The parent row is fetched by matching ilId, apart from the file row that was found
			// by fileId.
			Criteria cri = new Criteria(new Column("ImportedLogs",1), ilId, 0);
			DataObject dataObj = persist.get("ImportedLogs", cri);
		        Row row = dataObj.getRow("ImportedLogs");
			row.set("STATUS",new Integer(type));

				LOGGER.log(Level.FINER,"Import Directory complete debug{0} <--> {1}",new Object[]{dobj,hash});
				if(hash != null){
					// RECORDS is reset or added up as in the single-row overload, but only on the
					// file row.
					Long l = (Long)hash.remove("RECORDS");
					if(l != null){
						Long rowLong = (Long)dirRow.get("RECORDS");
						if(type == PARSING_WHOLE_FILE){
							dirRow.set("RECORDS",new Long(0));
						}
						else{
							dirRow.set("RECORDS",new Long(rowLong != null?rowLong.longValue() + l.longValue(): l.longValue()));
						}
					}
                                        // Only RECORD_MARKER, SIZE and TIME_TAKEN are copied from
                                        // the map. For the first two, the parent row gets the
                                        // fixed text "NULL" or "NA" in place of the per-file
                                        // value.
                                        if(hash.get("RECORD_MARKER") != null) {
                                                dirRow.set("RECORD_MARKER",hash.get("RECORD_MARKER")); 
                                                row.set("RECORD_MARKER","NULL");
                                        }
                                        if(hash.get("SIZE") != null) {
                                                dirRow.set("SIZE",hash.get("SIZE"));
                                                row.set("SIZE","NA");
                                        }
                                        if(hash.get("TIME_TAKEN") != null){
                                                dirRow.set("TIME_TAKEN",hash.get("TIME_TAKEN"));
                                        }
				}
				dobj.updateRow(dirRow);
                                dataObj.updateRow(row);
                                LOGGER.log(Level.FINER,"Final data object...<->{0}",dobj);
			// The file row is saved before the parent row; an exception on the first save skips
			// the second.
			VoIPCommonUtil.PERSISTENCE.update(dobj);
                        VoIPCommonUtil.PERSISTENCE.update(dataObj);

			}catch(Exception e){
				e.printStackTrace();
				LOGGER.log(Level.INFO, "Exception while updating import log status :{0}",new Integer(type));
			}
		}

}
