/*
 * Builds the SQL for table views of calls, registrations, endpoints and reports on top of the
 * framework's SQL-backed view controller. It chooses which SQL template or custom view to run. It
 * fills each template variable with a condition, table name or subquery taken from request
 * parameters. It adjusts paging, counting and sorting to match. getSQLString can first create a
 * temporary table and record its name in view state as TEMPTABLENAME; later variable lookups read
 * that name, and updateViewModel drops the table once the superclass has built the model. Several
 * variable handlers write a "limitval" state flag, and getLimit returns an empty clause when the
 * "limitval" value it looks up is "true". The subQueryCheck field links getVariableValue to
 * getNavigation: after a subquery is built, the next navigation call without an explicit limit
 * returns null once.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.sql.SQLQueryAPI;
import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.components.table.web.TableDatasetModel;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.util.SelectQueryStringUtil;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.util.AlarmProfileUtil;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.ReportsUtil;
import com.adventnet.voip.server.util.ResourceGroupUtil;
import com.adventnet.voip.server.util.StatMaintainer;
import com.adventnet.voip.server.util.VoIPCommonQueryUtil;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPQueryUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An instance holds one mutable field, so getVariableValue and getNavigation on the same instance
 * share subquery state; getCRMultiDayCountQuery creates a separate instance for each day it
 * renders.
 */
public class SQLViewController extends SqlViewController {

    static final Logger OUT =  Logger.getLogger(SQLViewController.class.getName());

    /**
     * Always-true predicate that getCallQualityQuery returns when no quality label applies; the
     * CallListSubQuery branch compares against this exact text to drop the quality filter, so
     * editing it changes both places.
     */
    public static final String DEFAULT_CONDITION_RETURN = "(1 = 1)";
    /**
     * Set to true in the RegistrationSubQuery and CallListSubQuery branches; getNavigation clears
     * it, and when no limit is given that call returns null instead of the superclass range.
     */
    boolean subQueryCheck = false;

    /**
     * Keeps a column reference only when every character is a letter, digit, underscore, dot or
     * backtick, and returns null otherwise; for example "p.IPADDRESS" comes back unchanged, while
     * "IPADDRESS DESC" gives null because of the space, and a null argument also gives null.
     */
    private static String safeColumn(String column) {
        return (column != null && column.matches("[A-Za-z0-9_.`]+")) ? column : null; //No I18N
    }

    public SQLViewController() {
        OUT.log(Level.FINER,"SQLViewController invoked!");
    }

    /**
     * @see com.adventnet.client.components.table.web.SqlViewController#updateViewModel(com.adventnet.client.view.web.ViewContext)
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        // A TableViewModel stored as a request attribute under the view's unique id plus "_TVM" is
        // reused as is, so neither the superclass build nor the temporary-table drop runs for that
        // view on this path.
        HttpServletRequest request = viewCtx.getRequest();
        String uniqueId = viewCtx.getUniqueId();
        if(request.getAttribute(uniqueId+"_TVM") != null) {
            TableViewModel viewModel = (TableViewModel)request.getAttribute(uniqueId+"_TVM");
            viewCtx.setViewModel(viewModel);
        }
        else {  
            // The temporary table named in view state is dropped only after the superclass has
            // built the model, because the generated SQL can read it through GETENDPOINTTEMPTABLE
            // and the multi-day variables; dropping it first would leave the query pointing at a
            // missing table.
            super.updateViewModel(viewCtx);
            String tempTableName = (String)viewCtx.getStateParameter("TEMPTABLENAME"); //No I18N
            if(tempTableName != null) {
		VoIPQueryUtil.dropTempTable(tempTableName);
            }
        }
    }

    /**
     * @see com.adventnet.client.components.table.web.SqlViewController#updateNavigationState(com.adventnet.client.components.table.web.TableDatasetModel, com.adventnet.client.view.web.ViewContext)
     */
    @Override
    public void updateNavigationState(TableDatasetModel tdm, ViewContext viewCtx) throws Exception 
    {
        // This calls the override below, so an export request or a "limit" parameter produces a
        // Range starting at 1 instead of the framework's stored paging.
        Range r = this.getNavigation(viewCtx); //Navigation State

        if(r != null)
        {   		
            tdm.setStartIndex(r.getStartIndex());
            tdm.setPageLength(r.getNumberOfObjects());

            //To display the total records count correctly in the view page for Export scenario
            HttpServletRequest request = viewCtx.getRequest();
            String exportFileName = VoIPUtil.getParameter(viewCtx, request, "fileName"); //No I18N
            String exportType = VoIPUtil.getParameter(viewCtx, request, "expType"); //No I18N
            // During an export, the total and the page length are clamped to each other. With
            // 25000 records and a range of 10000 objects, the total becomes 10000. With 800
            // records, the page length becomes 800, so one page holds every record.
            if(exportFileName != null || exportType != null ) {
		if (tdm.getTotalRecordsCount() > r.getNumberOfObjects()) { 
		    tdm.setTotalRecordsCount(r.getNumberOfObjects());
		} else {
		    tdm.setPageLength(tdm.getTotalRecordsCount());
		}
            }
        }
        // The superclass still runs and sees the start, length and total adjusted above.
        super.updateNavigationState(tdm, viewCtx);
    }

    /**
     * The SQL source is chosen in a fixed order. A prerender request may first build a temporary
     * table. Canned reports, summary-based custom reports and the multi-day call list then each
     * take SQL from a specific custom view through SQLQueryAPI. Any other view falls back to the
     * superclass.
     */
    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        String predefinedreports = VoIPUtil.getParameter(viewCtx, request, "predefinedreports"); //No I18N
        String summaryBasedCusReports = VoIPUtil.getParameter(viewCtx, request, "summaryBasedCusReports"); //No I18N
        // A flag that is missing or not "true" counts as false; Boolean.parseBoolean ignores case,
        // so "TRUE" also turns the mode on.
        boolean isCannedReports = ((predefinedreports != null)?Boolean.parseBoolean(predefinedreports):false);
        boolean isSummaryBasedCusReports = ((summaryBasedCusReports != null) ? Boolean.parseBoolean(summaryBasedCusReports):false);
        String prerender = VoIPUtil.getParameter(viewCtx, request, "prerender");
        boolean toPreRender = ((prerender != null )?Boolean.parseBoolean(prerender):false);
        if(toPreRender) {
            String createEPTable = VoIPUtil.getParameter(viewCtx,request,"createEPTempTable"); //No I18N
            boolean isCreateEPTable = ((createEPTable != null)?Boolean.parseBoolean(createEPTable):false);
            // sorting[1] is handed to the temp-table builders. The limit comes straight from
            // super.getLimit, which skips this class's own getLimit and its "limitval" check, but
            // it uses this class's getNavigation range.
            String[] sorting = VoIPQueryUtil.getSorting(viewCtx);
            String limit = super.getLimit(viewCtx,getNavigation(viewCtx));
            String createTempTable = VoIPUtil.getParameter(viewCtx,request,"createTempTable"); //No I18N
            String searchCriteria = getSearchCriteria(viewCtx);
            // When both flags are set, the endpoint table is created and the registration summary
            // table is not.
            if(isCreateEPTable) {        
                String columnToQuery = VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE");
                String resGrpCriStr = null;
                resGrpCriStr = getResourceGroupCriteria(viewCtx, request);
                String ispreLimitSet = VoIPUtil.getParameter(viewCtx,request,"isPreLimitSet"); //No I18N
                // Unlike the other flags, a missing isPreLimitSet defaults to true, and this
                // stores limitval "true" in view state.
                boolean isPreLimitSet = ((ispreLimitSet != null)?Boolean.parseBoolean(ispreLimitSet):true);
		String tempTableName = VoIPQueryUtil.createEPTempTable(columnToQuery,limit,sorting[1],resGrpCriStr,searchCriteria);
		// The name stored here is later read by GETENDPOINTTEMPTABLE, ENDPOINTSTATSUMMARY,
		// ENDPOINTSCUSTOMMULTIDAYQUERY and the registration and report multi-day variables, and
		// updateViewModel drops the table under this name.
		viewCtx.setStateParameter("TEMPTABLENAME",tempTableName); //No I18N
	    	if(isPreLimitSet) {
                    viewCtx.setStateParameter("limitval","true"); //No I18N
	    	} else {
                    viewCtx.setStateParameter("limitval","false"); //No I18N
	    	}
		viewCtx.setStateParameter("prerender",prerender); //No I18N
		viewCtx.setStateParameter("createEPTempTable",createEPTable); //No I18N
            } else if(createTempTable != null && createTempTable.equalsIgnoreCase("regtable")) { //No I18N
		String tempTableName = VoIPQueryUtil.createRegSummaryTempTable(limit,sorting[1],searchCriteria);
		viewCtx.setStateParameter("TEMPTABLENAME",tempTableName); //No I18N
            }
        }
        if(isCannedReports) {
            // For canned reports the start and end time come from the shared "Reports" view
            // context, not from this view's own context.
            ViewContext reportView = ViewContext.getViewContext("Reports", "Reports", request); //No I18N
            String sTime = VoIPUtil.getParameter(reportView,request,"starttime"); //No I18N
            String eTime = VoIPUtil.getParameter(reportView,request,"endtime"); //No I18N
            long starttime = VoIPUtil.getparsedLong(sTime);
            long endtime = VoIPUtil.getparsedLong(eTime);
            String reportType = VoIPUtil.getParameter(viewCtx, request,"temptablecol"); //No I18N
            String columnToUse = VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE"); //No I18N
            String tempTableName = VoIPQueryUtil.createCannedReportTempTable(starttime,endtime,reportType,columnToUse);
            viewCtx.setStateParameter("TEMPTABLENAME",tempTableName);  //No I18N
            String _D_RP = (String)viewCtx.getStateParameter("_D_RP"); //NO I18N
            // _D_RP is recomputed from the parsed start and end and written back, so the view
            // state reflects the custom range being reported.
            _D_RP = VoIPUtil.getCustomTimes(starttime, endtime, _D_RP);
            viewCtx.setStateParameter("_D_RP", _D_RP); //NO I18N
            Object cvId = VoIPQueryUtil.getEndPointCV(starttime,endtime,columnToUse);   
            // The returned SQL comes from the custom view picked for this time range and column,
            // not from this view's own configuration; this controller is passed along with the
            // context.
            return SQLQueryAPI.getSQLString(cvId ,this,viewCtx);
        } else if(isSummaryBasedCusReports) { //No I18N
            String sTime = VoIPUtil.getParameter(viewCtx,request,"starttime"); //No I18N
            String eTime = VoIPUtil.getParameter(viewCtx, request, "endtime"); //No I18N
            long starttime = VoIPUtil.getparsedLong(sTime);
            long endtime = VoIPUtil.getparsedLong(eTime);
            // A range inside one day uses the hourly summary view and sets DayOrHour to "hour".
            // Any longer range uses the multi-day call summary view with "day".
            if(VoIPCommonQueryUtil.isSingleDayDuration(starttime,endtime)) {
                Object cvId = VoIPQueryUtil.getEndPointCVId("HourlySummaryReport"); //No I18N
                viewCtx.setStateParameter("DayOrHour","hour"); //No I18N
                return SQLQueryAPI.getSQLString(cvId ,this,viewCtx);
            } else {
                Object cvId = VoIPQueryUtil.getEndPointCVId("MultiDayCallSummary"); //No I18N
                viewCtx.setStateParameter("DayOrHour","day"); //No I18N
                return SQLQueryAPI.getSQLString(cvId ,this,viewCtx);
            }
        }
	String prerenderReportName = VoIPUtil.getParameter(viewCtx,request, "prerenderReportName");
	// The multi-day call list is matched on prerenderReportName ignoring case, and its custom view
	// is chosen from the start and end time.
	if(prerenderReportName != null && prerenderReportName.equalsIgnoreCase("multidayCallList")) {
            String sTime = VoIPUtil.getParameter(viewCtx, request, "starttime");
            String eTime = VoIPUtil.getParameter(viewCtx, request, "endtime");
            long starttime = VoIPUtil.getparsedLong(sTime);
            long endtime = VoIPUtil.getparsedLong(eTime);
            Object cvId = VoIPQueryUtil.getMultiDayCallListCVId(starttime, endtime);
            return SQLQueryAPI.getSQLString(cvId, this, viewCtx);
        }
        // Only reached when no special report mode applies.
        return super.getSQLString(viewCtx);
    }

    /**
     * Resolves one template variable to SQL text. A name of the form "type;column" is dispatched
     * on the part before the first semicolon, and the rest serves as column, alias or table name.
     * Other names are matched whole, ignoring case, and anything unmatched goes to the superclass.
     * Many branches also write request values into view state, so later reads of that state see
     * them.
     */
    @Override
    public String getVariableValue(ViewContext viewCtx,String variableName) {
        HttpServletRequest request = viewCtx.getRequest();
        // Start and end times are parsed once here and shared by most branches; branches that need
        // the First, Second, Third or union bounds read those separately.
        String sTime = VoIPUtil.getParameter(viewCtx,request,"starttime"); //NO I18N
        String eTime = VoIPUtil.getParameter(viewCtx, request, "endtime"); //NO I18N
        long starttime = VoIPUtil.getparsedLong(sTime);
        long endtime = VoIPUtil.getparsedLong(eTime);
        String searchColumns = (String)viewCtx.getStateParameter("SEARCH_COLUMN"); //NO I18N
        String searchValues = (String)viewCtx.getStateParameter("SEARCH_VALUE"); //NO I18N
        // period stays null and is passed as is to every VoIPUtil.getCondition call in this
        // method.
        String period = null;
        // The view name is taken from the context's toString and compared with
        // "AlarmTotalCallsView" in the Period, ALARMPERIOD and CallListSubQuery branches.
        String viewName = viewCtx.toString(); //NO I18N
        String groupName = VoIPUtil.getParameter(viewCtx,request,"groupName"); //NO I18N
        String reportName = VoIPUtil.getParameter(viewCtx,request, "reportProfileName"); //No I18N
        String livePeriodCondition = VoIPUtil.getParameter(viewCtx,request,"includecurrentcalls"); //No I18N

        OUT.log(Level.FINE, "Incoming variable {0}", variableName);
        OUT.log(Level.FINE, "Values for starttime: {0} endtime: {1} ", new Object[]{starttime, endtime});
        // index > 0 requires at least one character before the semicolon. "Period;cd.CALLINITTIME"
        // gives type "Period" and column "cd.CALLINITTIME", while ";x" skips this block and is
        // checked against the whole-name cases below.
        int index = variableName.indexOf(";"); //No I18N
        if(index > 0) {
            String toReturn = null;
            String type = variableName.substring(0,index);
            String columnName = variableName.substring(index+1);
            OUT.log(Level.FINER, "Type of dynamic variable {0} column {1}", new Object[]{type, columnName});
            // For the alarm view the period is always true, because the ALARMPERIOD variable
            // carries the time restriction there. With includecurrentcalls "true", the live
            // condition ignores the column. Otherwise a normal range condition is built on the
            // column.
            if(type.equalsIgnoreCase("Period")) { //No I18N
                if(viewName.equals("AlarmTotalCallsView")){ //No I18N
                    toReturn = " 1 = 1 ";
                } else if(livePeriodCondition != null && livePeriodCondition.equalsIgnoreCase("true")) { //No I18N
		    String timeCondition = VoIPUtil.getLiveTimeCondition(starttime, endtime);
		    toReturn = timeCondition;
		} else {
                    String timeCondition = VoIPUtil.getCondition(columnName, starttime, endtime, period);
                    toReturn = timeCondition;
                }
            } else if(type.equalsIgnoreCase("ALARMPERIOD")) { //No I18N
                if(viewName.equals("AlarmTotalCallsView")){ //No I18N
                    String toRet = null;
                    String profileName = VoIPUtil.getParameter(viewCtx,request,"profileName"); //NO I18N
                    String profileBasedOn = VoIPUtil.getParameter(viewCtx,request,"profileBasedOn"); //NO I18N
                    if ( profileName != null && profileBasedOn.equals("Incomplete Calls")) { //NO I18N
                        viewCtx.setStateParameter("profileName", profileName); //NO I18N
                        viewCtx.setStateParameter("profileBasedOn", profileBasedOn); //NO I18N
                        toRet = "  ( cd.CALLINITTIME between "+starttime+" and "+endtime+" ) "; //NO I18N
                    }
                    else {
                        toRet = " ( ( cd.CALLSTARTTIME < "+endtime+" AND cd.CALLENDTIME > "+starttime+" ) OR ( cd.CALLINITTIME between "+starttime+" and "+endtime+" ) )";  //No I18N
                    }
                    toReturn = toRet;
                } else {
                    toReturn = " 1 = 1";
                }
            } else if(type.equalsIgnoreCase("call")) { //No I18N
                // Only the exact text "Completed" is stored in state, while getCallStatusQuery
                // matches the label ignoring case.
                String status = VoIPUtil.getParameter(viewCtx,request,"callstatus"); //NO I18N
                if(status != null && status.equals("Completed")) { //NO I18N
                    viewCtx.setStateParameter("callstatus",status);      //NO I18N   
                }   
                toReturn = getCallStatusQuery(columnName, status);
            } else if(type.equalsIgnoreCase("CALLSIPERR")) {
                String profileName = VoIPUtil.getParameter(viewCtx,request,"profileName"); //NO I18N
                String profileBasedOn = VoIPUtil.getParameter(viewCtx,request,"profileBasedOn"); //NO I18N
                if ( profileName != null && profileBasedOn.equals("SIP Error Codes")) { //NO I18N
                    viewCtx.setStateParameter("profileName", profileName); //NO I18N
                    viewCtx.setStateParameter("profileBasedOn", profileBasedOn); //NO I18N
                    String sipCode = null;
                    try {
                        HashMap alarmProfileHash = AlarmProfileUtil.getAlarmProfileInfo(profileName);
                        String sipOperator = (String)alarmProfileHash.get("sipOperator");
                        String sipExcludes = "-1";
                        // An "equals" operator uses the single code text. A "like" operator uses
                        // the combined code and its exclusion list, which replaces the default
                        // "-1" exclusion. Any other operator leaves the code null, which
                        // getSIPCallStatusQuery turns into an always-true condition.
                        if(sipOperator.equals("equals")) {
                            sipCode = (String)alarmProfileHash.get("sipCodetxt");
                        } else if (sipOperator.equals("like")) {
                            sipCode = (String)alarmProfileHash.get("sipCodeComb");
                            sipExcludes = (String)alarmProfileHash.get("sipCodeExclude");
                        }
			toReturn = getSIPCallStatusQuery(columnName, sipCode, sipExcludes);
                    } catch(Exception e) {
                        System.err.println("Error occured while getting the SIP call status "+e);
                        toReturn = " (1 = 1) ";
                    }
                }  else {
                    toReturn = " (1 = 1) ";
                }
            } else if(type.equalsIgnoreCase("callquality")) { //No I18N
                String callquality = VoIPUtil.getParameter(viewCtx,request,"callquality"); //No I18N
                toReturn = getCallQualityQuery(columnName, callquality);
            } else if(type.equalsIgnoreCase("getParameter")) { //No I18N
                toReturn = VoIPUtil.getParameter(viewCtx,request,columnName);
                if(toReturn == null) {
                    toReturn = "";
                }
                toReturn = toReturn.replace("\\", "\\\\").replace("'", "''");
            } else if(type.equalsIgnoreCase("partext")) { //No I18N
                // The Sieve join is added only when the license type is set and is not
                // "unlimited"; otherwise toReturn stays null.
                String participantTableAlias = columnName;

                String allowedIPPhones = VoIPUtil.getLicenseType();
                if(allowedIPPhones != null && !"unlimited".equalsIgnoreCase(allowedIPPhones)){
                    toReturn = " INNER JOIN Sieve s ON s.URL = "+participantTableAlias+".PHONEID ";
                }
            } else if(type.equalsIgnoreCase("Registration")) { //No I18N
                String regStatus = VoIPUtil.getParameter(viewCtx,request,"regstatus"); //NO I18N
                viewCtx.setStateParameter("regstatus",regStatus); //NO I18N
                toReturn = getRegStatus(columnName,regStatus);
            } else if(type.equalsIgnoreCase("RegistrationSubQuery")) { //No I18N
                // The default is the registrations table chosen for the start time, aliased regs.
                // It is used as is when a search column is active or when the subquery builder
                // throws.
                String defaultReturn = VoIPCommonQueryUtil.getTableName("Registrations", starttime)+" regs ";  //No I18N
                String regSearchColumns = (String)viewCtx.getStateParameter("SEARCH_COLUMN"); //NO I18N
                // Start and end are written to state as strings so that other lookups on this
                // context see the same bounds.
                viewCtx.setStateParameter("starttime",String.valueOf(starttime)); //No I18N
                viewCtx.setStateParameter("endtime",String.valueOf(endtime)); //No I18N
                if(regSearchColumns == null) {
                    String timeCondition = VoIPUtil.getCondition("regs.REGTIME", starttime, endtime, period);
                    String phoneURL = getRegPhoneURLCondition(viewCtx, request, "regs.FROMURL");
                    String regStatus = VoIPUtil.getParameter(viewCtx, request,"regstatus"); //NO I18N
                    regStatus = getRegStatus("regs.STATUS",regStatus);
                    try {
                        Range r = getNavigation(viewCtx);
                        String limitVal = "";
                        if(r != null) {
                            // The offset is the start index minus one, so start 21 with 20 rows
                            // gives " LIMIT 20,20". A start of 0 is used unchanged, so the offset
                            // is never -1.
                            if(r.getStartIndex() == 0) {
                                limitVal = " LIMIT "+r.getStartIndex()+","+r.getNumberOfObjects(); //No I18N
                            } else {
                                limitVal = " LIMIT "+(r.getStartIndex()-1)+","+r.getNumberOfObjects(); //No I18N
                            }
                        }
                        toReturn = VoIPQueryUtil.getRegistrationSubQuery(viewCtx,limitVal,timeCondition,phoneURL,regStatus,starttime);
                        // Marks that a subquery with its own limit exists; getNavigation clears
                        // this flag and, when no limit parameter is present, returns null once.
                        subQueryCheck = true;
                    } catch(Exception e) {
                        e.printStackTrace();
                        toReturn = defaultReturn;
                    }
                    // limitval becomes "true" only when the builder returned something other than
                    // the default table text, which is also what the exception path leaves.
                    if(!toReturn.equals(defaultReturn)) {
                        viewCtx.setStateParameter("limitval","true"); //No I18N
                    } else {
                        viewCtx.setStateParameter("limitval","false"); //No I18N
                    }
                } else {
                    toReturn = defaultReturn;
                    viewCtx.setStateParameter("limitval","false");
                }
            } else if(type.equalsIgnoreCase("CallListSubQuery")) { //No I18N
                // The call-details table for the start time, aliased cd, is the fallback when a
                // search column is active or the subquery builder throws.
                String defaultReturn = VoIPCommonQueryUtil.getTableName("CallDetails", starttime)+" cd ";  //No I18N
                String callSearchColumns = (String)viewCtx.getStateParameter("SEARCH_COLUMN"); //NO I18N
                viewCtx.setStateParameter("starttime",String.valueOf(starttime)); //No I18N
                viewCtx.setStateParameter("endtime",String.valueOf(endtime)); //No I18N
                //Condition for Call Details
                if(callSearchColumns == null) {
                    String timeCondition = VoIPUtil.getCondition("cd.CALLINITTIME",starttime, endtime, period);
                    // When current calls are included, the live condition replaces the
                    // CALLINITTIME range built just above.
                    if(livePeriodCondition != null && livePeriodCondition.equalsIgnoreCase("true")) { //No I18N
			timeCondition = VoIPUtil.getLiveTimeCondition(starttime, endtime);
		    }
                    String status = VoIPUtil.getParameter(viewCtx,request,"callstatus"); //NO I18N
                    if(status != null && status.equals("Completed")) { //NO I18N
                        viewCtx.setStateParameter("callstatus",status); //NO I18N   
                    }   
                    String callStatus = getCallStatusQuery("pc.STATUS",status);
                    String quality = VoIPUtil.getParameter(viewCtx,request,"callquality"); //No I18N 
                    String callQuality = getCallQualityQuery("MOS",quality);
                    // The always-true default becomes null, so the subquery builder receives no
                    // quality filter instead of "(1 = 1)".
                    if(callQuality.equals(DEFAULT_CONDITION_RETURN)) {
                        callQuality = null;
                    }
                    try {
                        Range r = this.getNavigation(viewCtx);
                        String limitVal = "";
                        if(r != null) {
                            if(r.getStartIndex() == 0) { 
                                limitVal = " LIMIT "+r.getStartIndex()+","+r.getNumberOfObjects(); //No I18N
                            } else {
                                limitVal = " LIMIT "+(r.getStartIndex()-1)+","+r.getNumberOfObjects(); //No I18N
                            }
                        }
                        // The flag is set before the builder runs, so it stays set even if
                        // building the subquery throws.
                        subQueryCheck = true;
                        String timeConditionAlarm = null;
                        String statusConditionAlarm = null;
                        // Only the alarm view gets an extra time condition; for other views it
                        // stays null.
                        if(viewName.equals("AlarmTotalCallsView")) { //No I18N
                            timeConditionAlarm = getIncompleCallAlarmQuery(viewName, starttime, endtime, viewCtx, request );
                        }
                        String profileName = VoIPUtil.getParameter(viewCtx,request,"profileName"); //NO I18N
                        String profileBasedOn = VoIPUtil.getParameter(viewCtx,request,"profileBasedOn"); //NO I18N
                        // The SIP error condition is added only for a named profile based on "SIP
                        // Error Codes"; otherwise statusConditionAlarm stays null.
                        if ( profileName != null && profileBasedOn.equals("SIP Error Codes")) { //NO I18N
                            statusConditionAlarm = getSIPErrorAlarmQuery(viewName, columnName, starttime, endtime, viewCtx, request );
                        }
                        toReturn = VoIPQueryUtil.getCallListSubQuery(viewCtx,limitVal,timeCondition,starttime,callQuality,callStatus,timeConditionAlarm,statusConditionAlarm);
                    } catch(Exception e) {
                        e.printStackTrace();
                        toReturn = defaultReturn;
                    }
                    // Both limitval and sortinghandled follow the same rule: "true" only when a
                    // real subquery was built.
                    if(!toReturn.equals(defaultReturn)) {
                        viewCtx.setStateParameter("limitval","true"); //No I18N
                        viewCtx.setStateParameter("sortinghandled","true"); //No I18N
                    } else {
                        viewCtx.setStateParameter("limitval","false"); //No I18N
                        viewCtx.setStateParameter("sortinghandled","false"); //NO I18N
                    }
                } else {
                    toReturn = defaultReturn;
                    viewCtx.setStateParameter("limitval","false");
                    viewCtx.setStateParameter("sortinghandled","false"); //NO I18N
                }
            } else if(type.equalsIgnoreCase("PhoneURL")) { //No I18N
                // Builds an equality on the phoneurl parameter for the given column, or an
                // always-true condition when the parameter is absent.
                toReturn = getRegPhoneURLCondition(viewCtx, request, columnName);
            } else if(type.equalsIgnoreCase("COLUMNTOUSE")) { //No i18N
                // The alias from the variable name is joined to the validated COLUMNTOUSE
                // parameter; "p;" with IPADDRESS gives p.IPADDRESS, wrapped so that the numeric
                // address is shown through INET_NTOA and -1 is shown as 'UNKNOWN IP'.
                String columnToUse = safeColumn(VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE")); //NO I18N
                toReturn = columnName+"."+columnToUse; //No I18N
                if(columnToUse.equalsIgnoreCase("IPADDRESS")) {
                    toReturn = "(CASE WHEN "+toReturn+"!=-1 THEN INET_NTOA("+toReturn+") ELSE 'UNKNOWN IP' END)";
                }
            } else if(type.equalsIgnoreCase("COLUMNTOUSEMULTIDAYDISPLAY")) { //No I18N
                String columnToUse = safeColumn(VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE")); //NO I18N
                // Same as the branch above, except "TEMP" is added to the column, so alias t with
                // URL gives t.URLTEMP.
                toReturn = columnName+"."+columnToUse+"TEMP"; //No I18N
                if(columnToUse.equalsIgnoreCase("IPADDRESS")) {
                    toReturn = "(CASE WHEN "+toReturn+"!=-1 THEN INET_NTOA("+toReturn+") ELSE 'UNKNOWN IP' END)";
                }
            } else if((type.equalsIgnoreCase("RES_PERIOD_ONESIDE")) || (type.equalsIgnoreCase("RES_JOIN_PERIOD_ONESIDE")) || (type.equalsIgnoreCase("RES_PERIOD_TWOSIDE")) || (type.equalsIgnoreCase("RES_JOIN_PERIOD_TWOSIDE")) || (type.equalsIgnoreCase("RES_PERIOD")) || (type.equalsIgnoreCase("RES_JOIN_PERIOD"))) { //No I18N
                // Six variants: the ONESIDE types read the First bounds, the TWOSIDE types read
                // the Second bounds, and the plain types read starttime and endtime. The JOIN
                // types put " AND " before the condition. When a resource group is selected, every
                // variant returns "".
                toReturn = "";
                if(groupName == null) {
                    String startTimeParamName = "starttime"; //No I18N
                    String endTimeParamName = "endtime"; //No I18N
                    if((type.equalsIgnoreCase("RES_PERIOD_ONESIDE")) || (type.equalsIgnoreCase("RES_JOIN_PERIOD_ONESIDE"))) { //No I18N
                        startTimeParamName = "starttimeFirst"; //No I18N
                        endTimeParamName = "endtimeFirst"; //No I18N
                    } else if((type.equalsIgnoreCase("RES_PERIOD_TWOSIDE")) || (type.equalsIgnoreCase("RES_JOIN_PERIOD_TWOSIDE"))) { //No I18N
                        startTimeParamName = "starttimeSecond"; //No I18N
                        endTimeParamName = "endtimeSecond"; //No I18N
                    }
                    long starttimeFirst = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,startTimeParamName));
                    long endtimeFirst = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,endTimeParamName));
                    if((type.equalsIgnoreCase("RES_JOIN_PERIOD_ONESIDE")) || (type.equalsIgnoreCase("RES_JOIN_PERIOD_TWOSIDE")) || (type.equalsIgnoreCase("RES_JOIN_PERIOD"))) { //No I18N
                        toReturn = " AND ";
                    }
                    toReturn = toReturn + VoIPUtil.getCondition(columnName, starttimeFirst, endtimeFirst, period);
                }
                // Returns directly, so the FINE log at the end of the block is skipped for these
                // types.
                return toReturn;
            } else if((type.equalsIgnoreCase("PERIOD_ONESIDE")) || (type.equalsIgnoreCase("PERIOD_TWOSIDE"))) { //No I18N
                // PERIOD_ONESIDE reads the First bounds and PERIOD_TWOSIDE the Second bounds. The
                // condition is built whether or not a resource group is selected.
                String customStartTime = "starttimeFirst"; //No I18N
                String customEndTime = "endtimeFirst"; //No I18N
                if((type.equalsIgnoreCase("PERIOD_TWOSIDE"))) { //No I18N
                    customStartTime = "starttimeSecond"; //No I18N
                    customEndTime = "endtimeSecond"; //No I18N
                }
                long starttimeFirst = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,customStartTime));
                long endtimeFirst = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,customEndTime));
                toReturn = VoIPUtil.getCondition(columnName, starttimeFirst, endtimeFirst, period);
                return toReturn;
            } else if(type.equalsIgnoreCase("ISINITIATOR")) { //No I18N
                String isInitiator = VoIPUtil.getParameter(viewCtx,request,"ISINITIATOR"); //No I18N
                // A null value, or any value other than "true" or "false", keeps the always-true
                // condition; "true" with alias p gives p.ISINITIATOR=1.
                toReturn="1=1";
                if(isInitiator == null) {
                    toReturn = "1=1";
                } else if("true".equals(isInitiator)) {
                    toReturn = columnName+"."+"ISINITIATOR=1";
                } else if("false".equals(isInitiator)) {
                    toReturn = columnName+"."+"ISINITIATOR=0"; //No I18N
                }
            } else if(type.equalsIgnoreCase("GRAPHTIME")) { //No I18N
                try{
                    // If the date format lookup throws, the exception is logged and toReturn stays
                    // null.
                    String dateFormat = VoIPUtil.getDateFormat(request, viewCtx, columnName, starttime, endtime);
                    toReturn = dateFormat;
                }
                catch(Exception e) {
                    OUT.log(Level.INFO,"Exeption while getting dateFormat for the Concurrent calls graph",e); //NO I18N
                    e.printStackTrace();
                }
            } else if(type.equalsIgnoreCase("GETTABLE")) { //No I18N
                // The table is chosen by VoIPCommonQueryUtil from the base name in the column part
                // and the start time.
                toReturn = VoIPCommonQueryUtil.getTableName(columnName,starttime);
            }  else if(type.equalsIgnoreCase("APPENDTABLENAME")) { //No I18N
                // Appends the request attribute appendTableName to the column part; string
                // concatenation turns an absent attribute into the text "null".
                toReturn= columnName+request.getAttribute("appendTableName");
            } else if(type.equalsIgnoreCase("GETSUMMARYTABLE")) { //No I18N
                // A date-based table is used only when the range fits in one day and such a table
                // exists for the start time; otherwise the base name in the column part is
                // returned.
                if(VoIPCommonQueryUtil.isSingleDayDuration(starttime, endtime)) {
		   if (DateBasedTablesUtil.isDateBasedTableAvailable(columnName, starttime)) {
		       return  DateBasedTablesUtil.getDateBasedTable(columnName, starttime);
		   } else {
                    return columnName;
		   }
                } else {
                    return columnName; 
                }
            } else if(type.equalsIgnoreCase("SUCCESSCRITERIA")) { //No I18N
                // Only canned reports get a real criterion. A ycolumn listed in REPORTQOSCOLUMNS
                // must be non-null; otherwise the column part must be greater than zero. Every
                // other view gets "1=1".
                toReturn= "1=1";
                String predefinedreports = VoIPUtil.getParameter(viewCtx, request, "predefinedreports"); //No I18N
                boolean isCannedReports = ((predefinedreports != null)?Boolean.parseBoolean(predefinedreports):false);
                if(isCannedReports) {
                    String ycolumn = VoIPUtil.getParameter(viewCtx, request, "ycolumn"); //No I18N
                    if(ycolumn != null && VoIPQueryUtil.REPORTQOSCOLUMNS.contains(ycolumn)) {
                        toReturn = ycolumn+" IS NOT NULL ";//No I18N                  
                    } else {
                        toReturn = columnName+"> 0";
                    }
                }
                return toReturn;
            } else if(type.equalsIgnoreCase("GETRESJOIN")) { //No I18N
                // The Sieve and resource group join is built only when a group is selected, using
                // the validated COLUMNTOUSE; without a group the result is "".
                toReturn = "";
                if(groupName != null) {
                    String columnToUse = safeColumn(VoIPUtil.getParameter(viewCtx, request, "COLUMNTOUSE")); //NO I18N
                    toReturn = VoIPUtil.getSieveAndResGroupJoin("", columnName, columnToUse, groupName, false);
                }
                return toReturn;
            } else if(type.equalsIgnoreCase("GETENDPOINTSTARTTABLE")) { //No I18N
                // The start-side table is chosen from starttimeFirst, and the branch below chooses
                // the end-side table from endtimeSecond.
                long starttimeFirst = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx, request, "starttimeFirst")); //No I18N
                return VoIPCommonQueryUtil.getTableName(columnName, starttimeFirst);
            } else if(type.equalsIgnoreCase("GETENDPOINTENDTABLE")) { //No I18N
                long endtimeSecond = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx, request, "endtimeSecond")); //No I18N
                return VoIPCommonQueryUtil.getTableName(columnName, endtimeSecond);
            } else if(type.equalsIgnoreCase("GETENDPOINTTEMPTABLE")) { //No I18N
		// Combines the temp table name recorded by getSQLString with the column part as alias, so
		// table T and column "ep" give "T ep".
		String tempTableName = (String)viewCtx.getStateParameter("TEMPTABLENAME"); //No I18N
		return tempTableName+" "+columnName;
	    } else if(type.equalsIgnoreCase("GETSTARTTABLE")) { //No I18N
                // The single-day query uses starttimeFirst here and endtimeThird in the next
                // branch.
                long starttimeFirst = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx, request, "starttimeFirst")); //No I18N
                return VoIPQueryUtil.getSingleDayQuery(starttimeFirst, columnName);
            } else if(type.equalsIgnoreCase("GETENDTABLE")) { //No I18N
                long endtimeThird = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx, request, "endtimeThird")); //No I18N
                return VoIPQueryUtil.getSingleDayQuery(endtimeThird, columnName);
            } else if(type.equalsIgnoreCase("CUSTOMPERIOD")) { //No I18N
                // Missing union bounds fall back to the plain starttime and endtime strings. The
                // parsed values are written to state before the condition is built, and the two
                // branches below do the same for the First and Third bounds.
                String sTim = VoIPUtil.getParameter(viewCtx, request, "starttimeunion"); //No I18N
                String eTim = VoIPUtil.getParameter(viewCtx, request, "endtimeunion"); //No I18N
                if(sTim == null) {
                    sTim = sTime;
                }
                if(eTim == null) {
                    eTim = eTime;
                }
                long starttimeunion = VoIPUtil.getparsedLong(sTim);
                long endtimeunion = VoIPUtil.getparsedLong(eTim);
                viewCtx.setStateParameter("starttimeunion",String.valueOf(starttimeunion)); //NO I18N
                viewCtx.setStateParameter("endtimeunion",String.valueOf(endtimeunion)); //NO I18N
                return VoIPUtil.getCondition(columnName, starttimeunion, endtimeunion, period);
            } else if(type.equalsIgnoreCase("CUSTOMSTARTPERIOD")) { //No I18N
                String sTim = VoIPUtil.getParameter(viewCtx, request, "starttimeFirst"); //No I18N
                String eTim = VoIPUtil.getParameter(viewCtx, request, "endtimeFirst"); //No I18N
                if(sTim == null) {
                    sTim = sTime;
                }
                if(eTim == null) {
                    eTim = eTime;
                }
                long starttimeFirst = VoIPUtil.getparsedLong(sTim);
                long endtimeFirst = VoIPUtil.getparsedLong(eTim);
                viewCtx.setStateParameter("starttimeFirst",String.valueOf(starttimeFirst)); //NO I18N
                viewCtx.setStateParameter("endtimeFirst",String.valueOf(endtimeFirst)); //NO I18N
                return VoIPUtil.getCondition(columnName, starttimeFirst, endtimeFirst, period);
            } else if(type.equalsIgnoreCase("CUSTOMENDPERIOD")) { //No I18N
                String sTim = VoIPUtil.getParameter(viewCtx, request, "starttimeThird"); //No I18N
                String eTim = VoIPUtil.getParameter(viewCtx, request, "endtimeThird"); //No I18N
                if(sTim == null) {
                    sTim = sTime;
                }
                if(eTim == null) {
                    eTim = eTime;
                }
                long starttimeThird = VoIPUtil.getparsedLong(sTim);
                long endtimeThird = VoIPUtil.getparsedLong(eTim);
                viewCtx.setStateParameter("starttimeThird",String.valueOf(starttimeThird)); //NO I18N
                viewCtx.setStateParameter("endtimeThird",String.valueOf(endtimeThird)); //NO I18N
                return VoIPUtil.getCondition(columnName, starttimeThird, endtimeThird, period);
            } else if(type.equalsIgnoreCase("GETTIME")) { //No I18N
                // Parses the request parameter named by the column part and returns it as a string
                // of the parsed long.
                return String.valueOf(VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx, request, columnName)));
            } else if(type.equalsIgnoreCase("GET_TIME_FIRST")) { //No I18N
                long starttimeFirst = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx, request, "starttimeFirst"));
                long endtimeFirst = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx, request, "endtimeFirst"));
                // A column part of "starttime", ignoring case, returns the first start; any other
                // text returns the first end. The Second branch below uses the same rule.
                if(columnName.equalsIgnoreCase("starttime")) {  
                    return String.valueOf(starttimeFirst);
                } else {
                    return String.valueOf(endtimeFirst);
                }
            } else if(type.equalsIgnoreCase("GET_TIME_SECOND")) { //No I18N
                long startTimeSecond = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx, request, "starttimeSecond"));
                long endtimeSecond = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx, request, "endtimeSecond"));
                if(columnName.equalsIgnoreCase("starttime")) {  
                    return String.valueOf(startTimeSecond);
                } else {
                    return String.valueOf(endtimeSecond);
                }
            } 
            OUT.log(Level.FINE, "To return {0}", toReturn);
            return toReturn;   
        } else if(variableName.equalsIgnoreCase("DISCONNECT_ALARM")) { //No I18N
            String queryWithDualSelect = VoIPQueryUtil.getDisconnectAlarmQuery(starttime,endtime);
            // The first eight characters of the built query are removed before it is returned.
            queryWithDualSelect = queryWithDualSelect.substring(8);
            return queryWithDualSelect;
        } else if(variableName.equalsIgnoreCase("limitval")) { //No I18N
            // limitval is reset to "false" first. Only when no search is active and a Range exists
            // does the method return a LIMIT and set the flag back to "true"; start 1 with 50 rows
            // gives " LIMIT 0,50". An exception leaves the single space.
            String toReturn = " ";
            viewCtx.setStateParameter("limitval","false"); //No I18N
            if(searchColumns == null && searchValues == null) { 
                try {   
                    Range r = getNavigation(viewCtx);
                    if(r != null) {
                        toReturn = " LIMIT "+(r.getStartIndex()-1)+","+r.getNumberOfObjects(); //NO I18N
                        viewCtx.setStateParameter("limitval","true"); //No I18N
                    }
                } catch(Exception e) {
                    System.err.println("Error occured while getting the range "+e);
                } 
            }
            return toReturn;
        } else if(variableName.equalsIgnoreCase("RegistrationSummaryLimit")) { //No I18N
            String toReturn = " ";
            String[] sortCols = null;
            try {
                sortCols = VoIPQueryUtil.getSorting(viewCtx);
            } catch(Exception e) {
                e.printStackTrace();
            }
            String regSearchColumns = (String)viewCtx.getStateParameter("SEARCH_COLUMN"); //NO I18N
            viewCtx.setStateParameter("limitval","false"); //No I18N
            // A limit is built only when sorting was read, no search column is set, and the main
            // sort column is neither RegistrationTime nor Status. The result is the sort clause
            // followed by getLimitRange's LIMIT. A null sort clause keeps the single space.
            if(sortCols != null && regSearchColumns == null && !sortCols[0].equalsIgnoreCase("RegistrationTime") && !sortCols[0].equalsIgnoreCase("Status")) {     
                String sortClause = VoIPQueryUtil.getRegistrationSummarySort(sortCols);
                if(sortClause != null) {
                    String limitClause = getLimitRange(viewCtx); 
                    if(limitClause != null) {
                            toReturn = sortClause+limitClause;
                            viewCtx.setStateParameter("limitval","true"); //No I18N
                    }
                } else {
                    toReturn = " ";
                    viewCtx.setStateParameter("limitval","false");
                }
            }
            return toReturn;
        } else if(variableName.equalsIgnoreCase("CURRENTTIME")) {
            // The current time as milliseconds since the epoch.
            return String.valueOf(System.currentTimeMillis());    
        } else if(variableName.equalsIgnoreCase("CURRENTDAYSTARTTIME")) {
            // Midnight of the current day in the JVM's default time zone, in epoch milliseconds.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MILLISECOND,0);
            return String.valueOf(cal.getTimeInMillis());    
        } else if (variableName.equalsIgnoreCase("resgrp")) { //No I18N
            // Without a group, or if reading the criteria fails, the always-true "(1=1 )" is
            // returned. With a group, references to Participant in its criteria are renamed to
            // alias p.
            String toReturn = "(1=1 )"; //NO I18N
            try {
                if (groupName != null) {
                    viewCtx.setStateParameter("groupName", groupName); //NO I18N
                    String resGrpCriStr = ResourceGroupUtil.getResGroupStr(groupName);
                    resGrpCriStr = resGrpCriStr.replaceAll("Participant","p"); //No I18N
                    toReturn = resGrpCriStr + " "; //NO I18N
                }
            } catch( Exception exp ) {
                OUT.log( Level.SEVERE, " Exception occured while adding ResourceGroup criteria to the Endpoint View "+exp); //NO I18N
            }
            return toReturn; //NO I18N
         } else if (variableName.equalsIgnoreCase("RESJOINTYPE")) { //No I18N
            // The join is an INNER join by default and becomes a LEFT join when a resource group
            // is selected.
            String toReturn = " INNER ";
            if (groupName != null) {
                toReturn = " LEFT ";//No I18N
            }
            return toReturn;
         } else if (variableName.equalsIgnoreCase("REPCONDITION")) { //No I18N
            // Turns a report profile's stored criteria into the column names of the call list
            // query. The order matters: CallDetails becomes cd before the `cd`.`CALLSTATUS`
            // pattern runs, so a stored `CallDetails`.`CALLSTATUS` also ends up as callstatuscode.
            // Without a profile name, or on error, the result is "1=1".
            String toReturn = "1=1"; //NO I18N
            try {
                if (reportName != null) {
                    viewCtx.setStateParameter("reportProfileName", reportName); //No I18N
                    viewCtx.setStateParameter("starttime",String.valueOf(starttime)); //No I18N
                    viewCtx.setStateParameter("endtime",String.valueOf(endtime)); //No I18N
                    String reportNameToUse = ReportsUtil.getCustomViewName(reportName);
                    String reportCondition = ResourceGroupUtil.getResGroupStr(reportNameToUse);
                    // isContainsProtocolCode is computed from the criteria before the table names
                    // are replaced.
                    boolean isContainsProtocolCode = reportCondition.contains("ProtocolCode") || reportCondition.contains("CALLSTATUS"); //No I18N
                    reportCondition = reportCondition.replaceAll("CallDetails","cd"); //No I18N
                        reportCondition = reportCondition.replaceAll("ProtocolCode","pc");   //No I18N                 
                        reportCondition = reportCondition.replaceAll("`CallPartSummary`.`MOS`","MOS"); //No I18N
                        reportCondition = reportCondition.replaceAll("`cpsi`.`MOS`","initMOS"); //No I18N
                        reportCondition = reportCondition.replaceAll("`cpsr`.`MOS`","recvMOS"); //No I18N
                        reportCondition = reportCondition.replaceAll("`pi`.`IPADDRESS`","init_ip_n"); //No I18N
                        reportCondition = reportCondition.replaceAll("`pr`.`IPADDRESS`","recv_ip_n"); //No I18N
                        reportCondition = reportCondition.replaceAll("`pi`.`URL`","init_URL"); //No I18N
                        reportCondition = reportCondition.replaceAll("`pr`.`URL`","recv_URL"); //No I18N
                        reportCondition = reportCondition.replaceAll("`pi`.`NAME`","init_name"); //No I18N
                        reportCondition = reportCondition.replaceAll("`pr`.`NAME`","recv_name"); //No I18N
                        reportCondition = reportCondition.replaceAll("`cd`.`CALLSTATUS`","callstatuscode"); //No I18N
                    OUT.log(Level.FINER, "the query String for reportprofile "+reportName+" is "+reportCondition); //NO I18N
                    toReturn = reportCondition+" "; //NO I18N
                }
            } catch( Exception ex ) {
                OUT.log( Level.SEVERE, "Error in getting query string for report profile "+reportName); //NO I18N
                ex.printStackTrace();
            }
            return toReturn; //NO I18N
         } else if (variableName.equalsIgnoreCase("XCOLUMN")) { //No I18N
            String toReturn = "1=1"; //NO I18N
            // Only a validated column is used, and any name containing IPADDRESS is wrapped in the
            // INET_NTOA CASE expression; a missing or rejected value gives "1=1".
            String xcolumn = safeColumn(VoIPUtil.getParameter(viewCtx, request, "xcolumn")); //No I18N
            if(xcolumn != null) {
                toReturn = xcolumn;
                if(xcolumn.contains("IPADDRESS")) {
                    toReturn = " (CASE WHEN "+xcolumn+"!=-1 THEN INET_NTOA("+xcolumn+") ELSE 'UNKNOWN IP' END) ";//NO I18N                    
                }
            }
            return toReturn;
         } else if (variableName.equalsIgnoreCase("YCOLUMN")) { //No I18N
            String toReturn = "1=1"; //NO I18N
            // A missing or rejected ycolumn gives "1=1"; a valid one is returned unchanged.
            String ycolumn = safeColumn(VoIPUtil.getParameter(viewCtx, request, "ycolumn"));
            if(ycolumn != null) {
                toReturn = ycolumn;
            }
            return toReturn;
         } else if (variableName.equalsIgnoreCase("YCOLUMN_ROUNDOFF")) { //No I18N
            // Returns "1" when ycolumn is MOS, ignoring case, and "0" for any other value or when
            // it is missing.
            String toReturn = "0"; //NO I18N
            String ycolumn = VoIPUtil.getParameter(viewCtx, request, "ycolumn");
            if(ycolumn != null && ycolumn.equalsIgnoreCase("MOS")) {
                toReturn = "1";
            }
            return toReturn;
         } else if (variableName.equalsIgnoreCase("XCOLUMN_DISPLAYNAME")) { //No I18N
            String toReturn = "1=1"; //NO I18N
            // The display name is returned exactly as the request gives it, or "1=1" when it is
            // missing.
            String xcolumn_displayname = VoIPUtil.getParameter(viewCtx, request, "xcolumn_displayname"); //No I18N
            if(xcolumn_displayname != null) {
                toReturn = xcolumn_displayname; // No I18N
            }
            return toReturn;
         } else if (variableName.equalsIgnoreCase("GROUPBYCOLUMN")) { //No I18N
            String toReturn = "1=1"; //NO I18N
            // A validated group-by column is returned; a missing or rejected one gives "1=1".
            String groupByColumn = safeColumn(VoIPUtil.getParameter(viewCtx, request, "groupByColumn")); //No I18N
            if(groupByColumn != null) {
                toReturn = groupByColumn; // No I18N
            }
            return toReturn;
         } else if (variableName.equalsIgnoreCase("CLIENTOFFSET")) { //No I18N
            // The offset applies only when timeZoneUsed is exactly "CLIENT_ZONE" and zoneOffset is
            // present; otherwise "0" is returned.
            long clientTZOffset = 0;
            String timeZoneUsed = VoIPUtil.getParameter(viewCtx,request,"timeZoneUsed"); //No I18N
            if ((timeZoneUsed != null) && (timeZoneUsed.equals("CLIENT_ZONE")) && (VoIPUtil.getParameter(viewCtx,request,"zoneOffset") != null)) { //No I18N
               clientTZOffset = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"zoneOffset"));
            }
            return String.valueOf(clientTZOffset);
	} else if (variableName.equalsIgnoreCase("ENDPOINTSTATSUMMARY")) { //No I18N
	    // Uses the temp table name stored by getSQLString together with the validated column,
	    // group and time range; the group name is kept in state when one is given.
	    String columnToUse = safeColumn(VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE")); //No I18N
	    String tempTableName = (String)viewCtx.getStateParameter("TEMPTABLENAME"); //No I18N
	    viewCtx.setStateParameter("TEMPTABLENAME",tempTableName); //No I18N
            String toReturn = VoIPUtil.getEndPointStatQuery(starttime,endtime,columnToUse,groupName,tempTableName);
	    if(groupName != null) {
                viewCtx.setStateParameter("groupName", groupName); //No I18N
	    }
	    return toReturn;
        } else if (variableName.equalsIgnoreCase("ENDPOINTSCUSTOMMULTIDAYQUERY")) {  //No I18N
            // The multi-day endpoint query is built from the union bounds, the raw COLUMNTOUSE and
            // the stored temp table name.
            String columnToUse = VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE"); //No I18N
            long starttimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"starttimeunion")); //No I18N
            long endtimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"endtimeunion")); //No I18N
	    String tempTableName = (String)viewCtx.getStateParameter("TEMPTABLENAME"); //No I18N
	    return VoIPQueryUtil.getEPCustomMultiDayQuery(starttimeUnion,endtimeUnion,columnToUse,tempTableName);
        } else if (variableName.equalsIgnoreCase("COLUMNTOUSE")) { //No I18N
            String columnToUse = safeColumn(VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE")); //No I18N
            if(columnToUse.contains("IPADDRESS")) {
                columnToUse = "(CASE WHEN "+columnToUse+"!=-1 THEN INET_NTOA("+columnToUse+") ELSE 'UNKNOWN IP' END)"; //NO I18N
            }
            return columnToUse;
        } else if (variableName.equalsIgnoreCase("COLUMNTOGROUP")) { //No I18N
            String columnToUse = safeColumn(VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE")); //No I18N
            return columnToUse;
        } else if (variableName.equalsIgnoreCase("GET_EP_MULTIDAYQUERY")) { //No I18N
            // COLUMNTOUSE and PARTICIPANT are written to state before the multi-day call list
            // query is built.
            String columnToQuery = VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE"); //No I18N
            String participant = VoIPUtil.getParameter(viewCtx, request, "PARTICIPANT"); //No I18N
            viewCtx.setStateParameter("COLUMNTOUSE",columnToQuery); //No I18N
            viewCtx.setStateParameter("PARTICIPANT",participant); //No I18N
	    return VoIPQueryUtil.getEPMultiDayCallListQuery(starttime,endtime,columnToQuery,participant);
        } else if (variableName.equalsIgnoreCase("GET_REGMULTIDAYSUMMARY")) { //No I18N
            String tempTableName = (String)viewCtx.getStateParameter("TEMPTABLENAME"); //No I18N
            String phoneURL = VoIPUtil.getParameter(viewCtx, request ,"phoneURL"); //No I18N
            long starttimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"starttimeunion")); //No I18N
            long endtimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"endtimeunion")); //No I18N
	    String toReturn = "";
	    // When both union bounds are present (neither parses to -1), the multi-day part follows
	    // the main query after UNION ALL, or is a single space if the builder returns null. In a
	    // two-day custom view, the part is dropped when the span from just after endtimeFirst to
	    // endtime fits in one day. Without union bounds, the query over the whole range is wrapped
	    // as derived table sel.
	    if(starttimeUnion != -1L && endtimeUnion != -1L) {
		toReturn = VoIPQueryUtil.getRegSummaryMultiDayQuery(starttimeUnion,endtimeUnion,tempTableName,phoneURL);
		if(toReturn != null) {
		    toReturn = " UNION ALL "+toReturn;
		    //below block is added for Two Day Custom Period View
		    String twodayCustomView = VoIPUtil.getParameter(viewCtx, request, "twodayCustomView"); //No I18N
		    if(twodayCustomView != null && twodayCustomView.equals("true")) {
			long endTimeFirst = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"endtimeFirst")); //No I18N
			if(VoIPCommonQueryUtil.isSingleDayDuration(endTimeFirst+1,endtime)) {
			    toReturn = " ";
			}
		    }
		} else {
		    toReturn = " ";
		}
	    } else {
		toReturn = VoIPQueryUtil.getRegSummaryMultiDayQuery(starttime,endtime,tempTableName,phoneURL);
		toReturn = "("+toReturn+")sel"; //No I18N
	    }
	    return toReturn;
	} else if (variableName.equalsIgnoreCase("GETREGSUMMARYCUSTOMONEDAYQUERY")) { //No I18N
	    String tempTableName = (String)viewCtx.getStateParameter("TEMPTABLENAME"); //No I18N
	    long starttimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"starttimeunion")); //No I18N
	    long endtimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"endtimeunion")); //No I18N
	    // The extra multi-day part is added after UNION ALL only when the main range spans more
	    // than one day; otherwise "" is returned.
	    if(!VoIPCommonQueryUtil.isSingleDayDuration(starttime,endtime)){
		return " UNION ALL "+VoIPQueryUtil.getRegsummaryCustomMultiDayQuery(starttimeUnion,endtimeUnion,tempTableName);	
	    }
	    return "";
	} else if (variableName.equalsIgnoreCase("GET_REGSUMMARY_CUSTOMTWODAY_QUERY")) { //No I18N
	    String tempTableName = (String)viewCtx.getStateParameter("TEMPTABLENAME"); //No I18N
	    long starttimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"starttimeunion")); //No I18N
	    long endtimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"endtimeunion")); //No I18N
	    long startTimeSecond = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"starttimeSecond")); //No I18N
	    // Same as above, but the day check runs from starttime to starttimeSecond instead of to
	    // endtime.
	    if(!VoIPCommonQueryUtil.isSingleDayDuration(starttime,startTimeSecond)){
		return " UNION ALL "+VoIPQueryUtil.getRegsummaryCustomMultiDayQuery(starttimeUnion,endtimeUnion,tempTableName);	
	    }
	    return "";
	} else if (variableName.equalsIgnoreCase("GETREPORTMULTIDAYQUERY")) { //No I18N
	    long starttimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"starttimeunion")); //No I18N
	    long endtimeUnion = VoIPUtil.getparsedLong(VoIPUtil.getParameter(viewCtx,request,"endtimeunion")); //No I18N
	    String tempTableName = (String)viewCtx.getStateParameter("TEMPTABLENAME"); //No I18N
	    String columnToUse = VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE"); //No I18N
	    // The canned report query combines the main range, the union bounds, the column and the
	    // stored temp table name.
	    String cannedQuery = VoIPQueryUtil.getCannedReportQuery(starttime,endtime,columnToUse,tempTableName,starttimeUnion,endtimeUnion);
	    return cannedQuery;
        } else if (variableName.equalsIgnoreCase("GETCONCURRENTCALLQUERY")) { //No I18N
	    // Built from the main start and end only.
	    return VoIPQueryUtil.getConcurrentCallQuery(starttime, endtime); 
	} else if (variableName.equalsIgnoreCase("GETCUSTOMMULTIDAYQUERY")) { //No I18N
            try {
                String lastdataTime = VoIPUtil.getParameter(viewCtx, request, "lastDataTime"); //No I18N
                long lastDataTime = VoIPUtil.getparsedLong(lastdataTime);
                // A lastDataTime that parses to -1 gives "", and any exception while building the
                // per-day query is logged and also gives "".
                if(lastDataTime == -1l) {
                    return ""; //No I18N
                }               
                return getCRMultiDayCountQuery(reportName, starttime, endtime, viewCtx, request);
            }
            catch(Exception ex) {
                OUT.log(Level.SEVERE, " Exception while getting query for Custom Report "+reportName, ex); //No I18N
                return ""; //No I18N
            }
        }
        return super.getVariableValue(viewCtx,variableName);
    }

    /**
     * Maps a quality label, ignoring case, to a comparison on the given MOS column using the
     * configured tolerable bounds. If getTolerableMOSMax returns 3.1 and getTolerableMOSMin
     * returns 3.6, "Tolerable Quality" gives "MOS >= 3.1 and MOS <= 3.6", "Good Quality" gives
     * "MOS > 3.6" and "Poor Quality" gives "MOS < 3.1". A null or unknown label gives
     * DEFAULT_CONDITION_RETURN.
     */
    private String getCallQualityQuery(String qosColumn,String callquality) 
    {
        if(callquality != null ) { //NO I18N
            if(callquality.equalsIgnoreCase("Good Quality")) { //No I18N
                return qosColumn+" > "+VoIPCommonUtil.getTolerableMOSMin(); //NO I18N
            } else if(callquality.equalsIgnoreCase("Poor Quality")) { //No I18N
                return qosColumn+" < "+VoIPCommonUtil.getTolerableMOSMax(); //NO I18N
            } else if(callquality.equalsIgnoreCase("Voice Quality")) { //No I18N
                return qosColumn+" IS NOT NULL "; //No I18N
            } else if(callquality.equalsIgnoreCase("Tolerable Quality")) { //No I18N
                return qosColumn+" >= "+VoIPCommonUtil.getTolerableMOSMax()+" and "+qosColumn+" <= "+VoIPCommonUtil.getTolerableMOSMin(); //NO I18N
            }
        }
        return DEFAULT_CONDITION_RETURN;
    }

    /**
     * Maps a status label, ignoring case, to a predicate on the status column; "successful" with
     * pc.STATUS gives "pc.STATUS IN (999,1000)". "Attempted" and "All" give "(1=1)", while null
     * and unknown labels give the same condition with spaces around it.
     */
    private String getCallStatusQuery(String statusColumn,String status) 
    {
        if(status != null ) { //NO I18N
            if(status.equalsIgnoreCase("active")) { //NO I18N
                return statusColumn+"= 999"; //NO I18N
            } else if(status.equalsIgnoreCase("completed")) { //NO I18N
                return statusColumn+"= 1000"; //NO I18N
            } else if(status.equalsIgnoreCase("Error")) { //NO I18N
                return statusColumn+" IN (300)"; //NO I18N
            } else if(status.equalsIgnoreCase("Successful")) { //NO I18N
                return statusColumn+" IN (999,1000)"; //NO I18N
            } else if(status.equalsIgnoreCase("unanswered")) { //NO I18N
                return statusColumn+" = 486"; //NO I18N
            } else if(status.equalsIgnoreCase("waiting")) { //NO I18N
                return statusColumn+" IN (100)"; //NO I18N
            } else if(status.equalsIgnoreCase("unsuccessful")) { //NO I18N
                return statusColumn+" IN (300,486)"; //NO I18N
            } else if(status.equalsIgnoreCase("Unmonitored")) { //No I18N
                return statusColumn+" IN (8000)"; //No I18N
            } else if(status.equalsIgnoreCase("Alarm - Total")) { //No I18N
                return statusColumn+" != 8000"; 
            } else if(status.equalsIgnoreCase("Attempted") || status.equalsIgnoreCase("All")) { //NO I18N
                return "(1=1)"; //NO I18N
            }
        }
        return " (1=1) "; //NO I18N
    }

    /**
     * Returns 100 only for "waiting"; "active", null and every other label return 999.
     */
    public static int getVoIPQueryCondition(String status)
                  {
                      if(status != null) {
                          if(status.equalsIgnoreCase("active")) {
                              return 999 ; 
                          } else if (status.equalsIgnoreCase("waiting")) {
                              return 100;
                          }
                      }
                      return 999 ; 
                  }

    //For Export scenario need to consider limit
    @Override
    public Range getNavigation(ViewContext viewCtx) throws Exception {
        // For export requests (fileName or expType present), the page length comes from the
        // pdfcsvExportLimit system property, capped at 10000; 25000 becomes 10000 and 5000 stays
        // 5000. Otherwise the "limit" parameter is used, and the text "null" counts as no limit.
        OUT.log(Level.FINE, "getNavigation called");
        HttpServletRequest request = viewCtx.getRequest();
        String limit = VoIPUtil.getParameter(viewCtx, request, "limit");
        String exportFileName = VoIPUtil.getParameter(viewCtx, request, "fileName"); //No I18N
        String exportType = VoIPUtil.getParameter(viewCtx, request, "expType"); //No I18N
        String pdfcsvExportLimit = System.getProperty("pdfcsvExportLimit");	 
	if(exportFileName != null || exportType != null ) { //No I18N
           OUT.log(Level.FINE, "pdfcsvExportLimit :::: {0}", pdfcsvExportLimit);
           limit = pdfcsvExportLimit; //No I18N
           int pageLength =  Integer.parseInt(pdfcsvExportLimit); //No I18N
           int chk = Integer.parseInt("10000");
           if(pageLength <= chk){
               limit = pdfcsvExportLimit;
           } else {
               limit = "10000";
           }
	   // An export also clears subQueryCheck; an export always sets a limit, so this call returns
	   // the Range below and never reaches the null return.
	   if(subQueryCheck) {
		subQueryCheck = false;
	   } 
        }
        if(limit == null) {
            // When the request lookup finds no limit, the two-argument lookup on the view context
            // is tried.
            limit = VoIPUtil.getParameter(viewCtx, "limit");
        }
        OUT.log(Level.FINE, "Limit speicified as {0}", limit);
        if(limit != null && !limit.equals("null")) { // Pagination is handled in DB Level 
            // The range always starts at 1 and uses the limit as its length, so the callers that
            // subtract one get an offset of 0.
            Range r = new Range(1,Integer.parseInt(limit));
            OUT.log(Level.FINE, "Returning Range {0}" , r);
            return r;
        }

        // Returns null once after a subquery was built, and clears the flag so the following call
        // goes back to the superclass range.
        if(subQueryCheck) { // Set when a registration or call list sub query was built
            subQueryCheck = false;
            return null;
        }

        return super.getNavigation(viewCtx);
    }

    /**
     * Before the superclass builds the search clause, search column names are rewritten for two
     * views. In RegistrationList, PhoneIP becomes INET_NTOA(regPh.IPADDRESS). In EndpointsList,
     * IPADDRESS becomes INET_NTOA(IPADDRESS). The rewritten text is stored in both URL state and
     * view state, so the superclass reads the new names.
     */
    @Override
    public String getSearchCriteria (ViewContext viewCtx ) {
	String searchColumns = (String)viewCtx.getStateParameter("SEARCH_COLUMN"); //NO I18N
	if(viewCtx.getUniqueId().equals("RegistrationList")) { //No I18N
	    if(searchColumns != null) {
		if(searchColumns.contains("PhoneIP")) { //No I18N
		    String toReplace = "INET_NTOA(regPh.IPADDRESS)"; //No I18N
		    searchColumns = searchColumns.replaceAll("PhoneIP", toReplace); //No I18N
		    viewCtx.setURLStateParameter("SEARCH_COLUMN",searchColumns); //No I18N
		    viewCtx.setStateParameter("SEARCH_COLUMN",searchColumns); //No I18N
		}
	    }
	}
	if(viewCtx.getUniqueId().equals("EndpointsList")) { //No I18N
	    if(searchColumns != null) {
		if(searchColumns.contains("IPADDRESS")) { //No I18N
		    String toReplace = "INET_NTOA(IPADDRESS)"; //No I18N
		    searchColumns = searchColumns.replaceAll("IPADDRESS", toReplace); //No I18N
		    viewCtx.setURLStateParameter("SEARCH_COLUMN",searchColumns); //No I18N
		    viewCtx.setStateParameter("SEARCH_COLUMN",searchColumns); //No I18N
		}
	    }
	}
	return super.getSearchCriteria(viewCtx);	
    }

    /**
     * The count query is chosen in this order: an explicit limit parameter, then a named
     * customCountQuery, then the superclass when a search is active, then a template registered
     * under the custom view name plus "_Count", and finally the superclass.
     */
    @Override
    public String getCountSQL(ViewContext viewCtx, String sql) throws Exception {
	HttpServletRequest request = viewCtx.getRequest();
	String countSQL = VoIPUtil.getParameter(viewCtx,request,"limit");
	// The custom view id comes from the second column of the first ACTableViewConfig row and is
	// used to look up the view's name in the cached CustomViewConfiguration data, so a view named
	// CallList gives the key "CallList_Count".
	long cvid = (Long)viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig",2); //No I18N
	Row cvIdRow = new Row("CustomViewConfiguration"); //No I18N
        cvIdRow.set(1,cvid);
        DataObject cvDO = VoIPCommonUtil.CACHEDPERSISTENCE.get("CustomViewConfiguration",(Row)null);
        String cvname = (String)cvDO.getValue("CustomViewConfiguration",2,cvIdRow)+"_Count"; //NO I18N
        String searchColumns = (String)viewCtx.getStateParameter("SEARCH_COLUMN"); //NO I18N
        String searchValues  = (String)viewCtx.getStateParameter("SEARCH_VALUE"); //NO I18N
	String customCountQuery = VoIPUtil.getParameter(viewCtx,request, "customCountQuery"); //No I18N
        if(viewCtx.getUniqueId().equals("SQLEndpointOneDayStat_IPADDRESS")) { //No I18N
            // Only for SQLEndpointOneDayStat_IPADDRESS, an IPADDRESS search column that is not yet
            // converted is replaced by the CASE expression; the "INET_NTOA(" check stops a second
            // wrap on a later call.
            if(searchColumns != null && searchColumns.contains("IPADDRESS") && !searchColumns.contains("INET_NTOA(")) { //No I18N
                String toReplace = "(CASE WHEN IPADDRESS !=-1 THEN INET_NTOA(IPADDRESS) ELSE 'UNKNOWN IP' END)"; //No I18N
                searchColumns = searchColumns.replaceAll("IPADDRESS", toReplace); //No I18N
                viewCtx.setStateParameter("SEARCH_COLUMN",searchColumns);
            }
        }
        String searchCriteria = getSearchCriteria(viewCtx);
        OUT.log(Level.FINER," Custom CountSQL is used "+" cvname is :::: "+ cvname); //No I18N
	if(countSQL != null) {
	    // A limit of "5" gives "SELECT 5" and "null" gives "SELECT null", so the count equals the
	    // page size; any other non-numeric value makes Integer.parseInt throw
	    // NumberFormatException.
	    countSQL = "SELECT "+("null".equals(countSQL) ? countSQL : String.valueOf(Integer.parseInt(countSQL))); //No I18N
	    OUT.log(Level.FINER," Custom CountSQL is used "+countSQL);
	    return countSQL;
	} else if(customCountQuery != null) {
           if(customCountQuery.equals("epcount")) { //No I18N
		// epcount counts distinct values of p plus the validated COLUMNTOUSE, limited by the
		// resource group criteria and the current search.
		String resGrpCriStr = getResourceGroupCriteria(viewCtx,request);
		String columnToQuery = safeColumn(VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE")); //No I18N
		columnToQuery = "p."+columnToQuery;
		String selectCol = "COUNT(DISTINCT "+columnToQuery+" )";
		return VoIPQueryUtil.getSieveResGroupQuery(selectCol,resGrpCriStr,columnToQuery,searchCriteria);
           } else if (customCountQuery.equals("regsummarycount")) { //No I18N
	    return VoIPQueryUtil.getRegSummaryCountQuery(searchCriteria);
           } else {
	        return super.getCountSQL(viewCtx, sql);
           }
        }
	else if((searchColumns != null) && (searchValues != null)) {
	    return super.getCountSQL(viewCtx, sql);
	} else if(SelectQueryStringUtil.containsKey(cvname)) {
	    String callStatus = VoIPUtil.getParameter(viewCtx,request,"callstatus"); //NO I18N
	    String regStatus = VoIPUtil.getParameter(viewCtx,request,"regstatus"); //NO I18N
	    String sTime = VoIPUtil.getParameter(viewCtx,request,"starttime"); //NO I18N
	    String eTime = VoIPUtil.getParameter(viewCtx, request ,"endtime"); //NO I18N
	    long starttime = VoIPUtil.getparsedLong(sTime);
	    long endtime = VoIPUtil.getparsedLong(eTime);
	    // Dedicated call list count queries are used only for a status other than active or
	    // waiting, and only when the range is a complete single day; otherwise control moves on to
	    // the registration check and then to the template path.
	    if(callStatus != null && !(callStatus.equalsIgnoreCase("active") || callStatus.equalsIgnoreCase("waiting") )) { //No I18N
		String callQuality = VoIPUtil.getParameter(viewCtx, request,"callquality"); //No I18N
		String columnToQuery = VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE"); //No I18N
		String participant = VoIPUtil.getParameter(viewCtx, request, "PARTICIPANT"); //No I18N
		if(VoIPUtil.isCompleteSingleDayDuration(starttime,endtime)) {
		    if(participant == null) {
			return VoIPQueryUtil.getCallListCountQuery(callStatus, callQuality, starttime, endtime);
		    } else {
			return VoIPQueryUtil.getEndpointCallListCountQuery(callStatus,callQuality,participant,columnToQuery,starttime,endtime);
		    }
		}
	    }
	    // The registration count builder is used only for RegistrationList_Count, with a status
	    // given and a complete single-day range.
	    if(regStatus != null && VoIPUtil.isCompleteSingleDayDuration(starttime,endtime) && cvname.equalsIgnoreCase("RegistrationList_Count")) { //No I18N
		String phoneUrl = VoIPUtil.getParameter(viewCtx,request,"PhoneURL"); //No I18N
		return VoIPQueryUtil.getRegistrationListCountQuery(regStatus,phoneUrl,starttime,endtime);
	    }
	    // Each template key of the count query is resolved through getVariableValue, the same path
	    // the main query uses, so state flags such as limitval and the subQueryCheck field can
	    // also change here.
	    String[] keys = SelectQueryStringUtil.getTemplatesForKey(cvname) ; 
	    Map templates = new HashMap(); 
	    String toPut = null; 
	    for(int i=0;i<keys.length;i++){ 
		toPut = this.getVariableValue(viewCtx, keys[i]); 
		templates.put(keys[i],toPut); 
	    } 
	    OUT.log(Level.FINE," Custom CountSQL from selectSQLString :::: "+ SelectQueryStringUtil.replaceAllTemplatesForKey(cvname,templates)); //No I18N  
	    return SelectQueryStringUtil.replaceAllTemplatesForKey(cvname,templates);
	}
	return super.getCountSQL(viewCtx, sql);
    }

    /**
     * When the "limitval" value looked up for the view is exactly "true", the outer query gets no
     * LIMIT; any other value, including null, uses the superclass clause.
     */
    @Override
    public String getLimit(ViewContext viewCtx, Range r) {
	String limitval = VoIPUtil.getParameter(viewCtx, viewCtx.getRequest(),"limitval");
	String regSearchColumns = (String)viewCtx.getStateParameter("SEARCH_COLUMN"); //NO I18N
	if( limitval != null && limitval.equals("true")) {
            return ""; // limit query is handled in the GetVariableValue
        }
        return super.getLimit(viewCtx,r);
    }

    /**
     * Maps a registration status label, ignoring case, to a status predicate: success gives 1011,
     * unregistered gives 1013, and failed gives anything outside 1010 to 1013, so regs.STATUS with
     * "failed" gives "regs.STATUS NOT IN (1010,1011,1012,1013)". "all", null and unknown labels
     * give "(1=1)".
     */
    public String getRegStatus(String columnName,String regStatus) 
    {
        if(regStatus != null) {
            if(regStatus.equalsIgnoreCase("success")) { //No I18N
                return columnName+" = 1011 "; //NO I18N
            } else if(regStatus.equalsIgnoreCase("unregistered")) { //NO I18N
                return columnName+" = 1013 ";
            } else if(regStatus.equalsIgnoreCase("failed")) { //No I18N
                return columnName+" NOT IN (1010,1011,1012,1013)";
            } else if(regStatus.equalsIgnoreCase("all")) { //No I18N
                return " (1=1) ";
            }
        }
        return " (1=1) ";
    }

    /**
     * The sort column comes from URL state, then view state, then the configured SORTCOLUMN. A
     * dotted name is wrapped in backticks in both states before the superclass builds the
     * ordering, so cd.CALLINITTIME becomes `cd.CALLINITTIME`.
     */
    @Override
    public String getSorting(ViewContext viewCtx) throws Exception {
	String columnName = (String)viewCtx.getURLStateParameter("_SB"); //NO I18N
	if( columnName == null) { 
	    columnName = (String)viewCtx.getStateParameter("_SB"); //NO I18N
	}
	if(columnName == null) {
	    Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig"); //No I18N
	    columnName = (String)tableRow.get("SORTCOLUMN");
	}
	if(columnName != null && columnName.indexOf(".") != -1) { //No I18N
	    viewCtx.setURLStateParameter("_SB","`"+columnName+"`"); //No I18N
	    viewCtx.setStateParameter("_SB","`"+columnName+"`"); //No I18N
	}	
        return super.getSorting(viewCtx);
    }

    /**
     * Undoes getSorting's wrapping before the superclass records the sort column. A value that
     * starts with a backtick and contains a dot loses its first character and everything from the
     * last backtick on, so `cd.CALLINITTIME` becomes cd.CALLINITTIME again.
     */
    @Override
    public void setSortColumn(TableDatasetModel tdm, ViewContext viewCtx)
    {
	String columnName = (String)viewCtx.getURLStateParameter("_SB"); //NO I18N
	if( columnName == null) {   
	    columnName = (String)viewCtx.getStateParameter("_SB"); //NO I18N
	}
	if(columnName != null && columnName.indexOf(".") != -1 && columnName.indexOf("`") != -1 && columnName.indexOf("`") == 0 && columnName.lastIndexOf("`") != -1){ //No I18N
	    columnName = columnName.substring(1,columnName.lastIndexOf("`"));
	    viewCtx.setURLStateParameter("_SB",columnName); //No I18N
	    viewCtx.setStateParameter("_SB",columnName); //No I18N
	}
	super.setSortColumn(tdm,viewCtx);
    }

    /**
     * The single-digit classes "4", "5" and "6" expand to 400–499, 500–599 and 600–699, and the
     * exclusion list applies only to class 4. With column c, "4" and excludes "404,408", the
     * result is "c between  400 AND 499  and c not in (404,408)". Any other code is matched
     * exactly, and a null code gives an always-true condition.
     */
    public String getSIPCallStatusQuery (String columnName,String callStatus,String sipExcludes) 
    {
        String toRet = null;
        if ( callStatus != null ) {
            if(callStatus.equals("4")) { //No I18N
                toRet = columnName+" between  400 AND 499 "+" and "+columnName+" not in ("+sipExcludes+")";
            } else if(callStatus.equals("5")) { //No I18N
                    toRet = columnName+" between  500 AND 599"; //No I18N
                    return toRet;
                } else if(callStatus.equals("6")) { //No I18N
                    toRet = columnName+" between  600 AND 699"; //No I18N
                    return toRet;
                } else {
                    toRet = columnName+" = "+callStatus;
                }
            } else {
                toRet = " (1=1) ";
            }
        return toRet;
    }

    /**
     * The raw phoneurl value is stored in view state before escaping; a missing value gives an
     * always-true condition.
     */
    private static String getRegPhoneURLCondition(ViewContext viewCtx, HttpServletRequest request, String columnName) {
        String phoneURL = VoIPUtil.getParameter(viewCtx,request,"phoneurl"); //NO I18N
        viewCtx.setStateParameter("phoneurl",phoneURL);
        String toReturn = " (1=1) ";
        if(phoneURL != null ) {
            // Escape the value so it stays inside the SQL string literal
            String escapedURL = phoneURL.replace("\\", "\\\\").replace("'", "''");
            toReturn = columnName+"= '"+escapedURL+"'"; //NO I18N
        }
        return toReturn;
    }

    /**
     * Uses this class's getNavigation, so a limit parameter gives start 1 and " LIMIT 0,<limit>".
     * An exception from navigation is printed and gives null, which the RegistrationSummaryLimit
     * branch treats as no limit.
     */
    public String getLimitRange(ViewContext viewCtx) {
        try {
            Range r = this.getNavigation(viewCtx);
            String limitVal =  " LIMIT "+(r.getStartIndex()-1)+","+r.getNumberOfObjects(); //NO I18N
            return limitVal;  
        } catch(Exception e) { 
            e.printStackTrace();
        }
        return null;
    }
	
    /**
     * Returns null when no group is named. Otherwise the group name is recorded in state and that
     * group's criteria string is returned.
     */
    public static String getResourceGroupCriteria(ViewContext viewCtx,HttpServletRequest request) throws Exception {
	String groupName = VoIPUtil.getParameter(viewCtx,request,"groupName"); //NO I18N
	String resGrpCriStr = null;
	if(groupName != null) {
	    viewCtx.setStateParameter("groupName",groupName); //NO I18N
	    resGrpCriStr = ResourceGroupUtil.getResGroupStr(groupName);
	}
	return resGrpCriStr;
    }

    /**
     * Builds one UNION ALL branch per calendar day, from lastDataTime up to endtime. Each day
     * renders the report's custom view through a new controller and a wrapped request carrying
     * that day's start and end, then wraps the result as a count row for the day. Seconds and
     * milliseconds are cleared on both bounds before the loop compares them.
     */
    private static String getCRMultiDayCountQuery(String reportProfileName , long starttime , long endtime, ViewContext viewCtx, HttpServletRequest request) throws Exception {
        String lastdataTime = VoIPUtil.getParameter(viewCtx, request, "lastDataTime"); //No I18N
        long lastDataTime = VoIPUtil.getparsedLong(lastdataTime);
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(endtime);
        endTime.set(Calendar.SECOND,0);
        endTime.set(Calendar.MILLISECOND,0);

        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(lastDataTime);
        startTime.set(Calendar.SECOND,0);
        startTime.set(Calendar.MILLISECOND,0);

        Calendar tempStartTime = Calendar.getInstance();
        tempStartTime.setTimeInMillis(startTime.getTimeInMillis());
        StringBuilder queryBuilder = new StringBuilder();
        boolean isProcessed = false;
        while(tempStartTime.getTimeInMillis() < endTime.getTimeInMillis() ) {
            isProcessed = true;

            long currentStartTime = tempStartTime.getTimeInMillis();
            // The day's end comes from getOtherEndTime and is clipped to the overall endtime, so
            // the last day never runs past the requested range.
            long currentEndTime = VoIPCommonQueryUtil.getOtherEndTime(currentStartTime, true);
            if(currentEndTime > endtime) {
                currentEndTime = endtime;
            }
            Map reqParamMap = new HashMap();
            Map attributeMap = new HashMap();
            reqParamMap.put("reportProfileName", reportProfileName); //No I18N
            attributeMap.put("reportProfileName", reportProfileName); //No I18N
            reqParamMap.put("starttime", currentStartTime); //No I18N
            attributeMap.put("starttime", currentStartTime); //No I18N
            reqParamMap.put("endtime", currentEndTime); //No I18N
            attributeMap.put("endtime", currentEndTime); //No I18N
            String viewName = reportProfileName+"_CustomReports"; //No I18N
            // Each value is put both as a request parameter and as an attribute. The context path
            // comes from the contextDIR system property.
            HttpServletRequest req = new HttpReqWrapper("/"+System.getProperty("contextDIR"), reqParamMap, attributeMap); //No I18N
            ViewContext viewContext = ViewContext.getViewContext(viewName, viewName, req);
            // A new controller is used for each day, so this instance's subQueryCheck is not
            // touched while the day queries are built.
            SQLViewController cvController = new SQLViewController();
            String query = cvController.getSQLString(viewContext);
            long reportStatTime = StatMaintainer.getStatisticsTimeForDayTable(tempStartTime.getTimeInMillis());
            // Every branch, the first one included, starts with " UNION ALL ", so the returned
            // text needs a SELECT before it to form a complete statement.
            queryBuilder.append(" UNION ALL "); //No I18N
            // Each branch selects STATTIME, CALLCOUNT, REPORTSTARTTIME and the stat time plus
            // 86400000 ms (one day) from the day's query wrapped as sel.
            query = new StringBuilder().append(" SELECT ").append(reportStatTime).append("  STATTIME,").append("count(*) CALLCOUNT,").append(reportStatTime).append(" REPORTSTARTTIME,").append(reportStatTime).append("+86400000 FROM (").append(query).append(")sel ").toString(); //No I18N
            queryBuilder.append(query);

            // Moves to midnight of the next day; setting DAY_OF_MONTH past the month's last day
            // rolls into the next month because Calendar is lenient by default.
            tempStartTime.set(Calendar.DAY_OF_MONTH, tempStartTime.get(Calendar.DAY_OF_MONTH)+1);
            tempStartTime.set(Calendar.HOUR_OF_DAY,0);
            tempStartTime.set(Calendar.MINUTE,0);
            tempStartTime.set(Calendar.SECOND,0);
            tempStartTime.set(Calendar.MILLISECOND,0);
        }
        // Gives "" when lastDataTime is already at or after the clipped endtime, so the loop never
        // ran.
        if(isProcessed) {
            return queryBuilder.toString();
        }
        return ""; //No I18N
    }

    /**
     * Builds the same time condition as the ALARMPERIOD branch: an "Incomplete Calls" profile
     * keeps calls initiated in the range, and otherwise calls that overlap the range also match.
     * The profile is written to state only in the first case.
     */
    private static String getIncompleCallAlarmQuery(String viewName, long starttime, long endtime, ViewContext viewCtx, HttpServletRequest request )
    {
        String toRet = null;
        String profileName = VoIPUtil.getParameter(viewCtx,request,"profileName"); //NO I18N
        String profileBasedOn = VoIPUtil.getParameter(viewCtx,request,"profileBasedOn"); //NO I18N
        if ( profileName != null && profileBasedOn.equals("Incomplete Calls")) { //NO I18N
            viewCtx.setStateParameter("profileName", profileName); //NO I18N
            viewCtx.setStateParameter("profileBasedOn", profileBasedOn); //NO I18N
            toRet = "  ( cd.CALLINITTIME between "+starttime+" and "+endtime+" ) "; //NO I18N
        } else {
            toRet = " ( ( cd.CALLSTARTTIME < "+endtime+" AND cd.CALLENDTIME > "+starttime+" ) OR ( cd.CALLINITTIME between "+starttime+" and "+endtime+" ) )";  //No I18N
        }
        return toRet;
    }


    /**
     * Works like the CALLSIPERR branch, but on the CALLSTATUS column of the given alias. If
     * reading the profile fails, it returns null rather than an always-true condition, and the
     * caller passes that null on as statusConditionAlarm.
     */
    private String getSIPErrorAlarmQuery( String viewName, String columnName, long starttime, long endtime, ViewContext viewCtx, HttpServletRequest request ) 
    {
        String toReturn = null;
        String profileName = VoIPUtil.getParameter(viewCtx,request,"profileName"); //NO I18N
        String profileBasedOn = VoIPUtil.getParameter(viewCtx,request,"profileBasedOn"); //NO I18N
        if ( profileName != null && profileBasedOn.equals("SIP Error Codes")) { //NO I18N
            viewCtx.setStateParameter("profileName", profileName); //NO I18N
            viewCtx.setStateParameter("profileBasedOn", profileBasedOn); //NO I18N
            String sipCode = null;
            try {
                HashMap alarmProfileHash = AlarmProfileUtil.getAlarmProfileInfo(profileName);
                String sipOperator = (String)alarmProfileHash.get("sipOperator");
                String sipExcludes = "-1";
                if(sipOperator.equals("equals")) {
                    sipCode = (String)alarmProfileHash.get("sipCodetxt");
                } else if (sipOperator.equals("like")) {
                    sipCode = (String)alarmProfileHash.get("sipCodeComb");
                    sipExcludes = (String)alarmProfileHash.get("sipCodeExclude");
                }
		toReturn = getSIPCallStatusQuery(columnName+".CALLSTATUS", sipCode, sipExcludes);
            } catch(Exception e) {
                System.err.println("Error occured while getting the SIP call status "+e);
            }
        } else {
            toReturn = " (1 = 1) ";   
        }
        return toReturn; 
    }	

    /**
     * After the superclass finishes, the VoIPMain view's calendar start and end are parsed and
     * copied into this view's state as prevcalstarttime and prevcalendtime.
     */
    @Override
    public void processPostRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response) throws Exception{
	super.processPostRendering(viewCtx,request,response);
	ViewContext voipMainCtx = ViewContext.getViewContext("VoIPMain","VoIPMain", request); //No I18N
	long calendarStartTime = VoIPUtil.getparsedLong((String)voipMainCtx.getStateParameter("starttime")); //No I18N
	long calendarEndTime = VoIPUtil.getparsedLong((String)voipMainCtx.getStateParameter("endtime")); //No I18N
	viewCtx.setStateParameter("prevcalstarttime",String.valueOf(calendarStartTime)); //No I18N
	viewCtx.setStateParameter("prevcalendtime",String.valueOf(calendarEndTime)); //No I18N
    }
}
