package com.adventnet.voip.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.configuration.internal.WorkFlowStructureImpl;
import com.adventnet.workengine.util.PersistenceUtil;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Alarm profile helpers that inspect profile expressions, map profile types to display labels,
 * compute threshold values and bandwidth units, and look up severity and template data.
 */
public class AlarmProfileUtil {

    /**
     * Must be set before calling any method that reads labels or units, or those calls throw
     * NullPointerException.
     */
    public static VQResourceBundle bnd;
    public static final String INCOMPLETE_CALLS_I18N;
    public static final String ALOC_I18N;
    public static final String ASR_I18N;
    public static final String AVG_ANS_DELAY_I18N;
    public static final String CALL_SETUP_TIME_I18N;
    public static final String BANDWIDTH_UTILIZATION_I18N;
    public static final String SIP_ERROR_CODES_I18N;
    public static final String JITTER_I18N;
    public static final String PACKET_LOSS_I18N;
    public static final String MOS_I18N;
    public static final String MOS_TREND_I18N;
    public static final String RFACTOR_I18N;
    public static final String CALL_VOLUME_I18N;
    public static final String DISCONNECT_TIME_I18N;
    public static final String CALL_VOLUME_MINUTES_I18N;
    public static final String CONCURRENT_CALLS_I18N;
	
	/**
	 * True when an expression named profile + "_sipExclude" exists in the cached persistence.
	 */
	public static boolean isSIPLikeHasExclude(String alarmProfileName) throws Exception {
		Column expColumn = new Column("Expressions", 2);
		Criteria expCriteria = new Criteria(expColumn, alarmProfileName+"_sipExclude", 0);
		ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;
		DataObject sipLikeExprDO = rop.get("Expressions", expCriteria);
		if(sipLikeExprDO.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

    /**
     * Builds the MOS trend template values per rule. Each rule k yields "mos_zero_k" and
     * "mos_one_k". For a between rule these are its lower and upper bounds. Otherwise they are "0"
     * and the single threshold.
     */
    public static HashMap getMOSTrendUpdateTemplateVars(String alarmProfileName) throws Exception {
        HashMap mosValMap = new HashMap();
        HashMap alarmProHashMap = new HashMap();
        HashMap rulesHash = new HashMap();
        final WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
        final long wfTemplateID = PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
    	wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
        wfStrImpl.initWFFromDB();
        DataObject boolExpDO = wfStrImpl.getBooleanExpObject();
        DataObject rulesDO = wfStrImpl.getRuleObject(); 
        // The Rules_To_Statements rows are only counted here; the row contents are never read.
        // Each rule's expression is found by the name profile + "_(" + j + ")", so names must be
        // numbered from 0 with no gaps.
        Iterator noOfRulesItr = rulesDO.getRows("Rules_To_Statements");
        Row exprRow = null;
        Integer operatorVal = null;
        int j = 0;
        while (noOfRulesItr.hasNext()) {
            Criteria ruleExpCriteria = new Criteria(new Column("Expressions", 2), alarmProfileName+"_("+j+")", 0);
            exprRow = boolExpDO.getRow("Expressions", ruleExpCriteria);
            Long ruleExpressionID = (Long) exprRow.get(1);
            // The same alarmProHashMap is passed for every rule, so every "rule_j" entry points to
            // one shared map. The keys stay apart only because each carries the rule index suffix.
            rulesHash.put("rule_"+j,getMOSTrendVars(alarmProHashMap,boolExpDO,j,ruleExpressionID,operatorVal));
            j++;
            noOfRulesItr.next();
        }
        // This count equals the number of Rules_To_Statements rows, because every iteration adds a
        // distinct "rule_j" key.
        int numberOfRules = rulesHash.size();
        for(int k=0; k<numberOfRules; k++){
            HashMap tempHash = (HashMap) rulesHash.get("rule_"+k);
            // A "thresConstBetMOSVal_k" key exists only when rule k was read as a between
            // comparison.
            if(tempHash.containsKey("thresConstBetMOSVal_"+k)){
                    mosValMap.put("mos_zero_"+k, tempHash.get("thresConstVal_"+k));
                    mosValMap.put("mos_one_"+k, tempHash.get("thresConstBetMOSVal_"+k));
            }else{
                    mosValMap.put("mos_zero_"+k, "0");
                    mosValMap.put("mos_one_"+k, tempHash.get("thresConstVal_"+k));
            }
        }
        return mosValMap;
    }

    /**
     * The first composed row's column 2 points either to a second composed expression (a between
     * range) or directly to a decimal comparison. Its column 4 points to the Bool_Num_Comp_Const
     * row whose column 4 holds the occurrence value.
     */
    public static HashMap getMOSTrendVars(HashMap alarmProHashMap, DataObject boolExpDO, int i, Long ruleExpressionID, Integer operatorVal) throws Exception{
        Object thresConstVals = null;
        Object thresConstTwoVals = null;
        Object thresOccurance = null;
        // A ruleExpressionID with no composed row makes the next line throw.
        Row boolComposedFirstRow = getBoolComposedRow(ruleExpressionID,boolExpDO);
        Row boolComposedSecRow = getBoolComposedRow(boolComposedFirstRow.get(2),boolExpDO);
        if(boolComposedSecRow == null){
                Column boolDecimalCol = new Column("Bool_Num_Comp_Decimal",1);
                Criteria boolDecimalCri = new Criteria(boolDecimalCol, boolComposedFirstRow.get(2), 0);
                Row boolDecimalRow = boolExpDO.getRow("Bool_Num_Comp_Decimal", boolDecimalCri);
                thresConstVals = (Object)boolDecimalRow.get(4);
                // Assigning the parameter changes only this local copy. The caller sees the
                // operator only through the "operatorVal" map entry.
                operatorVal = (Integer)boolDecimalRow.get(3);
                alarmProHashMap.put("thresOperatorOption_" + i, String.valueOf(operatorVal));
                alarmProHashMap.put("thresConstVal_" + i, thresConstVals);
                alarmProHashMap.put("thresOperatorOptionStr_" + i,bnd.getString("voip.server.util.AlarmProfileUtil.LessThan_html"));
                Column boolNumCompConstCol = new Column("Bool_Num_Comp_Const",1);
                Criteria boolNumCompConstCri = new Criteria(boolNumCompConstCol, boolComposedFirstRow.get(4), 0);
                Row boolNumRow = boolExpDO.getRow("Bool_Num_Comp_Const", boolNumCompConstCri);
                thresOccurance = (Object)boolNumRow.get(4);
                alarmProHashMap.put("thresConstTwoVal_" + i, thresOccurance);
        }else{
                Column boolDecimalCol = new Column("Bool_Num_Comp_Decimal",1);
                Criteria boolDecimalCri = new Criteria(boolDecimalCol, boolComposedSecRow.get(2), 0);
                Row boolDecimalRow = boolExpDO.getRow("Bool_Num_Comp_Decimal", boolDecimalCri);
                thresConstVals = (Object)boolDecimalRow.get(4);
                operatorVal = (Integer)boolDecimalRow.get(3);
                Column boolNumCompConstCol = new Column("Bool_Num_Comp_Const",1);
                Criteria boolNumCompConstCri = new Criteria(boolNumCompConstCol, boolComposedFirstRow.get(4), 0);
                Row boolNumRow = boolExpDO.getRow("Bool_Num_Comp_Const", boolNumCompConstCri);
                thresOccurance = (Object)boolNumRow.get(4);
                alarmProHashMap.put("thresConstTwoVal_" + i, thresOccurance);
                alarmProHashMap.put("thresOperatorOption_" + i,"between");
                alarmProHashMap.put("thresConstVal_" + i, thresConstVals);
                alarmProHashMap.put("thresOperatorOptionStr_" + i,bnd.getString("voip.server.util.AlarmProfileUtil.between"));
                // In the between case, the second composed row's column 2 and column 4 reference
                // the lower and upper decimal bounds.
                Criteria boolDecimalCriTwo = new Criteria(boolDecimalCol, boolComposedSecRow.get(4), 0);
                Row boolDecimalRowTwo = boolExpDO.getRow("Bool_Num_Comp_Decimal", boolDecimalCriTwo);
                thresConstTwoVals = (Object)boolDecimalRowTwo.get(4);
                alarmProHashMap.put("thresConstBetMOSVal_" + i, thresConstTwoVals);
        }
        // This key has no rule suffix, so in a shared map the last rule processed overwrites it.
        alarmProHashMap.put("operatorVal",operatorVal);
        return alarmProHashMap;
    }
	
	/**
	 * Looks only in the DataObject passed in, not in persistence. True when it holds an expression
	 * with this exact name.
	 */
	public static boolean isSchedulerBasedProfile(DataObject strExpDO, String filterTypeExpName) throws Exception {
   		Column expColumn = new Column("Expressions", 2);
		Criteria expCriteria = new Criteria(expColumn, filterTypeExpName, 0);
		Row strExpRow = strExpDO.getRow("Expressions", expCriteria);
		if(strExpRow != null) {
			return true;
		}
		return false;
	}
	
	public static Row getBoolComposedRow(Object exprID, DataObject boolExpDO) throws Exception {
		Column boolCompsedCol = new Column("Bool_Composed_Expr",1);
        Criteria boolcri = new Criteria(boolCompsedCol, exprID, 0);
        return boolExpDO.getRow("Bool_Composed_Expr", boolcri);
	}
	
	/**
	 * Keys not listed, such as "ALOC", "ASR", "Jitter" and "MOS", are returned unchanged because
	 * they already match their labels. "Call Volume " keeps its trailing space so it matches
	 * getAllProfileBasedOn. A null argument throws NullPointerException.
	 */
	public static String getProfileBasedOnStr(String profileBasedOn) {
		if(profileBasedOn.equals("IncompleteCalls")) { profileBasedOn = "Incomplete Calls"; }
		else if(profileBasedOn.equals("AverageAnswerDelay")) { profileBasedOn = "Average Answer Delay"; }
		else if(profileBasedOn.equals("BandwidthUtilization")) { profileBasedOn = "Voice Bandwidth Utilization"; }
		else if(profileBasedOn.equals("CallSetUpTime")) { profileBasedOn = "Call SetUp Time"; }
		else if(profileBasedOn.equals("SIPErrorCodes")) { profileBasedOn = "SIP Error Codes"; }
		else if(profileBasedOn.equals("PacketLoss")) { profileBasedOn = "Packet Loss"; }
		else if(profileBasedOn.equals("CallVolume")) { profileBasedOn = "Call Volume "; }
		else if(profileBasedOn.equals("DisconnectTime")) { profileBasedOn = "Disconnect Time"; }
		else if(profileBasedOn.equals("TalkTime")) { profileBasedOn = "Talk Time"; }
		else if(profileBasedOn.equals("RFactor")) { profileBasedOn = "R Factor"; }
		else if(profileBasedOn.equals("MOSTrend")) { profileBasedOn = "MOS Trend"; }
		else if(profileBasedOn.equals("ConcurrentCalls")) { profileBasedOn = "Concurrent Calls"; }
		return profileBasedOn;
	}
    /**
     * "TalkTime" maps to CALL_VOLUME_MINUTES_I18N. Keys not listed are returned unchanged.
     */
    public static String getProfileBasedOnStrI18N(String profileBasedOn) {
		if(profileBasedOn.equals("IncompleteCalls")) { profileBasedOn = INCOMPLETE_CALLS_I18N; }
		else if(profileBasedOn.equals("ALOC")) { profileBasedOn = ALOC_I18N; }
		else if(profileBasedOn.equals("ASR")) { profileBasedOn = ASR_I18N; }
		else if(profileBasedOn.equals("AverageAnswerDelay")) { profileBasedOn = AVG_ANS_DELAY_I18N; }
		else if(profileBasedOn.equals("BandwidthUtilization")) { profileBasedOn = BANDWIDTH_UTILIZATION_I18N; }
		else if(profileBasedOn.equals("CallSetUpTime")) { profileBasedOn = CALL_SETUP_TIME_I18N; }
		else if(profileBasedOn.equals("SIPErrorCodes")) { profileBasedOn = SIP_ERROR_CODES_I18N; }
		else if(profileBasedOn.equals("Jitter")) { profileBasedOn = JITTER_I18N; }
		else if(profileBasedOn.equals("PacketLoss")) { profileBasedOn = PACKET_LOSS_I18N; }
		else if(profileBasedOn.equals("MOS")) { profileBasedOn = MOS_I18N; }
		else if(profileBasedOn.equals("CallVolume")) { profileBasedOn = CALL_VOLUME_I18N; }
		else if(profileBasedOn.equals("DisconnectTime")) { profileBasedOn = DISCONNECT_TIME_I18N; }
		else if(profileBasedOn.equals("TalkTime")) { profileBasedOn = CALL_VOLUME_MINUTES_I18N; }
		else if(profileBasedOn.equals("RFactor")) { profileBasedOn = RFACTOR_I18N; }
		else if(profileBasedOn.equals("MOSTrend")) { profileBasedOn = MOS_TREND_I18N; }
		else if(profileBasedOn.equals("ConcurrentCalls")) { profileBasedOn = CONCURRENT_CALLS_I18N; }
		return profileBasedOn;
	}
	
	/**
	 * When isDeleteOpr is true, returns the stored key as it is, without mapping it to a label. A
	 * profile name with no AlarmProfile row throws on getRow.
	 */
	public static String getProfileBasedOn(String alarmProfileName, boolean isDeleteOpr) throws Exception {
		Column alarmProfCol = new Column("AlarmProfile", "PROFILENAME");
		Criteria alarmProfCri = new Criteria(alarmProfCol, alarmProfileName, 0);
		String profileBasedOn = (String) VoIPCommonUtil.CACHEDPERSISTENCE.get("AlarmProfile", alarmProfCri).getRow("AlarmProfile").get("PROFILEBASEDON");
		if(isDeleteOpr) {
			return profileBasedOn;
		}
		profileBasedOn = getProfileBasedOnStr(profileBasedOn);
		return profileBasedOn;
	}
    public static String getProfileBasedOn(String alarmProfileName, boolean isDeleteOpr,boolean isi18N) throws Exception {
		Column alarmProfCol = new Column("AlarmProfile", "PROFILENAME");
		Criteria alarmProfCri = new Criteria(alarmProfCol, alarmProfileName, 0);
		String profileBasedOn = (String) VoIPCommonUtil.CACHEDPERSISTENCE.get("AlarmProfile", alarmProfCri).getRow("AlarmProfile").get("PROFILEBASEDON");
		if(isDeleteOpr) {
			return profileBasedOn;
		}
		profileBasedOn = getProfileBasedOnStrI18N(profileBasedOn);
		return profileBasedOn;
	}

	/**
	 * Counts the Rules_To_Statements rows in the profile's workflow template. This is the same
	 * number of rules that getMOSTrendUpdateTemplateVars iterates over.
	 */
	public static int getCountOfThresDefInProfile(String alarmProfileName) throws Exception {
		final WorkFlowStructureImpl wfStrImpl = new WorkFlowStructureImpl();
        final long wfTemplateID = PersistenceUtil.getIDByNameForWFTemplate(alarmProfileName);
    	wfStrImpl.setWorkFlowTemplateID(wfTemplateID);
        wfStrImpl.initWFFromDB();
        DataObject rulesDO = wfStrImpl.getRuleObject();
		int noOfThresoldDef = 0;
		noOfThresoldDef = rulesDO.size("Rules_To_Statements");
		return noOfThresoldDef;
	}
	
	/**
	 * Two-step lookup: the expression name gives the id in column 1, and that id selects the
	 * Str_Const_Opr_Expr row. An unknown name throws on the first get.
	 */
	public static Row getStrExpRow(String expName, DataObject stringExpDO) throws Exception{
		Column expColumn = new Column("Expressions", 2);
		Criteria expCriteria = new Criteria(expColumn, expName, 0);
		Long reqExpID = (Long) stringExpDO.getRow("Expressions", expCriteria).get(1);

		Column reqStrColumn = new Column("Str_Const_Opr_Expr", 1);
		Criteria reqStrCri = new Criteria(reqStrColumn, reqExpID, 0);
		return stringExpDO.getRow("Str_Const_Opr_Expr", reqStrCri);	
	}
	
	/**
	 * Same two-step lookup as getStrExpRow, but against Int_Const_Opr_Expr.
	 */
	public static Row getIntExpRow(String expName, DataObject numericExpDO) throws Exception{
		Column expColumn = new Column("Expressions", 2);
		Criteria expCriteria = new Criteria(expColumn, expName, 0);
		Long reqExpID = (Long) numericExpDO.getRow("Expressions", expCriteria).get(1);

		Column reqIntColumn = new Column("Int_Const_Opr_Expr", 1);
		Criteria reqIntCri = new Criteria(reqIntColumn, reqExpID, 0);
		return numericExpDO.getRow("Int_Const_Opr_Expr", reqIntCri);
	}
	
	/**
	 * Divides by 1024 once to get Kbps, then again for each further step while the value is
	 * strictly above 1024. The divisions are integer, so fractions are dropped. Example: 3145728
	 * becomes 3072 Kbps, then 3 Mbps. An input of 1048576 gives exactly 1024, which is not above
	 * 1024, so it stays "1024 Kbps".
	 */
	public static HashMap getBandWidthVal(long thresVal) {
		HashMap bwHash = new HashMap();
		String bwUnit = "Kbps";
        String bwUniti18Nstr = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.Kbps");
		thresVal = thresVal / 1024;
		if(thresVal > 1024) {
			thresVal = thresVal / 1024;
			bwUnit = "Mbps";
            bwUniti18Nstr = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.Mbps");
			if(thresVal > 1024) {
				thresVal = thresVal / 1024;
				bwUnit = "Gbps";
                bwUniti18Nstr = bnd.getString("voip.alarm.jsp.AlarmProfileHandler.Gbps");
			}
		}
		bwHash.put("thresVal", new Long(thresVal));
		bwHash.put("bwUnit", bwUnit);
		bwHash.put("bwUnitStr", bwUniti18Nstr);
		return bwHash;
	} 
	
	/**
	 * Reads SeverityInfo through the cached persistence, filtering column 2 against "Clear" and
	 * sorting on column 1 with ascending set to false.
	 */
	public static DataObject getSeverity() throws Exception {
		DataObject severityInfoDO = null;
		
        ReadOnlyPersistence persistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		Column columnSevMes = new Column("SeverityInfo",2);
        Column allColumn = new Column("SeverityInfo","*");
        Column columnSevVal = new Column("SeverityInfo",1);
        Criteria criteria = new Criteria(columnSevMes,"Clear",1);
        Table sevTable = new Table("SeverityInfo");
        SelectQuery selectQuery = new SelectQueryImpl(sevTable);
        SortColumn sortColumn=new SortColumn(columnSevVal,false);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(allColumn);
        selectQuery.setCriteria(criteria);
        severityInfoDO = persistence.get(selectQuery);
		return severityInfoDO; 
	}
	
	public static String getSeverityMsg(int severityID) throws Exception {
		DataObject severityDO = null;
		severityDO = getSeverity();
        // The condition row matches on column 1 (the severity id), and the value returned is
        // column 2.
        Row conditionRow = new Row("SeverityInfo");
        conditionRow.set(1, severityID);
        return (String)severityDO.getValue("SeverityInfo", 2, conditionRow);
	}
	
    /**
     * "SNIFFER" mode returns 16 types; any other mode returns 11. Keep the order matching
     * getAllProfileBasedOn so positions in the two lists line up.
     */
    public static String[] getAllProfileBasedOnI18N(String opMode) {
        if (opMode.equals("SNIFFER")) {
            String[] profileBasedOn = {INCOMPLETE_CALLS_I18N, ALOC_I18N, ASR_I18N, AVG_ANS_DELAY_I18N,
                    CALL_SETUP_TIME_I18N, BANDWIDTH_UTILIZATION_I18N, SIP_ERROR_CODES_I18N,
                    JITTER_I18N, PACKET_LOSS_I18N, MOS_I18N, MOS_TREND_I18N, RFACTOR_I18N,
                    CALL_VOLUME_I18N, DISCONNECT_TIME_I18N, CALL_VOLUME_MINUTES_I18N, CONCURRENT_CALLS_I18N};
            return profileBasedOn;
        } else {
            String[] profileBasedOn = {ALOC_I18N, ASR_I18N, AVG_ANS_DELAY_I18N, JITTER_I18N,
                    PACKET_LOSS_I18N, MOS_I18N, MOS_TREND_I18N, RFACTOR_I18N,
                    CALL_VOLUME_I18N, DISCONNECT_TIME_I18N, CALL_VOLUME_MINUTES_I18N};
            return profileBasedOn;
        }

    }
	
	/**
	 * Display labels in the same order as getAllProfileBasedOnI18N. "Call Volume " keeps the
	 * trailing space that getProfileBasedOnStr produces.
	 */
	public static String[] getAllProfileBasedOn(String opMode) {
		if (opMode.equals("SNIFFER")) {
			String[] profileBasedOn = {"Incomplete Calls", "ALOC", "ASR", "Average Answer Delay",
					"Call SetUp Time", "Voice Bandwidth Utilization", "SIP Error Codes",
					"Jitter", "Packet Loss", "MOS", "MOS Trend", "R Factor", "Call Volume ", "Disconnect Time", "Talk Time",
                    "Concurrent Calls"};
			return profileBasedOn;
		} else {
			String[] profileBasedOn = {"ALOC", "ASR", "Average Answer Delay", "Jitter",
										"Packet Loss", "MOS", "MOS Trend", "R Factor", "Call Volume ", "Disconnect Time", "Talk Time"};
			return profileBasedOn;
		}
	}

    /**
     * Looks up Templates by name in column 2 and returns the id in column 1. An unknown name
     * throws on getRow.
     */
    public static Long getProfileID(String profileName) throws Exception{
      ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
      Column templatesColumn=new Column("Templates",2);
      Criteria tempCriteria=new Criteria(templatesColumn,profileName,0);
      Long profileID = (Long)readOnlyPersistence.get("Templates", tempCriteria).getRow("Templates").get(1);
      return profileID;
    }

}
