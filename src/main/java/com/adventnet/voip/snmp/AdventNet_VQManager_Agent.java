package com.adventnet.voip.snmp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.snmp2.agent.RequestHandler;
import com.adventnet.snmp.snmp2.agent.SnmpAgent;
import com.adventnet.snmp.snmp2.agent.TableUpdateListener;
import com.adventnet.utils.agent.AgentTableModel;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's SNMP agent (SNMPv1 and v2c, UDP). It serves, under 1.3.6.1.4.1.2162.100.3:
 * <ul>
 * <li>.11 alarmTable, entry .11.1.1, columns .1 alarmID (index, not readable) to .10 alarmRowStatus
 * (AlarmTableRequestHandler; rows in agentDir/xmlFiles/AdventNet-VQManager-MIB/AlarmTable.xml);</li>
 * <li>.12 callsummary scalars .1 to .5 (CallsummaryRequestHandler with CallsummaryInstrument);</li>
 * <li>.13 sip scalars .1 to .3 (SipRequestHandler with SipInstrument);</li>
 * <li>.0 the notifications (AdventNet_VQManager_AgentTrap), sent to the managers of the trap
 * forwarding table (VQManagerSnmpTrapForwardingTable, rows of SNMPV1V2TrapForwarding).</li>
 * </ul>
 * Settings, each an argument "name=value" or else a system property: snmp.port (default 8001; 0
 * picks a free port), bindaddress (default 127.0.0.1), snmp.agentdir (default
 * server.home/snmpagent), snmp.alarmtable.maxrows (default 1000: older alarms leave the table),
 * snmp.community (read, default "public"), snmp.writecommunity (default "private").
 */
public class AdventNet_VQManager_Agent extends SnmpAgent
{
    private static final Logger OUT = Logger.getLogger(AdventNet_VQManager_Agent.class.getName());

    public static final int DEFAULT_PORT = 8001;

    /** The agent's directory: xmlFiles/AdventNet-VQManager-MIB/AlarmTable.xml lives under it. */
    public static String agentDir = new File(System.getProperty("server.home", ".."), "snmpagent").getPath();

    private final AdventNet_VQManager_AgentTrap agentTrap;
    private final SipInstrument sipInstrument;
    private final SipRequestHandler sipRequestHandler;
    private final CallsummaryInstrument callsummaryInstrument;
    private final CallsummaryRequestHandler callsummaryRequestHandler;
    private final AlarmTableRequestHandler alarmTableRequestHandler;
    private final int maxAlarmRows;
    private VQManagerSnmpTrapForwardingTable forwardingTable;

    /** Makes the agent, loads the alarm table and the trap forwarding table, and starts listening. */
    public AdventNet_VQManager_Agent(String[] args)
    {
        super();
        int port = parseInt(setting(args, "snmp.port", String.valueOf(DEFAULT_PORT)), DEFAULT_PORT);
        String bindAddress = setting(args, "bindaddress", "127.0.0.1");
        agentDir = setting(args, "snmp.agentdir", agentDir);
        maxAlarmRows = parseInt(setting(args, "snmp.alarmtable.maxrows", "1000"), 1000);
        setCommunities(setting(args, "snmp.community", null), setting(args, "snmp.writecommunity", null));
        File mibDir = new File(agentDir + File.separator + "xmlFiles" + File.separator + "AdventNet-VQManager-MIB");
        if (!mibDir.isDirectory() && !mibDir.mkdirs()) {
            OUT.log(Level.WARNING, "Cannot create the agent directory {0}", mibDir);
        }

        agentTrap = new AdventNet_VQManager_AgentTrap(this);

        sipInstrument = new SipInstrument();
        sipRequestHandler = new SipRequestHandler(this);
        sipRequestHandler.setSipInstrument(sipInstrument);
        addRequestHandler(sipRequestHandler);

        callsummaryInstrument = new CallsummaryInstrument();
        callsummaryRequestHandler = new CallsummaryRequestHandler(this);
        callsummaryRequestHandler.setCallsummaryInstrument(callsummaryInstrument);
        addRequestHandler(callsummaryRequestHandler);

        alarmTableRequestHandler = new AlarmTableRequestHandler(this);
        addRequestHandler(alarmTableRequestHandler);

        try {
            getForwardingTable();
        } catch (Exception e) {
            OUT.log(Level.WARNING, "Cannot load the trap forwarding table now; it is loaded again on first use", e);
        }

        try {
            start(bindAddress, port);
        } catch (Exception e) {
            OUT.log(Level.SEVERE, "The SNMP agent cannot listen on " + bindAddress + ":" + port, e);
        }
    }

    private static String setting(String[] args, String name, String defaultValue)
    {
        if (args != null) {
            for (String arg : args) {
                if (arg != null && arg.startsWith(name + "=")) {
                    return arg.substring(name.length() + 1).trim();
                }
            }
        }
        return System.getProperty(name, defaultValue);
    }

    private static int parseInt(String text, int defaultValue)
    {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            OUT.log(Level.WARNING, "Not a number: {0}; using {1}", new Object[]{text, String.valueOf(defaultValue)});
            return defaultValue;
        }
    }

    // ------------------------------------------------------------------ handlers and objects

    /** A fresh alarm table row. */
    public AlarmEntry getAlarmEntryInstance()
    {
        AlarmEntry entry = new AlarmEntry();
        entry.setAgentRef(this);
        return entry;
    }

    public AdventNet_VQManager_AgentTrap getAdventNet_VQManager_AgentTrap()
    {
        return agentTrap;
    }

    public AlarmTableRequestHandler getAlarmTableRequestHandler()
    {
        return alarmTableRequestHandler;
    }

    public CallsummaryRequestHandler getCallsummaryRequestHandler()
    {
        return callsummaryRequestHandler;
    }

    public SipRequestHandler getSipRequestHandler()
    {
        return sipRequestHandler;
    }

    public SipInstrument getSipInstrument()
    {
        return sipInstrument;
    }

    public CallsummaryInstrument getCallsummaryInstrument()
    {
        return callsummaryInstrument;
    }

    /** The handler of a notification group: "alarmTable" (or "alarmEntry"), "callsummary", "sip". */
    public RequestHandler getRequestHandler(String group)
    {
        if ("alarmTable".equalsIgnoreCase(group) || "alarmEntry".equalsIgnoreCase(group)) {
            return alarmTableRequestHandler;
        }
        if ("callsummary".equalsIgnoreCase(group)) {
            return callsummaryRequestHandler;
        }
        if ("sip".equalsIgnoreCase(group)) {
            return sipRequestHandler;
        }
        return null;
    }

    // ------------------------------------------------------------------ trap forwarding

    /** The trap forwarding table, loaded from SNMPV1V2TrapForwarding on first use. */
    public synchronized VQManagerSnmpTrapForwardingTable getForwardingTable() throws DataAccessException
    {
        if (forwardingTable == null) {
            forwardingTable = new VQManagerSnmpTrapForwardingTable(getTrapService());
        }
        return forwardingTable;
    }

    /** Adds the manager of an SNMPV1V2TrapForwarding row and stores the row; false if it is refused or known. */
    public boolean addForwardingEntry(Row forwardingEntry) throws DataAccessException
    {
        return getForwardingTable().addForwardingEntry(forwardingEntry);
    }

    /** Removes the manager with the row's host and port and deletes the row; false if there is none. */
    public boolean removeForwardingEntry(Row forwardingEntry) throws DataAccessException
    {
        return getForwardingTable().removeForwardingEntry(forwardingEntry);
    }

    /** Replaces the manager of the stored row with the same TRAPFORWARDID by this row's. */
    public boolean updateForwardingEntry(Row forwardingEntry) throws DataAccessException
    {
        return getForwardingTable().updateForwardingEntry(forwardingEntry);
    }

    // ------------------------------------------------------------------ alarms

    /**
     * Adds an active alarm table row; the times are epoch milliseconds (null for none). Returns false
     * when the alarm ID is already in the table or cannot be an index (outside 0..2147483647). The
     * table is saved, and the oldest rows beyond snmp.alarmtable.maxrows are dropped.
     */
    public boolean addAlarmEntry(long alarmID, String profileName, Integer severity, String message, Long createdTime,
            String value, Long startTime, Long endTime, Long totalCalls)
    {
        if (alarmID < 0 || alarmID > Integer.MAX_VALUE) {
            OUT.log(Level.WARNING, "Alarm ID {0} cannot index the alarm table", String.valueOf(alarmID));
            return false;
        }
        Integer calls = totalCalls == null ? null : Integer.valueOf((int) Math.min(totalCalls.longValue(), Integer.MAX_VALUE));
        boolean added = alarmTableRequestHandler.createAndAddNewAlarmEntry(Integer.valueOf((int) alarmID), profileName,
                severity, message, toDateAndTime(createdTime), value, toDateAndTime(startTime), toDateAndTime(endTime),
                calls, Integer.valueOf(1));
        if (added) {
            AgentTableModel model = alarmTableRequestHandler.getTableModel();
            while (maxAlarmRows > 0 && model.size() > maxAlarmRows) {
                model.deleteRow(model.getFirstEntry());
            }
            saveAlarmTable();
        }
        return added;
    }

    /**
     * Adds the alarm table row of a stored alarm: the Alarm row (severity, message, created time), its
     * AlarmInfo row (value, start and end time, call count) and its profile's name. Returns false
     * when there is no such alarm or the row is already in the table.
     */
    public boolean addAlarm(long alarmID) throws Exception
    {
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        Long id = Long.valueOf(alarmID);
        DataObject alarmDO = persistence.get("Alarm", new Criteria(new Column("Alarm", "ALARMID"), id, QueryConstants.EQUAL));
        if (alarmDO.isEmpty() || alarmDO.getFirstRow("Alarm") == null) {
            OUT.log(Level.WARNING, "No alarm {0} to add to the alarm table", id);
            return false;
        }
        Row alarm = alarmDO.getFirstRow("Alarm");
        String profileName = null;
        Object profileID = alarm.get("PROFILEID");
        if (profileID != null) {
            DataObject profileDO = persistence.get("AlarmProfile",
                    new Criteria(new Column("AlarmProfile", "ALARMPROFILEID"), profileID, QueryConstants.EQUAL));
            if (!profileDO.isEmpty()) {
                profileName = (String) profileDO.getFirstValue("AlarmProfile", "PROFILENAME");
            }
        }
        Row info = null;
        DataObject infoDO = persistence.get("AlarmInfo", new Criteria(new Column("AlarmInfo", "ALARMID"), id, QueryConstants.EQUAL));
        if (!infoDO.isEmpty()) {
            info = infoDO.getFirstRow("AlarmInfo");
        }
        Object severity = alarm.get("SEVERITY");
        Object paramValue = info == null ? null : info.get("PARAMVAL");
        return addAlarmEntry(alarmID, profileName,
                severity == null ? null : Integer.valueOf(((Number) severity).intValue()),
                (String) alarm.get("MESSAGE"),
                toLong(alarm.get("CREATEDTIME")),
                paramValue == null ? null : String.valueOf(paramValue),
                info == null ? null : toLong(info.get("STARTTIME")),
                info == null ? null : toLong(info.get("ENDTIME")),
                info == null ? null : toLong(info.get("CALLCOUNT")));
    }

    private static Long toLong(Object value)
    {
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }

    /** Sends the notification of the alarm row's own severity; see sendAlarmTrap(long, int). */
    public int sendAlarmTrap(long alarmID)
    {
        AlarmEntry entry = alarmID < 0 || alarmID > Integer.MAX_VALUE ? null
                : (AlarmEntry) alarmTableRequestHandler.getTableModel().get(new int[]{(int) alarmID});
        if (entry == null || entry.getAlarmSeverity() == null) {
            OUT.log(Level.WARNING, "No alarm table row {0} with a severity to send", String.valueOf(alarmID));
            return 0;
        }
        return sendAlarmTrap(alarmID, entry.getAlarmSeverity().intValue());
    }

    /**
     * Sends the notification of a severity (1 clear, 2 warning, 3 major, 4 critical) carrying the
     * columns alarmID to alarmtotalCalls of the alarm table row, to every manager of the trap
     * forwarding table. Returns the number of managers it was sent to.
     */
    public int sendAlarmTrap(long alarmID, int severity)
    {
        Vector objects = new Vector();
        for (int column = 1; column <= 9; column++) {
            objects.addElement(AlarmTableXMLToVector.COLUMN_NAMES[column]);
        }
        Hashtable notif = new Hashtable();
        notif.put("alarmTable", objects);
        Hashtable instance = new Hashtable();
        instance.put("alarmTable", new int[]{(int) alarmID});
        return agentTrap.sendTrap(severity, notif, instance, null);
    }

    /** Saves the alarm table to AlarmTable.xml. */
    public void saveAlarmTable()
    {
        TableUpdateListener listener = alarmTableRequestHandler.getUpdateListener();
        if (listener != null) {
            listener.writeIntoFile();
        }
    }

    /**
     * An RFC 2579 DateAndTime (11 octets: year, month, day, hour, minutes, seconds, deci-seconds,
     * direction and offset from UTC) of epoch milliseconds in the local time zone; null for null.
     */
    public static byte[] toDateAndTime(Long millis)
    {
        if (millis == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(millis.longValue());
        int year = cal.get(Calendar.YEAR);
        int offsetMinutes = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        int absOffset = Math.abs(offsetMinutes);
        return new byte[]{
            (byte) (year >> 8), (byte) year,
            (byte) (cal.get(Calendar.MONTH) + 1), (byte) cal.get(Calendar.DAY_OF_MONTH),
            (byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND),
            (byte) (cal.get(Calendar.MILLISECOND) / 100),
            (byte) (offsetMinutes < 0 ? '-' : '+'), (byte) (absOffset / 60), (byte) (absOffset % 60)};
    }
}
