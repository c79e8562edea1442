/*
 * Constants for the "QoSAlarm" table and its two columns, ALARMID at position 1 and QOSID at
 * position 2.
 */
package com.adventnet.voip;

public final class QOSALARM
{
    private QOSALARM() {}
    
    public static final String TABLE = "QoSAlarm";
    public static final String ALARMID = "ALARMID";
    public static final int ALARMID_IDX = 1;
    public static final String QOSID = "QOSID";
    public static final int QOSID_IDX = 2;
}
