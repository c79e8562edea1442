/*
 * Loads directories of per-table .csv and .sql files into the database, one directory at a time,
 * on a single background timer thread. addDirToPersist wraps a directory in a PersistenceTask,
 * schedules it at successive millisecond dates counted up from the epoch, and records it in
 * taskList so isCompleted can report whether every queued load has finished. Each task orders its
 * template tables, loads the matching files, and on SQL errors that look like table corruption
 * calls handleErrors to repair tables and retry once. shutdown cancels the timer and waits for the
 * running task; getInstance must be called first because it creates the timer.
 */
package com.adventnet.voip.server.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.voip.server.lucene.DocumentIndexing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

public class VQPersistence
{
	private static Logger LOGGER = Logger.getLogger(VQPersistence.class.getName());
	private static VQPersistence vqPersistence = null;
	private static ArrayList<File> dirsToPersist = new ArrayList<File>();
	private static byte[] syncObject = new byte[0];
	/**
	 * Used as an epoch-millisecond Date and incremented per task, so tasks get times 0, 1, 2, and
	 * so on. Those times are long past, so java.util.Timer runs each task at once, one after
	 * another in submission order.
	 */
	private static int scheduleTime = 0;
	private static Timer timer;
	/**
	 * Volatile because shutdown polls it outside any lock while the timer thread changes it.
	 */
	private static volatile boolean isTaskRunning = false;
	/**
	 * Set once under the instance lock so only the first shutdown call cancels the timer.
	 */
	private static boolean isShutdownInitiated = false;
	/**
	 * Holds scheduled tasks until a later addDirToPersist prunes the completed ones; changes to it
	 * are made under its own monitor.
	 */
	private static List<PersistenceTask> taskList = new ArrayList<PersistenceTask>();

	private VQPersistence()
	{
	}

	/**
	 * Lazily creates the singleton and its named timer thread together; a Timer's thread is not a
	 * daemon by default, so shutdown must cancel it.
	 */
	public static synchronized VQPersistence getInstance()
	{
		if(vqPersistence == null)
		{
			vqPersistence = new VQPersistence();
			timer = new Timer("VQPersistence");
		}
		return vqPersistence;
	}

	public synchronized void addDirToPersist(String dirName, Map<String,HashSet<String>> templateTableVsStoreTable, HashSet<String> appendTableNames)
	{
		PersistenceTask task = new PersistenceTask(dirName, templateTableVsStoreTable, appendTableNames);
		LOGGER.log(Level.FINER,"Scheduling a task for dirName : {0}, templateTableVsStoreTable : {1} at time : {2}", new Object[] {dirName, templateTableVsStoreTable, scheduleTime});
		// For example, the first call is scheduled at new Date(0) and the second at new Date(1),
		// keeping their run order equal to their call order.
		timer.schedule(task, new Date(scheduleTime++));
		
		synchronized (taskList)
		{
			taskList.add(task);
		}
		
		// Pruning happens only here, so finished tasks stay in the list until the next directory
		// is added.
		removeCompletedTasksFromList();
	}
	
	private synchronized void removeCompletedTasksFromList()
	{
		synchronized (taskList)
		{
			for(int i = 0; i < taskList.size(); i++)
			{
				PersistenceTask pt = taskList.get(i);
				if(pt.isCompleted())
				{
					// The index is stepped back so the element shifted into slot i is checked on
					// the next pass.
					taskList.remove(i--);
				}
			}
		}
	}
	
	/**
	 * True for an empty list or when every listed task has its completed flag set; a task that
	 * failed still counts as completed.
	 */
	public synchronized boolean isCompleted()
	{
		boolean isCompleted = true;
		
		if(taskList.isEmpty())
		{
			return isCompleted;
		}
		
		for(PersistenceTask pt : taskList)
		{
			isCompleted = isCompleted && pt.isCompleted();
		}
	
		return isCompleted;
	}

	/**
	 * Runs on the timer thread; loads one directory's files and records when it is done through
	 * completed.
	 */
	private class PersistenceTask extends TimerTask 
	{
		private String dirName = null;
		private Map <String,HashSet<String>>templateTableVsStoreTable = null;
		private HashSet<String> appendTableNames = null;
		/**
		 * Written by the timer thread at the end of run and read by other threads through
		 * isCompleted.
		 */
		private boolean completed = false;
		
		public PersistenceTask(String dirName, Map<String,HashSet<String>> templateTableVsStoreTable, HashSet<String> appendTableNames)
		{
			this.dirName = dirName;
			this.templateTableVsStoreTable = templateTableVsStoreTable;
			this.appendTableNames = appendTableNames;
		}
		
		public boolean isCompleted()
		{
			return completed;
		}
		
		public void run()
		{
			// Set under the instance lock, the same lock shutdown holds while it cancels the
			// timer.
			synchronized(vqPersistence)
			{
				isTaskRunning = true;
			}
			LOGGER.log(Level.INFO, "Persisting : "+dirName+" that was scheduled to execute at : "+ scheduledExecutionTime());
			long startTime=System.currentTimeMillis();
			try
			{
				File dir=new File(dirName);
				long dirSize = 0;
				ArrayList<String> onceTables = new ArrayList<String>();
				ArrayList<String> dailyTables = new ArrayList<String>();
				// Templates are split into date-based ones and the rest so the two groups can be
				// ordered separately.
				for(String templateName : templateTableVsStoreTable.keySet())
				{
					if(DateBasedTablesUtil.isDateBasedTable(templateName))
					{
						dailyTables.add(templateName);
					}
					else
					{
						onceTables.add(templateName);
					}
				}	
				try 
				{
					// Dynamic tables are created for every non-empty append name before any file
					// is loaded; empty names are skipped.
					Iterator it = (appendTableNames).iterator();
					while(it.hasNext())
					{
						String appendTableName = (String)it.next();
						if(!appendTableName.equals(""))
						{
							DateBasedTablesUtil.createAllDynamicTables(appendTableName);
						}
					}
					// Both groups are ordered by PersistenceUtil.sortTables; the date-based group
					// is then reversed and loaded after all the others.
					onceTables = (ArrayList)PersistenceUtil.sortTables(onceTables);
					dailyTables = (ArrayList)PersistenceUtil.sortTables(dailyTables);
					Collections.reverse(dailyTables);

					ArrayList<String> tableNames = new ArrayList<String>(onceTables);
					tableNames.addAll(dailyTables);

					for(String templateTableName : tableNames)
					{							
						// Each template maps to several store tables; for each, <store>.csv is
						// loaded and then <store>.sql, each only if it exists, and dirSize adds
						// the size of each file loaded.
						HashSet<String>storeTables = templateTableVsStoreTable.get(templateTableName);
						File file = null;
						for(String storeTableName : storeTables)
						{
							file = new File(dir,storeTableName+".csv");
							if (file.exists())
							{
								LOGGER.log(Level.FINER, "Going to execute the csv file --> " + file.getName());
								persistCSVFile(storeTableName, file);
								dirSize += file.length();
							}
							file = new File(dir,storeTableName+".sql");
							if (file.exists())
							{
								LOGGER.log(Level.FINER, "Going to execute the sql file --> " + file.getName());
								persistSQLFile(storeTableName, file);
								dirSize += file.length();
							}
						}
					}
				}
				catch(DataAccessException dae)
				{
					// A DataAccessException from persistCSVFile stops all remaining files in this
					// directory.
					dae.printStackTrace();
					// This return skips the timing counters; completed is still set in the
					// outer finally.
					return;
				}
				catch(Exception e)
				{
					// Other exceptions also stop the remaining files, but the timing counters
					// below are still updated.
					e.printStackTrace();
				}
				finally
				{	
					// The directory is passed to DocumentIndexing in every outcome, including the
					// early return.
					DocumentIndexing.put(dirName);
				}
				// Elapsed milliseconds, logged in seconds; for example 2500 ms is logged as 2.5.
				long tempPersistTime = System.currentTimeMillis()-startTime;
				LOGGER.log(Level.FINE,"Time to persist directory : "+dirName+" of size : " + dirSize + " is : "+((double)tempPersistTime/1000.0));
				DiagnosticInfo.hourlyDirectoryPersistTime += tempPersistTime;
				DiagnosticInfo.hourlyDirectoryPersistCount++;
			}
			finally
			{
				synchronized(vqPersistence)
				{
					isTaskRunning = false;
				}
				// Set only after isTaskRunning is cleared, also when the run is cut short by a
				// DataAccessException.
				completed = true;
			}
			
		}
		
		private void persistCSVFile(String tableName, File file) throws DataAccessException
		{
			// Backslashes become forward slashes because MySQL treats a backslash inside a string
			// literal as an escape character.
			String fileName = file.getAbsolutePath().replace('\\','/');
			String sqlQuery = "LOAD DATA LOCAL INFILE '"+fileName+"' INTO TABLE "+tableName+" COLUMNS TERMINATED BY ',' ENCLOSED BY '\\''";
			try
			{
				long startTime=System.currentTimeMillis();
				VoIPCommonUtil.RELATIONALAPI.execute(sqlQuery);
				// Integer division, so any load under one second logs 0 secs.
				LOGGER.log(Level.FINE," time taken for executing the csv file ###"+fileName+" query is "+((System.currentTimeMillis()-startTime)/1000)+" secs");
			}
			catch(SQLException sqle)
			{
				// handleErrors passes the query text so a retry can run it again as a plain
				// statement.
				try
				{
					// If the message is not a recognised corruption message, handleErrors logs it
					// and this file's failure is dropped; a failure inside repair or retry is
					// wrapped and stops the whole directory.
					handleErrors(sqle, sqlQuery, tableName, "EXECUTE");
				}
				catch(Exception exp)
				{
					throw new DataAccessException("Exception while persisting : "+fileName, exp);
				}
			}
		}

		/**
		 * Runs every line of the file as one statement inside a single transaction; errors here
		 * are printed and rolled back but not thrown, so a failing .sql file does not stop the
		 * directory.
		 */
		private void persistSQLFile(String tableName, File file) throws DataAccessException
		{
			TransactionManager transManager = null;
			transManager = DataAccess.getTransactionManager();
			String fileNameToPersist = file.getAbsolutePath().replace('\\','/');
			String query;
			BufferedReader bReader = null;
			Connection conn = null;
			Statement stmt = null;
			try
			{
				transManager.begin();
				conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
				stmt = conn.createStatement();
				bReader = new BufferedReader(new FileReader(fileNameToPersist));
				query = bReader.readLine();
				long startTime = 0;
				// one statement per line, flushed to the database every 500 lines
				for(int  i=1;query !=  null; query = bReader.readLine(),i++)
				{
					(stmt).addBatch(query);
					if(i % 500 == 0) 
					{	
						startTime = System.currentTimeMillis();
						VoIPCommonUtil.RELATIONALAPI.executeBatch(stmt);
						LOGGER.log(Level.FINE," time taken for executing query the sql file ###"+fileNameToPersist+" query is "+((System.currentTimeMillis()-startTime)/1000)+" secs");
					}
				}
				startTime = System.currentTimeMillis();
				// Flushes whatever is left in the batch, which may be nothing when the line count
				// is a multiple of 500.
				VoIPCommonUtil.RELATIONALAPI.executeBatch(stmt);
				LOGGER.log(Level.FINE," time taken for executing query the sql file ###"+fileNameToPersist+" query is "+((System.currentTimeMillis()-startTime)/1000)+" secs");
				transManager.commit();
			}
			catch(SQLException sqle)
			{
				try
				{
					// Repair and retry reuse this same statement, and the commit follows only if
					// handleErrors returns normally.
					handleErrors(sqle, stmt, tableName, "EXECUTE_BATCH");
					transManager.commit();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					try
					{
						transManager.rollback();
					}
					catch(Exception exp)
					{
						exp.printStackTrace();
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				try
				{
					transManager.rollback();
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
			finally
			{
				// Each close sits in its own try so that a failure, or a null left by an earlier
				// failed step, does not skip the later closes.
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
				}
				try
				{
					conn.close();
				}
				catch(Exception e)
				{
				}
				try
				{
					if(bReader != null)
					{
						bReader.close();
					}
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}		
	}
	/**
	 * Repairs and retries only for recognised corruption messages; other SQL errors are logged
	 * without action.
	 */
	private static void handleErrors(SQLException sqle, Object sqlQuery, String tableName, String queryMethod) throws Exception
	{
		String errorMsg = sqle.getMessage();
		// These messages name a specific table, so only the table being loaded is repaired before
		// the retry.
		if(errorMsg !=null && (errorMsg.indexOf("Can't open file")!=-1 || errorMsg.indexOf("Can't find file")!=-1 || errorMsg.indexOf(".MYI")!=-1 || errorMsg.indexOf("marked as crashed") != -1 || errorMsg.indexOf("Incorrect key file for table") != -1))
		{
			System.err.println("########################### Database Tables are corrupted. Repair DB Tables in progress ####################################");
			repairTable(tableName);
			executeFailedDBQuery(sqlQuery, queryMethod);
		}
		else if(errorMsg !=null && errorMsg.indexOf("Got error 134 from storage engine") != -1)
		{
			System.err.println("########################### Database Tables are corrupted. Repair DB Tables in progress ####################################");
			// This error does not say which table is affected, so every table in the database is
			// checked and all that are found are repaired.
			Vector corruptedtables = getCorruptedTables();

			if(corruptedtables.size() > 0)
			{
				for(int i = 0; i < corruptedtables.size(); i++)
				{
					repairTable((String)corruptedtables.get(i));
				}
			}
			System.err.println("###########################  Repair DB Tables operation completed  ###########################");
			executeFailedDBQuery(sqlQuery, queryMethod);
		}
		else
		{
			LOGGER.log(Level.SEVERE, "Unable to load " + tableName + " (" + queryMethod + ")", sqle);
		}
	}

	/**
	 * Tries REPAIR TABLE with USE_FRM first and falls back to a plain REPAIR TABLE; errors during
	 * repair are printed, while errors raised when closing are thrown.
	 */
	public static void repairTable(String tableName) throws Exception
	{
		// Prints the current call stack to standard error so the log shows which load led to the
		// repair.
		Thread.dumpStack();
		System.err.println("##### Repairing DB Table :: "+tableName);
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		String command =  "REPAIR TABLE "+tableName+" USE_FRM";
		String command1 =  "REPAIR TABLE "+tableName;
		try
		{
			connection = VoIPCommonUtil.RELATIONALAPI.getConnection();
			statement = connection.createStatement();
			rs = statement.executeQuery(command);
			if(rs.next())
			{
				String errmsg = rs.getString("Msg_text");
				// A USE_FRM result containing "OK" is reported as recovered; any other result
				// leads to a plain REPAIR TABLE.
				if(errmsg != null && errmsg.indexOf("OK")!=-1)
				{
					System.err.println("Status :: Missing table "+tableName+" recovered using USE_FRM");
				}
				else if (errmsg !=null)
				{
					rs = statement.executeQuery(command1);
					if(rs.next())
					{
						String errmsg1 = rs.getString("Msg_text");
						if(errmsg1 != null && errmsg1.indexOf("OK")!=-1)
						{
							System.err.println("Status :: Missing table "+tableName+" recovered!!");
						}
						else
						{
							System.err.println("Status :: "+tableName+" Repair status "+errmsg1);
						}
					}
				}
			}
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		finally
		{
			if(rs!=null)
			{
				rs.close();
			}
			if(statement!=null)
			{
				statement.close();
			}
			if(connection!=null)
			{
				connection.close();
			}
		}	
	}

	/**
	 * queryMethod chooses the retry: "EXECUTE" runs the text on a new statement, "EXECUTE_BATCH"
	 * runs the caller's statement batch again, and any other value does nothing; an SQLException
	 * from the retry is printed and not thrown.
	 */
	private static void executeFailedDBQuery(Object sqlQuery,String queryMethod) throws Exception
	{
		Connection conn = null;
		Statement stmt = null;
		try
		{
			conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
			stmt = conn.createStatement();
			LOGGER.log(Level.INFO,"Executing failed query..");
			if(queryMethod.equals("EXECUTE"))
			{
				stmt.execute((String)sqlQuery);
			}
			else if(queryMethod.equals("EXECUTE_BATCH"))
			{
				VoIPCommonUtil.RELATIONALAPI.executeBatch((Statement)sqlQuery);
			}
		}
		catch(SQLException exp)
		{
			exp.printStackTrace();
		}
		finally
		{
			if(stmt!=null)
			{
				stmt.close();
			}
			if(conn!=null)
			{
				conn.close();
			}
		}	
	}

	/**
	 * Collects table names whose status Comment shows a missing file or error 134; every other
	 * table is run through CHECK TABLE and added when a Msg_text row reports a missing file, a bad
	 * key file or "Corrupt".
	 */
	public static Vector getCorruptedTables() throws Exception
	{
		Vector corrTables = new Vector();
		ResultSet rs = null;
		ResultSet rs1 = null;
		Connection conn = null;
		Statement stmt  = null;
		try
		{
			conn = VoIPCommonUtil.RELATIONALAPI.getConnection();
			stmt  = conn.createStatement();
			rs = stmt.executeQuery("show table status");
			while(rs.next())
			{
				String comment = rs.getString("Comment");
				String tblName = rs.getString("Name");
				if(comment.indexOf("Can't open file") != -1 || comment.indexOf("Can't find file") != -1 || comment.indexOf("Got error 134 from storage engine") != -1)
				{
					corrTables.add(tblName);
				}
				else
				{
					Statement stmt1 = conn.createStatement();
					rs1 = stmt1.executeQuery("check table "+tblName);
					while(rs1.next())
					{
						String msgText = rs1.getString("Msg_text");
						if(msgText.indexOf("Can't find file") != -1 || msgText.indexOf("Incorrect key file for table") != -1 || msgText.equals("Corrupt"))
						{
							corrTables.add(tblName);
							// One matching row is enough, so the rest of that table's CHECK TABLE
							// output is skipped.
							break;
						}
					}
					stmt1.close();
				}
			}
		}
		catch(SQLException sqle)
		{
			sqle.printStackTrace();
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception exp)
				{	
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception exp)
				{
				}
			}
			if(conn != null)
			{
				try
				{
					conn.close();
				}
				catch(Exception exp)
				{
				}
			}
			if(rs1 != null)
			{
				try
				{
					rs1.close();
				}
				catch(Exception exp)
				{
				}
			}	
		}	
		return corrTables;
	}
	
	/**
	 * Later calls return after logging; Timer.cancel does not stop a task that is already running,
	 * so the loop below polls isTaskRunning each second and ignores interrupts.
	 */
	public void shutdown()
	{
		synchronized (vqPersistence)
		{
			VoIPCommonUtil.VQMLOG.log(Level.INFO, "VQPersistence::: VQManager Server Stopped Time : {0}::::"+isShutdownInitiated, new Object[]{new Date()});
			
			if(isShutdownInitiated)
			{
				return;
			}
			
			isShutdownInitiated = true;
			timer.cancel();
		}
		
		while(isTaskRunning)
		{
			try
			{
				LOGGER.info("Waiting for running task to exit...");
				Thread.sleep(1000);
			}
			catch (InterruptedException ie)
			{
			}
		}
	}
}
