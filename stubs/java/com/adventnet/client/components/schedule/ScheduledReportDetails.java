/*
 * Stand-in for the vendor web framework's scheduled report details: what ScheduledReportAPI keeps
 * for one scheduled report - the views and their parameters, the format, the mail (server context,
 * sender, recipients, subject, text, attachment name and size limit) and the times (PERIODIC: start,
 * end and period; CALENDAR: daily, weekly or monthly at a time of day).
 */
package com.adventnet.client.components.schedule;

import java.sql.Timestamp;
import java.util.HashMap;

public class ScheduledReportDetails implements java.io.Serializable
{
    /** The view(s) to report, names separated by commas. */
    private String viewName;
    /** Free text kept with the schedule (the application keeps its schedule kind here). */
    private String info;
    /** The format: pdf, csv or xls. */
    private String formatOfReport;
    /** True: times missed while the server was down are not caught up. */
    private boolean skipMissedSchedules = true;
    /** Request parameters of the views (${Handler:} values are resolved at each run; "view::name" applies to that view). */
    private HashMap parameters = new HashMap();
    /** The Mail_Server row (NAME) whose host, port and login send the mail. */
    private String mailContextName;
    /** SMTP host. */
    private String host;
    /** SMTP port. */
    private Integer port;
    /** SMTP login. */
    private String userName;
    /** SMTP password. */
    private String password;
    /** Sender address. */
    private String fromAddress;
    /** Recipients, separated by commas. */
    private String toAddress;
    /** The mail's text. */
    private String userMessage;
    /** The mail's subject. */
    private String subject;
    /** File name of the report without extension; ${date} and ${time} are replaced. */
    private String attachmentName;
    /** Kept as given. */
    private String typeOfSending;
    /** Largest attachment in MB; a larger report is sent as a link (0: no limit). */
    private int maximumFileSize = 0;
    /** PERIODIC or CALENDAR. */
    private String typeOfSchedule;
    /** PERIODIC: the first time. */
    private Timestamp startDate;
    /** PERIODIC: the last time (equal to the start: once). */
    private Timestamp endDate;
    /** PERIODIC: seconds between two times. */
    private long timePeriod = -1L;
    /** CALENDAR: seconds after midnight. */
    private long timeOfDay = -1L;
    /** CALENDAR: daily, weekly or monthly. */
    private String repeatFrequency;
    /** CALENDAR weekly: 1 = Sunday .. 7 = Saturday. */
    private int dayOfWeek = -1;
    /** CALENDAR monthly: 1..31 (the month's last day when it is shorter). */
    private int dateOfMonth = -1;

    public ScheduledReportDetails()
    {
    }

    public String getViewName() { return viewName; }
    public void setViewName(String viewName) { this.viewName = viewName; }

    public String getInfo() { return info; }
    public void setInfo(String info) { this.info = info; }

    public String getFormatOfReport() { return formatOfReport; }
    public void setFormatOfReport(String formatOfReport) { this.formatOfReport = formatOfReport; }

    public boolean getSkipMissedSchedules() { return skipMissedSchedules; }
    public void setSkipMissedSchedules(boolean skipMissedSchedules) { this.skipMissedSchedules = skipMissedSchedules; }

    public HashMap getParameters() { return parameters; }
    public void setParameters(HashMap parameters) { this.parameters = parameters == null ? new HashMap() : parameters; }

    public String getMailContextName() { return mailContextName; }
    public void setMailContextName(String mailContextName) { this.mailContextName = mailContextName; }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getFromAddress() { return fromAddress; }
    public void setFromAddress(String fromAddress) { this.fromAddress = fromAddress; }

    public String getToAddress() { return toAddress; }
    public void setToAddress(String toAddress) { this.toAddress = toAddress; }

    public String getUserMessage() { return userMessage; }
    public void setUserMessage(String userMessage) { this.userMessage = userMessage; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getAttachmentName() { return attachmentName; }
    public void setAttachmentName(String attachmentName) { this.attachmentName = attachmentName; }

    public String getTypeOfSending() { return typeOfSending; }
    public void setTypeOfSending(String typeOfSending) { this.typeOfSending = typeOfSending; }

    public int getMaximumFileSize() { return maximumFileSize; }
    public void setMaximumFileSize(int maximumFileSize) { this.maximumFileSize = maximumFileSize; }

    public String getTypeOfSchedule() { return typeOfSchedule; }
    public void setTypeOfSchedule(String typeOfSchedule) { this.typeOfSchedule = typeOfSchedule; }

    public Timestamp getStartDate() { return startDate; }
    public void setStartDate(Timestamp startDate) { this.startDate = startDate; }

    public Timestamp getEndDate() { return endDate; }
    public void setEndDate(Timestamp endDate) { this.endDate = endDate; }

    public long getTimePeriod() { return timePeriod; }
    public void setTimePeriod(long timePeriod) { this.timePeriod = timePeriod; }

    public long getTimeOfDay() { return timeOfDay; }
    public void setTimeOfDay(long timeOfDay) { this.timeOfDay = timeOfDay; }

    public String getRepeatFrequency() { return repeatFrequency; }
    public void setRepeatFrequency(String repeatFrequency) { this.repeatFrequency = repeatFrequency; }

    public int getDayOfWeek() { return dayOfWeek; }
    public void setdayOfWeek(int dayOfWeek) { this.dayOfWeek = dayOfWeek; }

    public int getDateOfMonth() { return dateOfMonth; }
    public void setDateOfMonth(int dateOfMonth) { this.dateOfMonth = dateOfMonth; }

    /** Whether the report runs once (PERIODIC with the end at the start). */
    public boolean isOnce()
    {
        return "PERIODIC".equalsIgnoreCase(typeOfSchedule) && startDate != null && endDate != null
                && endDate.getTime() <= startDate.getTime();
    }

    @Override
    public String toString()
    {
        return "ScheduledReportDetails[views=" + viewName + ", format=" + formatOfReport + ", schedule=" + typeOfSchedule
                + ("PERIODIC".equalsIgnoreCase(typeOfSchedule) ? " from " + startDate + " to " + endDate + " every "
                        + timePeriod + " s" : " " + repeatFrequency + " at " + timeOfDay + " s, day of week " + dayOfWeek
                        + ", date " + dateOfMonth) + ", to=" + toAddress + "]";
    }
}
