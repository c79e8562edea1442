/*
 * Handles the form that schedules reports. It builds the list of reports a user may pick: fixed
 * names plus one entry per CUSTOMREPORTS row with "_CustomReports" appended. It then keeps the
 * ones the request marks and joins them with commas into one view name. On ADD or UPDATE,
 * processEvent writes a VQMScheduledReports row and registers the schedule through
 * ReportProfileAction.addScheduler inside one transaction. For other operations, updateViewModel
 * loads a stored schedule into a map, and viewScheduler splits the joined name back to label each
 * report. The static reportList and predefinedReports hold the fixed names and their display
 * labels.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.schedule.ScheduledReportAPI;
import com.adventnet.client.components.schedule.ScheduledReportDetails;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.util.ReportsUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.struts.action.ActionForward;

/**
 * Serves both the schedule form view (title and model) and its submit event; the OPERATION request
 * parameter (ADD, UPDATE or VIEW) selects the behaviour in each method.
 */
public class SchedulerAction extends DefaultViewController implements WebConstants 
{
	
	private static Logger out = Logger.getLogger(SchedulerAction.class.getName());
	
	
	public static final String SCHEDULE_TYPE     ="schType";
	
	public static final String SCH_TYPE_RENDER   ="scheduleTypeForRender";
	public static final String HOUR_SCHEDULE     ="hourly";
	public static final String DAILY_SCHEDULE    ="daily";
	public static final String WEEK_SCHEDULE     ="weekly";
	public static final String MONTH_SCHEDULE    ="monthly";
	public static final String ONCE_SCHEDULE     ="once";
	public static final String HOURLY_HOURS	     ="hourlyHrs";
	public static final String HOURLY_MINS	     ="hourlyMns";
	public static final String DAILY_HOURS	     ="dailyHrs";
	public static final String DAILY_MINS	     ="dailyMns";
	public static final String WEEK_DAY		     ="weekDay";
	public static final String WEEK_DAY_STR	     ="weekDayStr";
	public static final String WEEKLY_HOURS	     ="weeklyHrs";
	public static final String WEEKLY_MINS	     ="weeklyMns";
	public static final String MONTH_DAY	     ="monthDay";
	public static final String MONTH_HOURS	     ="monthHrs";
	public static final String MONTH_MINS	     ="monthMns";
	public static final String ONLY_ONCE 	     ="onceOnlyTime";
	public static final String EXPORT_TYPE 	     ="exportType";
	public static final String TO_MAIL_ID 	     ="mailTo";
	public static final String MAIL_SERVER_NAME   = "default-server";
	
	public static final String PERIODIC         ="PERIODIC";
	public static final String CALENDAR         ="CALENDAR";
	
	/**
	 * Keys under which processEvent stores the start and end time placeholders in the schedule
	 * parameter map.
	 */
	public static final String STARTTIME         ="starttime";
	public static final String ENDTIME         ="endtime";
	
	public static ArrayList selectedReports = new ArrayList();
	
	/**
	 * Fixed report names offered for scheduling; its order is the order in which reportsSelected
	 * checks the request, and so the order of names in the joined view name.
	 */
	public static ArrayList reportList = new ArrayList();
	static
	{
		
		reportList.add("Top_User_OutCalls_Report");
		reportList.add("Top_User_InCalls_Report");
		reportList.add("Top_User_TotalCalls_Report");
		reportList.add("Top_User_Out_Duration_Report");
		reportList.add("Top_User_In_Duration_Report");
		reportList.add("Top_User_Total_Duration_Report");
		reportList.add("Users_Octets_Outgoing_Reports");
		reportList.add("Users_Octets_Incoming_Reports");
		reportList.add("Users_Octets_Total_Reports");
		reportList.add("Poor_Quality_Users");
		reportList.add("Good_Quality_Users");
		reportList.add("Top_Host_OutCalls_Report");
		reportList.add("Top_Host_InCalls_Report");
		reportList.add("Top_Host_TotalCalls_Report");
		reportList.add("Top_Host_Out_Duration_Report");
		reportList.add("Top_Host_In_Duration_Report");
		reportList.add("Top_Host_Total_Duration_Report");
		reportList.add("Hosts_Octets_Outgoing_Reports");
		reportList.add("Hosts_Octets_Incoming_Reports");
		reportList.add("Hosts_Octets_Total_Reports");
		reportList.add("Poor_Quality_Hosts");
		reportList.add("Good_Quality_Hosts");
		reportList.add("ConcurrentcallLayoutView");
	}
	
	/**
	 * Display label for each fixed report name, used by viewScheduler to label predefined reports
	 * of a stored schedule; a name absent here maps to null in the model.
	 */
	public static Map predefinedReports;
	
	static
	{
		predefinedReports = new HashMap();
		predefinedReports.put("Top_User_OutCalls_Report", "Top Users By Outgoing Calls");
		predefinedReports.put("Top_User_InCalls_Report", "Top Users By Incoming Calls");
		predefinedReports.put("Top_User_TotalCalls_Report", "Top Users By Outgoing and Incoming Calls");
		predefinedReports.put("Top_User_Out_Duration_Report", "Top Users By Outgoing Calls Duration");
		predefinedReports.put("Top_User_In_Duration_Report", "Top Users By Incoming Calls Duration");
		predefinedReports.put("Top_User_Total_Duration_Report", "Top Users By Outgoing and Incoming Calls Duration");
		predefinedReports.put("Users_Octets_Outgoing_Reports", "Top Users By Outgoing Octets Count");
		predefinedReports.put("Users_Octets_Incoming_Reports", "Top Users By Incoming Octets Count");
		predefinedReports.put("Users_Octets_Total_Reports", "Top Users By Total Octets Count");
		predefinedReports.put("Poor_Quality_Users", "Poor Quality Users Report");
		predefinedReports.put("Good_Quality_Users", "Good Quality Users Report");
		predefinedReports.put("Top_Host_OutCalls_Report", "Top Host By Outgoing Calls");
		predefinedReports.put("Top_Host_InCalls_Report", "Top Host By Incoming Calls");
		predefinedReports.put("Top_Host_TotalCalls_Report", "Top Host By Outgoing and Incoming Calls");
		predefinedReports.put("Top_Host_Out_Duration_Report", "Top Host By Outgoing Calls Duration");
		predefinedReports.put("Top_Host_In_Duration_Report", "Top Host By Incoming Calls Duration");
		predefinedReports.put("Top_Host_Total_Duration_Report", "Top Host By Outgoing and Incoming Calls Duration");
		predefinedReports.put("Hosts_Octets_Outgoing_Reports", "Top Host By Outgoing Octets Count");
		predefinedReports.put("Hosts_Octets_Incoming_Reports", "Top Host By Incoming Octets Count");
		predefinedReports.put("Hosts_Octets_Total_Reports", "Top Host By Total Octets Count");
		predefinedReports.put("Poor_Quality_Hosts", "Poor Quality Host Report");
		predefinedReports.put("Good_Quality_Hosts", "Good Quality Host Report");
		predefinedReports.put("ConcurrentcallLayoutView", "Concurrent Calls");
	}
	
	/**
	 * Appends one entry per CUSTOMREPORTS row to the given list, as REPORTNAME plus
	 * "_CustomReports" (a report named Sales becomes Sales_CustomReports). An SQLException is
	 * printed, not rethrown, so the list keeps whatever was added before the failure; the finally
	 * block closes result set, statement and connection in that order.
	 */
	public void allReports(ArrayList allReports)
	{
		String scheduleQuery="SELECT REPORTNAME FROM CUSTOMREPORTS";
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		Statement stmt =null;
		ResultSet rs = null;
		
		String reportNames = null;
		
		try{
		conn = relapi.getConnection();
		stmt=conn.createStatement();
		rs=stmt.executeQuery(scheduleQuery);
		while(rs.next())
		{
			reportNames = rs.getString(1);
			allReports.add(reportNames+"_CustomReports");
		}
		}
		catch(SQLException sqle) {
			sqle.printStackTrace();
		}finally{
			try {
				if(rs != null){
					rs.close();
				}
				if(stmt != null) {
					stmt.close();
				}
				if(conn != null) {
					conn.close();
				}
			}catch(SQLException sqle){
				sqle.printStackTrace();
			}
		}
		return;
		
	}

	

	/**
	 * ADD gives the add-schedule title, UPDATE the edit label followed by the scheduler name, VIEW
	 * the name followed by the details label; any other or missing OPERATION falls back to the
	 * inherited title.
	 */
	public String getTitle(ViewContext viewCtx) throws Exception {
       	HttpServletRequest request = viewCtx.getRequest();
       	VQResourceBundle bnd = new VQResourceBundle(request);
		String operation =  VoIPUtil.getParameter(viewCtx,request,"OPERATION");
		String schedulerName = VoIPUtil.getParameter(viewCtx,request,"schedulerName");
		if("ADD".equals(operation)) {
			return bnd.getString("voip.reports.jsp.add.schedulereport");
			}
		else if("UPDATE".equals(operation)) {
			return bnd.getString("voip.jsp.common.edit")+" "+schedulerName;
			}
		else if ( "VIEW".equals(operation)) {
			return schedulerName+" "+ bnd.getString("voip.webclient.alarm.AlarmProfileAction.details");
			}
		return super.getTitle(viewCtx);
	}
	
	/**
	 * For every operation other than ADD, including a missing one, the model starts from the
	 * stored profile info and, when the schedule exists, viewScheduler adds labels, limits and
	 * description to the same map; an exception there is logged and the partly filled map is still
	 * set as the model.
	 */
	public void updateViewModel(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
		String operation =  VoIPUtil.getParameter(viewCtx,request,"OPERATION");
		String schedulerName = VoIPUtil.getParameter(viewCtx,request,"schedulerName");
		if(!"ADD".equals(operation)) {
			HashMap map  = ReportsUtil.getScheduledReportProfileInfo(schedulerName, false);
			try
			{
				boolean isSchedulerexists=ScheduledReportAPI.isScheduleExists(schedulerName);
				if(isSchedulerexists)
				{
					ScheduledReportDetails scheduleDetails=ScheduledReportAPI.getScheduleDetails(schedulerName);
					if(scheduleDetails!=null)
					{
						viewScheduler(request, schedulerName, map, scheduleDetails);
					}
				}
				}
			catch(Exception e)
			{
				out.log(Level.INFO,"Exception while getting scheduler details..");
				e.printStackTrace();
			}			
			out.log(Level.FINER,"SchedulerAction: The map from updateViewModel --> {0}",new Object[]{map});
			viewCtx.setViewModel(map);
		}

	}
	/**
	 * Collects the checked reports, builds the schedule parameters, then for ADD or UPDATE stores
	 * the row and registers the schedule in one transaction, rolling back on any exception; every
	 * path answers with a success flag and a localized status message.
	 */
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception 
    {
	VQResourceBundle bnd = new VQResourceBundle(request);
	    String statusMsg=null;
		String schedulerName      =request.getParameter("schedulerName");
		String operation = request.getParameter("OPERATION");
		String description = request.getParameter("description");
		String startTime = request.getParameter("starttime");
		String endTime = request.getParameter("endtime");
		String limitVal = request.getParameter("limit");
		Row customViewRow = new Row("CustomViewConfiguration");
		Persistence persistence = VoIPCommonUtil.PERSISTENCE;
	
		// Cloned so the custom report names appended by allReports stay out of the shared static
		// list.
		ArrayList allReportsList = (ArrayList)reportList.clone();
		allReports(allReportsList);
		ArrayList reports = new ArrayList();
		 reports = reportsSelected(request,allReportsList);
		 String reportsViewName = null;
		 // Joins the selected names with commas, e.g. [Poor_Quality_Users, Sales_CustomReports]
		 // gives "Poor_Quality_Users,Sales_CustomReports"; viewScheduler splits on the same comma.
		 for (int i = 0; i < reports.size(); i++) {
			if(reportsViewName != null){		
				reportsViewName = reportsViewName + "," + (String)reports.get(i);
			}
			else
				reportsViewName = (String)reports.get(i);
		}		
		// Without a selected report nothing is scheduled, and the failure message is returned.
		if(reportsViewName == null) {
			String failedKey = "UPDATE".equals(operation) ? "voip.webclient.view.SchedulerAction.update.failed" : "voip.webclient.view.SchedulerAction.add.failed";
			return WebViewAPI.sendResponse(request, response, false, bnd.getString(failedKey, new Object[]{ schedulerName }), null);
		}
		
		HashMap parameters=new HashMap();
		// Start and end times are stored as this placeholder, not fixed values; viewScheduler
		// skips any parameter whose value contains "${" when filling the model.
		String value = "${ScheduleCustomTimeHandler:}";
		parameters.put(STARTTIME,value);
		parameters.put(ENDTIME,value);
		parameters.put("timeZoneUsed","SERVER_ZONE");

		// The overall limit is left out only when Concurrent Calls is the sole selected report.
		if(!reportsViewName.equals("ConcurrentcallLayoutView")) {
			parameters.put("limit",limitVal);
		}
		// Each selected report other than Concurrent Calls also gets its own limit, keyed by name
		// plus "::limit", e.g. Poor_Quality_Users::limit.
		for (int i = 0; i < reports.size(); i++) {
		if(!((String)reports.get(i)).contains("ConcurrentcallLayoutView")){
		String limitReport =reports.get(i)+"::limit"; 
		parameters.put(limitReport,limitVal);
		}
		}
		// Demo mode refuses the request after the report check but before anything is written.
		if(VoIPUtil.isDemo()) 
		{
			return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
		}
		DataObject schedulerDO = new WritableDataObject();
		TransactionManager transactionManager =DataAccess.getTransactionManager();
	    	// OPERATION must be present here; a value other than ADD or UPDATE falls through to
	    	// the failure response at the end.
	    	if(operation.equals("ADD"))
		{
			Row vqmScheduledReports = new Row("VQMScheduledReports");
			 
				try 
				{
					// Any exception from this check ends the request, with that exception's
					// message sent as the failure text.
					ReportsUtil.isSchedulerAlreadyExist(schedulerName);
				} 
				catch (Exception e) 
				{
					return WebViewAPI.sendResponse(request, response, false, e.getMessage(), null);
				}
			// The row is filled and added to schedulerDO before the transaction starts; only the
			// persistence calls below run inside it.
			persistSchedulerProfile(viewCtx, request, response, schedulerDO,vqmScheduledReports);	
			statusMsg =bnd.getString("voip.webclient.view.SchedulerAction.add.success", new Object[]{ schedulerName });
			try {
    			transactionManager.begin();
    			
    			// A failure in any of these three calls rolls back the transaction and returns the
    			// add-failed message.
    			persistence.fillGeneratedValues(schedulerDO);
    			ReportProfileAction.addScheduler(request, schedulerName,"ADD",reportsViewName,parameters);
    			persistence.add(schedulerDO);
    			transactionManager.commit();
				
				VoIPCommonUtil.VQMLOG.log(Level.INFO, " New ReportProfile {0} is added ", new Object[]{schedulerName});
				return WebViewAPI.sendResponse(request, response, true, statusMsg, null);
			} catch( Exception ex ) {
				statusMsg =bnd.getString("voip.webclient.view.SchedulerAction.add.failed", new Object[]{ schedulerName });
				out.log(Level.FINER, statusMsg);
				ex.printStackTrace();
				transactionManager.rollback();
				VoIPCommonUtil.VQMLOG.log(Level.INFO, " New ScheduledReport {0} addition is failed.", new Object[]{schedulerName});
				return WebViewAPI.sendResponse(request, response, false, statusMsg, null);
			}
		} 
		else if(operation.equals("UPDATE"))
		{
			try
			{
    			transactionManager.begin();
    			
    			statusMsg = bnd.getString("voip.webclient.view.SchedulerAction.update.success", new Object[]{ schedulerName });
    			// Finds the existing row by the scheduler name in column 2, the column
    			// persistSchedulerProfile writes the name into.
    			Criteria scheduledReportCri = new Criteria(new Column("VQMScheduledReports", 2), (Object)schedulerName,  0);
    			DataObject scheduledReportDO = persistence.get("VQMScheduledReports", scheduledReportCri);
    			Row scheduleRow = scheduledReportDO.getRow("VQMScheduledReports");
				persistSchedulerProfile(viewCtx, request, response, scheduledReportDO,scheduleRow);
				persistence.update(scheduledReportDO);
				// The old schedule is deleted and then added again with the new reports and
				// parameters, so an update replaces the registered schedule as a whole.
				boolean isSchedulerexists=ScheduledReportAPI.isScheduleExists(schedulerName);
				if(isSchedulerexists)
				{
					ScheduledReportAPI.deleteScheduledReport(schedulerName);
				}
				ReportProfileAction.addScheduler(request, schedulerName,"UPDATE",reportsViewName,parameters);
				transactionManager.commit();
				return WebViewAPI.sendResponse(request, response, true, statusMsg, null);
			} 
			catch( Exception ex ) 
			{
    			statusMsg =bnd.getString("voip.webclient.view.SchedulerAction.update.failed",new Object[]{schedulerName});
    			out.log(Level.SEVERE, statusMsg);
    			ex.printStackTrace();
    			transactionManager.rollback();
				return WebViewAPI.sendResponse(request, response, false, statusMsg, null);
    		}
		}
		return WebViewAPI.sendResponse(request, response, false, statusMsg, null);
    } 

	/**
	 * A report counts as selected when the request has a parameter with its exact name, whatever
	 * the value; the result keeps the order of allReports and may be empty.
	 */
	public static ArrayList reportsSelected(HttpServletRequest request,ArrayList allReports)
	{
		ArrayList selectedReports = new ArrayList();
		for (int i = 0; i < allReports.size(); i++) 
		{
			String selectReports = request.getParameter((String)allReports.get(i));
			if(selectReports != null)
			{
				selectedReports.add((String)allReports.get(i));
			}
		}
		return selectedReports;
	}
	
	/**
	 * Fills the VQMScheduledReports row from the request and attaches it to the data object,
	 * adding for ADD and updating otherwise; nothing reaches the database here. A
	 * DataAccessException is logged and not rethrown, while other exceptions propagate to the
	 * caller.
	 */
	private void persistSchedulerProfile(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, DataObject schedulerDO,Row vqmScheduledReports)
			throws Exception 
	{
		VQResourceBundle bnd = new VQResourceBundle(request);
		String schedulerName = request.getParameter("schedulerName");
		String operation = request.getParameter("OPERATION");
		String durationValue = request.getParameter("durationValue");
		String description = request.getParameter("description");
		String scheduleType = request.getParameter("schType");
		String statusMsg = null;
		long startTime = -1;
		long endTime = -1;
		
		
			// Predefined durations are stored as negative millisecond offsets
			if(!durationValue.equals("Custom"))
			{	
			// durationValue must be present. Yesterday gives -86,400,000 and Last 7 days
			// -604,800,000, both within int range; the 30-day value (-2,592,000,000) needs the
			// long literal. Today, Custom and any unlisted value leave startTime at -1.
			if(durationValue.equals("Today"))
				startTime = -1;
			else if(durationValue.equals("Yesterday"))
				startTime = -24*60*60*1000;
			else if(durationValue.equals("Last 7 days"))
				startTime = -7*24*60*60*1000;
			else if(durationValue.equals("Last 30 days"))
				startTime = -30L*24*60*60*1000;
			}
		
		
		Long createdTime = new Date().getTime();
		try {
    			// Columns are set by index: 2 name, 3 creation time (ADD only, so an update keeps
    			// the original), 4 start offset, 5 end time, 6 description, 7 schedule type;
    			// viewScheduler reads the description back from column 6.
    			vqmScheduledReports.set(2,schedulerName);
    			if(operation.equals("ADD"))
    			{
    				vqmScheduledReports.set(3,createdTime);
    			}
    			vqmScheduledReports.set(4,Long.valueOf(startTime));
    			// endTime is not changed from -1 anywhere in this method.
    			vqmScheduledReports.set(5,Long.valueOf(endTime));
     			vqmScheduledReports.set(6,description);
     			vqmScheduledReports.set(7,scheduleType);
	     		if(operation.equals("ADD"))
	    		{
	     			schedulerDO.addRow(vqmScheduledReports);
	    		}
	    		else
	    		{
	    			schedulerDO.updateRow(vqmScheduledReports);
	    		}
				statusMsg =bnd.getString("voip.webclient.view.SchedulerAction.add.success", new Object[]{ schedulerName });
	    	}
			catch (DataAccessException ex)
				{
				statusMsg =bnd.getString("voip.webclient.view.SchedulerAction.add.failed", new Object[]{ schedulerName });
				out.log(Level.SEVERE, statusMsg + ex);
				}
		
	}


	/**
	 * Fills the view model: each report in the comma-joined view name maps to its label, each
	 * schedule parameter without a "${" placeholder is copied (such as the limits), the
	 * description comes from the stored row, and ReportProfileAction.viewScheduler adds the rest.
	 */
	public void viewScheduler(HttpServletRequest request,String schedulerName,HashMap map,ScheduledReportDetails scheduleDetails) throws Exception {
		String [] reportsView = scheduleDetails.getViewName().split(",");
		for (int i = 0; i < reportsView.length; i++) 
		{
			if(reportsView[i].contains("_CustomReports"))
			{
				// A custom report is labelled with the text before the "_CustomReports" suffix, so
				// "Sales_CustomReports" shows as "Sales".
				String reportVal = reportsView[i].substring(0,reportsView[i].lastIndexOf("_CustomReports"));  
				map.put(reportsView[i],reportVal);
			}
			else
			{
				map.put(reportsView[i],predefinedReports.get(reportsView[i]));
			}
		}
		HashMap param = scheduleDetails.getParameters();
		Iterator iter = param.keySet().iterator();
		while(iter.hasNext())
		{
			String limit = (String)iter.next();
			String value = (String)param.get(limit);
			// Leaves out the time placeholders set by processEvent, so only literal values such as
			// limits reach the model.
			if(!value.contains("${"))
			{
				map.put(limit, value);
			}
		}
		// Reads through the cached read-only persistence, not the writable one processEvent uses.
		ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
		Criteria schedulerCri = new Criteria(new Column("VQMScheduledReports", 2), (Object)schedulerName, 0);
		out.log(Level.FINER,"criteria for viewing for profile - "+schedulerName+" the criteria is - "+schedulerCri);
		DataObject schedulerDO = readOnlyPersistence.get("VQMScheduledReports", schedulerCri);
		Row schedulerRow = schedulerDO.getRow("VQMScheduledReports");
		
		map.put("description",(String)schedulerRow.get(6));
		
			ReportProfileAction.viewScheduler(request,schedulerName,map,scheduleDetails);
		
	}	
	
}
