/*
 * Boots the server and keeps one sniffer and one indexing thread running for the rest of the
 * program. main sets up logging and loads the per-day table settings. It then starts the SNMP
 * agent and the CDR services, and calls startAllProcess. That method stores the sniffer
 * configuration in statics and starts the Sniffer and DocumentIndexing threads. Startup ends with
 * the template handlers, workflow engine, scheduler and web console, and a shutdown hook stops
 * them in reverse order. The static facade methods forward to whatever Sniffer `sniff` currently
 * holds, so they expect startAllProcess to have run; the uncaught-exception handlers replace that
 * instance when a thread dies.
 */
package com.adventnet.voip.server.qos;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.mfw.web.WebServer;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.voip.server.cdr.log.CDRLogService;
import com.adventnet.voip.server.cdr.syslog.CDRSyslogService;
import com.adventnet.voip.server.lucene.DocumentIndexing;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.VQPersistence;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.view.CustomTimeHandler;
import com.adventnet.voip.webclient.view.ScheduleCustomTimeHandler;
import com.adventnet.workengine.service.WorkEngineService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class QoSMonitor
{

   /**
    * Replaced each time startSnifferThread runs, including restarts from the uncaught handler;
    * volatile so callers on other threads see the newest instance.
    */
   private static volatile Sniffer sniff = null;

   private static DocumentIndexing indexing = null;

   private static Logger LOGGER = Logger.getLogger(QoSMonitor.class.getName());

   /**
    * Set by startAllProcess and read by every startSnifferThread call, so a restarted sniffer gets
    * the same configuration as the first one.
    */
   private static Row snifferConfRow = null;

   private static Long snifferID;

   /**
    * Passed unchanged to each new Sniffer; main supplies the string "false".
    */
   private static String phonesInSync = null;

   private QoSMonitor()
   {
      //No impl
   }

   /**
    * Starts the server: the common statics and the per-day tables, the SNMP agent, the CDR
    * services, capture and indexing, the task scheduler and the web console; a shutdown hook stops
    * them again.
    */
   public static void main(String[] args)
   {
      try
      {
         // Set on the parent logger so that every logger below com.adventnet.voip inherits INFO
         // unless it sets its own level.
         Logger.getLogger("com.adventnet.voip").setLevel(Level.INFO);
         // the server's log, as on the console, also in logs/serverout<n>.txt of the server home
         // (the support file collects it)
         File logs = new File(System.getProperty("server.home", ".."), "logs");
         logs.mkdirs();
         // The %g becomes the generation number, and each file is limited to 5,000,000 bytes. With
         // 10 files the logs rotate through serverout0.txt to serverout9.txt, about 50 MB in all,
         // and append=true keeps the existing content across restarts.
         FileHandler logFile = new FileHandler(new File(logs, "serverout%g.txt").getPath(), 5000000, 10, true);
         logFile.setFormatter(new SimpleFormatter());
         logFile.setLevel(Level.INFO);
         // Attached to the root logger, so records from any logger reach the file, not only those
         // under com.adventnet.voip.
         Logger.getLogger("").addHandler(logFile);
         VoIPCommonUtil.serverStarttimeMillis = System.currentTimeMillis();
         // Class.forName initializes DateBasedTablesUtil and so runs its static initialization
         // now, before any service uses it.
         Class.forName(DateBasedTablesUtil.class.getName());
         LOGGER.log(Level.INFO, "Loaded the common settings and the per-day tables");
         VoIPCommonUtil.initSnmpAgent(args);
         LOGGER.log(Level.INFO, "Started the SNMP agent");
         final CDRLogService cdrLogService = new CDRLogService();
         final CDRSyslogService cdrSyslogService = new CDRSyslogService();
         // Each service is created and then started, in that order.
         cdrLogService.create(null);
         cdrLogService.start();
         cdrSyslogService.create(null);
         cdrSyslogService.start();
         LOGGER.log(Level.INFO, "Started the CDR import and syslog services");
         Row row = getSnifferRow();
         // With no SnifferConf row, both the row and the id are null and the sniffer still starts.
         startAllProcess(row, row == null ? null : (Long) row.get("SNIFFERID"), "false");
         LOGGER.log(Level.INFO, "Started capture and indexing");
         TemplateAPI.registerVariableHandler("CustomTimeHandler", new CustomTimeHandler());
         TemplateAPI.registerVariableHandler("ScheduleCustomTimeHandler", new ScheduleCustomTimeHandler());
         final WorkEngineService workEngineService = WorkEngineService.startService();
         SchedulerBean.start();
         LOGGER.log(Level.INFO, "Started the workflow engine and the task scheduler");
         WebServer.start();
         LOGGER.log(Level.INFO, "Started the web console");
         // The stops follow the reverse of the start order. All of them sit in one try, so an
         // exception in one step skips the steps after it.
         Runtime.getRuntime().addShutdownHook(new Thread("Shutdown")
         {
            public void run()
            {
               LOGGER.log(Level.INFO, "Stopping the server");
               try
               {
                  WebServer.stop();
                  SchedulerBean.stop();
                  workEngineService.stop();
                  stopAllProcess();
                  cdrSyslogService.stop();
                  cdrLogService.stop();
                  VoIPCommonUtil.agent.stop();
               }
               catch(Exception e)
               {
                  LOGGER.log(Level.SEVERE, "Error while stopping the server", e);
               }
               LOGGER.log(Level.INFO, "Stopped the server");
            }
         });
      }
      catch(Exception e)
      {
         // The hook is registered only after every start succeeded, so a failure here exits with
         // status 1 without it.
         LOGGER.log(Level.SEVERE, "The server could not start", e);
         System.exit(1);
      }
   }

   /**
    * Stores the configuration first because startSnifferThread reads those statics rather than
    * taking parameters.
    */
   public static void startAllProcess(Row latestSnifferRow, Long id, String inSyncPhones)throws Exception
   {
      snifferConfRow = latestSnifferRow;
      snifferID = id;
      phonesInSync = inSyncPhones;
      startSnifferThread();
      startDocIndexingThread();
   }

   /**
    * This and the following delegating methods dereference `sniff` and therefore need
    * startAllProcess to have run.
    */
   public static void updateSnifferProps(Row row) throws RuntimeException
   {
      sniff.updateSnifferProps(row);
   }

   public static void updateLicenceTypeInSniffer() throws Exception
   {
      sniff.updateLicenceTypeInSniffer();
   }

   public static void unMonitorCalls(long[] callIDList) throws Exception
   {
      sniff.unMonitorCallsFromClient(callIDList);
   }

   public static void disableSniffing()
   {
      sniff.disableSniffing();
   }

   /**
    * Reads through the uncached PERSISTENCE, unlike getSnifferRow, and is true when a SnifferConf
    * row exists.
    */
   public static boolean isSnifferConfigured() throws DataAccessException
   {
      DataObject dao = VoIPCommonUtil.PERSISTENCE.get("SnifferConf", (Row) null);
      if((dao.getRow("SnifferConf")) != null)
      {
         return true;
      } 
      return false;
   }

   /**
    * Returns null when no SnifferConf row exists.
    */
   public static Row getSnifferRow() throws DataAccessException
   {
      DataObject dao = VoIPCommonUtil.CACHEDPERSISTENCE.get("SnifferConf", (Row) null);
      return dao.getRow("SnifferConf");
   }

   /**
    * A RuntimeException from the sniffer is printed and turned into a null result, which callers
    * must expect.
    */
   public static HashMap[] getInterfaceDetails()
   {
      try
      {
         return sniff.getInterfaceDetails();
      }
      catch(RuntimeException rex)
      {
         rex.printStackTrace();
      }
      return null;
   }

   /**
    * Catches any Exception, not only runtime ones, and likewise returns null.
    */
   public static HashMap[] getInterfaceProtocolInfo(HashMap snifferHash)
   {
      try
      {
           return sniff.getInterfaceProtocolInfo(snifferHash);
      }
      catch(Exception exp)
      {
         exp.printStackTrace();
      }
      return null;
   }

   public static void stopProtocolDetection()
   {
      try
      {
         sniff.stopProtocolDetection();
      }
      catch(Exception e)
      {
         LOGGER.log(Level.INFO, "Exception while stopping Protocol Detection..", e);
         e.printStackTrace();
      }
   }

   /**
    * The sniffer is stopped before VQPersistence shuts down.
    */
   public static void stopAllProcess() throws Exception
   {
      sniff.stop();
      VQPersistence.getInstance().shutdown();
   }

   private static void startSnifferThread() throws Exception
   {
      // Builds a fresh Sniffer from the stored statics; the thread keeps a reference to this
      // instance even after a later restart replaces `sniff`.
      sniff = new Sniffer(snifferConfRow, phonesInSync);
      Thread thread = new Thread(sniff, "Sniffer");
      thread.setPriority(Thread.MAX_PRIORITY);
      // Installs the handler per thread, so each restarted thread gets restart behaviour too.
      thread.setUncaughtExceptionHandler(new SnifferUncaughtExceptionHandler());
      thread.start();
   }

   private static void startDocIndexingThread() throws Exception
   {
      indexing = new DocumentIndexing();
      Thread thread = new Thread(indexing,"Index");
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.setUncaughtExceptionHandler(new IndexUncaughtExceptionHandler());
      thread.start();
   }

   private static class SnifferUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
   {

      /**
       * At this point `sniff` still refers to the failed instance, so it is stopped before
       * startSnifferThread replaces it. If the restart throws, it is only logged and no further
       * attempt follows.
       */
      public void uncaughtException(Thread oldSniffThread,Throwable th)
      {
         LOGGER.log(Level.SEVERE,"Unhandled exception thrown in Sniffer thread. Trying to restart the Sniffer Thread.",th);
         try
         {
            LOGGER.log(Level.SEVERE,"About to stop the older sniffer thread.");
            sniff.stop();
            LOGGER.log(Level.SEVERE,"About to start a new sniffer thread.");
            startSnifferThread();
            LOGGER.log(Level.SEVERE,"Started the new sniffer thread.");
         }
         catch(Exception e)
         {
            LOGGER.log(Level.SEVERE,"Exception while restarting the Sniffer Thread. Aborting..",e);
         }
      }
   }

   private static class IndexUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
   {

      public void uncaughtException(Thread oldIndexThread,Throwable th)
      {
         LOGGER.log(Level.SEVERE,"Unhandled exception thrown in Index thread. Trying to restart the Index Thread.",th);
         try
         {
            LOGGER.log(Level.SEVERE,"About to stop the older Index thread.");
            // The JVM normally runs this handler on the dying thread itself, so this check is then
            // false and stop is skipped; stopping the current thread would end the handler before
            // the restart.
            if(oldIndexThread != Thread.currentThread())
            {
               oldIndexThread.stop();
            }
            LOGGER.log(Level.SEVERE,"About to start a new Index thread.");
            startDocIndexingThread();
            LOGGER.log(Level.SEVERE,"Started the new Index thread.");
         }
         catch(Exception e)
         {
            LOGGER.log(Level.SEVERE,"Exception while restarting the Index Thread. Aborting..",e);
         }
      }
   }
   /**
    * Fetches the row again through the cached persistence on each call, so the capture uses the
    * current configuration rather than the one stored at startup.
    */
   public static void getPacketCapture(ArrayList pcapParams) throws DataAccessException{
      Row snifferRow = getSnifferRow();
      sniff.getPacketCapture(snifferRow,pcapParams);
   }
}
