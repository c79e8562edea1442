/*
 * Task that deletes files imported from local directories once they are older than their import's
 * cleanup duration, then removes their Imported_DirLogs records. cleanupImportedFiles first reads,
 * on one connection, each LOCAL import that has a duration and the directory-log rows imported at
 * or before that import's cutoff. It collects full paths and matching file-ID keys in parallel
 * lists. Only after the connection is closed does it delete the files and ask ImportLogManager to
 * drop their records; the records of files it failed to delete are kept.
 */
package com.adventnet.voip.server.admin;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.voip.server.cdr.log.ImportLogManager;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalDirImportCleanUpTask implements Task {
	private static final Logger OUT = Logger.getLogger(LocalDirImportCleanUpTask.class.getName());
	
	/**
	 * Logs elapsed whole seconds when cleanupImportedFiles returns true, and a severe message when
	 * it returns false.
	 */
	public void executeTask(TaskContext taskContext) {
		
		
		try {
			long dbCleanupStartTime = System.currentTimeMillis();
			
			if(cleanupImportedFiles()) {		                
				OUT.log(Level.INFO,"CLEAN UP OF LocalDirImport Files Task Completed Successfully. Time taken to delete is {0} secs", new Object[]{(System.currentTimeMillis() - dbCleanupStartTime) / 1000L});
				VoIPCommonUtil.VQMLOG.log(Level.INFO,"CLEAN UP OF LocalDirImport Files Task Completed Successfully. Time taken to delete is {0} secs ",new Object[]{(System.currentTimeMillis() - dbCleanupStartTime) / 1000L});
				}
			else	OUT.log(Level.SEVERE,"Unable to delete older imported files during the cleanup "+System.currentTimeMillis());
			
		}
		catch(Exception  exp) {
		    OUT.log(Level.SEVERE,"Exception occured during imported files cleanup ",exp);  
		}
	}// end of execute
	

	public void stopTask() {
		
	}
	
	
	/**
	 * Returns false if any query, file or record step throws. A query failure returns before any
	 * file is touched.
	 */
	public static boolean cleanupImportedFiles() {
		
		long importedFileCleanupStartTime = System.currentTimeMillis();
		
		ArrayList importedFiles = new ArrayList();
		ArrayList fileIds = new ArrayList();
		
		//Query to get the imported file's Id and their cleanup duration from the Imported Logs Table
		String ildSelectQuery = "select IL_ID,CLEANUP_DURATION from ImportedLogs where PROTOCOL='LOCAL' and CLEANUP_DURATION IS NOT NULL";
		OUT.log(Level.FINE, "SQL Query to get the IL_ID & CLEANUP_DURATION of imported files from the DB : {0}", ildSelectQuery);
		
		Connection conn2 = null;
        Statement stmt2  = null, stmt1  = null;
        ResultSet rs2 = null, rs1 = null;
        
        // Maps IL_ID to its cleanup duration in days; a repeated IL_ID keeps only its last
        // duration.
        Hashtable ht = new Hashtable();
        
		try {
		
	          conn2  = VoIPCommonUtil.RELATIONALAPI.getConnection();
	          stmt2  = conn2.createStatement();                                       
	          rs2	   = stmt2.executeQuery(ildSelectQuery);
	          
	          while( rs2.next()){
	        	  ht.put(rs2.getString(1), rs2.getLong(2));
	              // This cutoff is only logged; the file query recomputes the same value. Example:
	              // a duration of 7 gives local midnight today minus 7 days.
	              Long timeForDel = DBCleanUpTask.getTimeRange(rs2.getLong(2), "days");
	              OUT.log(Level.INFO,"INSIDE LocalDirImport Files CLEAN UP Task. Going to delete LocalDirImport Files older than {0}",new Object[]{new Date(timeForDel)});
	              VoIPCommonUtil.VQMLOG.log(Level.INFO,"INSIDE LocalDirImport Files CLEAN UP Task. Going to delete LocalDirImport Files older than {0}",new Object[]{new Date(timeForDel)});
	          }
	          
	          // For each import, selects the rows whose IMPORTED_TIME is at or below that import's
	          // epoch-millisecond cutoff.
	          Enumeration e = ht.keys();
	        	  while(e.hasMoreElements()) {
	        	  Object il_id = e.nextElement();
	        	  Long cleanupTime = (Long)ht.get(il_id);
	        	  OUT.log(Level.FINE, "Imported Logs ID is {0}",il_id);
	        	//Query to get the imported file's list & respective file Id from the Imported Dir Logs Table whose imported time is older than the configured cleanup duration. 

	        	  String fileSelectQuery = "select LOCATION, FILE_NAME, FILE_ID from Imported_DirLogs where IL_ID =" +il_id.toString()+ " and  IMPORTED_TIME <= "+DBCleanUpTask.getTimeRange(cleanupTime, "days");
	        	  OUT.log(Level.FINE, "SQL Query to get the list of imported files to be deleted from the DB : {0}", fileSelectQuery);
	        	  
	        	  // stmt1 and rs1 are reused across imports on the one connection, so the previous
	        	  // pair is closed before each new query.
	        	  if(rs1     != null)rs1.close();
	        	  if(stmt1  != null)stmt1.close();
	        	  stmt1 = conn2.createStatement();                                       
	              rs1   = stmt1.executeQuery(fileSelectQuery);
	              while(rs1.next()) {
       
	            	  // LOCATION and FILE_NAME are joined with no separator, so LOCATION must
	            	  // already end in one for the path to name the file.
	            	  importedFiles.add(rs1.getString(1)+rs1.getString(2));
	            	  // Key "fileId-ilId" sits at the same index as its path. It is split on "-"
	            	  // later, so both parts must be plain numbers.
	            	  fileIds.add(rs1.getString(3).toString()+"-" +il_id.toString());
	              }
	            			
	          }	
		}
		catch(Exception e){
	      	e.printStackTrace();
	      	return false;
	    }
		finally {
	    
	      	try{
	      		if(rs1     != null)rs1.close();
	            if(stmt1  != null)stmt1.close();
	            if(rs2     != null)rs2.close();
	            if(stmt2  != null)stmt2.close();
	            if(conn2  != null)conn2.close();
	        }
	        catch(SQLException sqle) {
	            sqle.printStackTrace();
	        }
	    }
		try {
			  
			  	for ( int j = 0; j < importedFiles.size(); j++) {
			   	    File file = new File(importedFiles.get(j).toString());
			    	// Missing files and directories are not deleted but keep their key, so their
			    	// records are still removed.
			    	if (!file.isDirectory() && file.exists()){
			    		if (!file.delete()) {
			    			// Nulling the key keeps the record of a file that could not be
			    			// deleted.
			    			fileIds.set(j, null);
			    		}
			    	}
			    }
		    
		    
		    // Lists every candidate path, including paths that were missing or failed to delete.
		    OUT.log(Level.INFO,"CleanupPolicy: Deleted imported files are:{0}",importedFiles);
		    
		    ImportLogManager il = ImportLogManager.getInstance();
		    
		    //Delete the Imported files information from Imported Dir Logs table
		    for(int j = 0; j < fileIds.size(); j++) {    	
		    if(fileIds.get(j) == null) continue;
		    // Splitting yields the file ID and then the import ID, both parsed as Long for
		    // deleteDirFileImport.
		    String[] ids = fileIds.get(j).toString().split("-");
		    String fId = ids[0];
		    String cId = ids[1];
		    Long fileId = new Long(fId);
		    Long cdrId = new Long(cId);
		    il.deleteDirFileImport(fileId, cdrId);
		    }
		    OUT.log(Level.INFO,"CleanupPolicy: Deleted imported file Ids from IMPORTED_DIRLOGS are: {0}", fileIds);
		    return true;
	    }
	    catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
