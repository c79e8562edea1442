package com.adventnet.voip;

public final class TZS_NAME
{
	private TZS_NAME(){}

	public static final String TABLE = "TZS_NAME";

	/** <p> Name (user name@domain) of the machine</p> <br>
	*/
	public static final String NAME = "NAME"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : NAME <br>
	*/
	public static final int NAME_IDX = 1;

	/** <p> Number of Successful Incoming Calls</p> <br>
	*/
	public static final String SUCCESSINCALLS = "SUCCESSINCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : SUCCESSINCALLS <br>
	*/
	public static final int SUCCESSINCALLS_IDX = 2;

	/** <p> Number of Successful Outgoing Calls</p> <br>
	*/
	public static final String SUCCESSOUTCALLS = "SUCCESSOUTCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : SUCCESSOUTCALLS <br>
	*/
	public static final int SUCCESSOUTCALLS_IDX = 3;

	/** <p> Number of Failed Incoming Calls</p> <br>
	*/
	public static final String FAILEDINCALLS = "FAILEDINCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : FAILEDINCALLS <br>
	*/
	public static final int FAILEDINCALLS_IDX = 4;

	/** <p> Number of Failed Outgoing Calls</p> <br>
	*/
	public static final String FAILEDOUTCALLS = "FAILEDOUTCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : FAILEDOUTCALLS <br>
	*/
	public static final int FAILEDOUTCALLS_IDX = 5;

	/** <p> Total Duration of Outgoing Calls</p> <br>
	*/
	public static final String TOTALOUTDURATION = "TOTALOUTDURATION"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALOUTDURATION <br>
	*/
	public static final int TOTALOUTDURATION_IDX = 6;

	/** <p> Total Duration of Incoming Calls</p> <br>
	*/
	public static final String TOTALINDURATION = "TOTALINDURATION"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALINDURATION <br>
	*/
	public static final int TOTALINDURATION_IDX = 7;

	/** <p> QoS Incoming Delay Count</p> <br>
	*/
	public static final String QOSINSTATCOUNT = "QOSINSTATCOUNT"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : QOSINSTATCOUNT <br>
	*/
	public static final int QOSINSTATCOUNT_IDX = 8;

	/** <p> QoS Outgoing Delay Count</p> <br>
	*/
	public static final String QOSOUTSTATCOUNT = "QOSOUTSTATCOUNT"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : QOSOUTSTATCOUNT <br>
	*/
	public static final int QOSOUTSTATCOUNT_IDX = 9;

	/** <p> QoS minimum outgoing delay</p> <br>
	*/
	public static final String MINOUTDELAY = "MINOUTDELAY"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MINOUTDELAY <br>
	*/
	public static final int MINOUTDELAY_IDX = 10;

	/** <p> QoS maximum outgoing delay</p> <br>
	*/
	public static final String MAXOUTDELAY = "MAXOUTDELAY"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXOUTDELAY <br>
	*/
	public static final int MAXOUTDELAY_IDX = 11;

	/** <p> QoS Total Outgoing Delay</p> <br>
	*/
	public static final String TOTALOUTDELAY = "TOTALOUTDELAY"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALOUTDELAY <br>
	*/
	public static final int TOTALOUTDELAY_IDX = 12;

	/** <p> QoS minimum incoming delay</p> <br>
	*/
	public static final String MININDELAY = "MININDELAY"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MININDELAY <br>
	*/
	public static final int MININDELAY_IDX = 13;

	/** <p> QoS Maximum Incoming Delay</p> <br>
	*/
	public static final String MAXINDELAY = "MAXINDELAY"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXINDELAY <br>
	*/
	public static final int MAXINDELAY_IDX = 14;

	/** <p> QoS Total Incoming Delay</p> <br>
	*/
	public static final String TOTALINDELAY = "TOTALINDELAY"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALINDELAY <br>
	*/
	public static final int TOTALINDELAY_IDX = 15;

	/** <p> QoS Minimum outgoing jitter</p> <br>
	*/
	public static final String MINOUTJITTER = "MINOUTJITTER"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MINOUTJITTER <br>
	*/
	public static final int MINOUTJITTER_IDX = 16;

	/** <p> QoS Maximum Outgoing Jitter</p> <br>
	*/
	public static final String MAXOUTJITTER = "MAXOUTJITTER"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXOUTJITTER <br>
	*/
	public static final int MAXOUTJITTER_IDX = 17;

	/** <p> QoS Total Outgoing Jitter</p> <br>
	*/
	public static final String TOTALOUTJITTER = "TOTALOUTJITTER"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALOUTJITTER <br>
	*/
	public static final int TOTALOUTJITTER_IDX = 18;

	/** <p> QoS Minimum Incoming Jitter</p> <br>
	*/
	public static final String MININJITTER = "MININJITTER"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MININJITTER <br>
	*/
	public static final int MININJITTER_IDX = 19;

	/** <p> QoS Maximum Incoming Jitter</p> <br>
	*/
	public static final String MAXINJITTER = "MAXINJITTER"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXINJITTER <br>
	*/
	public static final int MAXINJITTER_IDX = 20;

	/** <p> QoS Total Incoming Jitter</p> <br>
	*/
	public static final String TOTALINJITTER = "TOTALINJITTER"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALINJITTER <br>
	*/
	public static final int TOTALINJITTER_IDX = 21;

	/** <p> QoS Minimum Outgoing PacketLoss</p> <br>
	*/
	public static final String MINOUTPACKLOSS = "MINOUTPACKLOSS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MINOUTPACKLOSS <br>
	*/
	public static final int MINOUTPACKLOSS_IDX = 22;

	/** <p> QoS Maximum Outgoing PacketLoss</p> <br>
	*/
	public static final String MAXOUTPACKLOSS = "MAXOUTPACKLOSS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXOUTPACKLOSS <br>
	*/
	public static final int MAXOUTPACKLOSS_IDX = 23;

	/** <p> QoS Total Outgoing PacketLoss</p> <br>
	*/
	public static final String TOTALOUTPACKLOSS = "TOTALOUTPACKLOSS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALOUTPACKLOSS <br>
	*/
	public static final int TOTALOUTPACKLOSS_IDX = 24;

	/** <p> QoS Minimum Incoming PacketLoss</p> <br>
	*/
	public static final String MININPACKLOSS = "MININPACKLOSS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MININPACKLOSS <br>
	*/
	public static final int MININPACKLOSS_IDX = 25;

	/** <p> QoS Maximum Incoming PacketLoss</p> <br>
	*/
	public static final String MAXINPACKLOSS = "MAXINPACKLOSS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXINPACKLOSS <br>
	*/
	public static final int MAXINPACKLOSS_IDX = 26;

	/** <p> QoS Total Incoming PacketLoss</p> <br>
	*/
	public static final String TOTALINPACKLOSS = "TOTALINPACKLOSS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALINPACKLOSS <br>
	*/
	public static final int TOTALINPACKLOSS_IDX = 27;

	/** <p> QoS Minimum Outgoing RFactor</p> <br>
	*/
	public static final String MINOUTRFACTOR = "MINOUTRFACTOR"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MINOUTRFACTOR <br>
	*/
	public static final int MINOUTRFACTOR_IDX = 28;

	/** <p> QoS Maximum Outgoing RFactor</p> <br>
	*/
	public static final String MAXOUTRFACTOR = "MAXOUTRFACTOR"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXOUTRFACTOR <br>
	*/
	public static final int MAXOUTRFACTOR_IDX = 29;

	/** <p> QoS Total Outgoing RFactor</p> <br>
	*/
	public static final String TOTALOUTRFACTOR = "TOTALOUTRFACTOR"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALOUTRFACTOR <br>
	*/
	public static final int TOTALOUTRFACTOR_IDX = 30;

	/** <p> QoS Minimum Incoming RFactor</p> <br>
	*/
	public static final String MININRFACTOR = "MININRFACTOR"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MININRFACTOR <br>
	*/
	public static final int MININRFACTOR_IDX = 31;

	/** <p> QoS Maximum Incoming RFactor</p> <br>
	*/
	public static final String MAXINRFACTOR = "MAXINRFACTOR"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXINRFACTOR <br>
	*/
	public static final int MAXINRFACTOR_IDX = 32;

	/** <p> QoS Total Incoming RFactor</p> <br>
	*/
	public static final String TOTALINRFACTOR = "TOTALINRFACTOR"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALINRFACTOR <br>
	*/
	public static final int TOTALINRFACTOR_IDX = 33;

	/** <p> QoS Minimum Outgoing MOS</p> <br>
	*/
	public static final String MINOUTMOS = "MINOUTMOS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MINOUTMOS <br>
	*/
	public static final int MINOUTMOS_IDX = 34;

	/** <p> QoS Maximum Outgoing MOS</p> <br>
	*/
	public static final String MAXOUTMOS = "MAXOUTMOS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXOUTMOS <br>
	*/
	public static final int MAXOUTMOS_IDX = 35;

	/** <p> QoS Total Outgoing MOS</p> <br>
	*/
	public static final String TOTALOUTMOS = "TOTALOUTMOS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALOUTMOS <br>
	*/
	public static final int TOTALOUTMOS_IDX = 36;

	/** <p> QoS Minimum Incoming MOS</p> <br>
	*/
	public static final String MININMOS = "MININMOS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MININMOS <br>
	*/
	public static final int MININMOS_IDX = 37;

	/** <p> QoS Maximum Incoming MOS</p> <br>
	*/
	public static final String MAXINMOS = "MAXINMOS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : MAXINMOS <br>
	*/
	public static final int MAXINMOS_IDX = 38;

	/** <p> QoS Total Incoming MOS</p> <br>
	*/
	public static final String TOTALINMOS = "TOTALINMOS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOTALINMOS <br>
	*/
	public static final int TOTALINMOS_IDX = 39;

	/** <p> QoS Incoming Packet Count</p> <br>
	*/
	public static final String INPACKETCOUNT = "INPACKETCOUNT"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : INPACKETCOUNT <br>
	*/
	public static final int INPACKETCOUNT_IDX = 40;

	/** <p> QoS Incoming Octet Count</p> <br>
	*/
	public static final String INOCTETCOUNT = "INOCTETCOUNT"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : INOCTETCOUNT <br>
	*/
	public static final int INOCTETCOUNT_IDX = 41;

	/** <p> QoS Outgoing Packet Count</p> <br>
	*/
	public static final String OUTPACKETCOUNT = "OUTPACKETCOUNT"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : OUTPACKETCOUNT <br>
	*/
	public static final int OUTPACKETCOUNT_IDX = 42;

	/** <p> QoS Outgoing Octet Count</p> <br>
	*/
	public static final String OUTOCTETCOUNT = "OUTOCTETCOUNT"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : OUTOCTETCOUNT <br>
	*/
	public static final int OUTOCTETCOUNT_IDX = 43;

	/** <p> URL of Last Incoming Call</p> <br>
	*/
	public static final String LASTINCALLURL = "LASTINCALLURL"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : LASTINCALLURL <br>
	*/
	public static final int LASTINCALLURL_IDX = 44;

	/** <p> CallID of Last Incoming Call</p> <br>
	*/
	public static final String LASTINCALLID = "LASTINCALLID"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : LASTINCALLID <br>
	*/
	public static final int LASTINCALLID_IDX = 45;

	/** <p> URL of Last Outgoing Call</p> <br>
	*/
	public static final String LASTOUTCALLURL = "LASTOUTCALLURL"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : LASTOUTCALLURL <br>
	*/
	public static final int LASTOUTCALLURL_IDX = 46;

	/** <p> CallID of LastOutgoing Call</p> <br>
	*/
	public static final String LASTOUTCALLID = "LASTOUTCALLID"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : LASTOUTCALLID <br>
	*/
	public static final int LASTOUTCALLID_IDX = 47;

	/** <p> Erroneous Incoming Calls</p> <br>
	*/
	public static final String ERRORINCALLS = "ERRORINCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : ERRORINCALLS <br>
	*/
	public static final int ERRORINCALLS_IDX = 48;

	/** <p> Erroneous Outgoing Calls</p> <br>
	*/
	public static final String ERROROUTCALLS = "ERROROUTCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : ERROROUTCALLS <br>
	*/
	public static final int ERROROUTCALLS_IDX = 49;

	/** <p> Unanswered Incoming Calls</p> <br>
	*/
	public static final String UNANSWEREDINCALLS = "UNANSWEREDINCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : UNANSWEREDINCALLS <br>
	*/
	public static final int UNANSWEREDINCALLS_IDX = 50;

	/** <p> Unanswered Outgoing Calls</p> <br>
	*/
	public static final String UNANSWEREDOUTCALLS = "UNANSWEREDOUTCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : UNANSWEREDOUTCALLS <br>
	*/
	public static final int UNANSWEREDOUTCALLS_IDX = 51;

	/** <p> Good Quality Incoming Calls</p> <br>
	*/
	public static final String GOODQUALITYINCALLS = "GOODQUALITYINCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : GOODQUALITYINCALLS <br>
	*/
	public static final int GOODQUALITYINCALLS_IDX = 52;

	/** <p> Good Quality Outgoing Calls</p> <br>
	*/
	public static final String GOODQUALITYOUTCALLS = "GOODQUALITYOUTCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : GOODQUALITYOUTCALLS <br>
	*/
	public static final int GOODQUALITYOUTCALLS_IDX = 53;

	/** <p> Tolerable Quality Incoming Calls</p> <br>
	*/
	public static final String TOLERABLEQUALITYINCALLS = "TOLERABLEQUALITYINCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOLERABLEQUALITYINCALLS <br>
	*/
	public static final int TOLERABLEQUALITYINCALLS_IDX = 54;

	/** <p> Tolerable Quality Outgoing Calls</p> <br>
	*/
	public static final String TOLERABLEQUALITYOUTCALLS = "TOLERABLEQUALITYOUTCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : TOLERABLEQUALITYOUTCALLS <br>
	*/
	public static final int TOLERABLEQUALITYOUTCALLS_IDX = 55;

	/** <p> Poor Quality Incoming Calls</p> <br>
	*/
	public static final String POORQUALITYINCALLS = "POORQUALITYINCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : POORQUALITYINCALLS <br>
	*/
	public static final int POORQUALITYINCALLS_IDX = 56;

	/** <p> Poor Quality Outgoing Calls</p> <br>
	*/
	public static final String POORQUALITYOUTCALLS = "POORQUALITYOUTCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : POORQUALITYOUTCALLS <br>
	*/
	public static final int POORQUALITYOUTCALLS_IDX = 57;

	/** <p> Unmonitored Incoming Calls</p> <br>
	*/
	public static final String UNMONITOREDINCALLS = "UNMONITOREDINCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : UNMONITOREDINCALLS <br>
	*/
	public static final int UNMONITOREDINCALLS_IDX = 58;

	/** <p> Unmonitored Outgoing Calls</p> <br>
	*/
	public static final String UNMONITOREDOUTCALLS = "UNMONITOREDOUTCALLS"; 

	/** <p>	 </p> <br><p> tablename : TZS_NAME <br> columnname : UNMONITOREDOUTCALLS <br>
	*/
	public static final int UNMONITOREDOUTCALLS_IDX = 59;

}
