/*
 * Ties CDR syslog collection to the service lifecycle: start sets up the CDR parsers and then
 * starts the configured syslog collectors, and stop shuts both down in the same order.
 */
package com.adventnet.voip.server.cdr.syslog;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.voip.server.cdr.util.VoIPCDRUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service for Management of Syslog Servers.
 */
public class CDRSyslogService
  implements Service
{
  private Logger logger = Logger.getLogger(CDRSyslogService.class.getName());

  public void create(DataObject dobj) throws Exception {}

  public void start()
  {
    logger.log(Level.FINER, "Starting the CDRSyslog service..");
    VoIPCDRUtil.initializeCDRParsers();
    // Database errors while loading collectors are caught and logged inside
    // initializeSyslogServers, so start returns normally even if no collector could be started.
    VoIPCDRUtil.initializeSyslogServers();
    logger.log(Level.FINER, "CDRSyslog service started successfully..");
  }

  public void stop() throws Exception
  {
    logger.log(Level.FINER, "Stopping the CDRSysog service..");
    VoIPCDRUtil.shutdownCDRParsers();
    VoIPCDRUtil.shutdownSyslogServers();
    logger.log(Level.FINER, "CDRSyslog service stopped successfully..");
  }

  public void destroy() throws Exception {}
}
