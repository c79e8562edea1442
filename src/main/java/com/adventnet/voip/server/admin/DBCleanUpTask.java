/*
 * Task that purges stored data older than a cutoff built from the CLEANUP_DUR and
 * CLEANUP_DUR_UNITS server properties. executeTask turns those properties into a midnight-based
 * epoch-millisecond cutoff with getTimeRange. It then works in order: deleteOldData removes old
 * rows from the ONCE and DAYSUMMARY dynamic tables, dropOldDayTables drops date-suffixed DAILY
 * tables, numbered call index directories are removed, and raw packet files are removed when their
 * index is below the lowest one the database still references. Row deletes and table optimizes run
 * under VoIPCommonUtil's DB write lock. An exception in any step ends the run, so the later steps
 * are skipped.
 */
package com.adventnet.voip.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.voip.server.qos.CallSetupInfo;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBCleanUpTask implements Task {
	static final Logger OUT = Logger.getLogger(DBCleanUpTask.class.getName());
	/**
	 * Batch size for each DELETE in deleteOldData. Batches repeat until one deletes nothing, so
	 * this bounds only the rows removed per statement and per lock hold, not the total.
	 */
	private static final int ROWS_TO_DELETE = 50000;
	
	/**
	 * Root of the raw packet tree, which holds numbered directories of numbered packet files. It
	 * is resolved once, when the class loads.
	 */
	private static String dirPath = System.getProperty("server.home")+File.separator+"packets"; 
	public void executeTask(TaskContext taskContext)  {
		try {
				ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;
		        Column cleanUpDurCol = new Column("ServerProps", "SERVERPROPKEY");
		        Criteria cri = new Criteria(cleanUpDurCol, "CLEANUP_DUR", 0);
		        Row cleanUpDurRow = rop.get("ServerProps", cri).getRow("ServerProps");
		        // CLEANUP_DUR is stored as text and parsed as a whole number. A non-numeric value
		        // throws NumberFormatException, which the outer catch logs, so nothing is deleted
		        // on that run.
		        Long cleanUpDur = Long.valueOf((String)cleanUpDurRow.get("SERVERPROPVALUE"));
		        Column cleanUpDurUnitsCol = new Column("ServerProps", "SERVERPROPKEY");
		        Criteria unitsCri = new Criteria(cleanUpDurUnitsCol, "CLEANUP_DUR_UNITS", 0);
		        Row cleanUpDurUnitsRow = rop.get("ServerProps", unitsCri).getRow("ServerProps");
		        String cleanUpUnits = (String)cleanUpDurUnitsRow.get("SERVERPROPVALUE");
		        // Cutoff in epoch milliseconds; for example, 2 "weeks" gives local midnight today
		        // minus 14 days.
		        Long timeForDel = getTimeRange(cleanUpDur, cleanUpUnits);
		        OUT.log(Level.INFO,"INSIDE DB CLEAN UP Task. Going to delete data older than {0}",new Object[]{new Date(timeForDel)});
		        VoIPCommonUtil.VQMLOG.log(Level.INFO,"INSIDE DB CLEAN UP Task. Going to delete data older than {0}",new Object[]{new Date(timeForDel)});
		        long dbCleanupStartTime = System.currentTimeMillis();
                   
                // Parallel lists: entry j of onceTblDelColumn names the column that decides which
                // rows of table j count as old.
                ArrayList vqDynOnceTables = new ArrayList();
          		ArrayList onceTblDelColumn = new ArrayList();
          		
          		// The inner join pairs each ONCE or DAYSUMMARY table with its delete column. A
          		// table with several delete-column rows appears once per row and is cleaned once
          		// per column.
          		String getVQDynOnceTablesStr = "SELECT DYNAMICTABLENAME,DELETECOLUMNNAME FROM VQDynamicTable inner join VQDynTblDeleteColumn where TABLETYPE IN ('ONCE','DAYSUMMARY') and VQDynamicTable.DYNAMICTABLEID = VQDynTblDeleteColumn.DYNAMICTABLEID";
                Connection conn1 = null;
                Statement stmt1 = null;
                ResultSet rs1 = null;
                
                try{
                  conn1 = VoIPCommonUtil.RELATIONALAPI.getConnection();
                  stmt1 = conn1.createStatement();                                       
                  rs1 = stmt1.executeQuery(getVQDynOnceTablesStr);
                  while( rs1.next())  {
                      vqDynOnceTables.add(rs1.getString(1));
                      onceTblDelColumn.add(rs1.getString(2));  
                  }
                }
                catch(Exception e){
                    // Rethrowing as DataAccessException sends control to the outer catch, so no
                    // table is cleaned when this lookup fails.
                    throw new DataAccessException("Exception while getting the tables to drop.",e);
                }
                finally {
                    try{
                        if(rs1     != null)rs1.close();
                        if(stmt1  != null)stmt1.close();
                        if(conn1  != null)conn1.close();  
                    }
                    catch(SQLException sqle) {  
                        sqle.printStackTrace();  
                    }  
                }
                
                for(int j =0; j<vqDynOnceTables.size(); j++){
                	// Tables that DateBasedTablesUtil does not report as available are skipped
                	// rather than queried.
                	if(DateBasedTablesUtil.isDateBasedTableAvailable(vqDynOnceTables.get(j).toString())){
			            deleteOldData(timeForDel, vqDynOnceTables.get(j).toString(), onceTblDelColumn.get(j).toString());
			        }
		        }
                
                // Passing "Call" takes the non-Registration branch of dropOldDayTables, so this
                // task leaves the Registration daily tables alone.
                dropOldDayTables(timeForDel, "Call");
                cleanUpIndexFiles(timeForDel);
                cleanUpPacketFiles();
                
                OUT.log(Level.INFO,"CLEAN UP OF DB Completed Successfully. Data older than {0} were deleted ",new Object[]{new Date(timeForDel)});
                VoIPCommonUtil.VQMLOG.log(Level.INFO,"CLEAN UP OF DB Completed Successfully. Data older than {0} were deleted. Time taken to delete is {1} secs ",new Object[]{new Date(timeForDel), (System.currentTimeMillis() - dbCleanupStartTime) / 1000L});
                
           }
		catch(Exception  exp) {
		    OUT.log(Level.INFO,"Exception occured while Database clean up ",exp);  
		}
	}// end of execute
	
	public void stopTask() {
		
	}
	
	/**
	 * Returns today's local midnight (default time zone) minus the duration in whole days or
	 * weeks. Units are matched case-sensitively, and any unit other than "days" or "weeks" returns
	 * midnight itself. Example: 3 "days" gives midnight minus 3 * 86,400,000 = 259,200,000 ms.
	 */
	public static Long getTimeRange(Long duration,String durationUnits){
        Calendar cal = Calendar.getInstance();
        // Truncating to midnight makes every run on the same day yield the same cutoff, whatever
        // hour it runs.
        cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Long midNight = cal.getTimeInMillis();
        if(durationUnits.equals("days"))	
			return midNight-(duration.longValue()*24l*60l*60l*1000l);
        else if(durationUnits.equals("weeks")) 
            return midNight-(duration.longValue()*7l*24l*60l*60l*1000l);
        else
        	return midNight;
    }
	
	/**
	 * Deletes rows of tableName whose columnName is at or below criteria, in batches of
	 * ROWS_TO_DELETE, then optimizes the table. Both names are spliced unquoted into the SQL, so
	 * they must be plain identifiers. Failures are logged and rethrown to the caller.
	 */
	public static void deleteOldData(Long criteria, String tableName, String columnName) throws Exception
	{
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection conn = null;
        Statement stmt = null;
        int status = -1;
		
		try
			{
			  	conn  = relAPI.getConnection();
	            stmt = conn.createStatement();
	            
	            // Example: table T, column C and cutoff 1000 give "delete QUICK from T where C <=
	            // 1000 limit 50000".
	            String deleteQuery = "delete QUICK from "+tableName+" where "+columnName+" <=  "+criteria+" limit "+ROWS_TO_DELETE;
	            OUT.log(Level.SEVERE, "Delete  Query for CleanUp is :: {0} ", new Object[] {
                deleteQuery
	            });
	            // Each batch takes and releases the write lock separately, so the lock is free
	            // between batches. The loop ends on the first batch that deletes zero rows, once
	            // nothing at or below the cutoff remains.
	            do{
	            try
	                {
	                    VoIPCommonUtil.getDBWriteLock();
	                    status = stmt.executeUpdate(deleteQuery);
	                }
	            finally
	                {
	                    VoIPCommonUtil.releaseDBWriteLock();
	                }
	            }while (status > 0);	
	            }
		catch (Exception exe) {
		    	OUT.log(Level.SEVERE, "Exception occured while running delete query for DB Clean Up task ",exe);
		    	throw exe;
		    }
			finally {
		    	// Optimize runs in finally, so it is attempted even after a failed delete. An
		    	// exception thrown here replaces any exception from the delete block.
		    	String optimizeQuery = "optimize table " + tableName;
				OUT.log(Level.FINE, "Optimize  Query is ::  {0} ", new Object[] {
					optimizeQuery
				});
			  try {
				    VoIPCommonUtil.getDBWriteLock();
				    // stmt is null only when the connection or statement could not be created.
				    // Optimize is then skipped, but the lock is still taken and released.
				    if (stmt != null) stmt.executeQuery(optimizeQuery);
				  }
			  	catch(Exception exp) {
			  		OUT.log(Level.SEVERE, "Exception occured while running oprimize query for DB Clean Up task ", exp);
			  		throw exp;
			  	}
			  	finally {
			  		VoIPCommonUtil.releaseDBWriteLock();
			  		// Releasing the lock before closing means both the lock and the connection are
			  		// freed on every path, including rethrows.
			  		VoIPCommonUtil.safeClose(null, stmt, conn);
			  	}
      		}
		}
	
	//Deletes the call index directories older than the given period
		private void cleanUpIndexFiles(Long period) throws Exception{
			// Index directories are named by integers. Each directory numerically below the
			// integer made from period's date-based suffix, with its first character dropped, is
			// removed recursively.
			String parent_file = System.getProperty("server.home")+File.separator+"vqindex"+File.separator+"Calls";
			String endDir = DateBasedTablesUtil.getAppendTableName(period);
			endDir = endDir.substring(1,endDir.length());
			Integer eDir = new Integer(endDir);
			
			File dirs = new File(parent_file);
			String[] filesToDel = dirs.list();                                        
			// list() returns null when the directory is missing or unreadable; nothing is cleaned
			// then.
			if (filesToDel == null) return;
			OUT.log(Level.FINE,"Number of filesToDel : "+filesToDel.length );
			if (filesToDel.length != 0){
				for (int j = 0 ; j < filesToDel.length ; j++){
					// Every entry name must parse as an integer. Otherwise NumberFormatException
					// propagates to executeTask, ending the run before packet files are cleaned.
					Integer temp = new Integer(filesToDel[j]);
					// Strict less-than keeps the directory whose number equals the cutoff.
					if (temp.intValue() < eDir.intValue()){
						String fName = parent_file + File.separator + temp.toString();
						File pFile = new File(fName);
						if (pFile.exists() && pFile.isDirectory()){
							deleteDirectory(pFile);
						}
						OUT.log(Level.FINE,"Call Index File deleted is : "+fName);
					}else{
						continue;
					}
				}
			} 
		}
	
	/**
	 * Asks CallSetupInfo for the minimum packet file index the database still holds and deletes
	 * every packet file below it. Zero or negative means nothing is deleted. Returns false only
	 * when an exception is caught and printed.
	 */
	private boolean cleanUpPacketFiles(){

    	try {
        	int fileIdxInDB = CallSetupInfo.getFileIndexinDB("min");            	
            
            if(fileIdxInDB > 0) {
            	OUT.log(Level.INFO,"Minimum Raw Pck File Index In DB {0}.",new Object[]{fileIdxInDB});            	
            	cleanDirAndFiles(fileIdxInDB);
            }

            return true;
    	} catch (Exception e) {
			e.printStackTrace();
		}        	
        return false;
    }

	/**
	 * Treats packet file n as living in directory n / MAX_FILES_PER_DIR. For example, with 100
	 * files per directory, index 250 maps to directory 2: directories 0 and 1 are emptied and
	 * removed, files below 250 in directory 2 are deleted, and 250 onward stay.
	 */
	private boolean cleanDirAndFiles(int fileIdxInDB) { 
		String rmFileArr[] = null;
		try {
			int dirIdxForFileIdxInDB = (fileIdxInDB / CallSetupInfo.MAX_FILES_PER_DIR) ;
			OUT.log(Level.FINE,"Raw Packets Directory:{0}",new Object[]{dirIdxForFileIdxInDB});			
			File parentDir 		= new File(dirPath);
			String dirArr[]     = parentDir.list();
			if (dirArr == null) return true;
			// Numeric ascending order lets the loop stop at the first directory past the target.
			dirArr				= sortPacketFilesInAsc(dirArr);
			int pckDirCount     = dirArr.length;
			int pckFilesCount   = 0;            
            ArrayList deletedFiles = new ArrayList();
            
			out:for ( int i = 0 ; i < pckDirCount ; i++) {
				// Because the order is ascending, every directory from here on is above the target
				// and holds only newer files.
				if (Integer.parseInt(dirArr[i]) > dirIdxForFileIdxInDB) break out;
               
                File rmDir          = new File(dirPath, dirArr[i]);			
    			rmFileArr           = rmDir.list();
                rmFileArr			= sortPacketFilesInAsc(rmFileArr);
    			pckFilesCount       = rmFileArr.length;					
				if(!dirArr[i].equals(dirIdxForFileIdxInDB+"")) {
					for(int idx = 0; idx < pckFilesCount; idx++) {								
                        File file = new File(rmDir, rmFileArr[idx]);
                        if(!file.isDirectory()){
							file.delete();
                            deletedFiles.add(file.toString());
                        }
					}
					// File.delete removes a directory only when it is empty. A directory still
					// holding a subdirectory stays, though it is still added to the deleted list.
					rmDir.delete();
                    deletedFiles.add(rmDir.toString());
				} else{ 
				    for(int idx = 0; idx < pckFilesCount; idx++){
                        // Files are visited in ascending order, so reaching fileIdxInDB means
                        // every remaining file is still referenced. The loop exits before deleting
                        // it.
                        if(rmFileArr[idx].equals(fileIdxInDB+"")) {							
                            break out;
                        }			
                        File file = new File(rmDir, rmFileArr[idx]);
                        if(!file.isDirectory()){
                            file.delete();
                            deletedFiles.add(file.toString());
                        }							
                    }
                    // Nothing past the target directory needs checking, even when the file named
                    // fileIdxInDB is absent.
                    break out;
                }
			}
            OUT.log(Level.INFO,"CleanupPolicy: Raw Packets deleted are:{0}",deletedFiles);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return false;
	}

	/**
	 * Sorts names by numeric value and returns them as decimal strings: {"10","9","100"} becomes
	 * {"9","10","100"}, where a text sort would give {"10","100","9"}. A name that does not parse
	 * keeps the default 0 and comes back as "0", and leading zeros are dropped, so "07" returns as
	 * "7".
	 */
	public String [] sortPacketFilesInAsc(String fileArr []) throws NumberFormatException {
		int indexArr[] = new int[fileArr.length];
		for(int i=0, length = fileArr.length; i<length; i++){        	
			try{
				indexArr[i] = Integer.parseInt(fileArr[i]);	
			}
			catch(NumberFormatException nfe){
			}
		}
		Arrays.sort(indexArr);

		fileArr = new String[indexArr.length];
		for(int i=0,  length = indexArr.length; i<length; i++){        	
			fileArr[i] = indexArr[i]+"";
		}

		return fileArr;
	}
	
	/**
	 * Removes a tree depth-first. Subdirectories are emptied before their own delete, because
	 * File.delete fails on a non-empty directory, and the root goes last. On an exception it logs
	 * the entry at the current index and stops.
	 */
	private static void deleteDirectory(File dirToDelete){
        File [] fileArr   = dirToDelete.listFiles();
        int length = fileArr.length;
         int i=0;
		try{
			for ( ; i < length; i++){
				if(fileArr[i].isDirectory()){
					deleteDirectory(fileArr [i]);
				}
				fileArr[i].delete();
			}
			dirToDelete.delete();
		}
		catch(Exception e){
			OUT.log(Level.INFO," Problem while deleting the {0} directory  ",new Object[]{fileArr[i]});
			e.printStackTrace();
		}
	}
	
	public static void cleanUpStaleRawPacket() throws Exception{
        }

	/**
	 * Runs a single-value query and returns the first column of its first row as a Long. An empty
	 * result, or any exception (which is printed), yields 0.
	 */
	public static Long executeCountQuery(String queryToExe ) throws Exception {
	        RelationalAPI relAPI = RelationalAPI.getInstance();
	        Connection conn = null;
	        Statement   stmt = null;
	        ResultSet resultSet = null;
	        Long count = 0l;
	        try
	           {
	        	   conn  = relAPI.getConnection();
	               stmt = conn.createStatement();
	               
	               OUT.log(Level.FINE, "Count Query for CleanUp is :: {0} ", new Object[] {
	               queryToExe
		           });
	               
	                resultSet = stmt.executeQuery(queryToExe);
	            
	                if (resultSet.next()) 
	           	       count = resultSet.getLong(1);
	        }
	            catch (Exception exc) {
	            	exc.printStackTrace();
	            } 
	        finally {
	    	 VoIPCommonUtil.safeClose(resultSet, stmt, conn);
	        }
	        return count;
      }
	
	/**
	 * Drops date-suffixed copies of DAILY dynamic tables whose names sort below the date-based
	 * name for time. A value of "Registration" (any case) selects only DAILY tables with
	 * Registration in their name; any other value selects all the other DAILY tables. Lookup
	 * failures throw DataAccessException, while a failed drop is logged and the remaining drops
	 * still run.
	 */
	public static void dropOldDayTables(long time, String value) throws DataAccessException
	{
		 ArrayList vqDynTables = new ArrayList();
		 ArrayList tablesToDrop = new ArrayList();
		 ArrayList regTables = new ArrayList();
	          	        
          String regQuery = "SELECT DYNAMICTABLENAME FROM VQDynamicTable where TABLETYPE = 'DAILY' and DYNAMICTABLENAME like '%Registration%'";
          OUT.log(Level.FINE, "SQL String to get the list of Registration types in vq dynamic tables : {0}", regQuery);
          Connection conn2 = null;
          Statement stmt2 = null;
          ResultSet rs2 = null;
          
          try{
            conn2  = VoIPCommonUtil.RELATIONALAPI.getConnection();
            stmt2  = conn2.createStatement();                                       
            rs2	   = stmt2.executeQuery(regQuery);
            while( rs2.next())  {
            	regTables.add(rs2.getString(1));
            }
          }
          catch(Exception e){
              throw new DataAccessException("Exception while getting the registration tables .",e);
          }
          finally {
          
              try{
                  if(rs2     != null)rs2.close();
                  if(stmt2  != null)stmt2.close();
                  if(conn2  != null)conn2.close();
              }
              catch(SQLException sqle) {
                  sqle.printStackTrace();
              }
          }

          if(value.equalsIgnoreCase("Registration")){
        	  // The Registration list is used directly in place of the empty one.
        	  vqDynTables = regTables;
          }
          else{
          	        
        String getVQDynTablesStr = "SELECT DYNAMICTABLENAME FROM VQDynamicTable where TABLETYPE = 'DAILY' AND DYNAMICTABLENAME NOT IN (";
        for(int j =0; j<regTables.size(); j++){
     	   getVQDynTablesStr = getVQDynTablesStr + "'"+regTables.get(j).toString()+"'";
     	   if(j+1 < regTables.size()){
     		   getVQDynTablesStr = getVQDynTablesStr + ",";
     	   }      	
        }
        // The placeholder keeps the SQL valid when no Registration tables exist: tables A and B
        // give NOT IN ('A','B'), and none gives NOT IN ('').
        getVQDynTablesStr = getVQDynTablesStr + (regTables.isEmpty() ? "''" : "") + ")";
        OUT.log(Level.FINE, "SQL String to get the list of vq dynamic tables : {0}", getVQDynTablesStr);
        Connection conn1 = null;
        Statement stmt1 = null;
        ResultSet rs1 = null;
        
        try{
          conn1  = VoIPCommonUtil.RELATIONALAPI.getConnection();
          stmt1  = conn1.createStatement();                                       
          rs1	   = stmt1.executeQuery(getVQDynTablesStr);
          while( rs1.next())  {
          	vqDynTables.add(rs1.getString(1));
          }
        }
        catch(Exception e){
          throw new DataAccessException("Exception while getting the tables to drop.",e);
        }
        finally {
        
          try{
              if(rs1     != null)rs1.close();
              if(stmt1  != null)stmt1.close();
              if(conn1  != null)conn1.close();
          }
          catch(SQLException sqle) {
              sqle.printStackTrace();
          }
      }
          }      
        for(int j =0; j<vqDynTables.size(); j++){
     	   // The date-based name for the cutoff is the exclusive upper bound; table names are
     	   // compared with it as strings.
     	   String maxTableName = DateBasedTablesUtil.getDateBasedTable(vqDynTables.get(j).toString(), time);
     	   
     	   // The doubled backslash puts \_ into the SQL, so LIKE matches a literal underscore
     	   // after the base name instead of any single character.
     	   String sqlString = "SELECT TABLE_NAME FROM TableDetails WHERE TABLE_NAME LIKE '" + vqDynTables.get(j).toString() + "\\_%' AND TABLE_NAME < '" + maxTableName + "'";
     			   
     			   
     	  OUT.log(Level.FINE, "SQL String to get the list of date based tables to drop : {0}", sqlString);
     	   
     	  Connection conn = null;
     	  Statement stmt = null;
     	  ResultSet rs = null;
     	  
     	  try
     	  	{
     		  conn  = VoIPCommonUtil.RELATIONALAPI.getConnection();
     		  stmt  = conn.createStatement();
     			  
     		  rs	= stmt.executeQuery(sqlString);
     		  while(rs.next())
     			  tablesToDrop.add(rs.getString(1));
     	  	}
     	  catch(Exception e)
     	  	{
     		  throw new DataAccessException("Exception while getting the tables to drop.",e);
     	  	}
     	  finally
     	  	{
     		  try
     		  	{
     		      if(rs     != null)rs.close();
     	          if(stmt  != null)stmt.close();
     	          if(conn  != null)conn.close();
     		  	}
     		  catch(SQLException sqle)
     		  	{
     			  sqle.printStackTrace();
     		  	}  
     		  }
     	  	}
		  
		  OUT.log(Level.INFO, "Stat tables to be dropped : {0}", tablesToDrop);
	       
		  // Each drop is tried on its own, so one failure does not stop the others.
		  for(int i = 0; i < tablesToDrop.size(); i++)
		  	{
			  try
			  	{
				  DataAccess.dropTable((String)tablesToDrop.get(i));
			  	}
			  catch(Exception e)
			  	{
				  OUT.log(Level.WARNING, "Unable to drop the date based table : " + tablesToDrop.get(i), e);
			  	}
		  	}
	}

}
