/*
 * Constants for the "QoSMetrics" table, giving each of its four column names with its position
 * counting from 1, in declaration order.
 */
package com.adventnet.voip;

public final class QOSMETRICS
{
    private QOSMETRICS() {}
    
    public static final String TABLE = "QoSMetrics";
    public static final String QOSMETRICSID = "QOSMETRICSID";
    public static final int QOSMETRICSID_IDX = 1;
    public static final String PARAMETERNAME = "PARAMETERNAME";
    public static final int PARAMETERNAME_IDX = 2;
    /**
     * The two tolerance columns sit side by side at positions 3 and 4.
     */
    public static final String TOLERABLE_MIN = "TOLERABLE_MIN";
    public static final int TOLERABLE_MIN_IDX = 3;
    public static final String TOLERABLE_MAX = "TOLERABLE_MAX";
    public static final int TOLERABLE_MAX_IDX = 4;
}
