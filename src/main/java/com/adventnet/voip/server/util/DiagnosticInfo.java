/*
 * Gathers a snapshot of server health and writes it to the VQM log. It covers sniffer and
 * interface setup, peak concurrent calls, total calls and registrations from the day-summary
 * tables, the endpoint count, license state, one admin setting, free disk space, the sniffer.log
 * size, cached tables and the hourly counters. diagnosticLogs is the entry point and runs these
 * steps in a fixed order inside one outer try, so an exception escaping any later step skips the
 * steps after it. The public static counters are shared state; printHourlyLogs reports them and
 * then zeroes most of them through resetallValues, so each report covers only what was added since
 * the previous call.
 */
package com.adventnet.voip.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.voip.server.qos.QoSMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiagnosticInfo 
{
	/**
	 * Used only when diagnosticLogs itself fails; every other message goes to
	 * VoIPCommonUtil.VQMLOG.
	 */
	private static Logger out = Logger.getLogger(DiagnosticInfo.class.getName());
	/**
	 * These three are logged by printHourlyLogs but not cleared by resetallValues, so they carry
	 * over from one report to the next.
	 */
	public static long noOfActiveCalls = 0l;
	public static long minConCalls =0l;
	public static long maxConCalls = 0l;
	/**
	 * printHourlyLogs divides this by totalProcessedCallCount to log an average time per call in
	 * milliseconds; both are zeroed after each report.
	 */
	public static long protocol_Call_Time=0l;
	public static long totalProcessedCallCount=0l;
	public static long hourlyUnmontiorcallCount=0l;
	public static long hourlyMediaStopCallCount=0l;
	public static long hourlyOrgRTCPCallCount=0l;
	public static long hourlyOWNRTCPCallCount = 0l;
	public static long hourlyRTPCallCount=0l;
    public static long hourlyRTCPnRTPCallCount=0l;
    public static long hourlyDirectoryPersistTime=0l;
    public static long hourlyDirectoryPersistCount=0l;

    /**
     * Averaged against rateFileCount in printHourlyLogs, then zeroed by resetallValues.
     */
    public static long rateFileCreatedTime = 0l;
    public static long rateFileCount =0l;
	public static long noOfParsingErrorCallCount=0;

	   
	/**
	 * Runs every diagnostic step and logs the results. Failures in the SQL block are logged and
	 * skipped, while failures elsewhere end the run through the outer catch.
	 */
	public static void diagnosticLogs()
	{
		try
		{
			boolean isSnifferConfigured = com.adventnet.voip.server.qos.QoSMonitor.isSnifferConfigured();
			VoIPCommonUtil.VQMLOG.log(Level.INFO, "is Sniffer Configured --> {0}", new Object[]{isSnifferConfigured});

			if(isSnifferConfigured)
			{
				VoIPCommonUtil.VQMLOG.log(Level.INFO, "Sniffer Details--> {0}", new Object[]{QoSMonitor.getSnifferRow()});
			}
			if(isSnifferConfigured)
			{
				// The loop takes its length from protocolInfo but indexes ifDetails by the same i,
				// so ifDetails must have at least as many entries and list interfaces in the same
				// order.
				HashMap[] protocolInfo = QoSMonitor.getInterfaceProtocolInfo(null);

				if(protocolInfo != null)
				{
					HashMap[] ifDetails = QoSMonitor.getInterfaceDetails();

					for(int i=0; i<protocolInfo.length; i++)
					{
						VoIPCommonUtil.VQMLOG.log(Level.INFO, "Interface name: {0}", new Object[]{ifDetails[i].get("INTERFACE")});
						VoIPCommonUtil.VQMLOG.log(Level.INFO, "Protocol detection at interface: {0}", new Object[]{protocolInfo[i]});
					}
				}
			}
				CallHandler.vqdataDirectories();
				CallHandler.mediaDetailsUpdate();
				Connection conn = null;
    			Statement stmt = null;
    			ResultSet dataSet = null;
    			RelationalAPI relAPI = RelationalAPI.getInstance();
    			// Each query keeps the row or rows whose value equals the table maximum; only the
    			// first returned row is logged when several days tie. from_unixtime takes seconds,
    			// hence the division of the millisecond timestamps by 1000.
    			String concCallQuery = "SELECT from_unixtime(STATISTICSTIME/1000), MAXCALLS FROM CONCURRENTCALLSDAYSUMMARY WHERE MAXCALLS = (SELECT MAX(MAXCALLS) FROM CONCURRENTCALLSDAYSUMMARY)";
    			String totalCallsQuery ="SELECT from_unixtime(CALLSTATTIME/1000), INITCALLS FROM CALLSTATDAYSUMMARY WHERE INITCALLS = (SELECT MAX(INITCALLS) FROM CALLSTATDAYSUMMARY)";
    			// Adds the five registration counters per row and keeps the row whose sum equals
    			// the largest sum; the HAVING on the TOTAL alias without GROUP BY relies on MySQL
    			// accepting it.
    			String regCountQuery ="SELECT from_unixtime(REGSTATTIME/1000),(REGISTERINGCOUNT+SUCCESSREGCOUNT+FAILEDREGCOUNT+UNREGISTERINGCOUNT+UNREGCOUNT) TOTAL FROM REGISTRATIONSTATDAYSUMMARY HAVING TOTAL=(SELECT MAX(REGISTERINGCOUNT+SUCCESSREGCOUNT+FAILEDREGCOUNT+UNREGISTERINGCOUNT+UNREGCOUNT) FROM REGISTRATIONSTATDAYSUMMARY)";
    			
    			try {
    				conn = relAPI.getConnection();
    				
    				stmt = conn.createStatement();
    				
    				// The same Statement is reused for each query, and under JDBC running a new
    				// query closes its previous ResultSet, so only the last dataSet has to be
    				// closed in finally.
    				dataSet = stmt.executeQuery(concCallQuery);
    				
    				if(dataSet.next()) {
    					VoIPCommonUtil.VQMLOG.log(Level.INFO, "Max CONCURRENT CALLS happened in the network on date: {0} were: {1}", new Object[]{dataSet.getString(1),dataSet.getInt(2)});
    				}
    				dataSet = stmt.executeQuery(totalCallsQuery);
    				if(dataSet.next())
    				{
    					VoIPCommonUtil.VQMLOG.log(Level.INFO, "Max Total calls happened on : {0} and calls: {1}", new Object[]{dataSet.getString(1), dataSet.getInt(2)});
    				}
					// The ENDPOINTSLIST row count is queried only when this returns zero or less.
					int noOfEndpoints = CallHandler.getEndpointsCount();
					if(noOfEndpoints >0)
					{
						
						VoIPCommonUtil.VQMLOG.log(Level.INFO, "Number of Endpoints : {0}", new Object[]{noOfEndpoints});
    				}
    				else
    				{
    					String totalEndpoints ="SELECT count(*) FROM ENDPOINTSLIST";
    					dataSet = stmt.executeQuery(totalEndpoints);
    					if(dataSet.next())
    					{
    						VoIPCommonUtil.VQMLOG.log(Level.INFO, "Total Number of Endpoints monitored: {0}", new Object[]{dataSet.getLong(1)});
    					}
    				}
    				dataSet = stmt.executeQuery(regCountQuery);
    				if(dataSet.next()){
    					// The placeholders are ordered {1} before {0}, so the count appears before
    					// the date.
    					VoIPCommonUtil.VQMLOG.log(Level.INFO, "max Total registrations :{1} happened on {0}", new Object[]{dataSet.getString(1), dataSet.getInt(2)});
    				}
    			}catch (Exception e) {
    				VoIPCommonUtil.VQMLOG.log(Level.SEVERE,"Exception while querying for calls diagnostic info...",e);
    			} finally {
        		   	// An SQLException from these close calls is not caught here; it reaches the
        		   	// outer catch and skips printLicenseDetails and every later step.
        		   	if(dataSet != null)
        		   		dataSet.close();
        		   	if(stmt != null)
        		   		stmt.close();
        		   	if(conn != null)
        		   		conn.close();
        	   }
			printLicenseDetails();
			adminSettings();
			getFreeDiskSpace();
			getFileSize("sniffer.log");
			cacheDetails();
			printHourlyLogs();
		}
		catch(Exception exp)
		{
			out.log(Level.SEVERE,"Exception while accessing for Diagnostic Logs",exp);
			exp.printStackTrace();
		}
	}
	
	/**
	 * Looks up the ACClientProps row whose column 2 matches the key through the cached persistence
	 * and logs column 3 as a String. Exceptions go to the caller.
	 */
	private static void adminSettings() throws Exception 
	{
		String internetConn = null;

        ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;

		Column col = new Column("ACClientProps", 2);
		Criteria crit = new Criteria(col, "DIRECT_CONNECTION_TO_INTERNET", 0);
		internetConn = (String) rop.get("ACClientProps", crit).getRow("ACClientProps").get(3);
		VoIPCommonUtil.VQMLOG.log(Level.INFO, "Internet connectivity: is DIRECT CONNECTION TO INTERNET: {0}", new Object[]{internetConn});
	}
	
	private static void printLicenseDetails()
	{
		Wield wield = Wield.getInstance();
		Properties sieveProps = Wield.getInstance().getModuleProperties("VoIP");
		String allowedIPPhones = sieveProps.getProperty("ipphonecount");
		String noOfConcCalls = sieveProps.getProperty("concurrentcalls");
		long days = wield.getEvaluationDays();
		// The returned string is not used.
		wield.getLicenseTypeString();
		String type = wield.getUserType();
		String daysToExpireMsgValue = null;

		VoIPCommonUtil.VQMLOG.log(Level.INFO, "\n\n\n\t\t######################LICENSE DETAILS#########################"); 
		if(noOfConcCalls != null)
			VoIPCommonUtil.VQMLOG.log(Level.INFO, "{0} Concurrent call license..", new Object[]{noOfConcCalls});

		VoIPCommonUtil.VQMLOG.log(Level.INFO, "Number of IPPhones allowed to be monitored: {0}", new Object[]{allowedIPPhones});
		VoIPCommonUtil.VQMLOG.log(Level.INFO, "Product Version: {0} Build Number: {1}", new Object[]{"6.3.1", "6311"});
		VoIPCommonUtil.VQMLOG.log(Level.INFO, "Licensed To: {0}", new Object[]{wield.getUserName()}); 
		VoIPCommonUtil.VQMLOG.log(Level.INFO, "Company Name: {0}", new Object[]{wield.getCompanyName()});   
		
		// Branch order matters: an expired trial is reported only when the install is not bare, so
		// a bare trial with days <= 0 falls through to the "T" branch below.
		if(days <= 0 && !( wield.isBare()) && ( type.equals("T") ))
		{
			VoIPCommonUtil.VQMLOG.log(Level.INFO, "Trial Period expired. Restart the server to revert as Free Edition");
		}
		else if( type.equals("F") )
		{
			VoIPCommonUtil.VQMLOG.log(Level.INFO, "Build moved to Free license Edition..");
		}
		else if( type.equals("T") )
		{
			// days is a long, so the product is computed in long arithmetic: 30 days gives
			// 2,592,000,000 ms, which would overflow an int.
			Date dd = new Date(System.currentTimeMillis() + (days * 24 * 60 * 60 * 1000));
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy");
			// Here days <= 0 occurs only when isBare() was true above.
			if(days > 0) 
				daysToExpireMsgValue = String.valueOf(days)+" (Expires on : " + sdf.format(dd) + ")";
			else
				daysToExpireMsgValue = "Today is the last day for evaluation";
			VoIPCommonUtil.VQMLOG.log(Level.INFO, "Evaluation License: Days to Expire - {0}", new Object[]{daysToExpireMsgValue});
		}
		else if(type.equals("R"))
		{
			Date dd = new Date(System.currentTimeMillis() + (days * 24 * 60 * 60 * 1000));
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy");
			// For type "R", zero days means no expiry, while a negative value gets the last-day
			// message.
			if(days > 0)
				daysToExpireMsgValue = String.valueOf(days)+" (Expires on : " + sdf.format(dd) + ")";
			else if(days == 0)
				daysToExpireMsgValue = "Never";
			else
				daysToExpireMsgValue = "Today is the last day for evaluation";
			VoIPCommonUtil.VQMLOG.log(Level.INFO, "Days to Expire - {0}", new Object[]{daysToExpireMsgValue});
		}
		VoIPCommonUtil.VQMLOG.log(Level.INFO, "\n\t\t######################LICENSE DETAILS END#########################\n\n\n");
	}
	/**
	 * Asks MySQL for its datadir, runs a platform disk listing on that path, extracts the free
	 * bytes and returns them as gigabytes with one decimal. Any exception yields "-1". On an OS
	 * that is neither Windows nor Linux, freeBytes stays 0 and the result is "0.0".
	 */
	private static String getFreeDiskSpace(){
		
		String freeGB = "-1";
		String osname = null;
		BufferedReader buff = null;
		Connection conn = null;
		Statement stmt = null;
		String strFreeBytes = null;
		RelationalAPI relAPI = RelationalAPI.getInstance();
		try
		{
			// When the property is absent the Windows branch is taken.
			osname = System.getProperty("os.name", "Windows");
			String path="";
			String query = "show variables like \"datadir\"";
			conn = relAPI.getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			// If several rows come back, the last Value wins.
			while(rs.next())
			{
				path=(String)rs.getObject("Value");
			}
			rs.close();
			long freeBytes = 0;
			String temp = null;
			if ( osname.startsWith("Win")) 
			{
			  Process pro = null;
			  Runtime rt = Runtime.getRuntime();
			  pro = rt.exec("cmd /c DIR /A-D "+path);	
			  buff = new BufferedReader( new InputStreamReader( pro.getInputStream() ) );	
			  temp = buff.readLine();
			  // the last line of the DIR output carries the free byte count
			  while (temp != null) { 
				strFreeBytes = temp; 
				temp = buff.readLine();
				}
			// Falls back to filtering the "bytes free" line when the plain listing printed
			// nothing.
			if(strFreeBytes == null) {
				pro = rt.exec("cmd /c DIR "+ path+" | FIND \"bytes free\"" );
				buff = new BufferedReader( new InputStreamReader( pro.getInputStream() ) ); 
				strFreeBytes = buff.readLine();}
			// Leading spaces, a number and the following non-digits are skipped, and the first
			// non-space token is captured: "   2 Dir(s)  12,345,678 bytes free" captures
			// "12,345,678", which the digit filter turns into "12345678".
			Pattern p = Pattern.compile("\\s*\\d*\\D*(\\S*).*");
			Matcher m = p.matcher(strFreeBytes);
			if(m.matches()){
				strFreeBytes = m.group(1);
				char[] c = strFreeBytes.toCharArray();
				strFreeBytes = "";

				// keep only the digits, dropping grouping separators
				for(int i = 0 ; i < c.length; i++){
					if(c[i] >= '0' && c[i] <= '9')
						strFreeBytes = strFreeBytes + c[i];
				}
			}else{
				strFreeBytes = "-1";}
					// An empty digit string makes parseLong throw, which the catch turns into
					// "-1".
					freeBytes = Long.parseLong(strFreeBytes);
				}
			else if(osname.startsWith("Lin")){			
				Runtime rt = Runtime.getRuntime();								
				// df prints a header line and then data lines. The header fields are split from
				// the first line, and strFreeBytes ends as the last line read; if nothing is
				// printed, header stays null and the loop below throws into the catch.
				Process pro = rt.exec("/bin/df "+path);				
				buff = new BufferedReader( new InputStreamReader( pro.getInputStream() )  );			
				temp = buff.readLine();
				String[] header=null;				 
				while (temp != null) { 
							if(header == null)
							header=temp.split("\\s+");
							strFreeBytes = temp;
							temp = buff.readLine();				
						}			
				// The value under the "Avail" column is in 1K blocks: 5242880 becomes
				// 5,368,709,120 bytes, which formats as 5.0 GB.
				for(int i=0;i<header.length;i++){
					if(header[i].startsWith("Avail")){	
						String[] values = strFreeBytes.split("\\s+");
						long freeKB= Long.parseLong(values[i]);
						freeBytes=freeKB*1024;
					}}}
					DecimalFormat oneDigit = new DecimalFormat("0.0");
					// 1024*1024*1024 is 1,073,741,824, which still fits in an int before the cast
					// to double.
					freeGB = oneDigit.format(freeBytes/(double)(1024*1024*1024));
		}catch (Exception e) { 
			e.printStackTrace(); 
			freeGB = "-1";
			System.out.println("Error while calculating Free disk Space, read line : " + strFreeBytes); 
	        } 
			finally
			{
				// A failure while closing is swallowed, so the computed value is still logged and
				// returned.
				try
				{
					if(stmt != null)
						stmt.close();
					if(conn != null)
						conn.close();
					if(buff != null)
						buff.close();
				}catch (Exception e) {
					buff = null;
				}
			}		
		VoIPCommonUtil.VQMLOG.log(Level.INFO, "#############Machine Free Disk Space ---> {0} GB", new Object[]{freeGB});
		return freeGB;
	}
	
	/**
	 * Resolves bin/<fileName> one directory above the working directory and logs its size in KB as
	 * a double (2048 bytes gives 2.0). The message always names sniffer.log, whatever fileName is
	 * passed.
	 */
	public static void getFileSize(String fileName) throws Exception
	{
		String file_path = new File("../").getCanonicalPath()+File.separator+"bin"+File.separator+fileName;
		
		File file = new File(file_path);

		 if (file.exists() && file.isFile())
		 {
			 VoIPCommonUtil.VQMLOG.log(Level.INFO, "@@@@@@ sniffer.log file size: {0} KB\n", new Object[]{file.length()/1024.0});
		 }
		 else
		 {
			 VoIPCommonUtil.VQMLOG.log(Level.INFO, "@@@@@@ sniffer.log file does not exist\n");
		 }
	}
	
	public static void printHourlyLogs()
	{
		VoIPCommonUtil.VQMLOG.log(Level.INFO,"Total Unmonitor Calls in last one hour is : "+hourlyUnmontiorcallCount);
		VoIPCommonUtil.VQMLOG.log(Level.INFO,"Total Media Transmission Stopped calls in last one hour is : "+hourlyMediaStopCallCount);
		// The zero guards avoid division by zero. The division is integer division, so 4500 ms
		// over 4 calls logs 1125.
		if(protocol_Call_Time != 0 && totalProcessedCallCount !=0)
		{
			VoIPCommonUtil.VQMLOG.log(Level.INFO,"Hourly- Rate in which call processed based on protocol"+(protocol_Call_Time/(totalProcessedCallCount))+" milliseconds");
		}
		VoIPCommonUtil.VQMLOG.log(Level.INFO,"No. of Active calls :: "+noOfActiveCalls);
		VoIPCommonUtil.VQMLOG.log(Level.INFO,"Concurrent Calls Min ::"+minConCalls + " Max :: "+ maxConCalls );
		VoIPCommonUtil.VQMLOG.log(Level.INFO,"Both Side RTCP & RTP Call Count :: "+hourlyRTCPnRTPCallCount+" Both Side RTCP Call Count::"+hourlyOrgRTCPCallCount+ " Both Side RTP Call Count:: "+hourlyRTPCallCount+ " Other type of Calls Count:: "+hourlyOWNRTCPCallCount);
		
		if(hourlyDirectoryPersistTime != 0 && hourlyDirectoryPersistCount != 0)
		{
			// Integer division comes first and the result is then converted to seconds: 7000 ms
			// over 3 persists gives 2333, logged as 2.333.
			VoIPCommonUtil.VQMLOG.log(Level.INFO,"Average hourly Directory/File Persist Time :: "+(hourlyDirectoryPersistTime/hourlyDirectoryPersistCount)/(double)(1000));
		}	
		
		if(rateFileCreatedTime != 0 && rateFileCount !=0)
		{
			VoIPCommonUtil.VQMLOG.log(Level.INFO,"Rate of file created after call processing : "+(rateFileCreatedTime/rateFileCount)+" milliseconds.");
		}
		VoIPCommonUtil.VQMLOG.log(Level.INFO,"No. of parsing error calls count is : "+noOfParsingErrorCallCount);
		// Clearing after logging makes the next report start from zero.
		resetallValues(); 
	}
	
	/**
	 * Zeroes every hourly counter but leaves noOfActiveCalls, minConCalls and maxConCalls
	 * unchanged.
	 */
	public static void resetallValues()
	{
		hourlyUnmontiorcallCount=0;
		hourlyMediaStopCallCount=0;
		hourlyOrgRTCPCallCount=0;
		hourlyOWNRTCPCallCount = 0;
		hourlyRTPCallCount=0;
	    hourlyRTCPnRTPCallCount=0;
	    hourlyDirectoryPersistTime=0;
	    hourlyDirectoryPersistCount=0;
	    protocol_Call_Time=0;
	    totalProcessedCallCount=0;
	    rateFileCount=0;
	    rateFileCreatedTime=0;
	    noOfParsingErrorCallCount = 0;
	}
	
	/**
	 * Logs whatever CallHandler.cacheDetails returns as the list of cached tables.
	 */
	private static void cacheDetails(){
		VoIPCommonUtil.VQMLOG.log(Level.INFO, "****** Tables present in cache are: {0}\n", new Object[]{CallHandler.cacheDetails()});
	}
}
