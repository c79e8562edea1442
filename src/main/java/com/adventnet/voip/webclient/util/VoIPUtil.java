package com.adventnet.voip.webclient.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.ResourceGroupUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonQueryUtil;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.DefaultFileItem;
import org.apache.commons.fileupload.DiskFileUpload;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Class which has utility methods used across VoIP
 */

public class VoIPUtil {

    // Logger to be used throughout the class
    private static final Logger OUT = Logger.getLogger(VoIPUtil.class.getName());
    
    // constructor
    private VoIPUtil() {}


    /**
     * A date format that is default used for the application
     */
    public static final DateFormat DEFAULT_DATE_TIME_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Default date time display format, that is used to format time using
     * default Locale
     */
    public static final DateFormat DEFAULT_DATE_TIME_DISPLAY_FORMAT =
        DateFormat.getDateTimeInstance();

    public static VQResourceBundle bnd = null;


    /**
     * Constants used to represent the time intervals to be filled up in
     * Comparison charts
     */
    public static final DateFormat MONTH_YEAR_FORMAT = new SimpleDateFormat("MMM/yyyy");
    public static final DateFormat DATE_MONTH_FORMAT = new SimpleDateFormat("dd/MMM");
    public static final DateFormat HOUR_FORMAT = new SimpleDateFormat("HH");
    public static final DateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HH:mm");
    public static final DateFormat HOUR_MINUTE_SECOND_FORMAT = new SimpleDateFormat("HH:mm:ss");
    public static final DateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy");
    public static final DateFormat MONTH_YEAR_PARSE_FORMAT = new SimpleDateFormat("MM/yyyy");
    
    /**
     * Unit conversion constants
     */
    public static final int SECONDS_IN_MINUTE = 60;
    public static final int MINUTES_IN_HOUR = 60;
    public static final int HOURS_IN_DAY = 24;
    public static final int DAYS_IN_WEEK = 7;
    public static final int DAYS_IN_MONTH = 30;
    public static final int DAYS_IN_YEAR = 365;
    
    public static final int SECONDS_IN_HOUR = SECONDS_IN_MINUTE * MINUTES_IN_HOUR;
    public static final int SECONDS_IN_DAY = SECONDS_IN_HOUR * HOURS_IN_DAY;
    public static final int SECONDS_IN_WEEK = SECONDS_IN_DAY * DAYS_IN_WEEK;
    /**
     * A month counts as 30 days and a year as 365 wherever these constants are used. So "2 months"
     * in the range tests means 5,184,000 s.
     */
    public static final int SECONDS_IN_MONTH = SECONDS_IN_DAY * DAYS_IN_MONTH;
    public static final int SECONDS_IN_YEAR = SECONDS_IN_DAY * DAYS_IN_YEAR;
	
    /**
     * QoS Metric constants
     */
    // networks
    public static final int QOS_JITTER = 1000;
    public static final int QOS_DELAY = 1001;
    public static final int QOS_LOSS = 1002;
    public static final int QOS_MOS = 1003;
    public static final int QOS_RFACTOR = 1004;
    
    // quality states
    public static final int QOS_GOOD = 1;
    public static final int QOS_TOLERABLE = 2;
    public static final int QOS_POOR = 3;
    
    // Thresholds
    private static final int JITTER_GOOD_MIN = 0;
	
    private static final int DELAY_GOOD_MIN = 0;
	
    private static final int LOSS_GOOD_MIN = 0;
    
    //Maximum character allowed to be shown for URL 
    private static final int MAXHOLDCHARACTER = 30;
    private static final Object NULLOBJ = "NULL";

    /**
     * Time zone used to represent date-time
     */
    public static final String SERVER_ZONE = "SERVER_ZONE";
    public static final String CLIENT_ZONE = "CLIENT_ZONE";
        
    /**
     * Maps used to map the protocol codes used to their string representation
     */
    private static final Map<Integer, String> statusMap = new HashMap<>();

    /**
     * Default live refresh and live data intervals
     */
    public static final String LIVEREFRESHINTERVALDEFAULT = "20";
    public static final String LIVEDATAINTERVALDEFAULT = "300";
    // Application limit while exporting
    public static final String EXPORT_LIMIT = "10000";

    public static String SERVER_IPADDRESS ;
    static String indexSearch = null;
    static String mode = null;

    /**
     * Used to get the list of protocol codes which are in use
     */
    public static final Integer[] PROTOCOL_USED = new Integer[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

    public static HashMap dataIntervalMap = new HashMap();
    
    static {
        // statusMap is declared above this block, so it already exists when initStatusMap fills
        // it.
        initStatusMap();
        try {
            bnd = new VQResourceBundle();
            // The bindaddress system property takes priority over the local host's address.
            if (System.getProperty("bindaddress") == null) {
                SERVER_IPADDRESS = InetAddress.getLocalHost().getHostAddress();
            } else {
                SERVER_IPADDRESS = System.getProperty("bindaddress");
            }
        } catch (Exception e) {
            // Any exception in this block, including one from the bundle constructor, ends in this
            // fallback.
            OUT.log(Level.WARNING, "Unable to get the Server's IP Address. Defaulting to 127.0.0.1", e);
            SERVER_IPADDRESS = "127.0.0.1";
        }
        // Keys are intervals in seconds, and the values are their labels.
        dataIntervalMap.put(300, "5 Minutes");
        dataIntervalMap.put(600, "10 Minutes");
        dataIntervalMap.put(1200, "20 Minutes");
        dataIntervalMap.put(1800, "30 Minutes");
        dataIntervalMap.put(2400, "40 Minutes");
        dataIntervalMap.put(3000, "50 Minutes");
        dataIntervalMap.put(3600, "1 Hour");
    }

    private static void initStatusMap() {
        try {

            ReadOnlyPersistence persistence =
                (ReadOnlyPersistence)BeanUtil.lookup("CachedPersistence");

            // Only the codes listed in PROTOCOL_USED are loaded from the ProtocolCode table.
            Criteria ct = new Criteria(new Column("ProtocolCode", 5), PROTOCOL_USED, 8);
            DataObject dob = persistence.get("ProtocolCode", ct);

            Row protocolCodeRow;
            Iterator iter = dob.getRows("ProtocolCode");
            while (iter.hasNext()) {
                protocolCodeRow = (Row)iter.next();
                statusMap.put((Integer)protocolCodeRow.get(2), (String)protocolCodeRow.get(4));
            }
        } catch (Exception dae) {
            OUT.log(Level.WARNING, "Exception while initializing call status..", dae);
            // Any failure, even part way through the loop, puts the built-in codes over whatever
            // was already read.
            initHardCodeStatusMap();
        }
    }

    private static void initHardCodeStatusMap() {
        statusMap.put(100, "Trying");
        statusMap.put(180, "Ringing");
        statusMap.put(200, "Active");
        statusMap.put(999, "Active");
        statusMap.put(404, "Not Found");
        statusMap.put(407, "Proxy Authentication Required");
        statusMap.put(480, "Temporarily Unavailable");
        statusMap.put(481, "Call Leg or Transaction Does Not Exist");
        statusMap.put(482, "Loop Detected");
        statusMap.put(486, "Busy Here");
        statusMap.put(487, "Request Terminated");
        statusMap.put(500, "Internal Server Error");
        statusMap.put(600, "Busy Everywhere");
        statusMap.put(603, "Decline");
        statusMap.put(1000, "Completed");
        statusMap.put(2002, "Invite");
        statusMap.put(9000, "Illegal State");
    }


    /***************************************************************************
     ***************************************************************************
     * UTIL METHODS RELATED TO DATE AND TIME HANDLING
     **************************************************************************
     **************************************************************************/
	public static long getparsedLong(String time){
		long toReturn;
		try{
			// Null or non-numeric input gives -1, the same value callers use for "not set", so the
			// input "-1" cannot be told apart.
			toReturn = Long.parseLong(time);
		}catch(NumberFormatException nf){
			toReturn = -1;
		}
        return toReturn;
	}
    /**
     * Used to get the appropriate group by value to represent the time duration
     * between startTime and EndTime. For example, if startTime and endTime are
     * 10.00.00 AM and 10.05.00 AM then it would return seconds in equal values
     * can be be plotted in the dataset
     * @param timeDiff difference between start of tiem frame and end of time
     * frame
     * @return an array of ints representing the appropriate group by intervals
     * 
     */
    public static int[] getDBDateOptions(long timeDiff) {
        // The options are in seconds while timeDiff is in milliseconds, hence the 1000L factor in
        // every threshold.
        int[] retOptions = { 1 * SECONDS_IN_HOUR, 6 * SECONDS_IN_HOUR, 12 * SECONDS_IN_HOUR,
            SECONDS_IN_DAY };

        // The int product stays in range (63,072,000 s for 2 years), and the 1000L widens it to
        // long before it could overflow.
        if (timeDiff > (2 * 365 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 2
                                                         // years
            retOptions = new int[] { 3 * SECONDS_IN_MONTH, 6 * SECONDS_IN_MONTH,
                SECONDS_IN_YEAR };
        } else if (timeDiff > (365 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 1
                                                            // year
            retOptions = new int[] { SECONDS_IN_MONTH, 3 * SECONDS_IN_MONTH, 6 * SECONDS_IN_MONTH,
                SECONDS_IN_YEAR };
        } else if (timeDiff > (6 * SECONDS_IN_MONTH * 1000L)) { // DateDiff > 6
                                                            // months
            retOptions = new int[] { SECONDS_IN_MONTH, 2 * SECONDS_IN_MONTH, 6 * SECONDS_IN_MONTH };
        } else if (timeDiff >= (2 * SECONDS_IN_MONTH * 1000L) + 1) { // DateDiff > 2
                                                            // months
            retOptions = new int[] { 15 * SECONDS_IN_DAY, SECONDS_IN_MONTH, 2 * SECONDS_IN_MONTH };
        } else if (timeDiff >= (31 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 31
                                                            // days
            retOptions = new int[] { SECONDS_IN_WEEK, 15 * SECONDS_IN_DAY, SECONDS_IN_MONTH };
        } else if (timeDiff >= (21 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 21
                                                            // days
            retOptions = new int[] { SECONDS_IN_DAY, SECONDS_IN_WEEK, 15 * SECONDS_IN_DAY };
        } else if (timeDiff >= (7 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 7
                                                           // days
            retOptions = new int[] { SECONDS_IN_DAY, SECONDS_IN_WEEK };
        } else if (timeDiff >= (3 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 3
                                                           // days
            retOptions = new int[] { SECONDS_IN_DAY, 2 * SECONDS_IN_DAY, 3 * SECONDS_IN_DAY };
        } else if (timeDiff >= (2 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 2
                                                           // days
            retOptions = new int[] { SECONDS_IN_DAY, 2 * SECONDS_IN_DAY };
        } else if (timeDiff >= (SECONDS_IN_DAY * 1000L)) { // DateDiff > 1 day
            retOptions = new int[] { 12 * SECONDS_IN_HOUR, SECONDS_IN_DAY };
        } else if (timeDiff >= (12 * SECONDS_IN_HOUR * 1000L)) { // DateDiff >
                                                             // 12 hours
            retOptions = new int[] { 60 * 60, 2 * 60 * 60, 6 * 60 * 60, 12 * 60 * 60 };
        } else if (timeDiff >= (6 * SECONDS_IN_HOUR * 1000L)) { // DateDiff > 6
                                                            // hours
            retOptions = new int[] { 30 * SECONDS_IN_MINUTE, SECONDS_IN_HOUR, 2 * SECONDS_IN_HOUR, 6 * SECONDS_IN_HOUR };
        } else if (timeDiff >= (4 * SECONDS_IN_HOUR * 1000L) + 1) { // DateDiff > 4
                                                            // hours
            retOptions = new int[] { 15 * SECONDS_IN_MINUTE, 30 * SECONDS_IN_MINUTE, SECONDS_IN_HOUR,
                2 * SECONDS_IN_HOUR };
        } else if (timeDiff >= (2 * SECONDS_IN_HOUR * 1000L) + 1) { // DateDiff > 2
                                                            // hours
            retOptions = new int[] { 15 * SECONDS_IN_MINUTE, 30 * SECONDS_IN_MINUTE, SECONDS_IN_HOUR,
                2 * SECONDS_IN_HOUR };
        } else if (timeDiff >= (SECONDS_IN_HOUR * 1000L)) { // DateDiff > 1 hour
            retOptions = new int[] { 15 * SECONDS_IN_MINUTE, 30 * SECONDS_IN_MINUTE, SECONDS_IN_HOUR };
        } else if (timeDiff >= (45 * SECONDS_IN_MINUTE * 1000L) + 1) { // DateDiff >
                                                                 // 45 minutes
            retOptions = new int[] { 5 * SECONDS_IN_MINUTE, 10 * SECONDS_IN_MINUTE, 15 * SECONDS_IN_MINUTE, 30 * SECONDS_IN_MINUTE };
        } else if (timeDiff <= (1 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                                                              // 1 minutes
            retOptions = new int[] { 10, 30 };
        } else if (timeDiff <= (3 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                                                              // 3 minutes
            retOptions = new int[] { 10, 30, 60 };
        } else if (timeDiff <= (5 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                                                              // 5 minutes
            retOptions = new int[] { 30, SECONDS_IN_MINUTE, 2 * SECONDS_IN_MINUTE };
        } else if (timeDiff <= (15 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                                                               // 15 minutes
            retOptions = new int[] { SECONDS_IN_MINUTE, 2 * SECONDS_IN_MINUTE, 5 * SECONDS_IN_MINUTE };
        } else if (timeDiff <= (45 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                                                               // 45 minutes
            retOptions = new int[] { 5 * SECONDS_IN_MINUTE, 10 * SECONDS_IN_MINUTE, 15 * SECONDS_IN_MINUTE };
        }
        // For example, a 10 minute range (600,000 ms) fails every larger test and matches the 15
        // minute branch, giving options of 60, 120 and 300 s.
        return retOptions;
    }

    /**
     * Function to compute date difference between two dates
     *
     * @param date1 -- endDate for which the difference has to be calculated
     * @param date2 -- startDate which used in the difference calculation
     *
     * @return a DateDiff object which is represents the difference between the two dates
     */
    public static DateDiff computeDateDiff(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        // Both calendars use the default time zone, and each field is subtracted on its own, so
        // parts can be negative. For example, 10:05 minus 09:55 gives 1 hour and -10 minutes.
        cal1.setTime(date1);
        cal2.setTime(date2);

        // calculate difference for each field
        int diffYears = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
        int diffMonths = cal1.get(Calendar.MONTH) - cal2.get(Calendar.MONTH);
        int diffDays = cal1.get(Calendar.DATE) - cal2.get(Calendar.DATE);
        int diffHours = cal1.get(Calendar.HOUR_OF_DAY) - cal2.get(Calendar.HOUR_OF_DAY);
        int diffMins = cal1.get(Calendar.MINUTE) - cal2.get(Calendar.MINUTE);
        int diffSecs = cal1.get(Calendar.SECOND) - cal2.get(Calendar.SECOND);

        DateDiff df = new DateDiff(diffYears, diffMonths, diffDays, diffHours, diffMins, diffSecs);
        OUT.log(Level.FINER, "Compute DateDiff for startDate {0} endDate {1} is {2}", new Object[]{date1, date2, df});
        return df;
    }

    /**
     * Resolve the period and convert to startDate and endDate
     *
     * @param period -- period in the notation "Today", "Yesterday" etc
     *
     * @return returns an array of 2 dates with date[0] being startTime and
     * date[1] being endTime for the given time period
     */
    public static Date[] resolvePeriod(String period) {
        OUT.log(Level.FINER, "Inside resolvePeriod {0}", period);
        Date[] retDate = new Date[2];
        Calendar now = Calendar.getInstance();

        // Every period ends at 23:59:59.000 today, except Yesterday, which ends at 23:59:59.000 of
        // the previous day.
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);
        now.set(Calendar.MILLISECOND, 0);

        Date endDate = now.getTime();
        
        long nowInMilliSeconds = now.getTimeInMillis();
        
        // Just to set the calendar date fields.
        now.setFirstDayOfWeek(Calendar.MONDAY);
        // period must not be null. An unrecognised period returns an array of two nulls.
        if (period.equals("Today")) {
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Date startDate = now.getTime();

            retDate[0] = startDate;
            retDate[1] = endDate;
        } else if (period.equals("Yesterday")) {
            long yesterDayInMilliSeconds = nowInMilliSeconds - (24 * 60 * 60 * 1000L);
            now.setTimeInMillis(yesterDayInMilliSeconds);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            Date startDate = now.getTime();
            
            now.set(Calendar.HOUR_OF_DAY, 23);
            now.set(Calendar.MINUTE, 59);
            now.set(Calendar.SECOND, 59);
            now.set(Calendar.MILLISECOND, 0);
            endDate = now.getTime();
            
            retDate[0] = startDate;
            retDate[1] = endDate; 
        } else if (period.equals("Last 7 days")) {
            
            // today is counted as one of the seven days
            long seven_days_before_InMilliSecs = nowInMilliSeconds - 
                    (6 * 24 * 60 * 60 * 1000L);

            // The start is six days before today at 00:00, which makes seven calendar days
            // counting today.
            now.setTimeInMillis(seven_days_before_InMilliSecs);

            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Date startDate = now.getTime();

            retDate[0] = startDate;
            retDate[1] = endDate;
        } else if (period.equals("Last 30 days")) {
            
            // today is counted as one of the thirty days
            long thirty_days_before_InMilliSecs = nowInMilliSeconds - 
                    (29 * 24 * 60 * 60 * 1000L);

            // The start is 29 days before today at 00:00, which makes thirty calendar days
            // counting today.
            now.setTimeInMillis(thirty_days_before_InMilliSecs);

            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            Date startDate = now.getTime();

            retDate[0] = startDate;
            retDate[1] = endDate;
        }
        OUT.log(Level.FINER, "Returning from resolvePeriod startDate: {0} EndDate:{1}", new Object[]{retDate[0], retDate[1]});
        return retDate;
    }
    /**
     * Function to get the date difference between of the startTime and endTime
     * or for a given period
     *
     * @param period -- period in the notation "Today", "Yesterday" etc
     * @param startTime  -- startTime of the data being displayed
     * @param endTime -- endTime of the data being displayed
     *
     * @return the difference be start Time and endTime
     * @throws ParseException
     */
    public static long getDateDiff(String period, long startTime, long endTime) throws ParseException {
        period = VoIPCommonUtil.trimString(period);
        Date startDate = null;
        Date endDate = null;

        // With no period and no times the range defaults to one day, 86,400,000 ms.
        if(period == null && startTime == -1 && endTime == -1){
            return 24 * 60 * 60 * 1000L;
        }
        
        //rare scenario occurs when only the startTime is passed.. end time is assumed as now.
        if(endTime == -1){
            endTime = new Date().getTime();
        }
        
        // A period takes priority over explicit times, and it must be one resolvePeriod knows, or
        // the dates it returns are null.
        if(period != null){
            Date[] d = VoIPUtil.resolvePeriod(period);
            startDate = d[0];
            endDate = d[1];
        } else {
            startDate = new Date(startTime);
            endDate = new Date(endTime);
        }
        OUT.log(Level.FINER, "StartDate : {0} End Date {1}", new Object[]{startDate, endDate});
        long dateDiff = endDate.getTime() - startDate.getTime();
        OUT.log(Level.FINER, "Date Diff for startDate {0} and endDate {1} is {2}", new Object[]{startDate, endDate, dateDiff});
        return dateDiff;
    }
    /**
    * Function to get the start date for a given period
    * @param period -- period in the notation "hourly", "daily" , "weekly" etc
    * @return start time in milli seconds
    */ 
    public long getStartTimeForPeriod(String period){
        long timeDiff = 60 * 60 * 1000L;//Default is one hour
        //converting it into milli second based on the period
        if(period.equalsIgnoreCase("daily")){
            timeDiff = 24 * 60 * 60 * 1000L;
        } else if(period.equalsIgnoreCase("weekly")){
            timeDiff =  7 * 24 * 60 * 60 * 1000L;
        } else if(period.equalsIgnoreCase("monthly")){
            timeDiff = 30 * 24 * 60 * 60 * 1000L;
        }else if(period.equalsIgnoreCase("quarterly")){
            timeDiff = 90 * 24 * 60 * 60 * 1000L;
        }

        return System.currentTimeMillis() - timeDiff;
    }
    
    /**
     * Get the parsepattern to be used for formatting the dates properly
     * 
     * @param dbFormat format in the DB
     * @return a dateFormat object that can be used to format a string into java.
     *          util.Date object
     */
    public static DateFormat getParseFormatPattern(String dbFormat){
        DateFormat toRetFormat = new SimpleDateFormat();
        // Returns the shared constants, which incrementTime compares by identity. Any other
        // pattern gets a fresh format with the default pattern.
        if(dbFormat.equals("%Y")){
            toRetFormat = YEAR_FORMAT;
        }else if(dbFormat.equals("%m/%Y")){
            toRetFormat = MONTH_YEAR_PARSE_FORMAT;
        }

        return toRetFormat;
    }

    /**
     * Returns the date format pattern, that has to be used for formatting the
     * date properly
     *
     * @param timeDiff represent the date diff between start time and endTime
     * @return The date pattern that has to be used for formatting the date
     * properly
     */
    public static DateFormat getDateFormatPattern(long timeDiff, int selectedInterval) {
        DateFormat toRetFormat = new SimpleDateFormat();
        // default for 30minutes
        toRetFormat = HOUR_MINUTE_FORMAT;
        if (selectedInterval != -1) {
            // An interval of 0 yields the not-available text, which matches no unit and keeps
            // HOUR_MINUTE_FORMAT.
            String timeUnit = formatDuration(selectedInterval);
            // Order matters here. Text like "1 year 2 months" contains both units, so year is
            // tested before month, and hr before min and sec.
            if (timeUnit.contains("year")) {
                toRetFormat = YEAR_FORMAT;
            } else if (timeUnit.contains("month")) {
                toRetFormat = MONTH_YEAR_FORMAT;
            } else if (timeUnit.contains("day")) {
                toRetFormat = DATE_MONTH_FORMAT;
            } else if (timeUnit.contains("hr")) {
                toRetFormat = HOUR_FORMAT;
            } else if (timeUnit.contains("min")) {
                toRetFormat = HOUR_MINUTE_FORMAT;
            } else if (timeUnit.contains("sec")) {
                toRetFormat = HOUR_MINUTE_SECOND_FORMAT;
            }
        } else {
            if (timeDiff > (2 * 365 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 2
                // years
                toRetFormat = YEAR_FORMAT;
            } else if (timeDiff > (365 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 1
                // years
                toRetFormat = MONTH_YEAR_FORMAT;
            }else if (timeDiff >= (2 * 30 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 2
                // months
                toRetFormat = MONTH_YEAR_FORMAT;
            } else if (timeDiff >= (31 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 31
                // days
                toRetFormat = DATE_MONTH_FORMAT;
            } else if (timeDiff >= (21 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 21
                // days
                toRetFormat = DATE_MONTH_FORMAT;
            } else if (timeDiff >= (SECONDS_IN_DAY * 1000L)) { // DateDiff > 1 day
                toRetFormat = DATE_MONTH_FORMAT;
            } else if (timeDiff >= (23 * SECONDS_IN_HOUR * 1000L) + 1) { // DateDiff > 23
                // hours
                toRetFormat = HOUR_FORMAT;
            } else if (timeDiff >= (12 * SECONDS_IN_HOUR * 1000L)) { // DateDiff >
                // 12 hours
                toRetFormat = HOUR_FORMAT;
            } else if (timeDiff >= (6 * SECONDS_IN_HOUR * 1000L)) { // DateDiff > 6
                // hours
                toRetFormat = HOUR_FORMAT;
            } else if (timeDiff >= (4 * SECONDS_IN_HOUR * 1000L) + 1) { // DateDiff > 4
                // hours
                toRetFormat = HOUR_FORMAT;
            } else if (timeDiff >= (2 * SECONDS_IN_HOUR * 1000L) + 1) { // DateDiff > 2
                // hours
                toRetFormat = HOUR_MINUTE_FORMAT;
            } else if (timeDiff >= (45 * SECONDS_IN_MINUTE * 1000L) + 1) { // DateDiff >
                // 45 minutes
                toRetFormat = HOUR_MINUTE_FORMAT;
            } else if (timeDiff <= (1 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 1 minutes
                toRetFormat = HOUR_MINUTE_SECOND_FORMAT;
            } else if (timeDiff <= (3 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 3 minutes
                toRetFormat = HOUR_MINUTE_SECOND_FORMAT;
            } else if (timeDiff <= (5 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 5 minutes
                toRetFormat = HOUR_MINUTE_FORMAT;
            } else if (timeDiff <= (15 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 15 minutes
                toRetFormat = HOUR_MINUTE_FORMAT;
            } else if (timeDiff <= (45 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 45 minutes
                toRetFormat = HOUR_MINUTE_FORMAT;
            }
        }


        return toRetFormat;
    }
    /**
     * Method which can be used to get the appropriate pattern to be used to
     * format the date while plotting it in the DB
     * It the return value is not having a value '-1', then it denotes a custom
     * format. This is used the initalize the start time in a proper pattern
     * while plotting the data into the Dataset.
     *
     * @paramr timeDiff represent the date diff between start time and endTime
     * @return The date pattern that has to be used for formatting the date in
     * the DB query and flag denoting whether it is a custom filter or a normal
     * filter {<standardFormat>,<flag>,<dateUnit>}
     */
    public static String[] getDBDateFormatPattern(long timeDiff) {
        return getDBDateFormatPattern(timeDiff, -1);
    }

    /**
     * Method which can be used to get the appropriate pattern to be used to
     * format the date while plotting it in the DB
     * It the return value is not having a value '-1', then it denotes a custom
     * format. This is used the initalize the start time in a proper pattern
     * while plotting the data into the Dataset.
     *
     * @paramr timeDiff represent the date diff between start time and endTime
     * @return The date pattern that has to be used for formatting the date in
     * the DB query and flag denoting whether it is a custom filter or a normal
     * filter {<standardFormat>,<flag>,<dateUnit>,<In Second time interval>}
     */
    public static String[] getDBDateFormatPattern(long timeDiff, int selectedInterval) {
        // The result is laid out as: [0] bucket width in seconds or a DATE_FORMAT pattern, [1]
        // "true"/"false" for showing a range, [2] unit label, and [3] width in seconds. [3] is set
        // only when [0] is a calendar pattern.
        String[] toRetFormat = { "%H:%i", "false", null, null };
        // The unit tests run on formatDuration's localized text. Year and month are detected only
        // where the bundle's unit strings contain those words.
        if (selectedInterval != -1) {
            String timeUnit = formatDuration(selectedInterval);
            if (timeUnit.contains("year")) {
                toRetFormat[0] = "%Y";
                toRetFormat[3] = Integer.toString(selectedInterval);
            } else if (timeUnit.contains("month")) {
                toRetFormat[0] = "%m/%Y";
                toRetFormat[3] = Integer.toString(selectedInterval);
            } else {
                // Intervals shorter than a month become a fixed bucket width in seconds, and [3]
                // stays null.
                toRetFormat[0] = String.valueOf(selectedInterval);
            }
            toRetFormat[1] = getRangeToShown(selectedInterval);
            toRetFormat[2] = formatDuration(selectedInterval);
        } else {
            if (timeDiff > (2 * 365 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 2
                // years
                toRetFormat[0] = "%Y";
                toRetFormat[2] = "1 year";
                toRetFormat[3] = 1 * SECONDS_IN_YEAR + "";
            } else if (timeDiff > (365 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 1
                // years
                toRetFormat[0] = "%m/%Y";
                toRetFormat[2] = "1 month";
                toRetFormat[3] = 1 * SECONDS_IN_MONTH + "";
            } else if (timeDiff > (6 * SECONDS_IN_MONTH * 1000L)) { // DateDiff > 6
                // months
                toRetFormat[0] = "%m/%Y";
                toRetFormat[2] = "1 month";
                toRetFormat[3] = 1 * SECONDS_IN_MONTH + "";
            } else if (timeDiff >= (2 * SECONDS_IN_MONTH * 1000L) + 1) { // DateDiff > 2
                // months
                toRetFormat[0] = "%m/%Y";
                toRetFormat[2] = "1 month";
                toRetFormat[3] = 1 * SECONDS_IN_MONTH + "";
            } else if (timeDiff >= (31 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 31
                // days
                toRetFormat[0] = "1296000";
                // 1296000 above is 15 × 86,400 s. The 7-day branch below uses 604800, which is 7 ×
                // 86,400 s.
                toRetFormat[2] = "15 days";
            } else if (timeDiff >= (21 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 21
                // days
                toRetFormat[0] = "604800";
                toRetFormat[2] = "7 days";
            } else if (timeDiff >= (7 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 7
                // days
                toRetFormat[0] = "86400";
                toRetFormat[2] = "1 day";
            } else if (timeDiff >= (SECONDS_IN_DAY * 1000L)) { // DateDiff > 1 day
                toRetFormat[0] = "86400";
                toRetFormat[2] = "1 day";
            } else if (timeDiff >= (12 * SECONDS_IN_HOUR * 1000L)) { // DateDiff >
                // 12 hours
                toRetFormat[0] = "3600";
                toRetFormat[2] = "1 hour";
            } else if (timeDiff >= (6 * SECONDS_IN_HOUR * 1000L)) { // DateDiff > 6
                // hours
                toRetFormat[0] = "3600";
                toRetFormat[2] = "1 hour";
            } else if (timeDiff >= (4 * SECONDS_IN_HOUR * 1000L) + 1) { // DateDiff > 4
                // hours
                toRetFormat[0] = "3600";
                toRetFormat[2] = "1 hour";
            } else if (timeDiff >= (2 * SECONDS_IN_HOUR * 1000L) + 1) { // DateDiff > 2
                // hours
                toRetFormat[0] = "1800";
                toRetFormat[2] = "30 minutes";
            } else if (timeDiff >= (45 * SECONDS_IN_MINUTE * 1000L) + 1) { // DateDiff >
                // 45 minutes
                toRetFormat[0] = "900";
                toRetFormat[2] = "15 minutes";
            } else if (timeDiff <= (1 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 1 minutes
                toRetFormat[0] = "10";
                toRetFormat[2] = "10 seconds";
            } else if (timeDiff <= (3 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 3 minutes
                toRetFormat[0] = "30";
                toRetFormat[2] = "30 seconds";
            } else if (timeDiff <= (5 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 5 minutes
                toRetFormat[0] = "60";
                toRetFormat[2] = "60 seconds";
            } else if (timeDiff <= (15 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 15 minutes
                toRetFormat[0] = "300";
                toRetFormat[2] = "5 minutes";
            } else if (timeDiff <= (45 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 45 minutes
                toRetFormat[0] = "600";
                toRetFormat[2] = "10 minutes";
            }
            // [0] cannot be parsed for %Y or %m/%Y, so [3] supplies the seconds whenever it is
            // set.
            toRetFormat[1] = getRangeToShown(Integer.parseInt(toRetFormat[3] == null ? toRetFormat[0]
                            : toRetFormat[3]));
        }

        return toRetFormat;
    }

    /**
     * Returns {multiple, unit code} for DateTickUnit, using the largest unit the interval reaches.
     * 900 s gives {15, 4}. A year gives 31,536,000 / 31,536,000 = 1 as the multiple.
     */
    private static int[] getAppropriateTickTimeUnit(int selectedInterval) {
        int[] retval = new int[2];
        if ((selectedInterval / 60) == 0) {
            retval[0] = selectedInterval;
            retval[1] = 5;
        } else if ((selectedInterval / 3600) == 0) {
            retval[0] = selectedInterval / 60;
            retval[1] = 4;
        } else if ((selectedInterval / (24 * 3600)) == 0) {
            retval[0] = selectedInterval / 3600;
            retval[1] = 3;
        } else if ((selectedInterval / (30 * 24 * 3600)) == 0) {
            retval[0] = selectedInterval / (24 * 3600);
            retval[1] = 2;
        } else if ((selectedInterval / (365 * 24 * 3600)) == 0) {
            retval[0] = selectedInterval / (30 * 24 * 3600);
            retval[1] = 1;
        } else {
            retval[0] = selectedInterval / (365 * 24 * 3600);
            retval[1] = 0;
        }
        return retval;
    }

    /**
     * Get to know the appropriate pattern that can be used to show the tick
     * mark in the date axis based on the date difference
     *
     * @param timeDiff difference between two dates
     * @return <b>DateTickUnit</b> Object which has the pattern property set
     * according to the time diff
     */
    public static DateTickUnit getAppropriateTickUnit(long timeDiff, int selectedInterval,
                                                      boolean setTickUnitFormatToClientZone, long clientOffSet) {
        DateTickUnit dateAx = new DateTickUnit(DateTickUnit.MINUTE, 5, new SimpleDateFormat("HH:mm"));
        if (selectedInterval != -1) {
            // The cast relies on getDateFormatPattern returning SimpleDateFormat instances.
            String pattern = ((SimpleDateFormat)getDateFormatPattern(timeDiff, selectedInterval)).toPattern();
            long selectedIntervalInMillis = selectedInterval * 1000L;
            // Label width is estimated as buckets × pattern length, and the tick multiple is
            // widened so about 30 characters of labels fit. For example, 6 h at 900 s is 24
            // buckets of HH:mm, or 120 characters, so the 15 minute tick becomes 15 × 4 = 60.
            int totalPlots = (int)Math.ceil(timeDiff / selectedIntervalInMillis);
            double noOfCharsInChart = totalPlots * pattern.length();
            int[] apprTimeTickUnit = getAppropriateTickTimeUnit(selectedInterval);
            int multipleVal = (30 > noOfCharsInChart) ? apprTimeTickUnit[0]
                    : apprTimeTickUnit[0] * (int)(Math.ceil(noOfCharsInChart / 30d));
            DateFormat tickUnitFormat = new SimpleDateFormat(pattern);
            // Ticks are formatted in the server's default zone unless the client zone is
            // requested.
            TimeZone clientTimeZone = TimeZone.getDefault();
            if (setTickUnitFormatToClientZone) {
                clientTimeZone = getTimeZone(clientOffSet);
            }
            tickUnitFormat.setTimeZone(clientTimeZone);
            dateAx = new DateTickUnit(apprTimeTickUnit[1], multipleVal, tickUnitFormat);
        } else {
            if (timeDiff > (2 * 365 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 2
                // years
                dateAx = new DateTickUnit(DateTickUnit.YEAR, 1, new SimpleDateFormat("yyyy"));
            } else if (timeDiff > (365 * SECONDS_IN_DAY * 1000L)) { // DateDiff > 1
                // years
                dateAx = new DateTickUnit(DateTickUnit.MONTH, 6, new SimpleDateFormat("MMM/yyyy"));
            } else if (timeDiff >= (2 * 30 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 2
                // months
                dateAx = new DateTickUnit(DateTickUnit.MONTH, 2, new SimpleDateFormat("MMM/yyyy"));
            } else if (timeDiff >= (31 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 31
                // days
                dateAx = new DateTickUnit(DateTickUnit.DAY, 15, new SimpleDateFormat("dd/MMM"));
            } else if (timeDiff >= (21 * SECONDS_IN_DAY * 1000L) + 1) { // DateDiff > 21
                // days
                dateAx = new DateTickUnit(DateTickUnit.DAY, 7, new SimpleDateFormat("dd/MMM"));
            } else if (timeDiff >= (SECONDS_IN_DAY * 1000L)) { // DateDiff > 1 day
                dateAx = new DateTickUnit(DateTickUnit.DAY, 2, new SimpleDateFormat("dd"));
            } else if (timeDiff >= (12 * SECONDS_IN_HOUR * 1000L)) { // DateDiff >
                // 12 hours
                dateAx = new DateTickUnit(DateTickUnit.HOUR, 2, new SimpleDateFormat("HH"));
            } else if (timeDiff >= (6 * SECONDS_IN_HOUR * 1000L)) { // DateDiff > 6
                // hours
                dateAx = new DateTickUnit(DateTickUnit.MINUTE, 2 * 60, new SimpleDateFormat("HH:mm"));
            } else if (timeDiff >= (4 * SECONDS_IN_HOUR * 1000L) + 1) { // DateDiff > 4
                // hours
                dateAx = new DateTickUnit(DateTickUnit.MINUTE, 2 * 60, new SimpleDateFormat("HH:mm"));
            } else if (timeDiff >= (2 * SECONDS_IN_HOUR * 1000L) + 1) { // DateDiff > 2
                // hours
                dateAx = new DateTickUnit(DateTickUnit.MINUTE, 60, new SimpleDateFormat("HH:mm"));
            } else if (timeDiff >= (45 * SECONDS_IN_MINUTE * 1000L) + 1) { // DateDiff >
                // 45 minutes
                dateAx = new DateTickUnit(DateTickUnit.MINUTE, 30, new SimpleDateFormat("HH:mm"));
            } else if (timeDiff <= (1 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 1 minutes
                dateAx = new DateTickUnit(DateTickUnit.SECOND, 10, new SimpleDateFormat("HH:mm:ss"));
            } else if (timeDiff <= (3 * SECONDS_IN_MINUTE * 1000L + 1)) { // DateDiff <
                // 3 minutes
                dateAx = new DateTickUnit(DateTickUnit.SECOND, 60, new SimpleDateFormat("HH:mm:ss"));
            } else if (timeDiff <= (5 * SECONDS_IN_MINUTE * 1000L + 1)) { // DateDiff <
                // 5 minutes
                dateAx = new DateTickUnit(DateTickUnit.MINUTE, 1, new SimpleDateFormat("HH:mm"));
            } else if (timeDiff <= (15 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 15 minutes
                dateAx = new DateTickUnit(DateTickUnit.MINUTE, 5, new SimpleDateFormat("HH:mm"));
            } else if (timeDiff <= (45 * SECONDS_IN_MINUTE * 1000L)) { // DateDiff <
                // 45 minutes
                dateAx = new DateTickUnit(DateTickUnit.MINUTE, 10, new SimpleDateFormat("HH:mm"));
            }
        }
        return dateAx;
    }

    /**
     * Get whether the range has to be shown in the category charts or not
     *
     * @param selectedInterval
     * @return
     */
    public static String getRangeToShown(int selectedInterval) {
        String rangeToShow = "false";
        String intervalString = formatDuration(selectedInterval);
        // Only plural unit texts match, so a range shows when some unit has a count above one.
        // With bundle texts containing these words, 7200 s shows a range and 3600 s (a single
        // hour) does not.
        if (intervalString.contains("years") || intervalString.contains("months")
                || intervalString.contains("days") || intervalString.contains("hrs")
                || intervalString.contains("mins") || intervalString.contains("secs")) {
            rangeToShow = "true";
        }
        return rangeToShow;
    }

    public static String getToolTipUnit(long dateDiff, int selectedInterval) {
        String toReturn = "";
        SimpleDateFormat dateFormat = (SimpleDateFormat)getDateFormatPattern(dateDiff, selectedInterval);
        String usedPattern = dateFormat.toPattern();
        // Any pattern containing HH gets the hours unit appended, including HH:mm and HH:mm:ss.
        if (usedPattern.contains("HH")) {
            toReturn = " " + bnd.getString("voip.admin.jsp.WorkingHourConfig.hrs");
        }
        return toReturn;
    }

    /**
     * Get the DB time pattern to be used for the given date difference
     *
     * @param dDiff for which the time pattern has to be found
     * @return the time pattern that has to be used. The pattern can be any
     * combination of %y%m%d%H%i%s
     */
    public static String getDBDateFormatPattern(DateDiff dDiff) {
        StringBuffer pattern = new StringBuffer("");
        int diffYears = dDiff.getYears();
        if (diffYears > 0) {
            pattern.append("%y");
            if (diffYears >= 6) {
                return pattern.toString();
            }
        }
        int diffMonths = dDiff.getMonths();
        // Counts carry into the next smaller unit (12 months per year, 30 days per month, 24 hours
        // per day), and the first level that reaches 6 ends the pattern. For example, 2 months 3
        // days gives %m, then 63 days adds %d, giving "%m%d".
        diffMonths = diffYears * 12 + diffMonths;
        if (diffMonths > 0) {
            pattern.append("%m");
            if (diffMonths >= 6) {
                return pattern.toString();
            }
        }
        int diffDays = dDiff.getDays();
        diffDays = diffMonths * 30 + diffDays;
        if (diffDays > 0) {
            pattern.append("%d");
            if (diffDays >= 6) {
                return pattern.toString();
            }
        }
        int diffHours = dDiff.getHours();
        diffHours = diffDays * 24 + diffHours;
        if (diffHours > 0) {
            pattern.append("%H");
            if (diffHours >= 6) {
                return pattern.toString();
            }
        }
        int diffMins = dDiff.getMinutes();
        diffMins = diffHours * 60 + diffMins;
        if (diffMins > 0) {
            pattern.append("%i");
            if (diffMins >= 6) {
                return pattern.toString();
            }
        }
        // Seconds are not carried over from minutes; only this field's own difference counts.
        int diffSecs = dDiff.getSeconds();
        if (diffSecs > 0) {
            pattern.append("%s");
        }
        return pattern.toString();
    }

    /**
     * Format duration in seconds and return
     *
     * @param duration duration given in seconds
     *
     * @return the duration string in the format dd mon yy hh:mm:ss
     */
    public static String formatDuration(int duration) {
        return formatDuration(duration, "fullFormat");
    }

    public static String formatDuration(int duration, String formatPattern) {
        int year = 0;
        int month = 0;
        int days = 0;
        int hour = 0;
        int min = 0;
        int sec = 0;
        formatPattern = (formatPattern != null) ? formatPattern : "fullFormat";

        // Zero gives the padded not-available text. Negative input gives an empty string, since
        // every unit stays at or below 0.
        if (duration == 0) {
            return NOT_AVAILABLE_TEXT;
        }

        // "sec" keeps the raw seconds, and "min" keeps whole minutes and drops the remainder, so
        // 150 gives 2 minutes.
        if (formatPattern.equals("sec")) {
            sec = duration;
        } else if (formatPattern.equals("min")) {
            min = duration / (SECONDS_IN_MINUTE);
        } else {
            // Seconds are split into 365-day years, 30-day months, days, hours, minutes and
            // seconds. For example, 93,784 s is 1 day, 2 hours, 3 minutes and 4 seconds.
            year = duration / SECONDS_IN_YEAR;
            duration = duration % SECONDS_IN_YEAR;
            month = duration / SECONDS_IN_MONTH;
            duration = duration % SECONDS_IN_MONTH;
            days = duration / SECONDS_IN_DAY;
            duration = duration % SECONDS_IN_DAY;
            hour = duration / SECONDS_IN_HOUR;
            duration = duration % SECONDS_IN_HOUR;
            min = duration / SECONDS_IN_MINUTE;
            sec = duration % SECONDS_IN_MINUTE;
        }

        String value = "";

        // Units are concatenated with no separator, so spacing must come from the bundle text. The
        // singular or plural key chosen here is what getRangeToShown detects.
        if (year > 0) {
            String unit = (year > 1) ? bnd.getString("voip.webclient.VoIPUtil._years") : bnd.getString("voip.webclient.VoIPUtil._year");
            value += year + unit;
        }

        if (month > 0) {
            String unit = (month > 1) ? bnd.getString("voip.webclient.VoIPUtil._months") : bnd.getString("voip.webclient.VoIPUtil._month");
            value += month + unit;
        }

        if (days > 0) {
            String unit = (days > 1) ? bnd.getString("voip.webclient.VoIPUtil._days") : bnd.getString("voip.webclient.VoIPUtil._day");
            value += days + unit;
        }

        if (hour > 0) {
            String unit = (hour > 1) ? bnd.getString("voip.webclient.VoIPUtil._hrs") : bnd.getString("voip.webclient.VoIPUtil._hr");
            value += hour + unit;
        }

        if (min > 0) {
            String unit = (min > 1) ? bnd.getString("voip.webclient.VoIPUtil._mins") : bnd.getString("voip.webclient.VoIPUtil._min");
            value += min + unit;
        }

        if (sec > 0) {
            String unit = (sec > 1) ? bnd.getString("voip.webclient.VoIPUtil._secs") : bnd.getString("voip.webclient.VoIPUtil._sec");
            value += sec + unit;
        }

        return value;
    }

    /**
     * Function to get the duration of call.
     *
     * @param startTime -- time when the call started in the format yyyy-MM-dd
     * HH:mm:ss
     * @param endTime -- time when the call ended in the format yyyy-MM-dd
     * HH:mm:ss
     *
     * @return String duration in the format
     * <day> <month> <mins> : <hr> : <secs>
     *
     * @throws IllegalArgumentException
     */
    public static String getDuration(String startTime, String endTime)
            throws IllegalArgumentException {
        try {
            DateFormat dateTimeFormat = (DateFormat) DEFAULT_DATE_TIME_FORMAT.clone();
            Date startDate = dateTimeFormat.parse(startTime);
            Date endDate = null;
            // A null end means the call is still running, so the current time is used.
            if (endTime == null) {
                endDate = Calendar.getInstance().getTime();
            } else {
                endDate = dateTimeFormat.parse(endTime);
            }

            return getDuration(startDate, endDate);
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe.getMessage(),pe);
        }
    }


    /**
     * Function to get the Duration between two dates
     *
     * @param startDate -- start date
     * @param endDate -- end date. If null, current time is taken as end date.
     *
     * @return <b>String</b> Duration in the format [<day> <month> ] <hr> : <min> : <sec>
     */
    public static String getDuration(Date startDate, Date endDate) {
        long startTime = startDate.getTime() / 1000;
        if (endDate == null) {
            endDate = Calendar.getInstance().getTime();
        }
        long endTime = endDate.getTime() / 1000;
        // Both ends are truncated to whole seconds first. An end before the start gives an empty
        // string.
        return formatDuration((int)(endTime - startTime));
    }
    public static String convertToDisplayFormat(String time) throws IllegalArgumentException {
        try {
            Date startDate = ((DateFormat) DEFAULT_DATE_TIME_FORMAT.clone()).parse(time);
            return getLocaleDateFormat().format(startDate);
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe.getMessage(),pe);
        }
    }

    /**
     * Get the date format to be used for Locale
     *
     * @return
     */
    private static DateFormat getLocaleDateFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getLocale());
    }

    private static Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * Get ID(SipID) from URL(sipID@domainName)
     *
     * @param sipurl sip url
     *
     * @return SipID from the given SIP url
     */
    public static String getIDFromURL(String sipurl) {
        if((sipurl == null) || (sipurl.trim().length() == 0)){
            return "";
        }
        int from = sipurl.indexOf(":");
        int to = sipurl.indexOf("@");
        // A colon at index 0, a colon after the @, or no colon, means there is no scheme. "sip:1001@host" and
        // "1001@host" both give 1001, and text without @ is returned whole.
        from = (from > 0 && from < to) ? from+1: 0;

        if (to < 0) {
            sipurl = (sipurl == null) ? bnd.getString("voip.server.cdr.CDRProcessor.UnknownMsg") : sipurl;
            //The string is already a SIPid or phone id
        } else {
            sipurl = sipurl.substring(from, to);
        }
        return sipurl;
    }

    private static int getQoSRating(int value, int minGood, int minToler, int maxToler) {
        int retVal = QOS_GOOD;
        // Lower is better here. Values up to minToler are GOOD, those above it up to maxToler are
        // TOLERABLE, and beyond that POOR. With 20 and 50, a value of 30 is TOLERABLE.
        if ((value > minToler) && (value <= maxToler)) {
            retVal = QOS_TOLERABLE;
        } else if (value > maxToler) {
            retVal = QOS_POOR;
        }
        return retVal;
    }

    public static int getMoSRating(float value) {
        int retVal = QOS_POOR;
        HashMap hashMOS = new HashMap();
        hashMOS = getQoSMetricsVal();
        float minMOS = ((Float)hashMOS.get("MOS_MIN")).floatValue();
        float maxMOS = ((Float)hashMOS.get("MOS_MAX")).floatValue();

        // GOOD is at or above MOS_MIN, TOLERABLE is from MOS_MAX up to MOS_MIN, and anything else
        // is POOR. The tolerable band is non-empty only when MOS_MIN is above MOS_MAX.
        if ((value >= maxMOS) && (value < minMOS)) {
            retVal = QOS_TOLERABLE;
        } else if (value >= minMOS) {
            retVal = QOS_GOOD;
        }
        return retVal;
    }

    public static int getRFactorRating(float rFactor){
        int retVal = QOS_POOR;
        HashMap rfactorHash = new HashMap();
        rfactorHash = getQoSMetricsVal();
        int rfactorMin = ((Integer)rfactorHash.get("RFACTOR_MIN")).intValue();
        int rfactorMax = ((Integer)rfactorHash.get("RFACTOR_MAX")).intValue();
        
        // This has the same shape as MOS, with MIN as the higher bar. With MIN 80 and MAX 60, a
        // value of 70 rates TOLERABLE and 50 rates POOR.
        if(rFactor >= rfactorMin){
            retVal = QOS_GOOD;
        }else if(rFactor >= rfactorMax){
            retVal = QOS_TOLERABLE;
        }

        return retVal;
    }

    /**
     * Get the inference that can be shown based on the value of the QoS Metric
     * it returns GOOD,TOLERABLE or POOR inferences
     *
     * @param type which metric for which the value should be checked
     * @param value of the metric
     *
     * @return int which represents the intereference value in constat form
     * it uses the QoSMetrics table to get the thresholds as a base
     */
    public static int getQoSRating(int type, int value) {
        //getting the threshold values for QoS Metrics from DB 
        HashMap qosHash = VoIPUtil.getQoSMetricsVal();
        
        // All six thresholds are unboxed before the switch, so a missing one fails even for
        // R-Factor. QOS_MOS has no case and returns -1.
        int jitterMin = ((Integer)qosHash.get("JITTER_MIN")).intValue();
        int jitterMax = ((Integer)qosHash.get("JITTER_MAX")).intValue();
        int delayMin = ((Integer)qosHash.get("DELAY_MIN")).intValue();
        int delayMax = ((Integer)qosHash.get("DELAY_MAX")).intValue();
        int lossMin = ((Integer)qosHash.get("PACKETLOSS_MIN")).intValue();
        int lossMax = ((Integer)qosHash.get("PACKETLOSS_MAX")).intValue();
        
        switch (type) {
        case QOS_JITTER:
            return getQoSRating(value, JITTER_GOOD_MIN, jitterMin, jitterMax);
        case QOS_DELAY:
            return getQoSRating(value, DELAY_GOOD_MIN, delayMin, delayMax);
        case QOS_LOSS:
            return getQoSRating(value, LOSS_GOOD_MIN, lossMin, lossMax);
        case QOS_RFACTOR:
            return getRFactorRating(value);
        default:
            return -1;
        }
    }

    public static String getUnits(int type) {
        switch (type) {
        case QOS_JITTER:
            return getUnits(QOS_JITTER_KEY);
        case QOS_DELAY:
            return getUnits(QOS_DELAY_KEY);
        case QOS_LOSS:
            return getUnits(QOS_LOSS_KEY);
        case QOS_MOS:
            return getUnits(QOS_MOS_KEY);
        case QOS_RFACTOR:
            return getUnits(QOS_RFACTOR_KEY);
        default:
            return "";
        }
    }

    public static int getInference(String type, String value) {
        //default is good
        int returnVal = QOS_GOOD;
        // Delay, jitter and loss values are truncated to int, so 20.9 rates as 20. An unknown type
        // stays GOOD.
        if (type.equals(QOS_MOS_KEY)) {
            returnVal = getMoSRating(Float.parseFloat(value));
        } else if (type.equals(QOS_RFACTOR_KEY)) {
            returnVal = getRFactorRating(Float.parseFloat(value));
        } else if (type.equals(QOS_DELAY_KEY)) {
            returnVal = getQoSRating(QOS_DELAY, (int)Float.parseFloat(value));
        } else if (type.equals(QOS_JITTER_KEY)) {
            returnVal = getQoSRating(QOS_JITTER, (int)Float.parseFloat(value));
        } else if (type.equals(QOS_LOSS_KEY)) {
            returnVal = getQoSRating(QOS_LOSS, (int)Float.parseFloat(value));
        }
        return returnVal;
    }

    /**
     * Get the formatted value for the decimal passed. The formatted value will
     * have only one decimal digit.
     *
     * @param toFormat the double value to be formatted
     *
     * @return formatted value of the double supplied to the function
     */
    public static String getFormatedDecimal(Double toFormat) {
        // DecimalFormat rounds half-even, so 2.25 gives 2.2 and 2.35 gives 2.4.
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        String toReturn = decimalFormat.format(toFormat);
        return toReturn;
    }
    
    /**
     * Get the formatted value for the decimal passed. The formatted value will
     * have at most the fraction digits specified.
     *
     * @param toFormat the double value to be formatted
     *
     * @return formatted value of the double supplied to the function
     */
    public static String getFormatedDecimal(Double toFormat, int digitsToShown) {
        // The default locale's grouping applies, so 12345.678 with 1 digit gives 12,345.7 in an
        // English locale. A negative digit count acts as 0.
        NumberFormat numberFormat = NumberFormat.getInstance();
        if(digitsToShown < 0){
            digitsToShown = 0;
        }
        numberFormat.setMaximumFractionDigits(digitsToShown);
        String toReturn = numberFormat.format(toFormat);
        return toReturn;
    }

    /**
     * Function to get units of QOS Parameters
     *
     * @param qosMetric -- network QOS parameter
     *
     * @return network QOS parameter Units
     */
    public static String getUnits(String qosMetric) {
        if (qosMetric.equals(QOS_JITTER_KEY)
                || qosMetric.equals(QOS_DELAY_KEY)) {
            return bnd.getString("voip.reports.jsp.qos.ms");
        } else if (qosMetric.equals(QOS_LOSS_KEY)) {
            return "%";
        } else if (qosMetric.equals(TRAFFIC_BYTES_KEY)) {
            return bnd.getString("voip.webclient.VoIPUtil.kbps");
        } else if (qosMetric.equals(QOS_MOS_KEY)
                || qosMetric.equals(QOS_RFACTOR_KEY)) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * Get the display String from the parameter that has to be displayed
     * checks for an empty and returns '-' for any empty argument
     *
     * @param ob from which the string has to be retrieved
     *
     * @return String to be returned
     */
    public static String getString(Object ob) {
        String toPrint = "-";
        // Null and the empty string both print as "-". Any other object prints via its toString.
        if (ob != null && !ob.equals("")) {
            toPrint = ob.toString();
        }
        return toPrint;
    }

    /**
     * Method used to get the groupBy column that has to be used in the SQL
     * query
     *
     * @param startTime for which the query has to be run
     * @param endTime to which the query has to be run
     * @param selectedInterval which has to be used as group By filter
     *
     * @return the group by SQL String to be used in the query. Only the groupBy
     * part is returned without the group by phrase itself
     */
    public static String getGroupBy(String columnName, long startTime, long endTime, String period,
                                    int selectedInterval, long clientOffSet, String timeZoneUsed, long offSet) throws ParseException {
        Calendar cal = Calendar.getInstance();
        int zoneOffsetInSecs = (cal.get(Calendar.ZONE_OFFSET)) / 1000;
        String groupBy = "";

        period = VoIPCommonUtil.trimString(period);
        long diff = getDateDiff(period, startTime, endTime);

        String[] pattern = getDBDateFormatPattern(diff, selectedInterval);
        long dbGroupValue;
        try {
            dbGroupValue = Long.parseLong(pattern[0]);
        } catch (NumberFormatException nf) {
            dbGroupValue = -1;
        }
        // A numeric element 0 is a fixed bucket width in seconds and gets FLOOR arithmetic. A
        // calendar pattern such as %m/%Y, or a request carrying only a period, goes to DATE_FORMAT
        // instead.
        if (dbGroupValue != -1
                && !(startTime == -1 && endTime == -1)) {
            // startTime minus its round-off value is the rounded-down start in milliseconds, so
            // bucket 0 of FLOOR((col - rounded)/(width*1000)) begins there. For example, a start
            // of 10:07:42 with width 900 rounds to 10:07:00, and a row at 10:22:30 falls in bucket
            // 1 (930 s / 900).
            long timeToSubtractInSecs = (startTime - getRoundOffValue(startTime, selectedInterval, clientOffSet, timeZoneUsed));
            groupBy = "FLOOR((" + columnName + "-" + timeToSubtractInSecs + ")/("
                    + pattern[0] + "*1000))";
        } else {
            // The column holds epoch milliseconds, hence the /1000 before FROM_UNIXTIME. In
            // CLIENT_ZONE the column is shifted by offSet before it is formatted.
            groupBy = " DATE_FORMAT(FROM_UNIXTIME(" + columnName + "/1000),'" + pattern[0] + "')";
            if(timeZoneUsed.equals(CLIENT_ZONE)) {
                groupBy = " DATE_FORMAT(FROM_UNIXTIME((" + columnName + "+" + offSet + ")/1000),'" + pattern[0] + "')";
            }
        }
        return groupBy;
    }


    /**
     * Method used to convert a group value returned by the DB query back to
     * a time value in milliseconds
     *
     * @param timeVal the group value
     * @param dateDiff the date difference used to find the group interval
     *
     * @return the time value in milliseconds
     */
    public static long getTimeVal(long timeVal, long dateDiff) {
        Calendar cal = Calendar.getInstance();
        int zoneOffsetInSecs = (cal.get(Calendar.ZONE_OFFSET)) / 1000;
        String[] dbFormat = getDBDateFormatPattern(dateDiff);
        // Element 0 is numeric only for ranges of 2 months or less. Above that it is %Y or %m/%Y,
        // and parseLong throws NumberFormatException.
        long dbGroupValue = Long.parseLong(dbFormat[0]);
        // Bucket index times width gives seconds, and the standard zone offset is then subtracted;
        // the DST part is not read. For example, bucket 10, width 3600 and offset 19,800 s give
        // (36,000 - 19,800) × 1000 = 16,200,000 ms.
        timeVal = ((timeVal * dbGroupValue) - zoneOffsetInSecs) * 1000;
        return timeVal;
    }

    /**
     * Method used to get the display range for a group value returned by the
     * DB query
     *
     * @param timeVal the group value
     * @param dateDiff the date difference used to find the group interval
     *
     * @return the range string in the form start-end
     */
    public static String getDisplayRangeDate(long timeVal, long dateDiff) {
        Calendar cal = Calendar.getInstance();
        int zoneOffsetInSecs = (cal.get(Calendar.ZONE_OFFSET)) / 1000;
        // This has the same precondition as getTimeVal: a range over 2 months makes parseLong
        // throw.
        String[] dbFormat = getDBDateFormatPattern(dateDiff);
        long dbGroupValue = Long.parseLong(dbFormat[0]);
        DateFormat displayFormat = getDateFormatPattern(dateDiff, -1);
        long startDateVal = ((timeVal * dbGroupValue) - zoneOffsetInSecs) * 1000;
        Date startDisplayDate = new Date(startDateVal);
        // The range ends one second before the next bucket starts. A width of 3600 from 10:00 ends
        // at 10:59:59.
        long endDateVal = ((timeVal * dbGroupValue) + (dbGroupValue - 1) - zoneOffsetInSecs) * 1000;
        Date endDisplayDate = new Date(endDateVal);
        String toReturn = displayFormat.format(startDisplayDate) + "-"
                + displayFormat.format(endDisplayDate);
        return toReturn;
    }

    /**
     * Method used to map the column values to the supplied display values
     *
     * @param name from which the display String has to be retrieved
     *
     * @return string that should be displayed in the table
     */
    public static String getDisplayName(String name) {
        if (name == null) {
            return null;
        } else if (name.equals("NAME")) {
            return bnd.getString("voip.common.jsp.instantFeedback.Name");
        } else if (name.equals("URL")) {
            return bnd.getString("voip.common.jsp.CallsColumnChooserList.URL");
        } else if (name.equals("IPADDRESS")) {
            return bnd.getString("voip.webclient.admin.sniffer.interface.IP");
        } else if (name.equals("CNAME")) {
            return bnd.getString("voip.webclient.VoIPUtil.CNAME");
        } else if (name.equals("PHONEID")) {
            return bnd.getString("voip.webclient.VoIPUtil.PhoneID");
        } else {
            return name;
        }
    }

    /**
     * Function to get the condition for the query
     *
     * @param columnName -- Column name used in SQL query
     * @param startTime -- StartTime in milliseconds
     * @param endTime -- EndTime in milliseconds
     * @param period -- period in the notation "Today" etc
     *
     * @return the SQL condition string
     */
    public static String getCondition(String columnName, long startTime, long endTime, String period)
            throws IllegalArgumentException {
        if (columnName == null) {
            throw new IllegalArgumentException("ColumnName cannot be null");
        }
        period = VoIPCommonUtil.trimString(period);
        // Setting the default to Today if no vallues are set
        if (period == null && startTime == -1 && endTime == -1) {
            period = "Today";
        }

        Date startDate = null;
        Date endDate = null;
        String condition = null;

        Calendar calToday = Calendar.getInstance();
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);

        Long today = new Long(calToday.getTime().getTime());

        if (period != null && period.equals("Today")) {
            condition = columnName + " > " + today;
        }

        // Explicit times replace the Today condition. With a period other than Today and no times,
        // the result is null.
        if (startTime != -1) {
            startDate = new Date(startTime);
            Calendar startCal = Calendar.getInstance();

            startCal.setTimeInMillis(startTime);
            // The start is cut to .000 and the end raised to .999 of its second, so BETWEEN covers
            // whole seconds. For example, 10:00:00.450 to 10:05:00.120 becomes 10:00:00.000 to
            // 10:05:00.999.
            startCal.set(Calendar.MILLISECOND, 0);
            long startValue = startCal.getTimeInMillis();

            if (endTime != -1) {
                endDate = new Date(endTime);
                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(endTime);
                endCal.set(Calendar.MILLISECOND, 999);
                
                long endValue = endCal.getTimeInMillis();
                if(startValue > endValue){
                    throw new IllegalArgumentException("Start time has to be lesser than the End time");
                }
                condition = columnName + " BETWEEN " + startValue
                        + " AND " + endValue;
            } else {
                condition = columnName + " > " + startValue;
            }
        } else if (endTime != -1) {
            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(endTime);
            endCal.set(Calendar.MILLISECOND, 999);
            long endValue = endCal.getTimeInMillis();
            condition = columnName + " < " + endValue;
        }
        return condition;
    }
    /**
     * Function to get criteria for the Call init time based 
     * @param startTime -- start time of the filter that has to be applied
     * @param endTime -- end time for which the filter has to be applied
     * @return the criteria for the call init time
     */
    public static String getLiveTimeCondition(long startTime, long endTime){
        // Matches calls in the table aliased cd that start or end after startTime and also start
        // or end before endTime. It also matches calls with no end time that started before
        // endTime, and any call initiated inside the window.
        String toReturn = "((((cd." + "CALLSTARTTIME" 
                + " > " + startTime + " OR cd." + "CALLENDTIME" + " > " + startTime + " ) " +
                        "AND " +
                        " (cd." + "CALLSTARTTIME" + " < " + endTime + " OR cd." + "CALLENDTIME" + " < " + endTime + " )) OR "
                        + " (cd." + "CALLENDTIME" + " IS NULL AND cd." + "CALLSTARTTIME" + " < " 
                        + endTime + " ))"+ " OR cd.CALLINITTIME BETWEEN " + startTime + " AND " + endTime + ")";
        
        return toReturn;
    }

    /**
     * Get Criteria which can used for the filtering.
     * @param column for which the criteria has to be set
     * @param startTime from which the query has to start
     * @param endTime till which the query should be run
     * @param period that has to be used for the criteria
     * 
     * @return the criteria that should be used in the query
     * @throws IllegalArgumentException
     */
    public static Criteria getCriteria(Column column, long startTime, long endTime, String period)
            throws IllegalArgumentException {
        OUT.log(Level.FINER, "getCriteira with inputs column {0} starttime {1} endTime {2} period {3}", 
                new Object[]{column, startTime, endTime, period});
        if (column == null) {
            throw new IllegalArgumentException("ColumnName cannot be null");
        }
        period = VoIPCommonUtil.trimString(period);
        // Setting the default to Today if no vallues are set
        if (period == null && startTime == -1 && endTime == -1) {
            period = "Today";
        }

        Date startDate = null;
        Date endDate = null;
        Criteria crit = null;

        Calendar calToday = Calendar.getInstance();
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);

        Long today = new Long(calToday.getTime().getTime());

        if (period != null && period.equals("Today")) {
            crit = new Criteria(column, today, 5);
            OUT.log(Level.FINER, "Period today setting criteria {0}", crit);
        }
        Timestamp startTimeStamp = null;
        Timestamp endTimeStamp = null ;
        // Unlike getCondition, the bounds are used exactly as given, with no rounding to whole
        // seconds. Explicit times replace the Today criteria.
        if (startTime != -1) {
            startDate = new Date(startTime);
            long startValue = startDate.getTime();

            if (endTime != -1) {
                endDate = new Date(endTime);
                long endValue = endDate.getTime();
                endTimeStamp = new Timestamp(endValue);
                if(startValue > endValue){
                    throw new IllegalArgumentException("Start time has to be lesser than the End time");
                }
                crit = new Criteria(column, startValue, 4);
                crit = crit.and(new Criteria(column, endValue, 6));
                OUT.log(Level.FINER, "StartVal and End Val setting criteria {0}", crit);
            } else {
                crit = new Criteria(column, startValue, 5);
                OUT.log(Level.FINER, "StartVal setting criteria {0}", crit);
            }
        } else if (endTime != -1) {
            endDate = new Date(endTime);
            crit = new Criteria(column, endDate.getTime(), 7);
            OUT.log(Level.FINER, "EndVal setting criteria {0}", crit);
        }
        return crit;
    }

    /**
     * Function to get the status of call.
     *
     * @param status -- status of call
     *
     * @return String
     */
    public static String getCallStatus(int status) {
        String statusStr = statusMap.get(status);
        if (statusStr == null) {
            // Codes not in the map fall back to their hundreds class: 183 gives the yet-to-start
            // text and 302 the forwarded text. 2xx codes and other classes give null.
            if ((status / 100) == 1) {
                statusStr = bnd.getString("voip.webclient.VoIPUtil.Call_Yet_to_Start");
            } else if ((status / 100) == 3) {
                statusStr = bnd.getString("voip.webclient.VoIPUtil.Call_Forwarded");
            } else if ((status / 100) == 4) {
                statusStr = bnd.getString("voip.webclient.VoIPUtil.Call_Client_Error");
            } else if ((status / 100) == 5) {
                statusStr = bnd.getString("voip.webclient.VoIPUtil.Call_Server_Error");
            } else if ((status / 100) == 6) {
                statusStr = bnd.getString("voip.webclient.VoIPUtil.Call_Global_Failure");
            }
        }

        return statusStr;
    }

    /**
     * Function to get the heading of the left hand panel of table
     * e.g: "Good Quality Calls", "Active calls for <participant>"
     *
     * @param callQuality -- call quality of call
     * @param participant -- participant for the call
     * @param statusStr -- status of the call
     *
     * @return Calls
     */
    public static String getHeaderInfo(String callQuality, String participant,
                                       String statusStr) {
        Hashtable i18n_strings = new Hashtable();
        i18n_strings.put("Active",bnd.getString("voip.jsp.common.Active"));
        i18n_strings.put("Completed",bnd.getString("voip.jsp.common.Completed"));
        i18n_strings.put("Error",bnd.getString("voip.reports.jsp.CallByStatusPie.error"));
        i18n_strings.put("Unanswered",bnd.getString("voip.reports.jsp.CallByStatusPie.unanswered"));
        i18n_strings.put("Successful",bnd.getString("voip.reports.jsp.CallByStatusPie.successful"));
        i18n_strings.put("Unsuccessful",bnd.getString("voip.reports.jsp.CallStats.CallVolume_Unsuccessful"));
        i18n_strings.put("Unmonitored",bnd.getString("voip.reports.jsp.CallByStatusPie.unmonitored"));
        i18n_strings.put("Waiting",bnd.getString("voip.jsp.common.Waiting"));          
        i18n_strings.put("Good Quality",bnd.getString("voip.jsp.common.Good_Quality"));
        i18n_strings.put("Tolerable Quality",bnd.getString("voip.jsp.common.Tolerable_Quality"));
        i18n_strings.put("Poor Quality",bnd.getString("voip.jsp.common.Poor_Quality"));
        i18n_strings.put("Voice Quality",bnd.getString("voip.reports.jsp.vquality"));
        i18n_strings.put("Alarm - Total",bnd.getString("voip.jsp.common.total")); 
        i18n_strings.put("ALL",bnd.getString("voip.webclient.VoIPUtil._All"));
              
        String headerInfo = "";
        if (callQuality == null && participant == null && statusStr == null) {
            headerInfo = bnd.getString("voip.webclient.VoIPUtil.Calls_Summary");
        } else if(statusStr != null && statusStr.indexOf(":")!=-1){
            String indexSearch = null;
            String mode = null;
            if(statusStr.indexOf(":") != -1) {
                indexSearch = statusStr.substring(statusStr.indexOf(":")+1, statusStr.length());
                mode = statusStr.substring(0, statusStr.indexOf(":"));              
            } 
            if(mode.equals("Calls")){
                headerInfo = bnd.getString("voip.jsp.common.search.call") + " '"+indexSearch+"'";
            } else {
                headerInfo = bnd.getString("voip.jsp.common.search.endpoints") + " '"+indexSearch+"'";
            }
        	
        }else if (callQuality != null && participant != null) {
            // callQuality and statusStr must be keys of i18n_strings; any other value has no entry
            // to look up.
            headerInfo = i18n_strings.get(callQuality).toString()
                    + bnd.getString("voip.webclient.VoIPUtil._Calls_for") + " " + participant;
        } else if (callQuality != null && participant == null) {
            headerInfo = i18n_strings.get(callQuality).toString()
                    + bnd.getString("voip.webclient.VoIPUtil._Calls");
        } else if (statusStr != null && participant != null) {
            headerInfo = i18n_strings.get(statusStr).toString()
                    + bnd.getString("voip.webclient.VoIPUtil._Calls_for") + " " + participant;
        } else if (statusStr != null && participant == null) {
            headerInfo = i18n_strings.get(statusStr).toString()
                    + bnd.getString("voip.webclient.VoIPUtil._Calls");
        } else if (callQuality == null && participant != null) {
            headerInfo = bnd.getString("voip.webclient.VoIPUtil.Calls_for") + " " + participant;
        }
        return headerInfo;
    }

    public static String getRegistrationTitle(String regstatus) {
        String toReturn = "";
        // Matching ignores case, and an unknown status gives an empty title.
        if (regstatus.equalsIgnoreCase("success")) {
            return bnd.getString("voip.quicklink.jsp.common.srequest");
        } else if (regstatus.equalsIgnoreCase("failed")) {
            return bnd.getString("voip.quicklink.jsp.common.frequest");
        } else if (regstatus.equalsIgnoreCase("unregistered")) {
            return bnd.getString("voip.webclient.VoIPUtil.Unregistered_Requests");
        } else if (regstatus.equalsIgnoreCase("all")) {
            return bnd.getString("voip.quicklink.jsp.common.allrequest");
        }
        return toReturn;
    }

    /**
     * The user function method to get the javascript code
     * for adding pretty tooltips.
     *
     * @param toolTip -- tooltip text shown in box
     * @param caption -- tooltip caption shown at top of box
     * @param width -- width of the tooltip box
     *
     * @return pretty tooltip javascript code
     */
    public static String getPrettyToolTip(String toolTip, String caption, int width) {
        String textAlignOptions = "VAUTO, HAUTO, WRAP";
        if (width > 0) {
            textAlignOptions = "VAUTO, HAUTO, WIDTH, '" + width + "'";
        } else if (width < 0) {
            textAlignOptions = "VAUTO, HAUTO";
        }
        // The string starts just after an opening quote and ends just before a closing one, so the
        // caller wraps it in single quotes. A width above 0 fixes the width, 0 wraps, and below 0
        // does neither.
        return toolTip + "', " + textAlignOptions + ", TIMEOUT, 10000, CAPTION, '" + caption
                + "', FGCLASS, 'tooltipFGClass', "
                + "BGCLASS, 'tooltipBGClass', TEXTFONTCLASS, 'tooltipFontClass', CAPTIONFONTCLASS, 'tooltipCapfontClass";
    }

    /**
     * Method used to cut-off/ trim the given text. so that fixed number of chars will be displayed.
     * @param textToTrim -- text to be trimmed
     * @param trimLength -- text length to be trimmed with ... appended at the end
     * @return the trimmed text
     */
    public static String getTrimmedtext(String textToTrim, int trimLength) {
        String trimmedString = textToTrim;
        //if the text is longer than trimLength, the first trimLength-3 chars are taken as substring and 
        //"..." will be appended to the string.
        int showRange = trimLength-3;
        // The result length equals trimLength, so "abcdefghij" with 8 gives "abcde...". A
        // trimLength below 3 with longer text makes the substring end negative.
        if (textToTrim != null && textToTrim.length() > trimLength) {
            trimmedString = textToTrim.substring(0,showRange);
            trimmedString = trimmedString+"...";
        }
        return trimmedString;
    }
    
    /**
     * Function to return the dateformat that has to be used for the first category
     * @param displayFormat
     * @param roundOffValue round off value in seconds
     * @return a DateFormat that contains an appropriate pattern
     */
    public static DateFormat firstCategoryFormat(DateFormat displayFormat, long roundOffValue){
        String pattern = ((SimpleDateFormat)displayFormat).toPattern();
        long month = roundOffValue / SECONDS_IN_MONTH;
        roundOffValue = roundOffValue % SECONDS_IN_MONTH;
        long days = roundOffValue / SECONDS_IN_DAY;
        roundOffValue = roundOffValue % SECONDS_IN_DAY;
        long hour = roundOffValue / SECONDS_IN_HOUR;
        roundOffValue = roundOffValue % SECONDS_IN_HOUR;
        long min = roundOffValue / SECONDS_IN_MINUTE;
        long sec = roundOffValue % SECONDS_IN_MINUTE;
        // Adds the fields the round-off spans, so the unaligned first category shows its exact
        // start. For example, pattern HH with 90 s becomes HH:mm, then HH:mm:ss.
        if(month > 0 && !pattern.contains("MMM")){
            pattern = "MMM" + "/" + pattern;
        }
        if(days > 0 && !pattern.contains("dd")){
            if(pattern.contains("MMM")){
                pattern = "dd" + "/" + pattern;
            } else{
                pattern = "dd" + "/" + "MMM" + "/" + pattern;
            }
        }
        if(hour > 0 && !pattern.contains("HH")){
            pattern = pattern + " " + "HH";
        }
        if(min > 0 && !pattern.contains("mm")){
            if(pattern.contains("HH")){
                pattern = pattern + ":" + "mm";
            } else {
                pattern = pattern + " " + "HH:mm";
            }
        }
        if(sec > 0 && !pattern.contains("ss")){
            if(pattern.contains("HH:mm")){
                pattern = pattern + ":ss";
            }else if(pattern.contains("HH") ){
                pattern = pattern + ":mm:ss";
            }else{
                pattern = pattern + " HH:mm:ss";
            }
        }
        
        return new SimpleDateFormat(pattern);
    }

    /**
     * Creates a DefaultCategoryDataset with time period as column key and
     * yOrdinates as rowKeys.
     * @param startTimeInMillis -- start time of the dataset needed
     * @param endTimeInMillis -- end time of the dataset needed
     * @param yOrdinates -- seriesNames as rowKeys
     * @param displayHints -- group value and whether a range has to be shown
     * @return the DefaultCategoryDataset
     */
    public static DefaultCategoryDataset constructPrefilledCategoryDataset(
    		long startTimeInMillis, long endTimeInMillis, String[] yOrdinates, String[] displayHints,
    		int selectedInterval, long clientOffSet, String timeZoneUsed, long offSet){
    	return constructPrefilledCategoryDataset(startTimeInMillis, endTimeInMillis,
    			yOrdinates, displayHints, selectedInterval, clientOffSet, timeZoneUsed, offSet, null);
    }
    
    
    /**
     * Create a Category dataset with all the proper values created and set to default format
     * The date point is always filled as a rounded off time..
     * @param startTimeInMillis
     * @param endTimeInMillis
     * @param yOrdinates
     * @param displayHints
     * @return
     */
	public static DefaultCategoryDataset constructPrefilledCategoryDataset(long startTimeInMillis, long endTimeInMillis, String[] yOrdinates, String[] displayHints,
			int selectedInterval, long clientOffSet, String timeZoneUsed, long offSet, HashMap<String, long[]> categoryPeriodMap) {
		DefaultCategoryDataset datasetToReturn = new DefaultCategoryDataset();
		boolean showRange = Boolean.parseBoolean(displayHints[1]);
		long timeDiff = endTimeInMillis - startTimeInMillis;
		// Initialising the variables
		long dateDivisor = 0;
		DateFormat dateFormat = null;
		String month = "";
		dateFormat = VoIPUtil.getDateFormatPattern(timeDiff, selectedInterval);
		long timeToSubtractInMillis = VoIPUtil.getRoundOffValue(startTimeInMillis, selectedInterval, clientOffSet, timeZoneUsed);
		try {
			// displayHints[0] is element 0 of getDBDateFormatPattern. A number gives a fixed step,
			// while a calendar pattern gives -1 and calendar stepping.
			dateDivisor = Long.parseLong(displayHints[0]);
		} catch (NumberFormatException nfe) {
			dateDivisor = -1;
		}
		long timeToPlot = startTimeInMillis;
		while (timeToPlot < endTimeInMillis) {
			long[] startAndEndTime = new long[2];
			startAndEndTime[0] = timeToPlot;
			String xOrdinate = VoIPUtil.getKeyString(startTimeInMillis, endTimeInMillis, timeToPlot,
					dateDivisor, displayHints[1], selectedInterval,
					timeToSubtractInMillis, clientOffSet, timeZoneUsed, offSet);
			timeToPlot = VoIPUtil.incrementTime(timeToPlot,timeDiff,
					dateDivisor, selectedInterval);
			// The period map stores [bucket start, next start - 1] in milliseconds under the
			// label.
			startAndEndTime[1] = timeToPlot -1;
			if(categoryPeriodMap != null){
				categoryPeriodMap.put(xOrdinate, startAndEndTime); 
			}
			// Every bucket gets 0.0 for each series, so empty buckets still appear as categories.
			// A repeated label overwrites the earlier category and map entry.
			for (int yOrd = 0; yOrd < yOrdinates.length; yOrd++) {
				datasetToReturn.setValue(
						0.0, yOrdinates[yOrd], xOrdinate);
			}
		}
		return datasetToReturn;
	}
	public static XYSeries[] constructPrefilledXYSeries(long startTimeInMillis, long endTimeInMillis,
			int selectedInterval, long dbGroupValue, int columnCount, int columnStart, String[] seriesName, long clientOffSet, String timeZoneUsed, long offSet){
		long roundOffValue = VoIPUtil.getRoundOffValue(startTimeInMillis, selectedInterval, clientOffSet, timeZoneUsed);
		long startTime = startTimeInMillis - roundOffValue;
		
		//Create the set of series with the series created from the point. 
		XYSeries[] series = new XYSeries[seriesName.length];
		long timeDiff = endTimeInMillis - startTimeInMillis;
		for (int i = 0; i < seriesName.length; i++) {
			// Also disabling the use of auto-increment as this will completely
			// overwrite the data in case the same time is added twice..
			series[i] = new XYSeries(seriesName[i], true, false);
		}
		// Points start from the rounded-down start and include the end, so the first point can lie
		// before startTimeInMillis.
		while (startTime <= endTimeInMillis) {
			// Add no value to the period based on values from the dateDiff
			for (int i = 0; i < seriesName.length; i++) {
				if(timeZoneUsed.equals(VoIPUtil.CLIENT_ZONE) && dbGroupValue ==-1 ){
					// y is null so empty buckets show as gaps. In CLIENT_ZONE, calendar-stepped
					// points are shifted by offSet.
					series[i].add(startTime+offSet, null);
				}else{
					series[i].add(startTime, null);
				}
			}
			startTime = VoIPUtil.incrementTime(startTime, timeDiff, dbGroupValue, selectedInterval);
		}
		
		return series;
	}
	
	
	/**
	 * Method used to construct the string that has to be used as category string
	 * This can be either simple date format or a formatted date as well
	 * @param startTimeInMillis
	 * @param endTimeInMillis
	 * @param timeToPlot
	 * @param dateDivisor
	 * @param displayHints
	 * @param selectedInterval
	 * @param timeToSubtractInMillis
	 * @return the category String to be used as the key value
	 */
	public static String getKeyString(long startTimeInMillis, long endTimeInMillis, long timeToPlot,
			long dateDivisor, String displayHints, int selectedInterval,
			long timeToSubtractInMillis, long clientOffSet, String timeZoneUsed, long offSet) {
    	String keyString = "";
    	long timeDiff = endTimeInMillis - startTimeInMillis;
    	DateFormat dateFormat = VoIPUtil
				.getDateFormatPattern(timeDiff, selectedInterval);
		if (dateDivisor != -1) {
			long startTime = timeToPlot - timeToSubtractInMillis;
			keyString = VoIPUtil.getRowKey(startTime, endTimeInMillis, dateDivisor,
					dateFormat, displayHints, clientOffSet, timeZoneUsed);
			timeToPlot = VoIPUtil.incrementTime(timeToPlot, timeDiff, dateDivisor, selectedInterval);
		} else {
			if(timeZoneUsed.equals(VoIPUtil.CLIENT_ZONE)){
				keyString = dateFormat.format(new Date(timeToPlot+offSet));
			}else {
				keyString = dateFormat.format(new Date(timeToPlot));
			}
			// timeToPlot is a local copy, so this increment only sets the range end here; the
			// caller advances its own value.
			timeToPlot = VoIPUtil.incrementTime(timeToPlot, timeDiff, dateDivisor, selectedInterval);
			if (VoIPUtil.getRangeToShown(selectedInterval).equals("true")) {
				Calendar cal = Calendar.getInstance();
				if(timeZoneUsed.equals(VoIPUtil.CLIENT_ZONE)){
					cal.setTimeInMillis(timeToPlot+offSet);
				}else{
					cal.setTimeInMillis(timeToPlot);
				} 
				// For calendar buckets the label ends one month before the next bucket. A 3 month
				// bucket starting in month 1 advances to month 4 and shows months 1 to 3.
				cal.add(Calendar.MONTH, -1);
				keyString = keyString + " - " + dateFormat.format(new Date(cal.getTimeInMillis()));
			}
			OUT.log(Level.FINE, "dateDivisor [-1] : Prefilled the value for : {0}", keyString);
		}
		return keyString;
	}
    /**
     * Method used to increment the time based on the dateDivisor values supplied
     * @param currentTime the curent time from which the value needs to be incremented
     * @param timeDiff the top difference for the the whole timeframe
     * @param timeDivisor the interval in seconds by which the time is incremented;
     * if -1 then the time is incremented based on the DB date format
     * @param selectedInterval the selected interval in seconds
     * @return the next timeValue
     */
    public static long incrementTime(long currentTime, long timeDiff, long timeDivisor, int selectedInterval){
    	// This is a fixed step, with timeDivisor in seconds: 900 advances the time by 900,000 ms.
    	if(timeDivisor != -1){
    		return  currentTime+(timeDivisor * 1000);
		} else {
			String[] dbFormat = getDBDateFormatPattern(timeDiff, selectedInterval);
			DateFormat dateFormat = VoIPUtil.getParseFormatPattern(dbFormat[0]);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(currentTime);
			// The calendar step first snaps to the first of the month at 00:00:00, keeping the
			// milliseconds. Each step therefore lands on a month or year boundary even from a
			// mid-month start.
			cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
			// Identity comparison works because getParseFormatPattern hands back these same shared
			// instances for %Y and %m/%Y. Any other pattern falls to the one-day step below.
			if (dateFormat == YEAR_FORMAT) {
				cal.set(Calendar.MONTH, 0);
				cal.add(Calendar.YEAR, 1);
				return cal.getTimeInMillis();
			} else if (dateFormat == MONTH_YEAR_PARSE_FORMAT) {
				// The step is in whole months only. 7,776,000 s (3 × SECONDS_IN_MONTH) steps 3
				// months, and anything under 2,592,000 s gives a step of 0.
				int incrementValue = Integer.parseInt(dbFormat[3]) / SECONDS_IN_MONTH;
				cal.add(Calendar.MONTH, incrementValue);
				return cal.getTimeInMillis();
			} else {
				OUT.log(Level.WARNING, "Got an unknown parse format pattern {0}. Incrementing the time by one day", new Object[] { dateFormat });
				cal.add(Calendar.DAY_OF_MONTH, 1);
				return cal.getTimeInMillis();

			}
		}
    }

    public static int getRowIndex(long statsTime, long startTimeInMillis,
            int selectedInterval) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(startTimeInMillis);
    	int startYear = cal.get(Calendar.YEAR);
    	int startMonth = cal.get(Calendar.MONTH) + 1;
    	
    	cal.setTimeInMillis(statsTime);
    	int statsYear = cal.get(Calendar.YEAR);
        int statsMonth = cal.get(Calendar.MONTH) + 1;
        
        
        int noOfMonths = selectedInterval / SECONDS_IN_MONTH;
       
        // The index is months from start to stats time divided by months per bucket. For example,
        // start month 11, stats month 2 of the next year and 3-month buckets give (2 + 12 - 11) /
        // 3 = 1. selectedInterval must be at least SECONDS_IN_MONTH, or noOfMonths is 0.
        int index = statsMonth + ((statsYear - startYear) * 12) - startMonth;
        index = index / noOfMonths;
        
        return index;
    }
    /**
     * Get the difference between the start time and its rounded off value
     * @param startTimeInMillis
     * @param selectedInterval
     * @param clientOffSet
     * @param timeZoneUsed
     * @return
     */
    public static long getRoundOffValue(long startTimeInMillis, int selectedInterval, long clientOffSet, String timeZoneUsed){
    	long roundOffStartTime = getRoundTime(selectedInterval, startTimeInMillis, clientOffSet,
                timeZoneUsed);
        // This is the milliseconds between the start and its rounded-down value. Rounding goes to
        // the largest calendar unit the interval reaches, not to a multiple of the interval:
        // 10:07:42.300 at 900 s rounds to 10:07:00.000, giving 42,300.
        return (startTimeInMillis - roundOffStartTime);
    }
    
    /**
     * Method used to get the round value for a given time
     * This method rounds off the time value based on the dateUnit as appropriate
     * to values like hour/minutes etc
     * @param selectedInterval Value which represents time unit in seconds
     * @param toRoundOff the time value which needs to be round off
     * @param clientOffSet offset of the client
     * @param timeZoneUsed The time zone used
     * @return the round off time value
     */
    public static long getRoundTime(int selectedInterval, long toRoundOff, long clientOffSet, String timeZoneUsed){
        Calendar cal = Calendar.getInstance();
        TimeZone clientTimeZone = TimeZone.getDefault();
        if (timeZoneUsed.equals(CLIENT_ZONE)) {
            clientTimeZone = getTimeZone(clientOffSet);
            OUT.log(Level.FINER, "from VoIPUtil the timezone used -> " + clientTimeZone + " the offset clientTimeZone offset " + clientTimeZone.getRawOffset());
        }
        // The zone is set before the time, so the truncation below works on that zone's fields.
        cal.setTimeZone(clientTimeZone);
		cal.setTimeInMillis(toRoundOff);
		cal.set(Calendar.MILLISECOND, 0);
		// Below 60 s only the milliseconds are cleared.
		if (selectedInterval>= SECONDS_IN_YEAR){
		    cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		} else if(selectedInterval >= SECONDS_IN_MONTH){
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		} else if(selectedInterval >= SECONDS_IN_DAY){
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		} else if(selectedInterval>= SECONDS_IN_HOUR){
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		}else if(selectedInterval>= SECONDS_IN_MINUTE){
			cal.set(Calendar.SECOND, 0);
		}
		return cal.getTimeInMillis();
    }
    
    /**
     * Method which can be used to get the row key which can be showed to the user
     * as the section under which the values are plotted and can be used for 
     * Category representation
     * @param startTime
     * @param endTimeInMillis
     * @param dbGroupValue
     * @param displayFormat
     * @param rangeToShow
     * @param clientOffSet 
     * @param timeZoneUsed
     * @return
     */
    public static String getRowKey(long startTime, long endTimeInMillis, long dbGroupValue, DateFormat displayFormat, String rangeToShow, long clientOffSet, String timeZoneUsed){
        TimeZone clientTimeZone = TimeZone.getDefault();
        if (timeZoneUsed.equals(CLIENT_ZONE)) {
            clientTimeZone = getTimeZone(clientOffSet);
        }
        displayFormat = (DateFormat) displayFormat.clone();
        displayFormat.setTimeZone(clientTimeZone);
        
    	String rKey = "";
        if (rangeToShow.equals("false")) {
            rKey = displayFormat.format(new Date(startTime));
        } else {
            rKey = displayFormat.format(new Date(startTime));
            // The bucket end is clipped to the window end, and the range is dropped when both ends
            // format alike. For example, width 3600 from 10:00 in HH:mm shows "10:00 - 10:59".
            long endTime = startTime + (dbGroupValue * 1000);
            if (endTime > endTimeInMillis) {
                String endRange = displayFormat.format(new Date(endTimeInMillis));
                if (!endRange.equals(rKey)) {
                    rKey = rKey + " - " + endRange;
                }
            } else {
                rKey = rKey + " - " + displayFormat.format(new Date(endTime-1));
            }
        }
    	return rKey;
    }
    
    public static TimeZone getTimeZone(long clientOffSet){
        String timeZoneId = "GMT";
        // The offset sign is inverted. A clientOffSet of -19,800,000 gives the id GMT+05:30 and a
        // raw offset of +19,800,000.
        if (Long.signum(clientOffSet) == -1) {
            timeZoneId = timeZoneId + "+";
            long hour = -(clientOffSet / (60 * 60 * 1000L));
            long minute = -(clientOffSet % (60 * 60 * 1000L)) / (60 * 1000L);
            String hourString = String.valueOf(hour);
            String minuteString = String.valueOf(minute);
            if (hour < 10) {
                hourString = "0" + hourString;
            }
            if (minute < 10) {
                minuteString = "0" + minuteString;
            }
            timeZoneId = timeZoneId + hourString + ":" + minuteString;
        } else {

            timeZoneId = timeZoneId + "-";
            long hour = (clientOffSet / (60 * 60 * 1000L));
            long minute = (clientOffSet % (60 * 60 * 1000L)) / (60 * 1000L);
            String hourString = String.valueOf(hour);
            String minuteString = String.valueOf(minute);
            if (hour < 10) {
                hourString = "0" + hourString;
            }
            if (minute < 10) {
                minuteString = "0" + minuteString;
            }
            timeZoneId = timeZoneId + hourString + ":" + minuteString;
        }
        OUT.log(Level.FINER, "the id is " + timeZoneId);
        // A SimpleTimeZone built this way has no daylight rules, so the zone is a fixed offset.
        TimeZone clientTimeZone = new SimpleTimeZone(new Long(-clientOffSet)
                .intValue(), timeZoneId);
    	return clientTimeZone;
    }
    /***************************************************************************
     * END OF TIME HANDLING RELATED NETHODS
     **************************************************************************/

    /**
     * Checks for parameter in the following order : [ Request -> View state ->
     * Additional view params -> Feature params -> VoIPMain ]
     *
     * @param viewCtx <code>ViewContext</code> instance
     * @param request <code>HttpServletRequest</code> instance
     * @param paramName to be looked for
     *
     * @return parameter value
     */
    public static String getParameter(ViewContext viewCtx, HttpServletRequest request, String paramName) {
        String paramValue = null;
        try {
            ViewContext voipMainCtx = ViewContext.getViewContext("VoIPMain", "VoIPMain", request);
            //If the call is invoked for the VoIPMain or Reports view, these 2 params have to be from VoIPMainContext
            ViewContext reportView = ViewContext.getViewContext("Reports", "Reports", request);
            String reportsStarttime = (String) reportView.getStateParameter("starttime");
            
            //setting the starttime or endtime from voipMain as that takes priority over the local context param
            // Only if the starttime is not set in the reports view and the calendar time has changed
            if(reportsStarttime == null && (paramName.equals("starttime") || paramName.equals("endtime"))){
                // A missing or unparsable prevcal value reads as -1 and skips the override. An
                // unparsable VoIPMain value returns "-1".
                long prevCalendarTime = getparsedLong((String)viewCtx.getStateParameter("prevcal"+paramName));
                long calendarTime = getparsedLong((String)voipMainCtx.getStateParameter(paramName));
                if(prevCalendarTime != -1 && prevCalendarTime != calendarTime){
                    return String.valueOf(calendarTime);
                }
            }
            paramValue = request.getParameter(paramName);
            if (paramValue == null) {
                paramValue = (String)viewCtx.getStateParameter(paramName);
                if (paramValue == null) {
                    paramValue = getParameter(viewCtx, paramName);
                    if(paramValue == null){
                        paramValue = getFeatureParams(viewCtx, paramName);
                        if (paramValue == null) {
                            paramValue = (String)voipMainCtx.getStateParameter(paramName);
                        }
                    }
                }
            }
            // A state value equal to the string NULL means cleared and is returned as null.
            paramValue = (NULLOBJ.equals(paramValue)) ? null : paramValue;
        } catch (Exception exc) {
            // On any exception, the value found so far is returned as is, without the NULL
            // mapping.
            OUT.log(Level.WARNING, "Error occured in getParameter for context {0} and param {1}", new Object[]{viewCtx.getStateParameter("_VN"), paramName});
        }
        return paramValue;
    }

    /**
     * Function to get parameter specified in Additional View Param
     * of Grid
     *
     * @param viewCtx -- ViewContext of the Grid
     * @param paramName -- Tag of the parameter that has to be retreived
     *
     * @return the network parameter value if present, null otherwise
     *
     *@throws Exception
     */
    public static String getParameter(ViewContext viewCtx, String paramName)
            throws Exception {
        DataObject viewConfig = viewCtx.getModel().getViewConfiguration();
        if (viewConfig.containsTable("AdditionalViewParams")) {
            Row thisRow;
            String col, limit;
            Iterator rows = viewConfig.getRows("AdditionalViewParams");
            while (rows.hasNext()) {
                thisRow = (Row)rows.next();
                col = (String)thisRow.get(2);
                // Names match case-insensitively, and the first matching row that has a value
                // wins.
                if (paramName.equalsIgnoreCase(col)) {
                    limit = (String)thisRow.get(4);
                    OUT.log(Level.FINER, "{0} speicified as {1}", new Object[]{paramName, limit});
                    if (limit != null) {
                        return limit;
                    }
                }
            }
        }
        return null;
    }
     /**
     * Function to get parameter specified in feature Params view
     * of Grid
     *
     * @param viewCtx -- ViewContext of the Grid
     * @param paramName -- Tag of the parameter that has to be retreived
     *
     * @return the parameter value if present, null otherwise
     *
     *@throws Exception
     */
    public static String getFeatureParams(ViewContext viewCtx, String paramName)
            throws Exception {
        DataObject viewConfig = viewCtx.getModel().getViewConfiguration();
        if (viewConfig.containsTable("FeatureParams")) {
            Row thisRow;
            String col, paramVal;
            Iterator rows = viewConfig.getRows("FeatureParams");
            while (rows.hasNext()) {
                thisRow = (Row)rows.next();
                col = (String)thisRow.get(2);
                if (paramName.equalsIgnoreCase(col)) {
                    paramVal = (String)thisRow.get(3);
                    OUT.log(Level.FINER, "{0} speicified as {1}", new Object[]{paramName, paramVal});
                    if (paramVal != null) {
                        return paramVal;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Checks for parameter in the following order : [ View state -> Session ]
     *
     * @param session <code>HttpSession</code> instance
     * @param viewCtx <code>ViewContext</code> instance
     * @param paramName to be looked for
     *
     * @return parameter value
     */
    public static String getContextSessionParams(HttpSession session, ViewContext viewCtx, String paramName) {
        String toReturn = (String) viewCtx.getStateParameter(paramName);
        if (toReturn == null) {
            toReturn = (String) session.getAttribute(paramName);
        }
        // Only timeZoneUsed has a default, SERVER_ZONE.
        if (paramName != null && paramName.equals("timeZoneUsed") && toReturn == null) {
            toReturn = SERVER_ZONE;
        }
        return toReturn;
    }
	public static String getLoginName() throws Exception {
	    return AuthUtil.getUserCredential().getLoginName();
	}

    public static String checkURL(String url) {
        // Blank text or UNKNOWN (after trimming) becomes "-". Other values are returned untrimmed,
        // and url must not be null.
        if (url.trim().equals("UNKNOWN") || url.trim().equals("")) {
            url = "-";
        }
        return url;
    }

    public static boolean isDemo(){
        try{
            if(VoIPCommonUtil.is_demo){
                if("demouser".equals(getLoginName())){
                    return true;
                }
            }
        } catch (Exception e){
            // In demo mode, failing to read the login counts as the demo user.
            return true;
        }
        return false;
    }
    public static String getPartSieveJoinQuery(String participantAlias){
        String toRet = "";

            Wield wield = Wield.getInstance();
            Properties prop = wield.getModuleProperties("VoIP");
            String allowedIPPhones = prop != null? prop.getProperty("ipphonecount"):"unlimited";
        
        // The Sieve join is added only for a limited licence. No module properties, or no count
        // key, both leave the query without it.
        if(allowedIPPhones != null && !"unlimited".equalsIgnoreCase(allowedIPPhones)){
            toRet = " INNER JOIN Sieve s ON s.URL = "+participantAlias+".PHONEID";
        }        
        return toRet;
    }

	public static HashMap getQoSMetricsVal() {
		HashMap qosMetricsHash = new HashMap();
		try {
			ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
			Criteria cri = new Criteria(new Column("QoSMetrics", "QOSMETRICSID"), "0", 1);
			DataObject qosMetricsDO = readOnlyPersistence.get("QoSMetrics", cri);

			//Get the criteria for JITTER thresholds from the DB
			Column qosColumn = new Column("QoSMetrics", 2);
			Criteria jitterCri = new Criteria(qosColumn, "JITTER", 0);
			qosMetricsHash.put("JITTER_MIN", qosMetricsDO.getRow("QoSMetrics", jitterCri).get(3));
			qosMetricsHash.put("JITTER_MAX", qosMetricsDO.getRow("QoSMetrics", jitterCri).get(4));

			//Get the criteria for DELAY thresholds from the DB
			Criteria delayCri = new Criteria(qosColumn, "DELAY", 0);
			qosMetricsHash.put("DELAY_MIN", qosMetricsDO.getRow("QoSMetrics", delayCri).get(3));
			qosMetricsHash.put("DELAY_MAX", qosMetricsDO.getRow("QoSMetrics", delayCri).get(4));

			//Get the criteria for PACKETLOSS thresholds from the DB
			Criteria packetLossCri = new Criteria(qosColumn, "PACKETLOSS", 0);
			qosMetricsHash.put("PACKETLOSS_MIN", qosMetricsDO.getRow("QoSMetrics", packetLossCri).get(3));
			qosMetricsHash.put("PACKETLOSS_MAX", qosMetricsDO.getRow("QoSMetrics", packetLossCri).get(4));

			//Get the criteria for MOS thresholds from the DB
			Criteria mosCri = new Criteria(qosColumn, "MOS", 0);
			
			Integer minMOS = (Integer) qosMetricsDO.getRow("QoSMetrics", mosCri).get(3);
			Integer maxMOS = (Integer) qosMetricsDO.getRow("QoSMetrics", mosCri).get(4);
			float minMOSFloat = minMOS.floatValue();
			float maxMOSFloat = maxMOS.floatValue();
			
			// MOS is stored as an integer. Values above 5, the top of the MOS scale, are read as
			// tenths, so 38 becomes 3.8, while 4 stays 4.0.
			if(minMOSFloat > 5){
			    minMOSFloat = minMOSFloat/10;
			}
			
			if(maxMOSFloat > 5){
			    maxMOSFloat = maxMOSFloat/10;
			}
			
			qosMetricsHash.put("MOS_MIN", minMOSFloat);
			qosMetricsHash.put("MOS_MAX", maxMOSFloat);

			//Get the criteria for RFACTOR thresholds from the DB
			Criteria rfactorCri = new Criteria(qosColumn, "RFACTOR", 0);
			qosMetricsHash.put("RFACTOR_MIN", qosMetricsDO.getRow("QoSMetrics", rfactorCri).get(3));
			qosMetricsHash.put("RFACTOR_MAX", qosMetricsDO.getRow("QoSMetrics", rfactorCri).get(4));
			
		} 
        catch (Exception exe)
        {
			// Any exception stops the load, and the map is returned with only the keys read so
			// far. Callers that unbox a missing key then fail.
			OUT.log(Level.SEVERE, "Exception occured while fetching the QoS Metrics threshold values from DB " + exe);
		}
		OUT.log(Level.FINER, "QoS Metrcis threshold values hash " + qosMetricsHash);
		return qosMetricsHash;
	}
    public static float getCallQualityMOSVal(){
        float mosMaxVal = (float) 0;
        try {
            ReadOnlyPersistence readOnlyPersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
            Criteria cri = new Criteria(new Column("QoSMetrics", 2), "MOS", 0);
            DataObject mosMetricsDO = readOnlyPersistence.get("QoSMetrics", cri);
            Integer mosMax = (Integer) mosMetricsDO.getRow("QoSMetrics").get(4);
            // This value is always read as tenths, unlike in getQoSMetricsVal, so 35 gives 3.5. It
            // stays 0 if the lookup fails.
            mosMaxVal = (mosMax.floatValue())/10;

        } catch (Exception exe) {
            OUT.log(Level.SEVERE, "Exception occured while fetching the MOS Metrics threshold value from DB " + exe);
        }
        OUT.log(Level.FINER, "MOS metrics maximum threshold value " + mosMaxVal);
        return mosMaxVal;
    }

	public static String getLicenseType(){
		Wield wield = Wield.getInstance();
		Properties prop = wield.getModuleProperties("VoIP");
		String allowedIPPhones = prop != null? prop.getProperty("ipphonecount"):" unlimited ";
		// A property set without the count key gives the localized unlimited text.
		if (allowedIPPhones == null) {
			allowedIPPhones = bnd.getString("voip.webclient.VoIPUtil.unlimited");
		}
		return allowedIPPhones;
	}

	public static String getAlarmsTitle(String orgTitle, int severity) {

		String titleToReturn = bnd.getString("voip.tabs.jsp.common.Alarms");

		// Only the exact title Alarms is rewritten; any other title passes through unchanged.
		if (orgTitle.equals("Alarms")) {

			// severity: 4 critical, 3 major, 2 warning, 1 clear
			if (severity == 4) {
				titleToReturn = bnd.getString("voip.webclient.VoIPUtil._Critical") + titleToReturn;
			} else if (severity == 3) {
				titleToReturn = bnd.getString("voip.webclient.VoIPUtil._Major") + titleToReturn;
			} else if (severity == 2) {
				titleToReturn = bnd.getString("voip.webclient.VoIPUtil._Warning") + titleToReturn;
			} else if (severity == 1) {
				titleToReturn = bnd.getString("voip.webclient.VoIPUtil._Clear") + titleToReturn;
			} else {
				titleToReturn = bnd.getString("voip.webclient.VoIPUtil._All") + titleToReturn;
			}
			return titleToReturn;
		}
		return orgTitle;
	}

    /**
     * Returns the number of syslog servers in db.
     * @return int
     */
    public static int getSyslogCount() {
        ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;
        int noOfRows = 0;
        try {
            Column test = new Column("SyslogCollectors", "SYSLOG_ID");
            Criteria cri = new Criteria(test, -1, 1);
            DataObject dobj = rop.get("SyslogCollectors", cri);
            // Zero is returned both for no rows and for a failed lookup.
            if (!dobj.isEmpty()) {
                noOfRows = dobj.size("SyslogCollectors");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            OUT.log(Level.INFO, "Exception while getting syslog servers count " + exp);
        }
        return noOfRows;
    }

    public static String getEndPointsTable(long starttime, long endtime, String column) {
        DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");
        String tableName = null;
        String baseTableName = "TZS_"+column;
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endtime);

        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MILLISECOND, 0);

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(starttime);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(endtime);
        //removing milli and seconds
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(starttime);
        //removing milli seconds
        startTime.set(Calendar.MILLISECOND, 0);

        // Date tables are used only for whole days: the start must be at 00:00:00.000 and the end
        // at 23:59 of its day, with seconds ignored. Anything else returns the localized Custom
        // text.
        if(startCal.equals(startTime) && endCal.equals(endTime)){
            String startDate = dateFormat.format(startTime.getTime());
            String endDate = dateFormat.format(endTime.getTime());
            if(startDate.equals(endDate)){
                tableName = DateBasedTablesUtil.getDateBasedTable("TZS_"+column, startTime.getTimeInMillis());
                if(DateBasedTablesUtil.isDateBasedTableAvailable(tableName)){
                    return tableName;
                }
                return baseTableName;
            }
            String tableList = null;
            // Walks back one day at a time from the end day, listing only tables that exist,
            // newest first. A start day plus two more days yields three tables. The start day is
            // included because its 23:59 is after its 00:00.
            while(endTime.getTimeInMillis() > startTime.getTimeInMillis()){
                String currentTable = DateBasedTablesUtil.getDateBasedTable("TZS_"+column, endTime.getTimeInMillis());
                if(DateBasedTablesUtil.isDateBasedTableAvailable(currentTable)){
                    if(tableList == null){
                        tableList = currentTable;
                    } else{
                        tableList += ","+currentTable;
                    }
                }
                // Day 0 rolls into the last day of the previous month, since Calendar is lenient
                // by default.
                endTime.set(Calendar.DAY_OF_MONTH, endTime.get(Calendar.DAY_OF_MONTH)-1);
            }
            if(tableList == null){
                return baseTableName;
            }

            return tableList;
        }
        return bnd.getString("voip.reports.jsp.common.Custom");
    }
    
    public static boolean isCompleteDayDuration(long starttime, long endtime){
        boolean isStartTimeComplete = VoIPCommonQueryUtil.isCompleteDay(starttime, true);
        boolean isEndTimeComplete = VoIPCommonQueryUtil.isCompleteDay(endtime, false);
        boolean isCompleteDuration = isStartTimeComplete && isEndTimeComplete;
        return isCompleteDuration;
    }
    
    public static boolean isCompleteSingleDayDuration(long starttime, long endtime){
        return isCompleteDayDuration(starttime, endtime)
                && VoIPCommonQueryUtil.isSingleDayDuration(starttime, endtime);
    }

    public static long[] getTimeForMultiDay(long starttime, long endtime){
        boolean isCompleteStartTime = VoIPCommonQueryUtil.isCompleteDay(starttime, true);
        boolean isCompleteEndTime = VoIPCommonQueryUtil.isCompleteDay(endtime, false);

        long toReturnStartTime = -1;
        long toReturnEndTime = -1;

        // Both values stay -1 unless the range is still more than a single day after the start
        // moves forward a day. A partial start day is widened back to its midnight, and a partial
        // end day is moved to 23:59 of the day before.
        if (!VoIPCommonQueryUtil.isSingleDayDuration(starttime, endtime)) {
            Calendar tempStartCal = Calendar.getInstance();
            tempStartCal.setTimeInMillis(starttime);
            tempStartCal.set(Calendar.DAY_OF_MONTH,
                    tempStartCal.get(Calendar.DAY_OF_MONTH) + 1);
            if (!VoIPCommonQueryUtil.isSingleDayDuration(tempStartCal.getTimeInMillis(), endtime)) {
                if (!isCompleteStartTime) {
                    tempStartCal.setTimeInMillis(starttime);

                    tempStartCal.set(Calendar.HOUR_OF_DAY, 0);
                    tempStartCal.set(Calendar.MINUTE, 0);
                    tempStartCal.set(Calendar.SECOND, 0);
                    tempStartCal.set(Calendar.MILLISECOND, 0);
                    toReturnStartTime = tempStartCal.getTimeInMillis();
                } else {
                    toReturnStartTime = starttime;
                }
                if (!isCompleteEndTime) {
                    Calendar tempEndCal = Calendar.getInstance();
                    tempEndCal.setTimeInMillis(endtime);
                    tempEndCal.set(Calendar.DAY_OF_MONTH,
                            tempEndCal.get(Calendar.DAY_OF_MONTH) - 1);
                    tempEndCal.set(Calendar.HOUR_OF_DAY, 23);
                    tempEndCal.set(Calendar.MINUTE, 59);
                    tempEndCal.set(Calendar.SECOND, 0);
                    tempEndCal.set(Calendar.MILLISECOND, 0);
                    toReturnEndTime = tempEndCal.getTimeInMillis();
                } else {
                    toReturnEndTime = endtime;
                }
            }
        }
        return new long[] {toReturnStartTime, toReturnEndTime};
    }

    /**
     * Method for getting the UNION statistics for more than one day duration.
     * @param tableTokens
     * @param columnToUse
     * @param groupName
     * @return
     */
    public static String getEndPointStatUnionQuery(StringTokenizer tableTokens, String columnToUse, String groupName, String tempTableName){
        String unionQuery = null;
        String unionAlias = "ep";
        String unionSelectCols = " * ";
        unionQuery = VoIPUtil.getUnionQuery(tableTokens, unionSelectCols, null, tempTableName, columnToUse);
        unionQuery = "(" + unionQuery + ")";
        unionQuery += "p ";
        // The union is wrapped and aliased p, so the grouped column must be named
        // <columnToUse>TEMP.
        String groupBy = " GROUP BY  p."+columnToUse+"TEMP";
        unionQuery += groupBy;
        
        return unionQuery;
    }

    /**
     * Method for getting the UNION statistics.
     * @param tableTokens
     * @param unionSelectCols
     * @param condition
     * @return
     */
    public static String getUnionQuery(StringTokenizer tableTokens, String unionSelectCols, String condition){
        int i = 0;
        if (condition != null) {
            condition = " WHERE " + condition;
        } else {
            condition = "";
        }

        String selectClause = " SELECT ";
        String fromClause = " FROM ";
        String unionQuery = null;

        while(tableTokens.hasMoreTokens()){
            String tableName = tableTokens.nextToken();
            String startTimeString = "%starttime%";
            String tempUnionSelectClause = unionSelectCols;
            // Each table's suffix from its last underscore is turned into that day's time and
            // replaces %starttime%. Tables without a suffix get -1. The placeholder has no regex
            // metacharacters, so replaceAll matches it literally.
            if (tempUnionSelectClause.contains(startTimeString)) {
                int index = tableName.lastIndexOf("_");
                if (index != -1) {
                    String dateString = tableName.substring(index);
                    long timeInMillis = DateBasedTablesUtil.getTimeFromAppendTableName(dateString);
                    tempUnionSelectClause = tempUnionSelectClause.replaceAll(startTimeString, String.valueOf(timeInMillis));
                } else {
                    tempUnionSelectClause = tempUnionSelectClause.replaceAll(startTimeString, "-1");
                }
            }
            if (i == 0){
                unionQuery = selectClause + tempUnionSelectClause + fromClause + tableName + condition;
            }
            else {
                unionQuery += " UNION ALL " + selectClause + tempUnionSelectClause + fromClause + tableName + condition;
            }
            i++;
        }
        // Returns null when the tokenizer holds no tables.
        return unionQuery;
    }

    public static String getUnionQuery(StringTokenizer tableTokens, String unionSelectCols, String condition, String tempTableName, String columnToUse){
        int i = 0;
        if(condition != null){
            condition = " WHERE "+ condition;
        } else {
            condition = "";
        }

        String selectClause = " SELECT ";
        String fromClause = " FROM ";
        String unionQuery = null;
        String tempTableCol = columnToUse+"TEMP";
        tempTableName = tempTableName + " sel " + " ";
        while(tableTokens.hasMoreTokens()){
            String tableName = tableTokens.nextToken();
            // Each day table is LEFT JOINed to the temp table aliased sel on <column>TEMP, and the
            // parts are chained with UNION ALL.
            String join = " LEFT JOIN " + tableName + " t " + " ON sel." + tempTableCol + " = t." + columnToUse;
            String queryString = selectClause + unionSelectCols + fromClause + tempTableName + join + condition;
            if (i == 0){
                unionQuery = queryString;
            }
            else {
                unionQuery += " UNION ALL " + queryString;
            }
            i++;
        }
        return unionQuery;
    }

    public static String getEndPointStatOneDayQuery(String tableName, String columnToUse, String groupName){
        String tableAlias = " tz";
        String toReturn = getSieveAndResGroupJoin(tableName, tableAlias, columnToUse, groupName, true);
        return toReturn;
    }
    
    public static String getSieveAndResGroupJoin(String tableName, String tableAlias, String columnToUse, String groupName, boolean isSingleTable){
    	String allowedIPPhones = VoIPUtil.getLicenseType();

        boolean resGroupPresent = groupName != null;
    	String joinType = (resGroupPresent)?" LEFT ":" INNER ";
        String toReturn = tableName;
        String resGrpCriStr = "";
        
        if(resGroupPresent){
            try {
                resGrpCriStr = " WHERE "+ResourceGroupUtil.getResGroupStr(groupName);
                // The resource-group criteria refers to Participant, which is renamed to the alias
                // p used in these joins. On failure the criteria is dropped and the join goes
                // ahead unfiltered.
                resGrpCriStr = resGrpCriStr.replaceAll("Participant", "p");
            } catch (Exception exp) {
                OUT.log(Level.SEVERE, " Exception occured while adding ResourceGroup criteria to the Endpoint View "+exp);
            }
        }

    	// With a limited licence the query starts from Sieve s. PHONEID joins the stats directly
    	// to s.URL, while other columns go through EndpointsList p.
    	if(allowedIPPhones != null && !"unlimited".equalsIgnoreCase(allowedIPPhones)
    			|| (resGroupPresent && allowedIPPhones != null && !"unlimited".equalsIgnoreCase(allowedIPPhones))){
    		tableAlias = " p";
                String groupClause = "";
                String partTableAlias = " s";
    		toReturn = " Sieve "+partTableAlias;
                if(!columnToUse.equals("PHONEID")){
                    tableAlias = " tz";
                    if(isSingleTable){
                        groupClause = " GROUP BY p."+columnToUse;
                    }
                    partTableAlias = " p";
                    toReturn += " INNER JOIN "+ "EndpointsList"+ partTableAlias +" ON p.PHONEID = s.URL ";
                    toReturn += " LEFT JOIN "+tableName+tableAlias+" ON "+tableAlias+"."+columnToUse +" = "+partTableAlias+"."+columnToUse+resGrpCriStr+groupClause;
                } else{
                    toReturn += " LEFT JOIN "+tableName+tableAlias+" ON "+tableAlias+"."+columnToUse +" = "+partTableAlias+"."+"URL"+resGrpCriStr+groupClause;
                }
    	} else if(allowedIPPhones != null && "unlimited".equalsIgnoreCase(allowedIPPhones)){
            String partTableAlias = " p";
            toReturn = " EndpointsList "+ partTableAlias +" LEFT JOIN "+tableName+tableAlias+" ON "+tableAlias+"."+columnToUse +" = "+partTableAlias+"."+columnToUse+resGrpCriStr;
            // GROUP BY is added only for a single table; the union path groups in
            // getEndPointStatUnionQuery.
            if(isSingleTable){
                toReturn += " GROUP BY p."+columnToUse;
            }
        } else if(allowedIPPhones != null && "unlimited".equalsIgnoreCase(allowedIPPhones)){
                toReturn += " p ";
    	}

        return toReturn;
    }

    public static String getEndPointStatQuery(long starttime, long endtime, String columnToUse, String groupName, String tempTableName){
        String tableList = getEndPointsTable(starttime, endtime, columnToUse);
        StringTokenizer tableTokens = new StringTokenizer(tableList, ",");
        // A comma-separated list means several day tables and a UNION. Otherwise the single name
        // is used.
        boolean moreThanOneTable = tableTokens.countTokens() > 1;
        String toReturn = null;
        if (moreThanOneTable) {
            return getEndPointStatUnionQuery(tableTokens, columnToUse, groupName, tempTableName);
        } else {
            return getEndPointStatOneDayQuery(tableTokens.nextToken(), columnToUse, groupName);
        }
    }

    /**
     * @param val Value to be converted
     * @param unit units of the val
     * @return gets the best unit based on the value of val
     */
    public static String[] convertToBestUnit(String val, String unit, int digitsToShown){
        String[] toReturn = new String[2];
        String[] unit1 = {"Bytes", "KB", "MB", "GB", "TB"};
        String[] unit2 = {"kbps", "mbps", "gbps", "tbps"}; //Comparison should be case insensitive
        String[] unit3 = {"KBPS", "MBPS", "GBPS", "TBPS"};
        // val is parsed outside the try, so a non-numeric value throws to the caller.
        double value = Double.parseDouble(val);
        String[] unitArray = null;

      try {
        if (unit.equals("b") || unit.equalsIgnoreCase("Bits")) {
            // Bit units become byte units by dividing by 8 and upper-casing, so 8,000 Kb becomes
            // 1,000 KB. Rate units keep their scale.
            value = value / 8 ;
            unit = "Bytes";
        } else if (unit.equals("Kb") || unit.equals("Mb") || unit.equals("Gb") || unit.equals("Tb")) {
            value = value / 8 ;
            unit = unit.toUpperCase();
          } else if (unit.equals("kb") || unit.equals("mb") || unit.equals("gb") || unit.equals("tb") ) {
           value = value / 8;
           unit = unit.toUpperCase();
          }

        // Upper-case rates use the upper-case list and others are lower-cased, so the output keeps
        // the input's case style.
        if (unit.equals("KBPS") || unit.equals("MBPS") || unit.equals("GBPS") || unit.equals("TBPS")) {
            unitArray = unit3;
        } else if (unit.equalsIgnoreCase("kbps") || unit.equalsIgnoreCase("mbps") ||
                   unit.equalsIgnoreCase("gbps") || unit.equalsIgnoreCase("tbps")) {
            unit = unit.toLowerCase();
            unitArray = unit2;
        } else if (unit.equals("Bytes") || unit.equals("KB") || unit.equals("MB") || unit.equals("GB") || unit.equals("TB")) {
            unitArray = unit1;
        }

        if (unitArray != null) {
            // Each pass moves up at most one unit, dividing by 1024 while the value exceeds 999,
            // so 256,000 KB becomes 250 MB.
            for (int i = 0; i < unitArray.length - 1 && value > 999; i++) {
                if (unitArray[i].equals(unit)) {
                    unit = unitArray[i + 1];
                    value = value / 1024;
                }
            }
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
        toReturn[0] = VoIPUtil.getFormatedDecimal(value, digitsToShown)+"";
        if(digitsToShown != 0 && digitsToShown == 0){
            toReturn[0] = Math.round(value)+"";
        }
        toReturn[1] = unit;

        return toReturn;
    }

    public static HashMap getTrafficBytesTableDisplayData(HashMap trafficBytesStatMap){
        Iterator iter = (trafficBytesStatMap.keySet()).iterator();
        HashMap toReturn = new HashMap();
        while(iter.hasNext()){
            String key = (String)iter.next();
            String value = trafficBytesStatMap.get(key).toString();
            String tempValue = null;
            String[] tempArr = null; 
            // Keys ending _SUM are volumes in Kb; the rest are rates in kbps.
            if(key.endsWith("_SUM")){
                tempArr = convertToBestUnit(value, "Kb", 1);
            } else {
                tempArr = convertToBestUnit(value, "kbps", 1);
            }

            tempValue = tempArr[0];
            tempValue += " "+tempArr[1];
            String trafficByte = tempValue;

            toReturn.put(key, trafficByte);
        }
        return toReturn;
    }
    
    public static void getTrafficPacketsTableDisplayData(HashMap trafficTrafficStatMap){
        Iterator iter = (trafficTrafficStatMap.keySet()).iterator();
        while(iter.hasNext()){
            String key = (String)iter.next();
            String tempValue = null;
            // Averages get one decimal and sums none. Keys containing COUNT that do not end in
            // _SUM are left untouched.
            if(!key.endsWith("_SUM") && !key.contains("COUNT")){
                Number value = (Number)trafficTrafficStatMap.get(key);

                tempValue = getFormatedDecimal(value.doubleValue(), 1);
                // Only existing keys are replaced, which is not a structural change to the
                // HashMap, so the iterator stays valid.
                trafficTrafficStatMap.put(key, tempValue);
            }else if(key.endsWith("_SUM")){
                Number value = (Number)trafficTrafficStatMap.get(key);

                tempValue = getFormatedDecimal(value.doubleValue(), 0);
                trafficTrafficStatMap.put(key, tempValue);
            }
        }
    }

    public static int getRoundInteger(Double doubleValue){
        Long longValue = Math.round(doubleValue.doubleValue());
        int intValToReturn = new Long(longValue).intValue();
        return intValToReturn;
    }
	/**
	 * Return true if CDR is configured. Else return false.
	 * @return
	 * @throws DataAccessException
	 */
	public static boolean isCDRConfigured() throws DataAccessException {
		DataObject dObj = VoIPCommonUtil.CACHEDPERSISTENCE.get("ImportedLogs", (Row) null);
		// Configured means at least one ImportedLogs row exists.
		if (dObj.getRow("ImportedLogs") != null) {
			return true;
		} else {
			return false;
		}
	}
	
    public static Hashtable getHttpFileUploadParams(HttpServletRequest request, String filepath) throws Exception {
        DiskFileUpload upload = new DiskFileUpload();
        // A threshold of 0 writes every file to the repository directory rather than memory, and
        // -1 sets no size limit.
        upload.setSizeThreshold(0);
        upload.setSizeMax(-1);
        // If File path passed is not null then the file is to be uploaded in that dir 
        //  else use Temp dir of the server
        System.getProperty("server.dir");
        filepath = (filepath != null)?filepath:System.getProperty("java.io.tmpdir");
        upload.setRepositoryPath(filepath);
        List items = upload.parseRequest(request);
        Iterator iter = items.iterator();
        Hashtable myMap = new Hashtable();
        while (iter.hasNext()) {
            DefaultFileItem item = (DefaultFileItem)iter.next();
            if (item.isFormField()) {
                String name = item.getFieldName();
                String value = item.getString();
                myMap.put(name, value);
            } else {
                // Only the last file part is kept under FILE_ITEM. Repeated form field names keep
                // their last value.
                myMap.put("FILE_ITEM", item);
            }
        }
        return myMap;
    }
    public static String getFileName(String type){
        String[] Months = {"Jan", "Feb", "Mar", "Apr",
                               "May", "Jun", "Jul", "Aug",
                               "Sep", "Oct", "Nov", "Dec"};
        Calendar rightNow = Calendar.getInstance();
        // Month names are indexed by the 0-based Calendar.MONTH. Fields are not zero-padded and
        // resolution is one second, so two calls in the same second give the same name.
        String uniqueTimeStr = Months[rightNow.get(Calendar.MONTH)] + "_" + rightNow.get(Calendar.DATE) + "_"+rightNow.get(Calendar.YEAR) + "_"+ rightNow.get(Calendar.HOUR_OF_DAY) + "_"+ rightNow.get(Calendar.MINUTE) + "_"+ rightNow.get(Calendar.SECOND);
        String fileName = null;
        if(type.equals("pcap")){
            fileName = "pcap_"+uniqueTimeStr+".pcap";
        }else{
            fileName = "logs_"+uniqueTimeStr+".zip";
        }
        return fileName;
    }

    /**
     *
     * @param starttime
     * @param endtime
     * @param viewParams
     * @return
     */
    public static String getCustomTimes(long starttime, long endtime, String viewParams){
        boolean isStartTimeComplete = VoIPCommonQueryUtil.isCompleteDay(starttime, true);
        boolean isEndTimeComplete = VoIPCommonQueryUtil.isCompleteDay(endtime, false);
        boolean bothCustomEnd = !isStartTimeComplete && !isEndTimeComplete;
        // Splits the range into a partial first day, a middle union of whole days and a partial
        // last day. Each boundary sits 1 ms from the next piece.
        if(bothCustomEnd){
            long endtimeFirst = VoIPCommonQueryUtil.getOtherEndTime(starttime, true);
            long starttimeunion = endtimeFirst + 1;
            long starttimeSecond = VoIPCommonQueryUtil.getOtherEndTime(endtime, false);
            long endtimeunion = starttimeSecond - 1;

            // When no whole day lies between the two partial days, the union is marked empty with
            // -1 and 0.
            if (VoIPCommonQueryUtil.isSingleDayDuration(starttimeunion, endtime)) {
                starttimeunion = -1;
                endtimeunion = 0;
            }

            viewParams += "&starttimeFirst=" + starttime + "&endtimeFirst=" + endtimeFirst
                    + "&starttimeSecond=" + starttimeSecond + "&endtimeSecond=" + endtime
                    + "&starttimeunion=" + starttimeunion + "&endtimeunion=" + endtimeunion;
        } else if(!isStartTimeComplete){
            long endtimeFirst = VoIPCommonQueryUtil.getOtherEndTime(starttime, true);
            long starttimeunion = endtimeFirst + 1;
            viewParams += "&starttimeFirst=" + starttime + "&endtimeFirst=" + endtimeFirst
                    + "&starttimeunion=" + starttimeunion + "&endtimeunion=" + endtime;
        } else if(!isEndTimeComplete){
            long starttimeFirst = VoIPCommonQueryUtil.getOtherEndTime(endtime, false);
            long endtimeunion = starttimeFirst - 1;
            viewParams += "&starttimeFirst=" + starttimeFirst + "&endtimeFirst=" + endtime+ "&starttimeunion=" + starttime + "&endtimeunion=" + endtimeunion;
        }
        return viewParams;
    }

    /**
     *
     * @param request
     * @param viewContext
     * @param columnName
     * @param starttime
     * @param endtime
     * @return
     * @throws Exception
     */
    public static String getDateFormat(HttpServletRequest request, ViewContext viewContext, String columnName, long starttime, long endtime) throws Exception {
        String period = VoIPUtil.getParameter(viewContext, request, "period");
        period = VoIPCommonUtil.trimString(period);
        ViewContext voipMainContext = ViewContext.getViewContext("VoIPMain", "VoIPMain", request);
        long clientTimeOffsetToGMT = VoIPUtil.getparsedLong((String)voipMainContext.getStateParameter("clientTimeOffsetToGMT"));
        String timeZoneUsed = VoIPUtil.getParameter(viewContext, request, "timeZoneUsed");
        long offSet = VoIPUtil.getparsedLong((String)voipMainContext.getStateParameter("zoneOffset"));
        int selectedInterval = -1;
        // The diff is taken before missing times are filled from VoIPMain, so with no period and
        // no times it is the one-day default.
        long dateDiff = VoIPUtil.getDateDiff(period, starttime, endtime);
        String[] dbFormat = VoIPUtil.getDBDateFormatPattern(dateDiff, selectedInterval);
        if(starttime == -1){
            starttime = VoIPUtil.getparsedLong((String)voipMainContext.getStateParameter("starttime"));
        }
        if(endtime == -1){
            endtime = VoIPUtil.getparsedLong((String)voipMainContext.getStateParameter("endtime"));
        }
        
        ViewContext reportContext = ViewContext.getViewContext("ConcurrentReportView", "ConcurrentReportView", request);
        if ((String)reportContext.getStateParameter("reportGraph_sInterval") != null) {
            // An interval chosen in the concurrent report view overrides the derived one.
            selectedInterval = Integer.parseInt((String)reportContext.getStateParameter("reportGraph_sInterval"));
        }
        try {
                if (selectedInterval == -1) {
                    selectedInterval = Integer.parseInt(dbFormat[0]);
                }
        } catch (NumberFormatException nf) {
                // For %Y or %m/%Y element 0 is not a number, so element 3 gives the seconds.
                selectedInterval = Integer.parseInt(dbFormat[3]);
        }
        request.setAttribute("selectedInterval", Integer.toString(selectedInterval));
        String dateFormat = VoIPUtil.getGroupBy(columnName, starttime, endtime, period, selectedInterval, clientTimeOffsetToGMT, timeZoneUsed, offSet);

        return dateFormat;
    }

    /**
     * get whether today is included in the set start or end time or not
     * @param starttime
     * @param endtime
     * @return
     */
    public static boolean isTodayIncluded(long starttime, long endtime) {
        Calendar todayStartTimeCal = Calendar.getInstance();
        todayStartTimeCal.set(Calendar.HOUR_OF_DAY, 0);
        todayStartTimeCal.set(Calendar.MINUTE, 0);
        todayStartTimeCal.set(Calendar.SECOND, 0);
        todayStartTimeCal.set(Calendar.MILLISECOND, 0);

        long todayStartTime = todayStartTimeCal.getTimeInMillis();

        Calendar todayEndTimeCal = Calendar.getInstance();
        todayEndTimeCal.set(Calendar.HOUR_OF_DAY, 23);
        todayEndTimeCal.set(Calendar.MINUTE, 59);
        todayEndTimeCal.set(Calendar.SECOND, 59);
        todayEndTimeCal.set(Calendar.MILLISECOND, 999);

        long todayEndTime = todayEndTimeCal.getTimeInMillis();
        boolean isTodayIncluded = false;

        // Only the two end points are tested against today's 00:00:00.000 to 23:59:59.999.
        if((( (starttime >= todayStartTime) && (starttime <= todayEndTime) ) ||
                 ( (endtime >= todayStartTime) && (endtime <= todayEndTime) ))) {
                isTodayIncluded = true;
            }
        return isTodayIncluded;
    }
    
    public static final String QOS_JITTER_KEY = "Jitter";
    public static final String QOS_DELAY_KEY = "Delay";
    public static final String QOS_LOSS_KEY = "PacketLoss";
    public static final String QOS_MOS_KEY = "MOS";
    public static final String QOS_RFACTOR_KEY = "R-Factor";

    public static final String TRAFFIC_BYTES_KEY = "BYTES";
    public static final String TRAFFIC_PACKET_KEY = "PACKETS";
    
    /**
     * These read bnd, so they must stay below the static block. Static initializers run in textual
     * order, and the block assigns bnd first.
     */
    public static final String ONLINEDEMO_DISABLED_MESSAGE = bnd.getString("voip.webclient.VoIPUtil.The_requested_operation_has_been");
    
    public static final String NOT_AVAILABLE_TEXT = " "+bnd.getString("voip.server.util.CallHandler.notavailable_msg")+" ";
}
