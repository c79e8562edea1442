/*
 * Supplies the "starttime" and "endtime" template variables for a custom report as millisecond
 * strings, and resolves a report's stored start and end times into real bounds. A negative stored
 * start time is one of a few fixed codes for a relative period, which is mapped to a label and
 * resolved by VoIPUtil. CustomReportsTask uses the same resolution when counting calls.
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

public class CustomTimeHandler implements TemplateAPI.VariableHandler {

    public static final String STARTTIME = "starttime";
    public static final String ENDTIME = "endtime";

    /**
     * handlerContext is an Object array of view name and schedule name; the report row is looked
     * up in cached persistence, matching column index 2 of CustomReports against the schedule
     * name. Returns null when no row matches or the variable name is neither constant.
     */
    public String getVariableValue(String variableName, int variablePosition, Object handlerContext) throws Exception {
        Object[] objArray = (Object[]) handlerContext;
        String viewName = (String) objArray[0];
        String scheduleName = (String) objArray[1];
        ReadOnlyPersistence per = VoIPCommonUtil.CACHEDPERSISTENCE;
        Column customCol = new Column("CustomReports", 2);
        Criteria custReportCri = new Criteria(customCol, scheduleName, 0);
        DataObject dObj = per.get("CustomReports", custReportCri);
        String custStartTime = null;
        String custEndTime = null;
        Row customRow = dObj.getRow("CustomReports");
        if (customRow != null) {

            long startTime = ((Long) (customRow.get("REPORTSTARTTIME"))).longValue();
            long endTime = ((Long) customRow.get("REPORTENDTIME")).longValue();
            long[] timeVals = getCustomReportTimePeriod(startTime, endTime);
            custStartTime = String.valueOf(timeVals[0]);
            custEndTime = String.valueOf(timeVals[1]);

        }
        if (variableName.equals(STARTTIME)) {
            return custStartTime;
        } else if (variableName.equals(ENDTIME)) {
            return custEndTime;
        }
        return null;
    }

    /**
     * For a relative period the stored end time is ignored and both bounds come from the resolved
     * period; zero and positive start times are used as given.
     */
    public static long[] getCustomReportTimePeriod(long startTime, long endTime) {

        long startTimeToReturn = -1;
        long endTimeToReturn = -1;
        int durSign = Long.signum(startTime);
        if (durSign == -1) {
            // a negative start time encodes a relative period such as "Today"

            String durInterval = getSelectedInterval(startTime);
            Date[] customDate = VoIPUtil.resolvePeriod(durInterval);
            startTimeToReturn = customDate[0].getTime();
            endTimeToReturn = customDate[1].getTime();

        } else {
            startTimeToReturn = startTime;
            endTimeToReturn = endTime;
        }
        return new long[]{startTimeToReturn, endTimeToReturn};
    }

    /**
     * Maps each relative-period code to its label: -1 is "Today" and the others are negative day
     * counts in milliseconds (1, 7 and 30 days). Any other value returns null. The long argument
     * is boxed to Long, so it matches the Long keys.
     */
    public static String getSelectedInterval(long duration) {
        HashMap durationMap = new java.util.HashMap();
        durationMap.put(new Long(-1), "Today");
        durationMap.put(new Long(-86400000), "Yesterday");
        durationMap.put(new Long(-604800000), "Last 7 days");
        durationMap.put(new Long(-2592000000l), "Last 30 days");
        return (String) durationMap.get(duration);
    }
}
