/*
 * Holds, as compile-time constants, the TZS_PHONEID table name and the name and 1-based position
 * of each of its 59 columns, so callers can refer to a column by name string or by number. Each
 * column has a String constant whose value equals its own identifier and an int _IDX constant
 * giving its place. The indexes run from 1 to 59 in the order the constants appear, with no gap or
 * repeat. The class holds no state.
 */
package com.adventnet.voip;

public final class TZS_PHONEID
{
	/**
	 * Private and empty, so nothing outside the class can create an instance and it is used only
	 * through its static constants.
	 */
	private TZS_PHONEID()
	{
	}

	/**
	 * The value is upper case like the class name, whereas the VQ classes in this package use
	 * mixed-case TABLE values.
	 */
	public final static String TABLE="TZS_PHONEID";

	public final static String PHONEID="PHONEID";
	/**
	 * Only this first column differs from TZS_URL; the other 58 columns have the same names and
	 * indexes as TZS_URL positions 2 to 59.
	 */
	public final static int PHONEID_IDX=1;

	public final static String SUCCESSINCALLS="SUCCESSINCALLS";
	public final static int SUCCESSINCALLS_IDX=2;

	public final static String SUCCESSOUTCALLS="SUCCESSOUTCALLS";
	public final static int SUCCESSOUTCALLS_IDX=3;

	public final static String FAILEDINCALLS="FAILEDINCALLS";
	public final static int FAILEDINCALLS_IDX=4;

	public final static String FAILEDOUTCALLS="FAILEDOUTCALLS";
	public final static int FAILEDOUTCALLS_IDX=5;

	/**
	 * Out comes before in here (6 then 7), while the pairs at 2–5 and 8–9 list the IN column
	 * first, so a position can't be derived from one fixed in/out order.
	 */
	public final static String TOTALOUTDURATION="TOTALOUTDURATION";
	public final static int TOTALOUTDURATION_IDX=6;

	public final static String TOTALINDURATION="TOTALINDURATION";
	public final static int TOTALINDURATION_IDX=7;

	public final static String QOSINSTATCOUNT="QOSINSTATCOUNT";
	public final static int QOSINSTATCOUNT_IDX=8;

	public final static String QOSOUTSTATCOUNT="QOSOUTSTATCOUNT";
	public final static int QOSOUTSTATCOUNT_IDX=9;

	/**
	 * Positions 10 to 39 form ten MIN, MAX, TOTAL triples, OUT then IN, for each of five measures.
	 * With measure m and direction d both counted from 0, a triple starts at 10 + 6·m + 3·d; for
	 * example MININJITTER is 10 + 6·1 + 3·1 = 19.
	 */
	public final static String MINOUTDELAY="MINOUTDELAY";
	public final static int MINOUTDELAY_IDX=10;

	public final static String MAXOUTDELAY="MAXOUTDELAY";
	public final static int MAXOUTDELAY_IDX=11;

	public final static String TOTALOUTDELAY="TOTALOUTDELAY";
	public final static int TOTALOUTDELAY_IDX=12;

	public final static String MININDELAY="MININDELAY";
	public final static int MININDELAY_IDX=13;

	public final static String MAXINDELAY="MAXINDELAY";
	public final static int MAXINDELAY_IDX=14;

	public final static String TOTALINDELAY="TOTALINDELAY";
	public final static int TOTALINDELAY_IDX=15;

	public final static String MINOUTJITTER="MINOUTJITTER";
	public final static int MINOUTJITTER_IDX=16;

	public final static String MAXOUTJITTER="MAXOUTJITTER";
	public final static int MAXOUTJITTER_IDX=17;

	public final static String TOTALOUTJITTER="TOTALOUTJITTER";
	public final static int TOTALOUTJITTER_IDX=18;

	public final static String MININJITTER="MININJITTER";
	public final static int MININJITTER_IDX=19;

	public final static String MAXINJITTER="MAXINJITTER";
	public final static int MAXINJITTER_IDX=20;

	public final static String TOTALINJITTER="TOTALINJITTER";
	public final static int TOTALINJITTER_IDX=21;

	public final static String MINOUTPACKLOSS="MINOUTPACKLOSS";
	public final static int MINOUTPACKLOSS_IDX=22;

	public final static String MAXOUTPACKLOSS="MAXOUTPACKLOSS";
	public final static int MAXOUTPACKLOSS_IDX=23;

	public final static String TOTALOUTPACKLOSS="TOTALOUTPACKLOSS";
	public final static int TOTALOUTPACKLOSS_IDX=24;

	public final static String MININPACKLOSS="MININPACKLOSS";
	public final static int MININPACKLOSS_IDX=25;

	public final static String MAXINPACKLOSS="MAXINPACKLOSS";
	public final static int MAXINPACKLOSS_IDX=26;

	public final static String TOTALINPACKLOSS="TOTALINPACKLOSS";
	public final static int TOTALINPACKLOSS_IDX=27;

	public final static String MINOUTRFACTOR="MINOUTRFACTOR";
	public final static int MINOUTRFACTOR_IDX=28;

	public final static String MAXOUTRFACTOR="MAXOUTRFACTOR";
	public final static int MAXOUTRFACTOR_IDX=29;

	public final static String TOTALOUTRFACTOR="TOTALOUTRFACTOR";
	public final static int TOTALOUTRFACTOR_IDX=30;

	public final static String MININRFACTOR="MININRFACTOR";
	public final static int MININRFACTOR_IDX=31;

	public final static String MAXINRFACTOR="MAXINRFACTOR";
	public final static int MAXINRFACTOR_IDX=32;

	public final static String TOTALINRFACTOR="TOTALINRFACTOR";
	public final static int TOTALINRFACTOR_IDX=33;

	public final static String MINOUTMOS="MINOUTMOS";
	public final static int MINOUTMOS_IDX=34;

	public final static String MAXOUTMOS="MAXOUTMOS";
	public final static int MAXOUTMOS_IDX=35;

	public final static String TOTALOUTMOS="TOTALOUTMOS";
	public final static int TOTALOUTMOS_IDX=36;

	public final static String MININMOS="MININMOS";
	public final static int MININMOS_IDX=37;

	public final static String MAXINMOS="MAXINMOS";
	public final static int MAXINMOS_IDX=38;

	public final static String TOTALINMOS="TOTALINMOS";
	public final static int TOTALINMOS_IDX=39;

	/**
	 * Positions 40 to 43 switch to an IN pair and then an OUT pair of packet and octet counts, so
	 * INOCTETCOUNT (41) comes before OUTPACKETCOUNT (42).
	 */
	public final static String INPACKETCOUNT="INPACKETCOUNT";
	public final static int INPACKETCOUNT_IDX=40;

	public final static String INOCTETCOUNT="INOCTETCOUNT";
	public final static int INOCTETCOUNT_IDX=41;

	public final static String OUTPACKETCOUNT="OUTPACKETCOUNT";
	public final static int OUTPACKETCOUNT_IDX=42;

	public final static String OUTOCTETCOUNT="OUTOCTETCOUNT";
	public final static int OUTOCTETCOUNT_IDX=43;

	/**
	 * Positions 44 to 47 are two URL/ID pairs, IN at 44–45 and OUT at 46–47.
	 */
	public final static String LASTINCALLURL="LASTINCALLURL";
	public final static int LASTINCALLURL_IDX=44;

	public final static String LASTINCALLID="LASTINCALLID";
	public final static int LASTINCALLID_IDX=45;

	public final static String LASTOUTCALLURL="LASTOUTCALLURL";
	public final static int LASTOUTCALLURL_IDX=46;

	public final static String LASTOUTCALLID="LASTOUTCALLID";
	public final static int LASTOUTCALLID_IDX=47;

	/**
	 * From 48 to 59 the columns alternate strictly IN then OUT in six pairs, so each IN index is
	 * even and its OUT partner is the next odd number.
	 */
	public final static String ERRORINCALLS="ERRORINCALLS";
	public final static int ERRORINCALLS_IDX=48;

	public final static String ERROROUTCALLS="ERROROUTCALLS";
	public final static int ERROROUTCALLS_IDX=49;

	public final static String UNANSWEREDINCALLS="UNANSWEREDINCALLS";
	public final static int UNANSWEREDINCALLS_IDX=50;

	public final static String UNANSWEREDOUTCALLS="UNANSWEREDOUTCALLS";
	public final static int UNANSWEREDOUTCALLS_IDX=51;

	public final static String GOODQUALITYINCALLS="GOODQUALITYINCALLS";
	public final static int GOODQUALITYINCALLS_IDX=52;

	public final static String GOODQUALITYOUTCALLS="GOODQUALITYOUTCALLS";
	public final static int GOODQUALITYOUTCALLS_IDX=53;

	public final static String TOLERABLEQUALITYINCALLS="TOLERABLEQUALITYINCALLS";
	public final static int TOLERABLEQUALITYINCALLS_IDX=54;

	public final static String TOLERABLEQUALITYOUTCALLS="TOLERABLEQUALITYOUTCALLS";
	public final static int TOLERABLEQUALITYOUTCALLS_IDX=55;

	public final static String POORQUALITYINCALLS="POORQUALITYINCALLS";
	public final static int POORQUALITYINCALLS_IDX=56;

	public final static String POORQUALITYOUTCALLS="POORQUALITYOUTCALLS";
	public final static int POORQUALITYOUTCALLS_IDX=57;

	public final static String UNMONITOREDINCALLS="UNMONITOREDINCALLS";
	public final static int UNMONITOREDINCALLS_IDX=58;

	/**
	 * The last index, 59, equals the column count. A column appended after it would take 60, while
	 * one inserted earlier would shift every later _IDX up by one.
	 */
	public final static String UNMONITOREDOUTCALLS="UNMONITOREDOUTCALLS";
	public final static int UNMONITOREDOUTCALLS_IDX=59;

}
