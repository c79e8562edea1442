/*
 * Keeps the collectors defined in the SyslogCollectors table as SyslogServer objects in a static
 * map keyed by ID, and starts, stops, adds and deletes them. Every state change goes through the
 * private startServer or stopServer, which then write the server's resulting status back to the
 * table through updateDBStatus. startServers has to fill the map first, because the public by-ID
 * operations throw DataAccessException for any ID not in it.
 */
package com.adventnet.voip.server.cdr.syslog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Can be used for Managing Syslog Server Collection for Import of CDRs.
 */
public class SyslogManager
{
  /**
   * Looked up once in the static block; if that lookup fails the field stays null and the failure
   * is only logged.
   */
  private static Persistence persistence = null;
  private static Logger LOGGER = Logger.getLogger(SyslogManager.class.getName());
  /**
   * Set by startServers so the table is loaded into the map only once.
   */
  private static boolean isServersStarted = false;
  private static Hashtable<Long, SyslogServer> syslogServers = new Hashtable<Long, SyslogServer>();
  static {
    try {
      persistence = (Persistence) BeanUtil.lookup("Persistence");
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Exception while looking up Persistence bean.", e);
    }
  }

  private SyslogManager() {

  }

  /**
   * Builds and tries to start a SyslogServer for each row. If the query throws, the exception is
   * rethrown before the flag is set, so a later call tries again.
   */
  public static synchronized void startServers() throws DataAccessException
  {
    /*Start the Syslog Server Listening.*/
    if(!isServersStarted) {
      Table syslogTable = new Table("SyslogCollectors");
      SelectQuery selQuery = new SelectQueryImpl(syslogTable);
      selQuery.addSelectColumn(new Column("SyslogCollectors", "*"));
      DataObject dataObj = null;
      Iterator itr = null;
      try {
        dataObj = persistence.get(selQuery);
        itr = dataObj.getRows("SyslogCollectors");
      } catch (DataAccessException dae) {
        LOGGER.log(Level.WARNING, "Exception while fetching details of Syslog Servers.", dae);
        throw  dae;
      }
      while (itr.hasNext()) {
        Row row = (Row) itr.next();
        // Column 1 holds the ID, 2 the port and 3 the name, the same indices addServer writes.
        Long id = (Long) row.get(1);
        String name = (String) row.get(3);
        Integer port = (Integer) row.get(2);
        SyslogServer server = new SyslogServer(id, name, port);
        syslogServers.put(id, server);
        startServer(server);
      }
    }
    isServersStarted = true;
  }

  public static void startServer(Long serverID) throws DataAccessException
  {
    if(!syslogServers.containsKey(serverID)) {
      throw new DataAccessException("No Syslog server found with id : " + serverID);
    }
    startServer(syslogServers.get(serverID));
  }

  public static void stopServer(Long serverID) throws DataAccessException
  {
    if(!syslogServers.containsKey(serverID)) {
      throw new DataAccessException("No Syslog server found with id : " + serverID);
    }
    stopServer(syslogServers.get(serverID));
  }

  /**
   * Rejects a port already used by any server in the map, so adding port 514 twice throws on the
   * second call before the table is touched. It then inserts a STOPPED row so that the startServer
   * call below accepts the new server.
   */
  public static void addServer(int port, String name) throws DataAccessException
  {
    Enumeration<SyslogServer> servers = syslogServers.elements();
    while(servers.hasMoreElements()) {
      if(servers.nextElement().getPort() == port) {
        throw new DataAccessException("Already a Syslog Server configured at port : " + port);
      }
    }
    Row row = new Row("SyslogCollectors");
    row.set(2, new Integer(port));
    row.set(3, name);
    row.set(4, SyslogServer.STOPPED);
    DataObject dataObj = null;
    try {
      dataObj = persistence.constructDataObject();
      dataObj.addRow(row);
      persistence.add(dataObj);
    } catch (DataAccessException dae) {
      LOGGER.log(Level.WARNING, "Unable to add the Syslog Server with name : {0}, at port {1}.",new Object[]{name,new Integer(port)});
      dae.printStackTrace();
      throw dae;
    }
    // The ID is read back only after persistence.add, and whatever add leaves in column 1 becomes
    // the map key.
    Long id = (Long) row.get(1);
    SyslogServer server = new SyslogServer(id, name, port);
    syslogServers.put(id, server);
    startServer(server);
  }

 /**
  * The server leaves the map and is stopped before its row is deleted, so a failed delete leaves
  * the row in the table without a server in the map.
  */
 public static void deleteServer(Long serverID) throws DataAccessException
  {
    if(!syslogServers.containsKey(serverID)) {
      throw new DataAccessException("No Syslog server found with id : " + serverID);
    }
    stopServer(syslogServers.remove(serverID));
    Column col = new Column("SyslogCollectors", "SYSLOG_ID");
    Criteria ct = new Criteria(col, serverID, 0);
    try {
      persistence.delete(ct);
    } catch (DataAccessException dae) {
      LOGGER.log(Level.FINER, " Error occured while updating the syslog server status: {0}", dae);
      throw dae;
    }
  }

  /**
   * Servers stay in the map after this, so they can be started again by ID. A failing status
   * update stops the loop.
   */
  public static void shutdownServers() throws DataAccessException
  {
    Enumeration<SyslogServer> servers = syslogServers.elements();
    while(servers.hasMoreElements()) {
      stopServer(servers.nextElement());
    }
  }

  private static void updateDBStatus(Long serverID, String status) throws DataAccessException
  {
    UpdateQuery updateQuery = new UpdateQueryImpl("SyslogCollectors");
    Column col = new Column("SyslogCollectors", "SYSLOG_ID");
    Criteria crit = new Criteria(col, serverID, 0);
    updateQuery.setCriteria(crit);
    updateQuery.setUpdateColumn("STATUS", status);
    try {
      persistence.update(updateQuery);
    } catch (DataAccessException dae) {
      LOGGER.log(Level.WARNING, "Exception occured while updating the syslog server status: {0}", dae);
      throw dae;
    }
  }

  /**
   * Only a STOPPED server is opened, and an UP or FAILED server is left as it is. On success the
   * server runs on its own named thread. The status written is UP, or FAILED if initServer could
   * not open the port.
   */
  private static void startServer(SyslogServer server) throws DataAccessException
  {
    if(server.getStatus().equals(SyslogServer.STOPPED)) {
      boolean status = server.initServer();
      if(status) {
        Thread syslogThread = new Thread(server,"SyslogServer-"+server.getName());
        syslogThread.start();
      }
      updateDBStatus(server.getID(), server.getStatus());
    }
  }

  /**
   * Only an UP server is shut down, and its new STOPPED status is recorded in the table.
   */
  private static void stopServer(SyslogServer server) throws DataAccessException
  {
    if(server.getStatus().equals(SyslogServer.UP)) {
      server.shutdownServer();
      updateDBStatus(server.getID(), server.getStatus());
    }
  }

}
