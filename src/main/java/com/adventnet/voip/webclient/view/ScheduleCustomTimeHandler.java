/*
 * Resolves the "starttime" and "endtime" template variables of a scheduled report into
 * epoch-millisecond strings. getVariableValue looks up the schedule row by name and returns the
 * stored times directly. A negative start time is handed to getSelectedInterval for a period
 * label, which VoIPUtil resolves into concrete dates.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * This class is used to get the customized date for the corresponding viewName and ScheduledReportName.
 *
 */

public class ScheduleCustomTimeHandler implements TemplateAPI.VariableHandler {

    public static final String STARTTIME = "starttime";
    public static final String ENDTIME = "endtime";

    /**
     * handlerContext must be an Object array holding the view name at index 0 and the schedule
     * name at index 1; only the schedule name affects the result.
     */
    public String getVariableValue(String variableName, int variablePosition, Object handlerContext)
	    throws Exception {

	Object[] objArray = (Object[]) handlerContext;
	String viewName = (String) objArray[0];
	String scheduleName = (String) objArray[1];

	// get the persistence
	ReadOnlyPersistence per = VoIPCommonUtil.CACHEDPERSISTENCE;

	// Get the schedule name column
	Column customCol = new Column("VQMScheduledReports", 2);
	// The query runs against the shared cached read-only persistence, filtered on the schedule
	// name.
	Criteria custReportCri = new Criteria(customCol, scheduleName, 0);
	DataObject dObj = per.get("VQMScheduledReports", custReportCri);

	String custStartTime = null;
	String custEndTime = null;
	Row customRow = dObj.getRow("VQMScheduledReports");
	// With no matching row both times stay null, so either variable resolves to null.
	if (customRow != null) {

	    long startTime = (Long) customRow.get("SCHEDULESTARTTIME");
	    long endTime = (Long) customRow.get("SCHEDULEENDTIME");
	    int durSign = Long.signum(startTime);

	    // a negative start time encodes a relative period
	    if (durSign == -1) {
		// Only the start value picks the period; the stored end time is ignored, and
		// resolvePeriod's two dates supply start and end.
		String durInterval = getSelectedInterval(startTime);
		Date[] customDate = VoIPUtil.resolvePeriod(durInterval);
		custStartTime = String.valueOf(customDate[0].getTime());
		custEndTime = String.valueOf(customDate[1].getTime());
	    }
	    else {
		// Non-negative values are absolute epoch milliseconds and are returned unchanged as text.
		custStartTime = String.valueOf(startTime);
		custEndTime = String.valueOf(endTime);
	    }
	}

	// Both times are computed before this check; any other variable name yields null.
	if (variableName.equals(STARTTIME)) {
	    return custStartTime;
	}
	else if (variableName.equals(ENDTIME)) {
	    return custEndTime;
	}
	return null;
    }

    /**
     * Keys are negative millisecond spans: -1 for Today, -86,400,000 (one day) for Yesterday,
     * -604,800,000 for Last 7 days, and -2,592,000,000 for Last 30 days, which needs long
     * arithmetic because it is below the int range. Any other value returns null.
     */
    private String getSelectedInterval(long duration) {

	HashMap durationMap = new HashMap<Long, String>();
	durationMap.put(new Long(-1), "Today");
	durationMap.put(new Long(-24 * 60 * 60 * 1000), "Yesterday");
	durationMap.put(new Long(-7 * 24 * 60 * 60 * 1000), "Last 7 days");
	durationMap.put(new Long(-30L * 24 * 60 * 60 * 1000), "Last 30 days");

	// The long argument is boxed to a Long, matching the key type, so an equal code finds its
	// label.
	return (String) durationMap.get(duration);
    }
}
