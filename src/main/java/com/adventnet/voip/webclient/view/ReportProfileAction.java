/*
 * Adds, edits and shows custom report profiles, each with an optional e-mailed schedule. getTitle
 * and updateViewModel serve the form. updateViewModel loads the profile map and, when a schedule
 * exists, viewScheduler copies its settings into that map under the same keys addScheduler later
 * reads back from the request, so the form round-trips. processEvent runs ADD or UPDATE in one
 * transaction: persistReportProfile fills the CustomReports row, and for "Call List" profiles
 * getProfileProperties parses the rule rows and checkStatusCodeValues vets them. addScheduler then
 * creates or updates the schedule before the commit. Schedule times are kept as seconds since
 * midnight by the small conversion helpers.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.schedule.ScheduledReportAPI;
import com.adventnet.client.components.schedule.ScheduledReportDetails;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.util.AlarmProfileUtil;
import com.adventnet.voip.server.util.ReportsUtil;
import com.adventnet.voip.server.util.ResourceGroupUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.struts.action.ActionForward;

/**
 * The public constants are request parameter names on the way in and view-model keys on the way
 * out, so one set of names links the form, addScheduler and viewScheduler.
 */
public class ReportProfileAction extends DefaultViewController implements WebConstants { 

	private static Logger out = Logger.getLogger(ReportProfileAction.class.getName());

	/**
	 * SCHEDULE_TYPE carries one of the five kinds below; addScheduler stores it as the schedule's
	 * info and viewScheduler branches on that stored info when reading it back.
	 */
	public static final String SCHEDULE_TYPE    = "schType";
	public static final String SCH_TYPE_RENDER  = "scheduleTypeForRender";
	public static final String HOUR_SCHEDULE  = "hourly";
	public static final String DAILY_SCHEDULE = "daily";
	public static final String WEEK_SCHEDULE  = "weekly";
	public static final String MONTH_SCHEDULE = "monthly";
	public static final String ONCE_SCHEDULE  = "once";

	/**
	 * Each schedule kind has its own hour and minute fields. The hourly pair becomes a start
	 * timestamp, while the daily, weekly and monthly pairs become seconds since midnight.
	 */
	public static final String HOURLY_HOURS = "hourlyHrs";
	public static final String HOURLY_MINS  = "hourlyMns";
	public static final String DAILY_HOURS = "dailyHrs";
	public static final String DAILY_MINS = "dailyMns";
	public static final String WEEK_DAY = "weekDay";
	public static final String WEEK_DAY_STR = "weekDayStr";
	public static final String WEEKLY_HOURS = "weeklyHrs";
	public static final String WEEKLY_MINS = "weeklyMns";
	public static final String MONTH_DAY = "monthDay";
	public static final String MONTH_HOURS = "monthHrs";
	public static final String MONTH_MINS = "monthMns";
	public static final String ONLY_ONCE  = "onceOnlyTime";
	public static final String EXPORT_TYPE = "exportType";
	public static final String TO_MAIL_ID = "mailTo";

	/**
	 * MAIL_SERVER_NAME is used three ways: as the schedule's mail context, as the Mail_Server NAME
	 * to look up, and as the prefix of the "<name>_FromAddress" client property.
	 */
	public static final String MAIL_SERVER_NAME = "default-server";
	/**
	 * PERIODIC is used for hourly and once schedules (start date plus a period in seconds);
	 * CALENDAR is used for daily, weekly and monthly ones (time of day plus repeat frequency).
	 */
	public static final String PERIODIC = "PERIODIC";
	public static final String CALENDAR = "CALENDAR";
	/**
	 * These name view-state parameters read by persistReportProfile for a "Custom" duration;
	 * processEvent uses the same literal strings as keys in the schedule parameters.
	 */
	public static final String STARTTIME = "starttime";
    public static final String ENDTIME = "endtime";

    /**
     * Picks the title from OPERATION: a fixed text for ADD, "edit <name>" for UPDATE, "<name>
     * details" for VIEW. Any other value, including null, falls back to the parent title, because
     * the literal is on the left of each equals.
     */
    @Override
    public String getTitle(ViewContext viewCtx) throws Exception
    {
        HttpServletRequest request = viewCtx.getRequest();
        VQResourceBundle bnd = new VQResourceBundle(request);
        String operation = VoIPUtil.getParameter(viewCtx, request, "OPERATION");
        String profileName = VoIPUtil.getParameter(viewCtx, request, "reportProfileName");
        if ("ADD".equals(operation))
        {
            return bnd.getString("voip.reports.jsp.add.customreport");
        }
        else if(("UPDATE").equals(operation))
        {
            return bnd.getString("voip.jsp.common.edit") + " " + profileName;
        }
        else if("VIEW".equals(operation))
        {
            return profileName + " "+ bnd.getString("voip.webclient.alarm.AlarmProfileAction.details");
        }
        return super.getTitle(viewCtx);
    }

	/**
	 * For every operation except ADD, including a missing one, this loads the stored profile as
	 * the view model. Schedule lookup errors are logged and swallowed, so the view still gets the
	 * profile fields, just without schedule fields.
	 */
	public void updateViewModel(ViewContext viewCtx) throws Exception 
	{
        HttpServletRequest request = viewCtx.getRequest();
        String operation = VoIPUtil.getParameter(viewCtx, request, "OPERATION");
        String profileName = VoIPUtil.getParameter(viewCtx, request, "reportProfileName");
		if (!"ADD".equals(operation))
		{
			HashMap map = ReportsUtil.getReportProfileInfo(profileName,false);
			boolean isSchedulerexists;
			try {
				// getScheduleDetails is called only after the existence check, and its result is
				// null-checked as well before the map is filled.
				isSchedulerexists = ScheduledReportAPI.isScheduleExists(profileName);
				if(isSchedulerexists)
				{
					ScheduledReportDetails scheduleDetails = ScheduledReportAPI.getScheduleDetails(profileName);
					if(scheduleDetails!=null)
					{
						viewScheduler(request,profileName,map,scheduleDetails);
					}

				}

			} catch (Exception e) {
				out.log(Level.INFO,"Exception while getting scheduler details..");
				e.printStackTrace();
			}
			out.log(Level.FINER,"ReportProfileAction: The map from updateViewModel --> {0}",new Object[]{map});
			// The map is set whether or not the schedule part succeeded, because viewScheduler
			// only adds keys to it.
			viewCtx.setViewModel(map);
		}
	}

	/**
	 * Handles form submission. Demo mode answers before anything is written. ADD and UPDATE each
	 * run inside one transaction that is rolled back on any exception, and every path ends in a
	 * WebViewAPI response carrying a success flag and a message.
	 */
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception 
	{
		VQResourceBundle bnd = new VQResourceBundle(request);
		String statusMsg = null;
		String reportProfileName = request.getParameter("reportProfileName");
        String profileBasedOn = request.getParameter("profileBasedOn");
		String operation = request.getParameter("OPERATION");
		String timeIntervalChoosen = request.getParameter("durationValue");

		HashMap ruleHash = new HashMap();
		HashMap propertyHash = new HashMap();
		Row customViewRow = new Row("CustomViewConfiguration");
		Persistence persistence = VoIPCommonUtil.PERSISTENCE;
		// Only the checkbox's presence matters; any submitted value counts as "true".
		String isScheduleConfig = request.getParameter("schedulerChkBox") == null ? "false" : "true" ;
		out.log(Level.FINER,"is Schedule Configured: {0}",new Object[]{isScheduleConfig});
		if(VoIPUtil.isDemo()) {
			return WebViewAPI.sendResponse(request,response,false,VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE,null);
		}
		HashMap parameters = new HashMap();
		// The start and end parameters of the schedule get the same placeholder string unchanged;
		// reportId is added later, once the report row has its ID.
		String value="${CustomTimeHandler:}";

		parameters.put("starttime",value);
		parameters.put("endtime",value);
		parameters.put("reportProfileName",reportProfileName);
		String statusCodeFailureMsg =   bnd.getString("webclient.view.ReportProfileAction.statusCodeFailureMsg");
		String addingReportProfileFailedMsg =   bnd.getString("webclient.view.ReportProfileAction.addingReportProfileFailedMsg")+reportProfileName+". ";
		String updatingReportProfileFailedMsg =   bnd.getString("webclient.view.ReportProfileAction.updatingReportProfileFailedMsg")+reportProfileName+". ";
		DataObject reportDO = new WritableDataObject();

		TransactionManager transactionManager = DataAccess.getTransactionManager();
		if (operation.equals("ADD"))  
		{

			Row customReports = new Row("CustomReports");
			Row customReportsCriteria = new Row("ReportCriteriaInfo");
			Row crHistoryScheduleStatus = new Row("CRHistorySheduleStatus");
			try
			{
				// isProfileAlreadyExist reports a duplicate name by throwing, and its message
				// becomes the failure response before any transaction is opened.
				ReportsUtil.isProfileAlreadyExist(reportProfileName);
			}catch(Exception e)
			{
				return WebViewAPI.sendResponse(request, response, false, e.getMessage(), null);

			}
			statusMsg = bnd.getString("voip.webclient.view.ReportProfileAction.add.profile.success",new Object[]{reportProfileName});
			if("Call List".equals(profileBasedOn)) {
				// The rules are parsed here only so they can be checked before the transaction.
				// The second parse later uses the same 1-based keys, so it overwrites entries
				// instead of adding to them.
				getProfileProperties(viewCtx, request, ruleHash, propertyHash);
			}
			// For profiles that are not "Call List", propertyHash stays empty and the check
			// returns true.
			boolean isValid = checkStatusCodeValues(propertyHash);
			if (!isValid)
			{
				return WebViewAPI.sendResponse(request, response, false, addingReportProfileFailedMsg+statusCodeFailureMsg, null);
			} 
			try
			{
				// The order is: begin, build the data object, write it, configure the view and
				// column chooser, schedule, then commit. An exception at any step rolls back all
				// of it, the schedule creation included.
				transactionManager.begin();
                persistReportProfile(viewCtx, request, response,reportDO, customReports, profileBasedOn);
                if(profileBasedOn.equals("Call List")) {
					getProfileProperties(viewCtx, request, ruleHash, propertyHash);
					Object selectQueryID=ReportsUtil.addSelectQuery(viewCtx, request, ruleHash, propertyHash, reportDO);
					customViewRow.set("CVNAME", reportProfileName+"_CustomReports");
					// fillGeneratedValues runs before column 1 of the CustomReports row and of the
					// view row are read, so the link row in ReportCriteriaInfo and the history row
					// get the generated values.
					persistence.fillGeneratedValues(reportDO);
					Object reportId= customReports.get(1) ;
					customViewRow.set("QUERYID", selectQueryID);
					persistence.fillGeneratedValues(reportDO);
					customReportsCriteria.set(1, reportId);
					customReportsCriteria.set(2, customViewRow.get(1));
					// A new history row starts as RUN with LASTDATATIME -1, the same values UPDATE
					// resets to.
					crHistoryScheduleStatus.set("REPORTID", reportId);
					crHistoryScheduleStatus.set("STATUS", "RUN");
					crHistoryScheduleStatus.set("LASTDATATIME", -1);
					reportDO.addRow(customViewRow);
					reportDO.addRow(customReportsCriteria);
					reportDO.addRow(crHistoryScheduleStatus);
                }
				// A single update writes every row added to reportDO: the report, and for "Call
				// List" the view, criteria and history rows.
				persistence.update(reportDO);
				ReportsUtil.setViewConfiguration(reportDO, reportProfileName, request, profileBasedOn, timeIntervalChoosen);
				ReportsUtil.updateColumnChooser(reportProfileName,request);
				// REPORTID is read after the write, so the scheduled report is passed the stored
				// ID as text.
				parameters.put("reportId", String.valueOf((Long)customReports.get("REPORTID")));
				String viewToSchedule = getScheduleViewName(reportProfileName, timeIntervalChoosen, profileBasedOn);
				if(isScheduleConfig.equals("true"))
				{
					addScheduler(request,reportProfileName,"ADD",viewToSchedule,parameters);
				}
				// The commit comes after addScheduler, so a failed schedule also undoes the
				// profile rows.
				transactionManager.commit();
				VoIPCommonUtil.VQMLOG.log(Level.INFO," New ReportProfile {0} is added ",new Object[]{reportProfileName});
				return WebViewAPI.sendResponse(request, response, true, statusMsg, null);
			}catch (Exception ex) {
				statusMsg = bnd.getString("voip.webclient.view.ReportProfileAction.add.profile.failed",new Object[]{reportProfileName});
				out.log(Level.FINER, statusMsg);
				ex.printStackTrace();
				transactionManager.rollback();
				VoIPCommonUtil.VQMLOG.log(Level.INFO," New ReportProfile {0} addition is failed.",new Object[]{reportProfileName});
				return WebViewAPI.sendResponse(request, response, false, statusMsg, null);
			}
		}
		else if(operation.equals("UPDATE"))
		{
			try {
				// Unlike ADD, UPDATE checks status codes after the transaction has begun, so an
				// invalid rule rolls back explicitly before answering.
				transactionManager.begin();
				statusMsg = bnd.getString("voip.webclient.view.ReportProfileAction.update.success",new Object[]{reportProfileName});
				DataObject custReportDO =null; 
				Row custRow = null;
                if(profileBasedOn.equals("Call List"))
				{

					// The profile is looked up by column 2 of CustomReports, the column
					// persistReportProfile fills with the profile name.
					Criteria custReportCri = new Criteria(new Column("CustomReports",2),reportProfileName,0);
					custReportDO = (WritableDataObject) persistence.getForPersonality("VoIPCustomReports", custReportCri);
					custRow = custReportDO.getRow("CustomReports");
					custReportDO.getRow("ReportCriteriaInfo");
					Row viewConfigRow = custReportDO.getRow("CustomViewConfiguration");
					// The old query ID is kept so it can be deleted only after the new select
					// query has been attached and written.
					Long oldQueryId = (Long)viewConfigRow.get(3);
                    persistReportProfile(viewCtx, request, response, custReportDO, custRow, profileBasedOn);
					getProfileProperties(viewCtx, request, ruleHash, propertyHash);

					boolean isValid = checkStatusCodeValues(propertyHash);
					if (!isValid)
					{
						transactionManager.rollback();
						return WebViewAPI.sendResponse(request, response, false, updatingReportProfileFailedMsg+statusCodeFailureMsg, null);
					} 
					Object selectQueryID=ReportsUtil.addSelectQuery(viewCtx, request, ruleHash, propertyHash, custReportDO);
					viewConfigRow.set(3, selectQueryID);
					custReportDO.updateRow(viewConfigRow);

					// The history row is reset so the report is gathered again: COMPLETE becomes
					// RUN, RUNNING becomes RERUN, RUN and RERUN stay as they are, and LASTDATATIME
					// goes back to -1 in every case.
					long reportId = (Long) custRow.get("REPORTID");
					Criteria reportIDCt = new Criteria(new Column("CRHistorySheduleStatus", "REPORTID"), reportId, 0);
					DataObject custHistoryReportDO = persistence.get("CRHistorySheduleStatus", reportIDCt);
					Row custHistoryReportRow = custHistoryReportDO.getRow("CRHistorySheduleStatus");
					String status = (String) custHistoryReportRow.get("STATUS");

					//The possible values in status are : RUN,RUNNING,RERUN,COMPLETE
					if(status.equals("COMPLETE")){
						custHistoryReportRow.set("STATUS", "RUN");
					} 					
					else if(status.equals("RUNNING")){
						custHistoryReportRow.set("STATUS", "RERUN");
					}
					custHistoryReportRow.set("LASTDATATIME", -1l);
					custHistoryReportDO.updateRow(custHistoryReportRow);

					// Both data objects are written before the old query and the report's count
					// and current-status data are removed.
					persistence.update(custReportDO);
					persistence.update(custHistoryReportDO);
					ResourceGroupUtil.deleteSelectQuery(oldQueryId);
					CustomReportsTask.deleteReportCountData(reportId);
					CustomReportsTask.deleteCurrentStatusRow(reportId);
				}
				else if(profileBasedOn.equals("Summary Report"))
				{
					// For "Summary Report" only the CustomReports row and the DayOrHour view
					// parameter change. The view is found by the name "<profile>_CustomReports",
					// and its VIEWNAME_NO keys the AdditionalViewParams rows.
					Criteria custReportCri = new Criteria(new Column("CustomReports",2),reportProfileName,0);
					custReportDO = (WritableDataObject) persistence.get("CustomReports", custReportCri);

					custRow = custReportDO.getRow("CustomReports");
                    persistReportProfile(viewCtx, request, response,custReportDO, custRow, profileBasedOn);

					Criteria viewConfigCr = new Criteria(new Column("ViewConfiguration","VIEWNAME"), reportProfileName+"_CustomReports", 0);
					DataObject viewConfigDO = VoIPCommonUtil.CACHEDPERSISTENCE.get("ViewConfiguration",viewConfigCr);
					Long viewID = (Long) viewConfigDO.getRow("ViewConfiguration").get("VIEWNAME_NO");

					Criteria addtViewCr = new Criteria(new Column("AdditionalViewParams","VIEWNAME"),viewID,0);
					DataObject additionalViewDO = (WritableDataObject)persistence.get("AdditionalViewParams",addtViewCr);

					// Of that view's extra parameters, the row whose column 2 is "DayOrHour" gets
					// column 4 replaced with ReportsUtil.getDayorHour of the chosen duration.
					Criteria dayHourCr = new Criteria(new Column("AdditionalViewParams",2), "DayOrHour", 0);
					Row dayOrHourRow = additionalViewDO.getRow("AdditionalViewParams",dayHourCr);
					dayOrHourRow.set(4,ReportsUtil.getDayorHour(timeIntervalChoosen));
					additionalViewDO.updateRow(dayOrHourRow);
					persistence.update(additionalViewDO);
					persistence.update(custReportDO);
				}
				ReportsUtil.updateColumnChooser(reportProfileName,request);
				parameters.put("reportId", String.valueOf((Long)custRow.get("REPORTID")));
				String viewToSchedule = getScheduleViewName(reportProfileName, timeIntervalChoosen, profileBasedOn);
				// On UPDATE, an unticked checkbox deletes any existing schedule of this name, so
				// leaving the box clear turns scheduling off.
				if(isScheduleConfig.equals("true")){
					addScheduler(request,reportProfileName,"UPDATE",viewToSchedule,parameters);

				}
				else{
					boolean isSchedulerexists = ScheduledReportAPI.isScheduleExists(reportProfileName);
					if(isSchedulerexists)
					{
						ScheduledReportAPI.deleteScheduledReport(reportProfileName);
					}
				}
				transactionManager.commit();

				return WebViewAPI.sendResponse(request, response, true, statusMsg, null);
			}
			catch (Exception ex) {
				statusMsg= bnd.getString("voip.webclient.view.ReportProfileAction.update.failed",new Object[]{reportProfileName});
				out.log(Level.SEVERE, statusMsg);
				ex.printStackTrace();
				transactionManager.rollback();
				return WebViewAPI.sendResponse(request, response, false, statusMsg, null);
			}

		}
		// Any OPERATION other than ADD or UPDATE gets a failure response, with statusMsg still
		// null.
		return WebViewAPI.sendResponse(request, response, false, statusMsg, null);
	}

    /**
     * Builds a ScheduledReportDetails from the request and the stored mail settings, then stores
     * it under schedulerName. The steps are: common fields, timing for the chosen kind, message
     * fields, then create or update. A bad number or date in the request throws, and that
     * exception reaches the caller's rollback.
     */
    public static void addScheduler(HttpServletRequest request, String schedulerName, String addOrUpdate, String reportsViewName, HashMap parameters) throws Exception {
		VQResourceBundle bnd = new VQResourceBundle(request);
		ScheduledReportDetails scheduleDetails = new ScheduledReportDetails();
		String scheduleType = request.getParameter(SCHEDULE_TYPE);
		request.getParameter(EXPORT_TYPE);
		out.log(Level.FINER," scheduleType :{0}",new Object[]{scheduleType});
		out.log(Level.FINER,"value:  report Profile Name:{0}",new Object[]{schedulerName});
		out.log(Level.FINER," TEST EXPORT :{0}",new Object[]{request.getParameter("exportType")});
		scheduleDetails.setViewName(reportsViewName);
		scheduleDetails.setInfo(scheduleType);
		scheduleDetails.setFormatOfReport(request.getParameter("exportType"));
		scheduleDetails.setSkipMissedSchedules(true);
		scheduleDetails.setParameters(parameters);
		scheduleDetails.setMailContextName(MAIL_SERVER_NAME);
		// The array is read by position: host, port, user name, password, from address.
		// getMailServerInfo leaves entries null if its lookup failed.
		Object[] mailServerInfo = getMailServerInfo(MAIL_SERVER_NAME);
		scheduleDetails.setHost((String)mailServerInfo[0]);
		scheduleDetails.setPort((Integer)mailServerInfo[1]);
		scheduleDetails.setUserName((String)mailServerInfo[2]);
		scheduleDetails.setPassword((String)mailServerInfo[3]);
		scheduleDetails.setFromAddress((String)mailServerInfo[4]);
		out.log(Level.FINER,"to Mail ID: {0}",new Object[]{request.getParameter(TO_MAIL_ID)});
		scheduleDetails.setToAddress(request.getParameter(TO_MAIL_ID));
		AlarmProfileUtil.fillACEmailToTable(request.getParameter(TO_MAIL_ID));

        if(scheduleType.equals(HOUR_SCHEDULE))
		{
			// Hourly: the start is today at the chosen hour and minute with seconds cleared, and
			// it repeats every 3600 seconds. For example, hourlyHrs=9 and hourlyMns=15 give a
			// start today at 09:15:00.
			int time_Hours = Integer.valueOf(request.getParameter(HOURLY_HOURS));
			int time_Mins = Integer.valueOf(request.getParameter(HOURLY_MINS));

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, time_Hours);
			cal.set(Calendar.MINUTE, time_Mins);
			cal.set(Calendar.SECOND, 0);

			Date date = cal.getTime();
			Timestamp dt = new Timestamp(date.getTime());
			out.log(Level.FINER,"Hourly Schedule :date: {0} Timestamp date: {1}",new Object[]{date,dt});

			scheduleDetails.setTypeOfSchedule(PERIODIC);
			scheduleDetails.setStartDate(dt);

            // The end is the largest int count of seconds, converted to milliseconds. Because
            // longEndDt is a long, the multiplication by 1000 does not overflow.
            long longEndDt = 2147483647;
			Timestamp endDate = new Timestamp(longEndDt * 1000);
			scheduleDetails.setEndDate(endDate);
			scheduleDetails.setTimePeriod(3600L);
			out.log(Level.FINE,"Hourly Schedule: startDate: {0} endDate: {1}",new Object[]{dt,endDate});
		}
		else if(scheduleType.equals(DAILY_SCHEDULE)){
			long time_Hours = Long.valueOf(request.getParameter(DAILY_HOURS));
			long time_Mins = Long.valueOf(request.getParameter(DAILY_MINS));
			// Daily: the time is stored as seconds since midnight. For example, 14:30 gives
			// 14*3600 + 30*60 = 52200.
			long timeOfDay = getTimeinSecs(time_Hours, time_Mins);
			out.log(Level.FINER,"DAILY time Hours: {0} time Mins: {1} time Of Day: {2}",new Object[]{time_Hours,time_Mins,timeOfDay});

			scheduleDetails.setTypeOfSchedule(CALENDAR);
			scheduleDetails.setTimeOfDay(timeOfDay);
			scheduleDetails.setRepeatFrequency("daily");
		}
		else if(scheduleType.equals(WEEK_SCHEDULE)){
			out.log(Level.FINER,"Weekly Schedular: week day: {0}",new Object[]{request.getParameter(WEEK_DAY)});
			String weekday = request.getParameter(WEEK_DAY);
			// dayOfWeek is stored as sent; viewScheduler reads it back against keys 1 to 7, named
			// Sunday to Saturday.
			int dayOfWeek = Integer.valueOf(weekday);
			long time_Hours = Long.valueOf(request.getParameter(WEEKLY_HOURS));
			long time_Mins = Long.valueOf(request.getParameter(WEEKLY_MINS));
			long timeOfDay = getTimeinSecs(time_Hours, time_Mins);
			out.log(Level.FINER,"time Hours: {0} time Mins: {1} time Of Day: {2} day Of Week: {3}",new Object[]{time_Hours,time_Mins,timeOfDay,dayOfWeek});

			scheduleDetails.setTypeOfSchedule(CALENDAR);
			scheduleDetails.setdayOfWeek(dayOfWeek);
			scheduleDetails.setTimeOfDay(timeOfDay);
			scheduleDetails.setRepeatFrequency("weekly");
		}
		else if(scheduleType.equals(MONTH_SCHEDULE)){
			out.log(Level.FINER,"date of Month :{0}",new Object[]{request.getParameter("monthDay")});
			String date_Month = request.getParameter(MONTH_DAY);
			// The day of month is parsed as an int and stored with the same seconds-of-day time as
			// the daily case.
			int dateOfMonth = Integer.valueOf(date_Month);
			long time_Hours = Long.valueOf(request.getParameter(MONTH_HOURS));
			long time_Mins = Long.valueOf(request.getParameter(MONTH_MINS));
			long timeOfDay = getTimeinSecs(time_Hours, time_Mins);
			out.log(Level.FINER,"date Of Month: {0}",new Object[]{dateOfMonth});

			scheduleDetails.setTypeOfSchedule(CALENDAR);
			scheduleDetails.setTimeOfDay(timeOfDay);
			scheduleDetails.setDateOfMonth(dateOfMonth);
			scheduleDetails.setRepeatFrequency("monthly");
		}
		else if(scheduleType.equals(ONCE_SCHEDULE))
		{
			out.log(Level.FINER,"time Of Only once Schedule: {0}",new Object[]{request.getParameter(ONLY_ONCE)});
			String timeOfSchedule = request.getParameter(ONLY_ONCE);
			// Once: the text must match "yyyy-MM-dd HH:mm", or parse throws a ParseException.
			// Start and end are set to the same instant, with a 300-second period.
			SimpleDateFormat display = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDt=display.parse(timeOfSchedule);
			Timestamp startdate=new Timestamp(startDt.getTime());
			scheduleDetails.setTypeOfSchedule(PERIODIC);
			scheduleDetails.setStartDate(startdate);
			scheduleDetails.setEndDate(startdate);
			scheduleDetails.setTimePeriod(300L);
			out.log(Level.FINER,"Onlyonce schedule Date for Start time: {0} ",new Object[]{startdate});

		}
		// The body is built from three bundle strings. Subject and attachment name come from the
		// schedule name, and the attachment name keeps the ${date} and ${time} placeholders as
		// literal text.
		scheduleDetails.setUserMessage(bnd.getString("voip.webclient.view.ReportProfileAction.dear")+"\n\n "+bnd.getString("voip.webclient.view.ReportProfileAction.please")+"\n\n"+bnd.getString("voip.jsp.common.email.thanks")+"\n");
		scheduleDetails.setSubject("Schedule_Report_of_"+schedulerName);
		scheduleDetails.setAttachmentName(schedulerName+"_ScheduleReport_${date}_${time}");
		scheduleDetails.setTypeOfSending("slsl");
		String fileSize = request.getParameter("sizeOfFile");
		// A missing or non-numeric sizeOfFile throws NumberFormatException, which propagates like
		// any other failure here.
		int maxFileSize = Integer.valueOf(fileSize);
		out.log(Level.FINE,"maximum file Size: {0}, fileSize String: {1}",new Object[]{maxFileSize,fileSize});
		scheduleDetails.setMaximumFileSize(maxFileSize);

		// ADD replaces any same-named schedule by deleting it and creating a new one. UPDATE
		// updates an existing schedule or creates one if none exists. Any other value saves
		// nothing.
		boolean isSchedulerexists = ScheduledReportAPI.isScheduleExists(schedulerName);
		if(addOrUpdate.equals("ADD"))
		{
			if(isSchedulerexists)	ScheduledReportAPI.deleteScheduledReport(schedulerName);
			ScheduledReportAPI.createScheduledReport(schedulerName,scheduleDetails);
		}
		else if(addOrUpdate.equals("UPDATE")) {
			if(isSchedulerexists)
			{
				ScheduledReportAPI.updateScheduledReport(schedulerName,scheduleDetails);
			}
			else{
				ScheduledReportAPI.createScheduledReport(schedulerName,scheduleDetails);
			}
		}
	}

	/**
	 * Reverses addScheduler: it writes the schedule's settings into the view map under the
	 * parameter names addScheduler reads, so the form shows the saved values. The branch is chosen
	 * by the stored info string, not by the PERIODIC/CALENDAR type.
	 */
	public static void viewScheduler(HttpServletRequest request, String reportProfileName, HashMap map, ScheduledReportDetails scheduleDetails) throws Exception{
		VQResourceBundle bnd = new VQResourceBundle(request);
		map.put("schedulerChkBox", "true");
		String typeOfSch = scheduleDetails.getTypeOfSchedule();
		Timestamp startDate = scheduleDetails.getStartDate();
        Timestamp endDate = scheduleDetails.getEndDate();
		out.log(Level.FINER,"view Scheduler typeOfSch:{0} startDate: {1} endDate:{2}",new Object[]{typeOfSch,startDate,endDate});
		String mail_ID = scheduleDetails.getToAddress();
		String scheduleType = scheduleDetails.getInfo();
		String typeOfExport = scheduleDetails.getFormatOfReport();
		out.log(Level.FINER,"view Scheduler :mail ID: {0} schedular Type: {1} type of Report: {2}",new Object[]{mail_ID,scheduleType,typeOfExport});
		int maxFileSize = scheduleDetails.getMaximumFileSize();
		out.log(Level.FINE,"max file size while viewing :{0}",new Object[]{maxFileSize});
		// sizeOfFile is put back as an int, the value addScheduler parsed from the form.
		map.put("sizeOfFile",maxFileSize);
		
		int hour=0,minute=0;
		long timeOfDay = -1L ,timeHours= -1L, timeMins = -1L;
		HashMap weekDayHash = new HashMap();
		// Keys 1 to 7 match the dayOfWeek stored by addScheduler and give the weekday name for
		// display.
		weekDayHash.put(1, bnd.getString("voip.reports.jsp.ScheduledReport.Sunday"));
		weekDayHash.put(2, bnd.getString("voip.reports.jsp.ScheduledReport.Monday"));
		weekDayHash.put(3, bnd.getString("voip.reports.jsp.ScheduledReport.Tuesday"));
		weekDayHash.put(4, bnd.getString("voip.reports.jsp.ScheduledReport.Wednesday"));
		weekDayHash.put(5, bnd.getString("voip.reports.jsp.ScheduledReport.Thursday"));
		weekDayHash.put(6, bnd.getString("voip.reports.jsp.ScheduledReport.Friday"));
		weekDayHash.put(7, bnd.getString("voip.reports.jsp.ScheduledReport.Saturday"));
		
		// Only pdf, xls and csv have labels; any other stored format gets a null exportTypeStr.
		HashMap typeOfExport_I18N = new HashMap();
		typeOfExport_I18N.put("pdf", bnd.getString("voip.reports.jsp.ScheduledReport.pdf"));
		typeOfExport_I18N.put("xls", bnd.getString("voip.reports.jsp.ScheduledReport.xls"));
		typeOfExport_I18N.put("csv", bnd.getString("voip.reports.jsp.ScheduledReport.csv"));
		
		if(scheduleType.equals(HOUR_SCHEDULE)){
			map.put(SCHEDULE_TYPE,"hourly");
			map.put(SCH_TYPE_RENDER, "hourly");
			// Hourly schedules keep no time of day, so hour and minute are taken from the start
			// timestamp and put as Integers. The other kinds put Strings.
			Calendar cal = Calendar.getInstance();
			cal.setTime(startDate);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			out.log(Level.FINER,"view Scheduler Calendar:Hour: {0} Minute :{1} ",new Object[]{hour,minute});
			map.put(HOURLY_HOURS, hour);
			map.put(HOURLY_MINS, minute);
		}
		else if(scheduleType.equals(DAILY_SCHEDULE)){
			map.put(SCHEDULE_TYPE,"daily");
			map.put(SCH_TYPE_RENDER, "daily");
			timeOfDay = scheduleDetails.getTimeOfDay();
			// For example, a stored 52200 seconds gives hours 52200/3600 = 14 and minutes (52200 %
			// 3600)/60 = 30, put as "14" and "30".
			timeHours = getTimeHours(timeOfDay);
			timeMins = getTimeMins(timeOfDay);
			out.log(Level.FINER,"Time of Day:{0} hours: {1} mins : {2}",new Object[]{timeOfDay,timeHours,timeMins});
			map.put(DAILY_HOURS, Long.toString(timeHours));
			map.put(DAILY_MINS, Long.toString(timeMins));
		}
		else if(scheduleType.equals(WEEK_SCHEDULE)){
			map.put(SCHEDULE_TYPE,"weekly");
			map.put(SCH_TYPE_RENDER, "weekly");
			int dayOfWeek = scheduleDetails.getDayOfWeek();
			timeOfDay = scheduleDetails.getTimeOfDay();
			timeHours = getTimeHours(timeOfDay);
			timeMins = getTimeMins(timeOfDay);
			out.log(Level.FINER,"Weekly Time of Day:{0} Weekly hours: {1} Weekly mins : {2} day Of Week: {3}",new Object[]{timeOfDay,timeHours,timeMins,dayOfWeek});
			map.put(WEEK_DAY, dayOfWeek);
			map.put(WEEK_DAY_STR, weekDayHash.get(dayOfWeek));
			map.put(WEEKLY_HOURS, Long.toString(timeHours));
			map.put(WEEKLY_MINS, Long.toString(timeMins));
		}
		else if(scheduleType.equals(MONTH_SCHEDULE)){
			map.put(SCHEDULE_TYPE,"monthly");
			map.put(SCH_TYPE_RENDER, "monthly");
			int dateOfMonth = scheduleDetails.getDateOfMonth();
			timeOfDay = scheduleDetails.getTimeOfDay();
			timeHours = getTimeHours(timeOfDay);
			timeMins = getTimeMins(timeOfDay);
			out.log(Level.FINER,"Monthly Time of Day:{0} Monthly hours: {1} Monthly mins : {2} date Of Month: {3}",new Object[]{timeOfDay,timeHours,timeMins,dateOfMonth});
			map.put(MONTH_HOURS, Long.toString(timeHours));
			map.put(MONTH_MINS, Long.toString(timeMins));
			map.put(MONTH_DAY, Integer.toString(dateOfMonth));
		}
		else if(scheduleType.equals(ONCE_SCHEDULE)){
			map.put(SCHEDULE_TYPE,"once");
			map.put(SCH_TYPE_RENDER, "once");
			SimpleDateFormat display = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Formatted with the same pattern addScheduler parses, so the text can be submitted
			// again unchanged.
			String oncetime = display.format(startDate);
			out.log(Level.FINER,"Once time: {0}",new Object[]{oncetime});
			map.put(ONLY_ONCE, oncetime);

		}
		map.put(EXPORT_TYPE, typeOfExport);
		map.put("exportTypeStr",typeOfExport_I18N.get(typeOfExport));
		map.put(TO_MAIL_ID,mail_ID);
	}

    /**
     * Fills the CustomReports row from the request. ADD adds the row and any other operation
     * updates it. DataAccessException is logged and rethrown to the caller.
     */
    private void persistReportProfile(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,DataObject reportDO,Row customReports, String profileBasedOn) throws Exception {
		VQResourceBundle bnd = new VQResourceBundle(request);
		String reportProfileName = request.getParameter("reportProfileName") ;
		String operation = request.getParameter("OPERATION");
		String durationValue = request.getParameter("durationValue");
		String statusMsg = null;
		// Both times default to -1. Preset durations set only startTime, as a negative millisecond
		// offset, and labels that don't match leave it at -1.
		long startTime = -1;
		long endTime = -1;
		if(!durationValue.equals("Custom"))
		{
			if(durationValue.equals("Today"))
			{
				startTime = -1;
			}
			else if(durationValue.equals("Yesterday"))
			{
				// For example, 86,400,000 ms is 24 hours, so "Yesterday" stores -86400000. "Last 7
				// days" is 7 times that.
				startTime = -86400000;
			}
			else if(durationValue.equals("Last 7 days"))
			{
				startTime = -604800000;
			}
			else if(durationValue.equals("Last 30 days"))
			{
				// 30 days is 2,592,000,000 ms, more than an int can hold, so it needs the long
				// literal.
				startTime = -2592000000L;
			}
		}
		else
		{
			// A "Custom" duration reads absolute start and end values from the view's state
			// parameters, through VoIPUtil.getparsedLong.
			startTime = VoIPUtil.getparsedLong((String) viewCtx.getStateParameter(STARTTIME));
			endTime = VoIPUtil.getparsedLong((String) viewCtx.getStateParameter(ENDTIME));
		}
		Long createdTime = new Date().getTime(); 
		try{

		    customReports.set(2, reportProfileName);
		    if(operation.equals("ADD"))
		    {
		    	// The creation time is written only on ADD, so later updates keep the original
		    	// value.
		    	customReports.set(3, createdTime);
		    }
		    customReports.set(4, startTime);
		    customReports.set(5, endTime);
            customReports.set(7, profileBasedOn);
		    String match = request.getParameter("matchType");
			// A matchType of "all" stores true, meaning every rule must match; any other value
			// stores false.
			boolean isAnd = match.equals("all") ? true : false;
			customReports.set(6, isAnd);			
			if(operation.equals("ADD"))
			{
				reportDO.addRow(customReports);
			}
			else
			{
				reportDO.updateRow(customReports);
			}
			statusMsg = bnd.getString("voip.webclient.view.ReportProfileAction.add.profile.success",new Object[]{reportProfileName});
		}catch(DataAccessException ex)
		{
			statusMsg = bnd.getString("voip.webclient.view.ReportProfileAction.add.profile.failed",new Object[]{reportProfileName});
			out.log(Level.SEVERE, statusMsg+ex);
			throw ex;
		}

	}

	/**
	 * Parses the rule rows named in thresIDsUsed, a comma-separated list of row IDs. Each ID's
	 * fields come from parameters suffixed "_<id>" and go into a map stored at a 1-based position.
	 * For example, "3,7" gives key 1 for the fields ending in _3 and key 2 for those ending in _7.
	 */
	private void getProfileProperties(ViewContext viewCtx, HttpServletRequest request, HashMap ruleHash, HashMap propertyHash) {

		String thresIDsUsed = request.getParameter("thresIDsUsed");
		String reportProfileName = request.getParameter("reportProfileName");
		ruleHash.put("profileName",reportProfileName);
		String operation = request.getParameter("OPERATION");
		ruleHash.put("operation",operation);
		ruleHash.put("match",request.getParameter("matchType"));
		StringTokenizer strToken = new StringTokenizer(thresIDsUsed,",");
		int counter = 1;
		while(strToken.hasMoreElements())
		{
			HashMap rowMap = new HashMap();
			String id = strToken.nextToken();
			String columnUsed = request.getParameter("columnName_"+id);
			rowMap.put("columnUsed",columnUsed);
			// Only IPAddress, Name, URL and MOS rules have a sub-column. The operator parameter's
			// name also depends on the column, with statusrelationOper_ covering every other
			// column.
			if(columnUsed.equals("IPAddress") || columnUsed.equals("Name") || columnUsed.equals("URL") || columnUsed.equals("MOS"))
			{
				String subColumn = request.getParameter("columnName1_"+id);
				rowMap.put("subColumn",subColumn);
			}
			String operator = null; 
			if(columnUsed.equals("Name") || columnUsed.equals("URL")){
				operator = request.getParameter("relationOper_"+id);
			}
			else if(columnUsed.equals("IPAddress")){
				operator = request.getParameter("iprelationOper_"+id);	
			}
			else if(columnUsed.equals("MOS"))
			{
				operator = request.getParameter("mosrelationOper_"+id);
			}
			else{
				operator = request.getParameter("statusrelationOper_"+id);
			}
			rowMap.put("operator",operator);
			// A "like" rule takes its value from the status-code combo; every other operator takes
			// thereshValue, and "between" adds thereshValue1 as its second bound.
			if(!operator.equals("like"))
			{
				String thereshValue = request.getParameter("thereshValue_"+id);
				rowMap.put("thereshValue",thereshValue);	
			}
			else{
				String codeValue = request.getParameter("statusCodeCombo_"+id);
				rowMap.put("codeValue",codeValue);
			}
			if(operator.equals("between"))
			{
				String thereshValue1 = request.getParameter("thereshValue1_"+id);
				rowMap.put("thereshValue1",thereshValue1);
			}
			propertyHash.put(counter, rowMap);
			counter = counter+1;
		}


	}
	
	/**
	 * Scans the rule maps in iteration order. The first rule whose column is "Call Status" and
	 * that has a thereshValue decides the result: false for the unknown-status value, otherwise
	 * true only if a ProtocolCode row with that CODE has a STATUS other than 100. If no such rule
	 * exists the result is true. Any exception, such as a non-numeric value, is logged and the
	 * result is true.
	 */
	private static boolean checkStatusCodeValues(Map propertyHash) {
		boolean isValid = true;
		try
		{
			Iterator itr = propertyHash.keySet().iterator();

			while(itr.hasNext())
			{
				Object key = itr.next();
				Map rowMap = (Map) propertyHash.get(key);
				Set keySet = rowMap.keySet();
				if(((String)rowMap.get("columnUsed")).equals("Call Status")&& keySet.contains("thereshValue")){
					String value = (String)rowMap.get("thereshValue");
					int intValue = Integer.parseInt(value);
					/**
					 * the default value which is given when there is Unknown status
					 */
					if(intValue == 999)
						return false;
					Criteria ct = new Criteria(new Column("ProtocolCode", "CODE"), intValue,0 );
					DataObject dObj = VoIPCommonUtil.PERSISTENCE.get("ProtocolCode", ct);
					Iterator it = dObj.getRows("ProtocolCode");
					boolean toReturn = false;
					while(it != null && it.hasNext()){
						Row row = (Row)it.next();
						if(!((Integer)row.get("STATUS")).equals(100)) {
							toReturn = true;
							break;
						}
					}
					// The result is returned from inside the loop, so rules after the first "Call
					// Status" rule are not checked.
					return toReturn;
				}
			}
			return isValid;
		}
		catch(Exception e)
		{
			out.log(Level.INFO," Exception is thrown while checking the callstatus Code"+e);
		}
		return isValid;
	}

	/**
	 * Reads the named Mail_Server row and the matching "<name>_FromAddress" client property from
	 * cached persistence into a five-entry array. On any exception, the trace is printed and the
	 * array is returned with the unfilled entries null.
	 */
	private static Object[] getMailServerInfo(String mailServerName) {
		Object [] mailServerInfo = new Object[5];
    	try{
      		
      		ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;
      		Column acMailCol = new Column("Mail_Server","NAME");
            Criteria mailCri = new Criteria(acMailCol,mailServerName,0);
            DataObject dobj = rop.get("Mail_Server",mailCri);
      	   	Row mailConfigRow = dobj.getRow("Mail_Server");
      	  	out.log(Level.FINER,"mailConfigRow: {0}",new Object[]{mailConfigRow});
      	  	mailServerInfo[0]    		= mailConfigRow.get("SERVER_NAME");
      	  	mailServerInfo[1]	  		= mailConfigRow.get("PORT");
      	  	mailServerInfo[2]  		    = mailConfigRow.get("USER_NAME");
      	  	mailServerInfo[3]    		= mailConfigRow.get("PASSWORD");
      	  	//fetching fromEmailAddress
      	    Column fromAddrCol = new Column("ACClientProps", 2);
      	    Criteria crit = new Criteria(fromAddrCol, mailServerName+"_FromAddress", 0 );
      	    mailServerInfo[4]    		= rop.get("ACClientProps", crit).getRow("ACClientProps").get(3);
      	  	// The password is masked as asterisks in the log line.
      	  	out.log(Level.FINER,"mail Server Info ServerName:{0}, Port:{1}, UserName:{2}, Password:{3}, FromAddress:{4} ",new Object[]{mailServerInfo[0],mailServerInfo[1],mailServerInfo[2],"*****",mailServerInfo[4]});


      	}catch(Exception e)
      	{
      		e.printStackTrace();
      	}

		return mailServerInfo;	
	}

	/**
	 * Converts hours and minutes to seconds since midnight. For example, 14 and 30 give 52200.
	 */
	private static long getTimeinSecs(long time_Hours, long time_Mins) {
		return time_Hours*3600 + time_Mins*60;
	}
	
	/**
	 * Whole hours in a seconds-of-day value. For example, 52200 gives 14.
	 */
	private static long getTimeHours(long secs) {
		return secs/3600;
	}
	/**
	 * Minutes left after whole hours. For example, 52200 % 3600 = 1800, and 1800/60 = 30.
	 */
	private static long getTimeMins(long secs) {
		return (secs % 3600)/60;
	}

	/**
	 * Chooses the view to schedule. A "Call List" over Today or Yesterday uses the profile's own
	 * "<name>_CustomReports" view, while longer ranges use the shared CustomReportsMultidayView. A
	 * "Summary Report" always uses the profile's own view. Any other type gives null.
	 */
	private String getScheduleViewName(String reportProfileName, String durVal, String profileBasedOn)
	{
		if(profileBasedOn.equals("Call List"))
		{

			if(durVal.equals("Today") || durVal.equals("Yesterday"))
				return (reportProfileName+"_CustomReports");
			else
				return "CustomReportsMultidayView";
		}
		else if(profileBasedOn.equals("Summary Report"))
		{
			if(durVal.equals("Today") || durVal.equals("Yesterday"))
				return (reportProfileName+"_CustomReports");
			else
				return (reportProfileName+"_CustomReports");
		}
		return null;
	}

	/**
	 * Inserts or updates the "<server>_FromAddress" client property, the row getMailServerInfo
	 * reads the from address from (column 3). If no row exists a new one is added; otherwise the
	 * found row is updated. Either way it is written through the writable persistence.
	 */
	public static void setDefaultFromAddress(String from_addr, String servername) throws Exception {
		Persistence per = VoIPCommonUtil.PERSISTENCE;
        Column columnProps = new Column("ACClientProps","PARAMNAME");
        Criteria criProps  = new Criteria(columnProps,servername+"_FromAddress",0);
        DataObject dobjProps = (WritableDataObject) per.get("ACClientProps",criProps);
        Row rowACCLIENTPROPS = dobjProps.getRow("ACClientProps");
        if(rowACCLIENTPROPS == null)
        {
        	rowACCLIENTPROPS = new Row("ACClientProps");
        }
        rowACCLIENTPROPS.set(2,servername+"_FromAddress");
	    rowACCLIENTPROPS.set(3,from_addr);
	    if(dobjProps.isEmpty())
        {
        	dobjProps.addRow(rowACCLIENTPROPS);
        }
        else{
        	dobjProps.updateRow(rowACCLIENTPROPS);
        }
        per.update(dobjProps);
	}
}
