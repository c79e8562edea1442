package com.adventnet.voip.server.cdr.syslog;

import com.adventnet.la.util.pe.Record;
import com.adventnet.voip.server.cdr.CDRProcessor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A UDP syslog server that hands every received message to the CDR processor.
 */
public class SyslogServer
  implements Runnable {
  /**
   * These values are also written to the STATUS column of SyslogCollectors by SyslogManager.
   */
  public static final String UP = "UP";
  public static final String STOPPED = "STOPPED";
  public static final String FAILED = "FAILED";
 
  private static final Logger LOGGER = Logger.getLogger(SyslogServer.class.getName());
  private static final CDRProcessor cdrProcessor = CDRProcessor.getInstance();
  /**
   * A datagram longer than this is cut to 8192 bytes by DatagramSocket.receive.
   */
  private static final int IN_BUF_SZ = 8192;
  private Long id = null;
  /**
   * The default is always replaced by the constructor argument.
   */
  private int port = 514;
  private String name = "";
  private volatile String status = STOPPED;
  private DatagramSocket inSock;
  private byte[] inBuffer;
  /**
   * Cleared by shutdownServer from another thread. run checks it again after each receive returns
   * or fails.
   */
  private volatile boolean continueProcessing;
  private int TIMEPERIOD;

  /**
   * creates a new instance
   */
  public SyslogServer(Long id, String name, int port) {
    this.name = name;
    this.port = port;
    this.id = id;
  }

  public Long getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getStatus() {
    return status;
  }

  public int getPort() {
    return port;
  }

  /**
   * Must return true before run is started, since run uses inSock and inBuffer. On any failure the
   * status becomes FAILED and false is returned.
   */
  public boolean initServer() {
    try {
      inSock = new DatagramSocket(port);
      inBuffer = new byte[IN_BUF_SZ];
      continueProcessing = true;
    } catch (SocketException se) {
      status = FAILED;
      LOGGER.log(Level.WARNING, " SyslogServer : FATAL ERROR !!! Could not create input socket on port {0}", new Integer(port));
      se.printStackTrace();
      // inSock may still be null here. closePort swallows the resulting exception.
      closePort();
      return false;
    } catch (Exception ex) {
      status = FAILED;
      LOGGER.log(Level.FINER, " SyslogServer : ERROR !!! Could not start syslog server on port {0}\n", new Integer(port));
      ex.printStackTrace();
      closePort();
      return false;
    }
    status = UP;
    return true;
  }

  public boolean shutdownServer() {
    // The flag is cleared before the socket is closed, so the IOException that unblocks receive in
    // run is treated as a normal stop rather than a failure.
    continueProcessing = false;
    status = STOPPED;
    closePort();
    return true;
  }

  public void run() {
    // The same packet and buffer are reused for every datagram. Only getLength bytes belong to the
    // current one.
    DatagramPacket inGram = new DatagramPacket(inBuffer, inBuffer.length);
    String msgBuf;
    String hostName;
    int counter = 0;
    TIMEPERIOD = 0;
        /*
         * Main processing loop
         */
    final Timer timer = new Timer();

    while (continueProcessing) {
      try {
        // Blocks until a datagram arrives or the socket is closed.
        inSock.receive(inGram);
      } catch (IOException ex) {
        if (continueProcessing == false)
          status = STOPPED;
        else {
          status = FAILED;
          LOGGER.log(Level.WARNING,
              " SyslogServer : ERROR reading input socket: {0}  ", new Object[]{new Integer(port)});
          ex.printStackTrace();
        }
        /* we lost something; am ending */
        continueProcessing = false;
        closePort();
        // The loop condition is now false, so the loop ends and the timer is cancelled.
        continue;
      }
      // Decoded with the platform default charset, using only the received bytes.
      msgBuf = new String(inGram.getData(), 0, inGram.getLength());
      hostName = inGram.getAddress().getHostAddress();
      msgBuf = msgBuf.trim();


      // Messages that are empty after trimming are neither processed nor counted.
      if (!msgBuf.equals("")) {
        Record rec = new Record(hostName, name, msgBuf);
        cdrProcessor.processCDRRecord(rec);

        try {
          counter++;
          int delay = 1000;
          // Each record schedules one task that adds 1 to TIMEPERIOD a second later, so TIMEPERIOD
          // counts records whose second has passed, not elapsed seconds.
          timer.schedule(new TimerTask() {
            public void run() {
              synchronized (SyslogServer.this) {
                TIMEPERIOD++;
              }
            }
          }, delay);
          // sync after 100 records or when the timer count reaches 30
          synchronized (this) {
            if (counter >= 100 || TIMEPERIOD >= 30) {
                      cdrProcessor.sync();
                      counter = 0;
                      TIMEPERIOD = 0;
                    }
          }
                } catch (Exception exp) {
                    LOGGER.log(Level.WARNING,"Exception while calling sync method periodically..."+exp);
            }
      }
    }
    // Stops the timer thread and discards increments still pending.
    timer.cancel();

  }


  /**
   * Any error from closing is ignored, including when inSock was never created.
   */
  private void closePort() {
    try {

      inSock.close();
      inSock.disconnect();
    } catch (Exception e) {
      /* NO-OP */

    }


  }


}
/*
Severity Levels
Value  Severity        Keyword  Description
 0      Emergency       emerg   System is unusable
 1      Alert           alert   Action must be taken immediately
 2      Critical        crit    Critical conditions
 3      Error           err     Error conditions
 4      Warning         warning Warning conditions
 5      Notice          notice  Normal but significant condition
 6      Informational   info    Informational messages
 7      Debug           debug   Debug-level messages

Facility Values
  Numerical   Facility
  Code
  0              kernel
  1              user-level
  2              mail system
  3              system daemons
  4              security/authorization
  5              messages generated internally by syslogd
  6              line printer subsystem
  7              network news subsystem
  8              UUCP subsystem
  9       clock
  10      security/authorization
  11      FTP daemon
  12      NTP subsystem
  13      log audit
  14      log alert
  15      clock
  16      local use 0  (local0)
  17      local use 1  (local1)
  18      local use 2  (local2)
  19      local use 3  (local3)
  20      local use 4  (local4)
  21      local use 5  (local5)
  22      local use 6  (local6)
  23      local use 7  (local7)

In a "raw" syslog message, the log level and facility are specified by an 8-bit numerical value called the priority. The relationship between the priority
and the log level and facility is:

PRI = (Facility * 8) + Severity

PRI is represented by <...> with the numerical value of x
*/
