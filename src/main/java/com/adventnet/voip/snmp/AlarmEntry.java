/*
 * Holds one alarm table row as typed fields, which the request handler and the agent read through
 * getAttributes and write through setAttributes, both keyed by Integer column number. The setters
 * and both bulk methods lock the entry, so getAttributes never sees a setAttributes call half
 * done. The plain getters take no lock. The row status is kept to 1, 2, 3 or null, and the three
 * time columns are copied when set.
 */
package com.adventnet.voip.snmp;

import com.adventnet.snmp.snmp2.agent.BaseTableEntry;
import com.adventnet.utilities.common.AgentException;
import com.adventnet.utils.agent.RowStatusHandlerInterface;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One row of the alarm table (alarmEntry, 1.3.6.1.4.1.2162.100.3.11.1.1), indexed by alarmID. The
 * columns are numbered as in AlarmTableRequestHandler: 1 alarmID, 2 alarmProfile, 3 alarmSeverity
 * (1 clear, 2 warning, 3 major, 4 critical), 4 alarmMessage, 5 alarmCreatedTime, 6 alarmValue,
 * 7 alarmStartPeriod, 8 alarmEndTime (the three times as RFC 2579 DateAndTime octets), 9
 * alarmtotalCalls, 10 alarmRowStatus (RFC 2579: 1 active, 2 notInService, 3 notReady).
 */
public class AlarmEntry extends BaseTableEntry implements RowStatusHandlerInterface
{
    /**
     * The row index; the agent only adds rows whose ID lies in 0..Integer.MAX_VALUE, since it must
     * fit an int index.
     */
    private Integer alarmID;
    private String alarmProfile;
    private Integer alarmSeverity;
    private String alarmMessage;
    /**
     * The three byte[] times hold copies made by their setters, but their getters hand out the
     * stored arrays, so changing a returned array changes the row.
     */
    private byte[] alarmCreatedTime;
    private String alarmValue;
    private byte[] alarmStartPeriod;
    private byte[] alarmEndTime;
    private Integer alarmtotalCalls;
    /**
     * Null until set; getAttributes then leaves the column out.
     */
    private Integer alarmRowStatus;

    /**
     * -1 until setAttributes runs; afterwards it keeps the last column tried, even when every
     * write succeeded.
     */
    private Integer failedSubId = Integer.valueOf(-1);
    /**
     * Set by AdventNet_VQManager_Agent.getAlarmEntryInstance through setAgentRef; stays null for
     * an entry built with the bare constructor.
     */
    AdventNet_VQManager_Agent agentName = null;

    /**
     * Every column starts null, so a fresh entry reports no values until filled.
     */
    public AlarmEntry()
    {
    }

    public void setAgentRef(AdventNet_VQManager_Agent agentRef)
    {
        agentName = agentRef;
    }

    public Integer getAlarmID()
    {
        return alarmID;
    }

    /**
     * Setters synchronize on the entry so a single write cannot land in the middle of
     * getAttributes or setAttributes.
     */
    public synchronized void setAlarmID(Integer value)
    {
        this.alarmID = value;
    }

    public String getAlarmProfile()
    {
        return alarmProfile;
    }

    public synchronized void setAlarmProfile(String value)
    {
        this.alarmProfile = value;
    }

    public Integer getAlarmSeverity()
    {
        return alarmSeverity;
    }

    public synchronized void setAlarmSeverity(Integer value)
    {
        this.alarmSeverity = value;
    }

    public String getAlarmMessage()
    {
        return alarmMessage;
    }

    public synchronized void setAlarmMessage(String value)
    {
        this.alarmMessage = value;
    }

    public byte[] getAlarmCreatedTime()
    {
        return alarmCreatedTime;
    }

    public synchronized void setAlarmCreatedTime(byte[] value)
    {
        // Copied so that a caller reusing its array, for example one from
        // AdventNet_VQManager_Agent.toDateAndTime, cannot alter the stored time afterwards.
        this.alarmCreatedTime = value == null ? null : value.clone();
    }

    public String getAlarmValue()
    {
        return alarmValue;
    }

    public synchronized void setAlarmValue(String value)
    {
        this.alarmValue = value;
    }

    public byte[] getAlarmStartPeriod()
    {
        return alarmStartPeriod;
    }

    public synchronized void setAlarmStartPeriod(byte[] value)
    {
        this.alarmStartPeriod = value == null ? null : value.clone();
    }

    public byte[] getAlarmEndTime()
    {
        return alarmEndTime;
    }

    public synchronized void setAlarmEndTime(byte[] value)
    {
        this.alarmEndTime = value == null ? null : value.clone();
    }

    public Integer getAlarmtotalCalls()
    {
        return alarmtotalCalls;
    }

    public synchronized void setAlarmtotalCalls(Integer value)
    {
        this.alarmtotalCalls = value;
    }

    /**
     * Declares AgentException but returns the field as is, null included.
     */
    public Integer getAlarmRowStatus() throws AgentException
    {
        return alarmRowStatus;
    }

    /**
     * Stores a row state: 1 active, 2 notInService or 3 notReady. Anything else (the actions 4 to 6
     * included, which AgentUtil.validateAndSetRowStatus carries out) fails with wrongValue (10) and
     * leaves the old state.
     */
    public synchronized void setAlarmRowStatus(Integer value) throws AgentException
    {
        // Null is refused the same way, and the check comes before the store, so the field only
        // ever holds 1, 2, 3 or its initial null.
        if (value == null || value.intValue() < 1 || value.intValue() > 3) {
            throw new AgentException("Invalid alarmRowStatus " + value, (byte) 10);
        }
        this.alarmRowStatus = value;
    }

    /**
     * Reads the same field as getAlarmRowStatus, without a checked exception.
     */
    public Integer getrowStatus()
    {
        return alarmRowStatus;
    }

    /** Like setAlarmRowStatus, but a refused value is ignored. */
    public void setrowStatus(Integer value)
    {
        try {
            // Nothing reports a refusal, so a caller must read getrowStatus to learn whether the
            // value took.
            setAlarmRowStatus(value);
        } catch (AgentException ae) {
            // the old state stays
        }
    }

    public Integer getFailedSubId()
    {
        return failedSubId;
    }

    /** The columns that hold a value, keyed by Integer column number. */
    public synchronized Hashtable getAttributes()
    {
        // A fresh table on each call; byte[] columns go in as the stored arrays, not copies.
        Hashtable values = new Hashtable();
        put(values, AlarmTableRequestHandler.ALARMID, alarmID);
        put(values, AlarmTableRequestHandler.ALARMPROFILE, alarmProfile);
        put(values, AlarmTableRequestHandler.ALARMSEVERITY, alarmSeverity);
        put(values, AlarmTableRequestHandler.ALARMMESSAGE, alarmMessage);
        put(values, AlarmTableRequestHandler.ALARMCREATEDTIME, alarmCreatedTime);
        put(values, AlarmTableRequestHandler.ALARMVALUE, alarmValue);
        put(values, AlarmTableRequestHandler.ALARMSTARTPERIOD, alarmStartPeriod);
        put(values, AlarmTableRequestHandler.ALARMENDTIME, alarmEndTime);
        put(values, AlarmTableRequestHandler.ALARMTOTALCALLS, alarmtotalCalls);
        put(values, AlarmTableRequestHandler.ALARMROWSTATUS, alarmRowStatus);
        return values;
    }

    private static void put(Hashtable values, int column, Object value)
    {
        // Hashtable rejects null values with NullPointerException, so empty columns are left out
        // instead. Readers such as the agent's trap code then skip them.
        if (value != null) {
            values.put(Integer.valueOf(column), value);
        }
    }

    /**
     * Writes the values (keyed by Integer column number) of the columns listed, in list order. The
     * column being written is recorded first, so after a failure getFailedSubId names it: a value of
     * the wrong Java type fails with wrongType (7), an unknown column with notWritable (17), and an
     * invalid row status with wrongValue (10).
     */
    public synchronized void setAttributes(Hashtable values, Vector subIdList) throws AgentException
    {
        // Columns are written one at a time with no rollback: if the third listed column fails,
        // the first two keep their new values.
        for (int i = 0; i < subIdList.size(); i++) {
            failedSubId = (Integer) subIdList.elementAt(i);
            // A listed column missing from values reads as null, which clears that column, except
            // alarmRowStatus, which refuses null with wrongValue.
            Object value = values.get(failedSubId);
            try {
                switch (failedSubId.intValue()) {
                    case AlarmTableRequestHandler.ALARMID:
                        setAlarmID((Integer) value);
                        break;
                    case AlarmTableRequestHandler.ALARMPROFILE:
                        setAlarmProfile((String) value);
                        break;
                    case AlarmTableRequestHandler.ALARMSEVERITY:
                        setAlarmSeverity((Integer) value);
                        break;
                    case AlarmTableRequestHandler.ALARMMESSAGE:
                        setAlarmMessage((String) value);
                        break;
                    case AlarmTableRequestHandler.ALARMCREATEDTIME:
                        setAlarmCreatedTime((byte[]) value);
                        break;
                    case AlarmTableRequestHandler.ALARMVALUE:
                        setAlarmValue((String) value);
                        break;
                    case AlarmTableRequestHandler.ALARMSTARTPERIOD:
                        setAlarmStartPeriod((byte[]) value);
                        break;
                    case AlarmTableRequestHandler.ALARMENDTIME:
                        setAlarmEndTime((byte[]) value);
                        break;
                    case AlarmTableRequestHandler.ALARMTOTALCALLS:
                        setAlarmtotalCalls((Integer) value);
                        break;
                    case AlarmTableRequestHandler.ALARMROWSTATUS:
                        setAlarmRowStatus((Integer) value);
                        break;
                    default:
                        // A column number outside 1..10, such as 11, lands here.
                        throw new AgentException("No column " + failedSubId, (byte) 17);
                }
            } catch (ClassCastException cce) {
                // A cast failure, such as a String for alarmSeverity, becomes wrongType; the
                // AgentException of setAlarmRowStatus passes out unchanged.
                throw new AgentException("Wrong type for column " + failedSubId, (byte) 7);
            }
        }
    }

    public String toString()
    {
        // Shows only the index, profile, severity and row status, not the message, times, value or
        // call count.
        return "AlarmEntry " + alarmID + " [" + alarmProfile + ", severity " + alarmSeverity + ", status " + alarmRowStatus + "]";
    }
}
