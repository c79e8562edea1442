/*
 * Turns raw CDR text into a table of fields using static parser objects built from one rules file,
 * and forwards start-up and shutdown of the syslog collectors to SyslogManager.
 * initializeCDRParsers must run before processRecord, which uses those objects without null
 * checks. processRecord identifies the format, parses with one relearn attempt, tags the result
 * with the format ID and hands it to the notifier's handlers.
 */
package com.adventnet.voip.server.cdr.util;

import com.adventnet.la.util.pe.FormatIdentifier;
import com.adventnet.la.util.pe.ParserEngineContext;
import com.adventnet.la.util.pe.ParserNotifier;
import com.adventnet.la.util.pe.Record;
import com.adventnet.la.util.pe.RecordParser;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.voip.server.cdr.log.ImportLogManager;
import com.adventnet.voip.server.cdr.syslog.SyslogManager;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VoIPCDRUtil {

  private static final String CDR_PARSER_RULES_FILE = "../conf/VoIP/CDRParserRules.xml";
  private static final Logger LOGGER =
      Logger.getLogger(VoIPCDRUtil.class.getName());
  private static ParserEngineContext peContext;
  private static ParserNotifier parserNotifier;
  private static RecordParser recParser;
  private static FormatIdentifier formatIndentifier;
  private static ImportLogManager logManager;
  private static Hashtable syslogServers;

  private VoIPCDRUtil() {

  }

  private boolean isInitialized = false;

  /**
   * The work is done once: later calls find peContext set and return. It is synchronized so that
   * concurrent callers cannot build two sets of parser objects.
   */
  public static synchronized void initializeCDRParsers() {
    if (peContext == null) {
      peContext = new ParserEngineContext(CDR_PARSER_RULES_FILE);
      parserNotifier = new ParserNotifier(peContext);
      recParser = new RecordParser(peContext);
      formatIndentifier = new FormatIdentifier(peContext);
    }
  }

  /**
   * Makes sure the parsers exist before fetching the import log manager.
   */
  public static synchronized void initializeCDRLogManager() {
    if (logManager == null) {
      initializeCDRParsers();
      logManager = ImportLogManager.getInstance();
    }
  }

  public static synchronized void initializeSyslogServers() {
    try {
      SyslogManager.startServers();
    }
    catch(DataAccessException dae) {
      LOGGER.log(Level.WARNING,"Unable to start Syslog Servers during startup.", dae);
    }
  }

  /**
   * Parses a CDR record and notifies the handlers.
   *
   * @param cdrRecord the received record
   * @return the parsed details, or null if the record could not be parsed
   */
  public static Hashtable processRecord(Record cdrRecord) {
    String cdrHost = cdrRecord.getHost();
    String cdrData = cdrRecord.getData();
    Hashtable recordDetails = new Hashtable();
    // The code uses -2 to mean the format could not be identified or parsed. Any other value is
    // the format index, and recordDetails then holds the parsed fields.
    int cdrFormatID = parseAndGetFormatID(cdrHost, cdrData, recordDetails);

    if(cdrFormatID == -2){
        return null ;
    }

    // The format index is mapped through the context to the format's ID.
    recordDetails.put("CDR_FORMAT_ID",peContext.getLogFormat(cdrFormatID).getID());

    parserNotifier.notifyHandlers(cdrHost, cdrFormatID, recordDetails);
    // The table held at least one parsed field plus CDR_FORMAT_ID before notification, so it is
    // empty here only if a handler emptied it.
    if (recordDetails.size() == 0) {
      LOGGER.log(Level.WARNING, "Recorddetails empty. No calls processed");
      return null;
    }
    return recordDetails;
  }

  public static void shutdownCDRParsers() {
    // No implementation available for shutting down the Parser Factory.
  }

  public static void shutdownCDRLogManager() {
    if (VoIPCDRUtil.logManager != null) {
      ImportLogManager logManager = VoIPCDRUtil.logManager;
      ImportLogManager.shutdown();
    }
  }

  public static void shutdownSyslogServers() {
    try {
      SyslogManager.shutdownServers();
    }catch(DataAccessException dae) {
      LOGGER.log(Level.WARNING,"Unable to shutdown Syslog Servers.", dae);
    }
  }

  /**
   * Parses with the format the identifier picks for this host and text, and if that fails,
   * relearns the format and parses once more. For example, a failed first parse, a relearn
   * returning index 3 and a successful second parse give 3.
   */
  private static int parseAndGetFormatID(String cdrHost, String cdrData, Hashtable recordDetails) {
    int cdrFormatIndex = formatIndentifier.getFormatIndex(cdrData, cdrHost);
    if (cdrFormatIndex == -2) {
      LOGGER.log(Level.WARNING, "Unable to identify the log format for : {0}", cdrHost);
      return -2;
    }
    boolean isParseSuccessful = recParser.parseRecord(cdrData, cdrFormatIndex, recordDetails, cdrHost);

    if (!isParseSuccessful) {
      LOGGER.log(Level.INFO, "Possible change in the log format. Relearning the new format for log :{0} received from host : {1}",
              new Object[]{cdrData, cdrHost});
      cdrFormatIndex = formatIndentifier.relearnLogFormat(cdrData, cdrHost);
      if (cdrFormatIndex == -2) {
        LOGGER.log(Level.WARNING, "Unable to relearn the log format for : {0}", cdrData);
        return -2;
      }
      // Drops whatever the failed first attempt may have left in the table.
      recordDetails.clear();
      isParseSuccessful = recParser.parseRecord(cdrData, cdrFormatIndex, recordDetails, cdrHost);
      if (!isParseSuccessful) {
        LOGGER.log(Level.WARNING, "Unable to parse the logs even after learning again for : {0}", cdrData);
        return -2;
      }
    }
        // A parse reported as successful that produced no fields still returns -2.
        if (recordDetails.size() > 0) {
          return cdrFormatIndex;
        }
    return -2;
  }
}
