package com.adventnet.voip.server.util;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.voip.server.qos.RegistrationsHandler;
import com.adventnet.voip.snmp.AdventNet_VQManager_Agent;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains common utility methods which can be used by any class of the VQManager application.
 */

public class VoIPCommonUtil{

	private static Logger out = Logger.getLogger(VoIPCommonUtil.class.getName());
	/**
	 * Common VQManager logger.
	 */
	public static final Logger VQMLOG = Logger.getLogger("vqmlogger");

	/**
	 * Read once at class load. It is true only when the system property voip.demo equals "true",
	 * ignoring case.
	 */
	public static boolean is_demo = Boolean.getBoolean("voip.demo");
	/** 
	 * Limited persistence to read data from DB.
	 */
	public static ReadOnlyPersistence CACHEDPERSISTENCE = null;
	/** 
	 * Persistence to perform WRITE operations on DB.
	 */
	public static Persistence PERSISTENCE = null;

	/**
	 * RelationalAPI to perform JDBC operations.
	 */
	public static RelationalAPI RELATIONALAPI = null;

	/**
	 *  VQManager Resource Bundle.
	 */
	public static VQResourceBundle vqmBUNDLE = null;

	/**
	 *  Represents the Build Number of VQManager.
	 */
	public static final String BUILD_NUMBER = "6311";
	
	/**
	 *  Represents the Product name of VQManager.
	 */
	public static final String PRODUCT_NAME = "VQManager";
	
	/**
	 *  Represents the Product Version of VQManager.
	 */
	public static final String PRODUCT_VERSION = "6.3.1";

	/**
	 * Default transmission rating used in calculating the R-Factor.
	 */
	private static final double ROE = 94.7700;

	/**
	 * Used in calculating logarithms in the code.
	 */
	private static final double LOG10 = Math.log(10.0);

	/**
	 * Fair, so waiting threads get the lock in arrival order. It is reentrant: each getDBWriteLock
	 * needs a matching releaseDBWriteLock on the same thread, and a release from a thread that
	 * does not hold it throws IllegalMonitorStateException.
	 */
	private static final ReentrantLock DB_WRITE_LOCK = new ReentrantLock(true);
	/**
	 * To be used when splitting header parameters like Content-Type:xxx/xxx; charset=us-ascii which has "; charset=" multiple params.
	 */
	private static final Pattern SIP_HDR_PARAM_DELIMITER_PATTERN = Pattern.compile(";");

	// Used in getSIPURI method
    // Display name; it can be a quoted string or just a plain string; currently we allow space seperated strings.
    private static final String SIP_URL_DISPLAYNAME_PATTERN_STRING = "(\".*\"|[^<]*)";
    // SIP User name! It can be a alphanumeric string containing any of the following chars [\-\.!~\*'\(\) and space]
    private static final String SIP_URL_USERNAME_PATTERN_STRING = "([\\w-\\.!~\\*'\\(\\)#\\s]+)";
    // HOST name is optional but if it exists, it starts with an @ followed by an alphanumeric string containing [\-\.]
    private static final String SIP_URL_HOSTNAME_PATTERN_STRING = "(@[\\w-\\.]*)?";
    // Port is optional but if it exists, it starts with a colon followed by a max of 5-digit number
    private static final String SIP_URL_PORT_PATTERN_STRING = "(:\\d{1,5})?";
	private static final Pattern SIP_FROM_TO_PATTERN = Pattern.compile(SIP_URL_DISPLAYNAME_PATTERN_STRING + "\\s*<?\\b([sSiIpP]+)\\s*:\\s*"+SIP_URL_USERNAME_PATTERN_STRING+SIP_URL_HOSTNAME_PATTERN_STRING+SIP_URL_PORT_PATTERN_STRING+">?");
	private static final Pattern TEL_FROM_TO_PATTERN = Pattern.compile(SIP_URL_DISPLAYNAME_PATTERN_STRING + "\\s*<?\\b([tTeElL]+)\\s*:\\s*"+SIP_URL_USERNAME_PATTERN_STRING+SIP_URL_HOSTNAME_PATTERN_STRING+SIP_URL_PORT_PATTERN_STRING+">?");
	
	/**
	 * Value to be set for "CalledEndStatus and CallingEndStatus" columns when call is active.
	 */
	public static final String ACTIVE_CODE = "999";

	/**
	 * Value to be set for "CalledEndStatus and CallingEndStatus" columns when call is completed.
	 */
	public static final String COMPLETED_CODE = "1000";

	/**
	 * Value to be set for "CalledEndStatus and CallingEndStatus" columns when call is completed with error status.
	 */
	public static final String ERROR_CODE = "300";

	/**
	 * Value to be set for "CalledEndStatus and CallingEndStatus" columns when call is waiting.
	 */
	public static final String WAITING_CODE = "100";

	/**
	 * Value to be set for "CalledEndStatus and CallingEndStatus" columns when call is Unanswered.
	 */
	public static final String UNANSWERED_CODE = "486";

	/**
	 * Comma Separated String containing values to be set for "CalledEndStatus and CallingEndStatus" columns when call is unsuccessful.
	 */
	public static final String UNSUCCESSFUL_CODE = ERROR_CODE + "," + UNANSWERED_CODE;

    /**
	 * String containing values to be set for "CalledEndStatus and CallingEndStatus" columns for custom reports when call is successful.
	 */
	public static final String SUCCESSFUL_CODE_CUST_REPORTS = ACTIVE_CODE + "::" + COMPLETED_CODE;
	
	/**
	 * Value (code/String) that represents the unmonitored call.
	 */
	public static final String UNMONITORED_CODE = "8000";

	/**
	 * Value (code/String) that represents an attempted call.
	 */
	public static final String ATTEMPTED_CODE = "999";

	/**
	 * Call quality grade when no quality information is available.
	 */
	public static final int MOS_GRADE_NIL	  = 0;

	/**
	 * Call quality grade for poor calls.
	 */
	public static final int MOS_GRADE_POOR	  = 1;

	/**
	 * Call quality grade for tolerable calls.
	 */
	public static final int MOS_GRADE_TOLERABLE = 2;

	/**
	 * Call quality grade for good calls.
	 */
	public static final int MOS_GRADE_GOOD	  = 3;

	/**
	 * tolerableMOSMin is the upper edge of the tolerable band and tolerableMOSMax the lower edge
	 * (see getCallQualityGrade). These defaults are replaced at class load from the QoSMetrics
	 * table when that read succeeds.
	 */
	private static float tolerableMOSMin = (float) 3.6, tolerableMOSMax = (float) 3.1;
	private static int tolerableDELAYMin = 180, tolerableDELAYMax = 500;
	private static int tolerableJITTERMin = 50, tolerableJITTERMax = 150;
	private static int tolerablePACKETLOSSMin = 10, tolerablePACKETLOSSMax = 30;
	private static int tolerableRFACTORMin = 60, tolerableRFACTORMax = 70;

	/**
	 * Comma Separated String containing values to be set for "CalledEndStatus and CallingEndStatus" columns for Call Details reports when call is successful.
	 */
	public static final String SUCCESSFUL_CODE = ACTIVE_CODE + "," + COMPLETED_CODE;
	/**
	 * Integer Array containing values to be set for "CalledEndStatus" columns for Call Details reports when call is successful.
	 */
	public static final Integer[] SUCCESSFUL_CODE_INT = new Integer[] { Integer.valueOf(ACTIVE_CODE), Integer.valueOf(COMPLETED_CODE) };
	/**
	 * Integer Array containing values to be set for "CalledEndStatus" columns for Call Details reports when call is unsuccessful.
	 */
	public static final Integer[] UNSUCCESSFUL_CODE_INT = new Integer[] { Integer.valueOf(ERROR_CODE), Integer.valueOf(UNANSWERED_CODE) };

    /**
	 * String containing values to be set for "CalledEndStatus and CallingEndStatus" columns for custom reports when call is unsuccessful.
	 */
	public static final String UNSUCCESSFUL_CODE_CUST_REPORTS = ERROR_CODE + "::" + UNANSWERED_CODE;

	/**
	 * Minimum number of masking digits for which phone numbers are masked.
	 */
	public static final int MASK_DIGIT_LIMIT = 5;
	/**
	 * Property to hold the start time of the VQM server in milliseconds.
	 */
	public static long serverStarttimeMillis;

	/**
	 * VoIPManager Index (Cache).
	 */
	public static final String INDEX_COLON = "mevqm";


	/**
	 * AdventNet_VQManager_Agent bean.
	 */
	public static AdventNet_VQManager_Agent agent = null;

	static{
		// Print the build number at the start of the server.
		out.log(Level.INFO,"VQManager build details\n\t Product Version : {0}\n\tBuild Number : {1}",new Object[]{PRODUCT_VERSION,BUILD_NUMBER});
		VQMLOG.log(Level.INFO, "VQManager build details\n\t Product Version : {0}\n\t Build Number : {1}\n\t Server Start Time : {2}", new Object[]{PRODUCT_VERSION,BUILD_NUMBER,new Date()});

		// Publishes the build number as the system property "buildversion".
		System.setProperty("buildversion",BUILD_NUMBER);

		/*
		 * Initializing Persistence/Cached Persistence/RelationalAPI objects.
		 */
		try
		{
			// If any lookup fails, the error is only logged. PERSISTENCE, CACHEDPERSISTENCE or
			// RELATIONALAPI may then stay null, and the QoS thresholds keep their defaults.
			PERSISTENCE = (Persistence)BeanUtil.lookup("Persistence");
			CACHEDPERSISTENCE = (ReadOnlyPersistence)BeanUtil.lookup("CachedPersistence");
			RELATIONALAPI = RelationalAPI.getInstance();
			
			HttpReqWrapper requestWrapper = new HttpReqWrapper("/",new java.util.HashMap(),new java.util.HashMap());
      
			/*
			 * Load the resource bundle for VQ Manager. 
			 */
			try{
				vqmBUNDLE = new VQResourceBundle(requestWrapper);
			} catch(Exception exp) {
				out.log(Level.INFO, "Exception while creating VQResourceBundle instance..");
				exp.printStackTrace();
			}

			/*
			 * Initialize tolerable values from QoSMetrics 
			 */
			com.adventnet.ds.query.SelectQuery selQuery = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table("QoSMetrics"));
			selQuery.addSelectColumn(new com.adventnet.ds.query.Column("QoSMetrics", "*"));
			updateQoSMetrics(PERSISTENCE.get(selQuery));
		} catch(Exception e){
			out.log(Level.SEVERE,"Unable to get Persistance/CachedPersistence instance.",e);
		}
	}

	/**
	 * Returns true if the edition is professional, false otherwise.
	 */
	public static boolean isProfEdition(){
		Wield wield = Wield.getInstance();
		String licenseType = wield.getLicenseTypeString();
		return "Professional".equals(licenseType);
	}
	
	/**
	 * Initializes VQManagerAgent bean.
	 */
	public static void initSnmpAgent(String[] args){
		agent = new AdventNet_VQManager_Agent(args);
	}
	
	/**
	 * Gets a String representing the SIP URI from the from given SIP "From/To" / "Contact" URL.
	 * @param sipUrl String representing SIP "From/To" Header value / "Contact" Header value/REGISTER Request URI.
	 * @return String String representing the SIP URI.
	 */
	public static synchronized String getSIPURI(String sipUrl) {
		try {
			// The one-argument decode uses the platform default encoding. A malformed % escape
			// throws IllegalArgumentException; here that is caught and the raw text is parsed. In
			// the sibling methods it reaches the caller.
			sipUrl = java.net.URLDecoder.decode(sipUrl);
		}
    catch (IllegalArgumentException ilArgExp) {
			out.log(Level.INFO,"getSIPURI : Obtained an unparsable SIP URL,hence URL decoding fails. {0}",new Object[]{sipUrl});
    }
		// reset() rebinds the class-wide matcher to this input and clears any earlier match, so
		// its groups must be read before the next call resets it.
		sipURLMatcher.reset(sipUrl);
		telURLMatcher.reset(sipUrl);
        if (sipURLMatcher.find()) {
			String url = sipURLMatcher.group(2).toLowerCase().trim()+':'+sipURLMatcher.group(3);
            if(sipURLMatcher.group(4) != null) {
				url +=sipURLMatcher.group(4);
            }
            if(sipURLMatcher.group(5) != null) {
				url +=sipURLMatcher.group(5);
            }
            return url.toLowerCase();
        }
		else if(telURLMatcher.find()){
			String url = telURLMatcher.group(2).toLowerCase().trim()+':'+telURLMatcher.group(3);
            if(telURLMatcher.group(4) != null) {
				url +=telURLMatcher.group(4);
            }
            if(telURLMatcher.group(5) != null) {
				url +=telURLMatcher.group(5);
            }
            return url.toLowerCase();
		}
		// Fallback: with a '<', take the text after it up to '>', ',', ';' or '?'. Otherwise take
		// from "sip:" to the first ';'. If neither '<' nor "sip:" occurs, substring(-1) throws. An
		// empty remainder makes nextToken throw.
		out.log(Level.WARNING,"getSIPURI : Obtained an unparsed SIP URL.{0}",new Object[]{sipUrl});
		String sipURI = null;
		int openAngelBrace = sipUrl.indexOf("<");
		if(openAngelBrace >= 0) {
			StringTokenizer strTok = new StringTokenizer(sipUrl.substring(openAngelBrace+1),">,;?");
			sipURI = strTok.nextToken().trim();
		}
		else {
			int sipStart = sipUrl.indexOf("sip:");
			StringTokenizer strTok = new StringTokenizer(sipUrl.substring(sipStart),";");
			sipURI = strTok.nextToken().trim();
		}
		int atIndex = sipURI.indexOf("@");
		if(atIndex != -1) {
			sipURI = sipURI.substring(0,atIndex) + sipURI.substring(atIndex).toLowerCase();
		}
		else {
			sipURI = sipURI.toLowerCase();
		}
		// Every path out of this method returns lower case.
		return sipURI.toLowerCase();
	}

	/**
	 * Gets a String representing the SIP URI from the from given SIP "From/To" / "Contact" URL.
	 * @param sipUrl String representing SIP "From/To" Header value / "Contact" Header value/REGISTER Request URI.
	 * @return String String representing the SIP URI without port.
	 */
	public static synchronized String getSIPURIWithoutPort(String sipUrl){
		sipUrl = java.net.URLDecoder.decode(sipUrl);
		sipURLMatcher.reset(sipUrl);
		telURLMatcher.reset(sipUrl);
        if (sipURLMatcher.find()) {
			String url = sipURLMatcher.group(2).toLowerCase().trim()+':'+sipURLMatcher.group(3);
            if(sipURLMatcher.group(4) != null) {
				url +=sipURLMatcher.group(4);
            }
            return url;
        }
		else if(telURLMatcher.find()){
			String url = telURLMatcher.group(2).toLowerCase().trim()+':'+telURLMatcher.group(3);
            if(telURLMatcher.group(4) != null) {
				url +=telURLMatcher.group(4);
            }
            return url;
		}
		out.log(Level.WARNING,"getSIPURIWithoutPort : Obtained an unparsed SIP URL.",sipUrl);
		String sipURI = getSIPURI(sipUrl);
		int atPosn = sipURI.indexOf("@");
		if(atPosn != -1) {
			// Only a colon after the '@' is treated as the port separator, so the scheme colon is
			// kept.
			int colonPosn = sipURI.indexOf(":",atPosn);
			if(colonPosn != -1) {
				sipURI = sipURI.substring(0,colonPosn);
			}
		}
		return sipURI;
	}

	/**
	 * Gets a String representing the SIP Display Name from the from given SIP "From/To" / "Contact" URL.
	 * @param sipUrl String representing SIP "From/To" Header value / "Contact" Header value/REGISTER Request URI.
	 * @return String String representing the SIP Display Name.
	 */
	public static synchronized String getSIPDisplayName(String sipUrl) {
		sipUrl = java.net.URLDecoder.decode(sipUrl);
		sipURLMatcher.reset(sipUrl);
		telURLMatcher.reset(sipUrl);
		if (sipURLMatcher.find()) {
			return sipURLMatcher.group(1).replace('\"',' ').trim();
		}
		else if (telURLMatcher.find()) {
			return telURLMatcher.group(1).replace('\"',' ').trim();
		}
		out.log(Level.WARNING,"getSIPDisplayName : Obtained an unparsed SIP Display Name.",sipUrl);
		String dispName = null;
		int openAnglePosn = sipUrl.indexOf("<");
		if(openAnglePosn > 0) {
			// The character just before '<' is dropped along with everything after it. A '<' at
			// index 0 yields null.
			dispName = sipUrl.substring(0,openAnglePosn-1).trim();
		}
		else {
			int sipStart = sipUrl.indexOf("sip");
			if(sipStart > 0) {
				dispName = sipUrl.substring(0,sipStart-1).trim();
			}
		}
		if(dispName != null) {
			dispName = dispName.replace('\"',' ').trim();
		}
		return dispName;
	}

	/**
	 * Gets a HashMap object that contains the name and value pairs of all the header fields in the given SIP URI.
	 * @param uri String representing a "From/To" header.
	 * @return HashMap A HashMap object that contains the name and value pairs of all the header fields in the given SIP URI.
	 */
	public static HashMap getURIHeaderFields(String uri) {
		uri = java.net.URLDecoder.decode(uri);
		int openAngleBrace = uri.indexOf("<");
		int closeAngelBrace = uri.indexOf(">", openAngleBrace);
		if (openAngleBrace != -1 && closeAngelBrace > openAngleBrace) {
			uri = uri.substring(closeAngelBrace+1).trim();
		}

		HashMap hdrFields = new HashMap();
		if(uri.indexOf(";") != -1) {
			StringTokenizer strTok = new StringTokenizer(uri.substring(uri.indexOf(";")),";");
			while(strTok.hasMoreTokens()) {
				String hdrField = strTok.nextToken().trim().toUpperCase();
				int equalsIndex = hdrField.indexOf("=");
				if(equalsIndex != -1) {
					hdrField.substring(0,equalsIndex);
					hdrFields.put(hdrField.substring(0,equalsIndex),hdrField.substring(equalsIndex+1));
				}
			}
		}
		return hdrFields;
	}

	/**
	 * Tokenizes the given message using CRLF String.
	 * @param str String to be tokenized.
	 * @return String Array containing tokenized String objects.
	 */
	public static String[] tokenizeMessage(String str){
		ArrayList tokens = new ArrayList();
		// Each of '\r' and '\n' is a separate delimiter, and runs of them collapse. Empty lines
		// never appear in the result, including the blank line between SIP headers and body.
		StringTokenizer strTok = new StringTokenizer(str,"\r\n");
		while(strTok.hasMoreTokens()){
			tokens.add(strTok.nextToken());
		}
		return (String[]) tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * Splits the given String containing SIP Header Parameters into String Array.
	 * @param headerParamStr String containing header parameters.
	 * @return String containing SIP Header Parameters.
	 */
	public static String[] splitSIPHeaderParams(String headerParamStr){
		// Pattern.split keeps leading and inner empty strings but drops trailing ones.
		return SIP_HDR_PARAM_DELIMITER_PATTERN.split(headerParamStr);
	}

	/**
	 * Splits the given Content-Type header into the content type and its parameters as key value pairs.
	 * @param contentTypeStr String to be splitted.
	 * @return HashMap containing the contentTypeStr to key value pair.
	 */
	public static HashMap<String,String> splitSIPContentType(String contentTypeStr){
		contentTypeStr = contentTypeStr.trim();
		HashMap<String,String> contentTypeParams = new HashMap<String,String>();
		if(!contentTypeStr.startsWith("Content-Type")){
			return contentTypeParams;
		}
		String contentParamsStr = null;
		// Skip ContentType header and get the ':' ColonIndex
		int colonIndex = contentTypeStr.indexOf(":", "Content-Type".length());
		int semiColonIdx = contentTypeStr.indexOf(";");
		if(semiColonIdx == -1){
			contentTypeParams.put("Content-Type" ,contentTypeStr.substring(colonIndex + 1).trim().toLowerCase());
		}
		else{
			contentTypeParams.put("Content-Type", contentTypeStr.substring(colonIndex + 1, semiColonIdx).trim().toLowerCase());
			contentParamsStr = contentTypeStr.substring(semiColonIdx + 1).trim();
		}
		if(contentParamsStr != null){
			String[] contentParams = VoIPCommonUtil.splitSIPHeaderParams(contentParamsStr);
			for(int i=0; i< contentParams.length; i++){
				int equalsIndex = contentParams[i].indexOf("=");
				if(equalsIndex == -1){
					continue;
				}
				contentTypeParams.put(contentParams[i].substring(0,equalsIndex).trim(), contentParams[i].substring(equalsIndex+1).trim());
			}
		}
		return contentTypeParams;
	}

	/**
	 * Gets the unsigned 16-bit value equivalent of the given byte.
	 * @param signedByte byte value
	 * @return short 16-bit unsigned value of the given byte.
	 */
	public static short getUnsignedByte(byte signedByte){
		int unsignedByte = signedByte;
		if(signedByte < 0){
			unsignedByte = unsignedByte & 0x7f;
			unsignedByte = unsignedByte | 0x80;
		}
		return (short)unsignedByte;
	}

	/**
	 * Gets the unsigned 32-bit value equivalent of the given short.
	 * @param signedShort short value
	 * @return int 32-bit unsigned value of the given byte.
	 */
	public static int getUnsignedShort(short signedShort){
		int unsignedInt = signedShort;
		if(signedShort < 0){
			unsignedInt = unsignedInt & 0x7fff;
			unsignedInt = unsignedInt | 0x8000;
		}
		return unsignedInt;
	}

	/**
	 * Gets the unsigned 64-bit value equivalent of the given int.
	 * @param signedInt int value
	 * @return long 64-bit unsigned value of the given int.
	 */	
	public static long getUnsignedInt(int signedInt){
		long unsignedLong = signedInt;
		if(signedInt < 0){
			unsignedLong = unsignedLong & 0x7fffffffL;
			unsignedLong = unsignedLong | 0x80000000L;
		}
		return unsignedLong;
	}

	/**
	 *
	 *Returns the SDES Item Name such as CNAME, PRIV for the given RTCP Item number.
	 *@param itemNumber Item Number of the RTCP SDES Item.
	 */
	public static String getSDESItemName(int itemNumber){
		switch(itemNumber){
			case 0:
				return "END";
			case 1:
				return "CNAME";
			case 2:
				return "NAME";
			case 3:
				return "EMAIL";
			case 4:
				return "PHONE";
			case 5:
				return "LOC";
			case 6:
				return "TOOL";
			case 7:
				return "NOTE";
			case 8:
				return "PRIV";
		}
		return null;
	}	

	/**
	 * Adds "" in the beginning and the end.
	 */
	public static String addQuotes(String strToQuote){
		String quotedStr = null;
		quotedStr = "\""+strToQuote+"\"";
		return quotedStr;
	}

	/**
	 * @param listToQuote String
	 * @return List
	 */
	public static List addQuotes(List listToQuote){
		for(int i=0; i<listToQuote.size(); i++){
			listToQuote.set(i, addQuotes((String)listToQuote.get(i)));
		}
		return listToQuote;
	}


	/**
	 * Gets a String representing the IP Address from the given packed integer.
	 * @param ipAddr Packed integer representing the IP Address.
	 * @return String String representing the IP Address.
	 */
	public static String getIPAddrAsString(long ipAddr){
		String ipAddrStr = ((ipAddr >>> 24) & 0xff)+"";
		for(int rShift = 16; rShift >= 0; rShift-= 8){
			ipAddrStr += "."+((ipAddr >>> rShift) & 0xff);
		}
		return ipAddrStr;
	}

	/**
	 * Gets a long representing the IP Address from the given IP Address in String format.
	 * @param ipAddrStr String representing the IP Address.
	 * @return  Packed long integer representing the IP Address or -1.
	 */
	public static long getIPAddrAsLong(String ipAddrStr){
		if((ipAddrStr == null )|| (ipAddrStr.equals(""))){
			return -1;
		}
		StringTokenizer strTok = new StringTokenizer(ipAddrStr,".");
		if(strTok.countTokens() != 4){ // IPAddr may be hostname
			return -1;
		}
		try{
			long ipAddr = 0;		
			while(strTok.hasMoreTokens()){
				ipAddr = (ipAddr<<8) + Integer.parseInt(strTok.nextToken());
			}
			return ipAddr;
		}
		catch(NumberFormatException nfe){
			return -1;
		}
	}	


	/**
	 * Adds the given DataObjcet to Persistence.
	 * @param dObj DataObject to be added to Persistence.
	 */
	public static DataObject addDOInPersistence(DataObject dObj) throws Exception {
		return PERSISTENCE.add(dObj);
	}


	/**
	 * Updates the given DataObjcet in Persistence.
	 * @param dObj DataObject to be updated in Persistence.
	 */
	public static DataObject updateDOInPersistence(DataObject dObj) throws Exception {
		return PERSISTENCE.update(dObj);
	}


	/**
	 * Initializes all the null column values in the row with its generators
	 */ 
	public static void fillGeneratedValues ( Row rowToFill ) throws DataAccessException{
		DataAccess.generateValues ( rowToFill );        //sets a UVH in the ColumnObjects whose values are to be generated later 
		
    int size  = rowToFill.getColumns ().size ();
    										        
    // Row columns are 1-based. Each placeholder left by generateValues is swapped for the value it
    // now holds.
    for ( int i = 1; i <= size; i++ ) {
      Object value = rowToFill.get ( i );
      if ( value != null && (value instanceof UniqueValueHolder )) {
    	  rowToFill.set ( i, ((UniqueValueHolder ) value).getValue () );
      }
    }
	}
	
	/**
	 * Initializes all the null column values in the row with its generators
	 */ 
	public static void fillGeneratedValues ( VqmRow rowToFill ) throws DataAccessException{
		generateValues ( rowToFill );        //sets a UVH in the ColumnObjects whose values are to be generated later 
		
    int size  = rowToFill.getColumns ().size ();
    										        
    for ( int i = 1; i <= size; i++ ) {
      Object value = rowToFill.get ( i );
      if ( value != null && (value instanceof UniqueValueHolder )) {
    	  rowToFill.set ( i, ((UniqueValueHolder ) value).getValue () );
      }
    }
	}
	
	/**
	 * Fills each placeholder holder in place. The holders stay in the row, and the returned values
	 * are only logged.
	 */
	public static void generateValues ( VqmRow row ) throws DataAccessException{
    int size  = row.getColumns ().size ();
    
    for ( int i = 0; i < size; i++ ) {
      Object holderObj = row.get ( i+1 );
      if ( holderObj instanceof UniqueValueHolder ) {
        UniqueValueHolder holder = ( UniqueValueHolder ) holderObj;
        Object value = generateValue ( holder.getTableName (), holder );
        out.log (Level.FINE,"The unique value generated for the column index {0} for the row {1} is {2}",new Object[] {new Integer (i + 1), row, value});
      }
    }
	}

	private static Object generateValue(String tableName,UniqueValueHolder holder) throws DataAccessException{
    String generatorName = holder.getGeneratorName ();
    out.log(Level.FINEST,"Generating value for the generator {0} for table {1} for UVH {2}",new Object[]{generatorName,tableName,holder});
    SequenceGenerator gen = SequenceGeneratorRepository.get ( generatorName );
    // A generator not yet in the repository is set up from the table definition. Any failure there
    // is wrapped with the table name.
    if ( gen == null ) {
      TableDefinition dc = null;
      try {
        dc = MetaDataUtil.getTableDefinitionByName ( tableName );
        SequenceGeneratorRepository.initGeneratorValues( dc );
        gen = SequenceGeneratorRepository.get ( generatorName );
      } 
      catch ( Exception e ) {
        throw new DataAccessException ( "Problem in initializing the SequenceGenerator for the tableName : " + tableName, e );
      }
    }
    Object value = null; 
    if ( !holder.isGenerated () ) {
      value = gen.nextValue ();
      holder.setValue ( value );
      holder.setGenerated ( true );
    }
    else {
      value = holder.getValue ();
      gen.setValue ( value );
    }
    out.log ( Level.FINE, "The generated value for UVH {0} is {1}", new Object[] { holder, value } );
    return value;
	}

  /**
   * Decodes SIP Events row to String format.
   * @param eventsID Type of SIP Event. 
   */
  public static String decodeSIPEvents(long eventsID) throws com.adventnet.persistence.DataAccessException{
		String strToReturn = null;
		Iterator eventsItr = RegistrationsHandler. getSIPEvents();
		while (eventsItr != null && eventsItr.hasNext()){
			VqmRow eventRow = (VqmRow)eventsItr.next();
			if((((Integer)eventRow.get(3)).intValue()&eventsID) != 0){
				if(strToReturn == null) {
					strToReturn = (String)eventRow.get(2);
				}
				else {
					strToReturn += ", "+(String)eventRow.get(2);
				}
			}
		}
		return strToReturn;
	}

  /**
   * Decodes all possible SIP Methods to String format.
   * @param methodsID Type of SIP Method. 
   */
	public static String decodeSIPMethods(long methodsID) throws com.adventnet.persistence.DataAccessException{
		String strToReturn = null;
		Iterator methodsItr = RegistrationsHandler.getSIPMethods();
		while (methodsItr != null && methodsItr.hasNext()){
			VqmRow methodRow = (VqmRow)methodsItr.next();
			if((((Integer)methodRow.get(3)).intValue()&methodsID) != 0){
				if(strToReturn == null) {
					strToReturn = (String)methodRow.get(2);
				}
				else {
					strToReturn += ", "+(String)methodRow.get(2);
				}
			}
		}
		return strToReturn;
	}

	/**
   * Calculates R-Factor as specified in the ITU-T Recommendation G.107 [The E Model, a computational model
   * for use in transmission planning].
   */
	public static double calculateRFactor (VqmRow codecRow, float jitter, int rtcpDelay, float loss) 
	{
		int senderDelay = 0;    
		int receiverDelay = 0;  
		
		// Codec row columns used: 7 packet size (a negative value means 20), 10 encoding delay
		// factor, 11 base Ie, 12 Bpl.
		float encDelayFac = (Float) codecRow.get (10);
		int packetSize = (Integer)codecRow.get (7);
		if (packetSize < 0) {
			packetSize = 20;
		}
		float ie = ((Integer) codecRow.get (11)).intValue ();

		if (loss != 0) {
			float ppl = loss;
			float bpl = (Float) codecRow.get (12);
			// Loss raises the equipment impairment toward 95. Example: Ie 0, Bpl 4.3, loss 1 gives
			// 95 × 1/5.3 ≈ 17.9.
			ie += (95 - ie) * (ppl / (ppl + bpl));
		}
		// Encoding Delay = encoding delay factor + packet size
		// Jitter Buffer Delay = Packet Size + 0.9 * Jitter
		double encodingDelay = encDelayFac + packetSize;
		// Jitter buffer delay is capped at 300. Example: packet 20 and jitter 10 give 29.
		double jitterBufferDelay = Math.min( (packetSize + .9f * jitter), 300);
		final int simultaneousImpairment = 0;
		final int advantageFactor = 0;
		
		double oneWayDelay = rtcpDelay + jitterBufferDelay + encodingDelay + receiverDelay;
		double absoluteDelay = (2 * rtcpDelay) + 
		jitterBufferDelay + encodingDelay;
		double roundTripDelay = rtcpDelay+jitterBufferDelay+encodingDelay+receiverDelay+senderDelay;
		
		double terv = (65 + 6 * (Math.exp(-0.3 * Math.pow(oneWayDelay, 2))) - (40 * log10 ((1 + oneWayDelay / 10) / (1 + oneWayDelay / 150))));
		double re = 80 + (2.5f * (terv - 14));
		double xdt = (ROE - re)/2;
		double idte = xdt + Math.sqrt (Math.pow (xdt, 2) + 100);
		idte = (idte - 1) * (1 - Math.exp (-oneWayDelay)); 

		double rle = 1228.5 * Math.pow ((roundTripDelay + 1), -0.25);
		double xdl = (ROE - rle)/2;
		double idle = xdl + Math.sqrt (Math.pow (xdl, 2) + 169);

		double idd = 0;
		if (absoluteDelay > 100) {
			double x = log10 (absoluteDelay / 100) / log10 (2);
			idd = 25 * ( Math.pow ( 1 + Math.pow (x, 6), 1.0 / 6 ) - 3 * Math.pow ( 1 + Math.pow ((x/3), 6), 1.0 / 6)+2 );
		}
		
		double id = idte + idle + idd;
        double r = ROE - simultaneousImpairment - id - ie + advantageFactor;
        // The result is clamped to 0..100.
        if(r < 0) {
        	r = 0;
        }
        else if(r > 100) {
        	r = 100;
        }
        return r;
	}

	/**
	 * Calculates corresponding Mean Opinion Score for the given R-Factor.
	 * MOS = 1 + 0.035 * R + R * (R-60) * (100-R) * 7 * (10 exp -6)
	 * @param rFactor RFactor value as calculated by calculateRFactor.
	 * @return double corresponding Mean Opinion Score for the given R-Factor.
	 */
	public static double calculateMos(double rFactor){
		double mos = 0.00f;
		if(rFactor < 0){
			rFactor = 0;
			mos = 1;
		}
		else if(rFactor >= 0 && rFactor <= 100){
			mos = 1 + (0.035 * rFactor) + (rFactor * (rFactor - 60) * (100 - rFactor) * 7 * (Math.pow((double)10,(double)-6)));
		}
		else{
			rFactor = 100;
			mos = 4.5f;
		}
		return mos;
	}

	/**
	 * Returns log base 10 value of num.
	 */
	public static double log10(double num){
		// A zero argument gives -Infinity and a negative one gives NaN.
		return Math.log(num)/LOG10;
	}

	/**
	 * Closes the given ResultSet, Statement and Connection object.
	 * @param rs ResultSet to be closed.
	 * @param stmt Statement to be closed.
	 * @param conn Connection to be closed.
	 */
	public static void safeClose(ResultSet rs, Statement stmt, Connection conn) throws DataAccessException{
		// Closes in the order ResultSet, Statement, Connection. An SQLException from an earlier
		// close skips the later ones and is rethrown wrapped.
		try{
		if (rs != null)
		{
			rs.close();
		}
		if (stmt != null)
		{
			stmt.close();
		}
		if (conn != null)
		{
			conn.close();
		}
		}
		catch (SQLException sqle)
		{
			throw new DataAccessException ("Exception while closing JDBC resources ", sqle);
		}
	}

	/**
	 * Closes the given DataSet and Connection object.
	 * @param ds DataSet to be closed.
	 * @param conn Connection to be closed.
	 */
	public static void safeClose(DataSet ds, Connection conn) throws DataAccessException{
		try{
		if (ds != null)
		{
			ds.close();
		}
		if (conn != null)
		{
			conn.close();
		}
		}
		catch (SQLException sqle)
		{
			throw new DataAccessException ("Exception while closing JDBC resources ", sqle);
		}

	}

	/**
	 * Trims the given String; returns null if it is null or empty after trimming.
	 * @param toTrim String
	 * @return String
	 */
	public static String trimString(String toTrim){
		if(toTrim != null){
			toTrim = toTrim.trim();
			if(toTrim.equals("")){
				toTrim = null;
			}
		}
		return toTrim;
	}

	/**
	 * Acquires the lock used for exclusive DB write operations.
	 */
	public static void getDBWriteLock(){
		DB_WRITE_LOCK.lock();
	}

	/**
	 * Releases the lock used for exclusive DB write operations.
	 */
	public static void releaseDBWriteLock(){
		DB_WRITE_LOCK.unlock();
	}

	public static boolean isDBLockHeldByCurrentThread(){
		return DB_WRITE_LOCK.isHeldByCurrentThread();
	}

	// Used in the SIP URI parsing methods
	private static Matcher sipURLMatcher = SIP_FROM_TO_PATTERN.matcher("");
	private static Matcher telURLMatcher = TEL_FROM_TO_PATTERN.matcher("");

	private static Hashtable<String,Hashtable> tableNameVsColumnTypes = new Hashtable<String,Hashtable>();

	/**
	 * Caches, per table, a map of numeric columns to "int", "bigint", "float" or "double". Other
	 * column types are left out. On a metadata failure it returns null and caches nothing, so the
	 * next call tries again.
	 */
	public static Hashtable<String,String> getColumnNameVsType(String tableName){
		Hashtable<String,String> colNameVsType = (Hashtable<String,String>) tableNameVsColumnTypes.get(tableName);
		if(colNameVsType != null){
			return colNameVsType;
		}
		colNameVsType = new Hashtable<String,String>();
		TableDefinition tabDef = null;
		try{
			tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
			List columnNames = tabDef.getColumnNames();
			for(int i=0; i<columnNames.size(); i++){
				String columnName = (String)columnNames.get(i);
				String dataType = tabDef.getColumnType(columnName);
				if(dataType.equals("INTEGER") || dataType.equals("TINYINT")){
					colNameVsType.put(columnName,"int");
				}
				else if(dataType.equals("BIGINT")){
					colNameVsType.put(columnName, "bigint");
				}
				else if(dataType.equals("FLOAT")){
					colNameVsType.put(columnName, "float");
				}
				else if(dataType.equals("DOUBLE")){
					colNameVsType.put(columnName,"double");
				}
			}
			tableNameVsColumnTypes.put(tableName, colNameVsType);
			return colNameVsType;
		}
		catch(MetaDataException mde){
			out.log(Level.WARNING,"getColumnNameVsType : Exception while getting column type for table : "+tableName,mde);
		}
		return null;
	}

	/**
	 * Builds one INSERT ... ON DUPLICATE KEY UPDATE statement for all rows. VALUES carries no
	 * column list, so each row's values must be in the table's column order. The UPDATE part is
	 * taken from the last row's columns. The iterator must yield at least one row, or
	 * rowToAddOrUpdate stays null at the clone below.
	 */
	public static String getInsertOrUpdateQuery(String tableName, Iterator<VqmRow> rowItr,String[] minValCols,String[] maxValCols, String[] addValCols,String[] repValCols, String[] excludeColumns){
		Hashtable<String,String> colNameVsType = getColumnNameVsType(tableName);
		StringBuffer strBuff = new StringBuffer("INSERT INTO "+tableName+" VALUES ");
		VqmRow rowToAddOrUpdate = null;
		while(rowItr.hasNext()){
			rowToAddOrUpdate = rowItr.next();
			
			strBuff.append("(");
			List values = rowToAddOrUpdate.getValues();
			for(int j=0; j<values.size(); j++){
				if(j != 0){
					strBuff.append(", ");
				}
				Object value = values.get(j);
				if( value == null){
					strBuff.append(" NULL ");
				}
				else if(value instanceof Number){
					strBuff.append(value.toString());
				}
				else if(value instanceof Boolean){
					strBuff.append( ((Boolean)value).booleanValue() ? "1" : "0" );
				}
				else{
					strBuff.append("'");
					strBuff.append(escapeStringLiteral(value.toString()));
					strBuff.append("'");
				}
			}
			strBuff.append(")");
			if(rowItr.hasNext()){
				strBuff.append(" , "); // append comma unless it is the last row
			}
		}

		// Each column is handled once, in this order: min, max, add and replace columns get vqm_*
		// merge functions; every remaining non-excluded column is overwritten with the incoming
		// VALUES(col).
		strBuff.append(" ON DUPLICATE KEY UPDATE ");

		// Construct the ON DUPLICATE KEY UPDATE query.
		// Get all the columns from which the mappings have to be removed.
		ArrayList columns = (ArrayList)((ArrayList)rowToAddOrUpdate.getColumns()).clone();
		boolean appendComma = false;
		if(excludeColumns != null){
			columns.removeAll(Arrays.asList(excludeColumns));
		}
		if(minValCols != null){
			columns.removeAll(Arrays.asList(minValCols));
			// Handle minValCols
			appendVQMFunction(strBuff,rowToAddOrUpdate,colNameVsType,minValCols,"min");
			appendComma = true;
		}
		if(maxValCols != null){
			if(appendComma){
				strBuff.append(" , ");
			}
			columns.removeAll(Arrays.asList(maxValCols));
			// Handle maxValCols
			appendVQMFunction(strBuff,rowToAddOrUpdate,colNameVsType,maxValCols,"max");
			appendComma = true;
		}
		if(addValCols != null){
			if(appendComma){
				strBuff.append(" , ");
			}
			columns.removeAll(Arrays.asList(addValCols));
			// Handle addValCols
			appendVQMFunction(strBuff,rowToAddOrUpdate,colNameVsType,addValCols,"add");
			appendComma = true;
		}
		if(repValCols != null){
			if(appendComma){
				strBuff.append(" , ");
				// Resetting the flag after the group separator stops the first replace column from
				// getting a second separator from the loop.
				appendComma = false;
			}
			for(int i=0; i<repValCols.length; i++)
			{
				if(appendComma){
					strBuff.append(" , ");
				}
				strBuff.append(repValCols[i]);
				strBuff.append(" = vqm_replace_varchar(");
				strBuff.append(repValCols[i]);
				strBuff.append(", VALUES(");
				strBuff.append(repValCols[i]);
				strBuff.append("))");
				columns.remove(repValCols[i]);
				appendComma = true;
			}
		}
		for(int j=0; j<columns.size(); j++){
			if(appendComma){
				strBuff.append(" , ");
			}
			strBuff.append((String)columns.get(j));
			strBuff.append(" = VALUES (");
			strBuff.append(columns.get(j));
			strBuff.append(") ");
			appendComma = true;
		}
		return strBuff.toString();
	}

	public static String getInsertOrUpdateQuery(String tableName, Iterator<VqmRow> rowItr, String[] excludeColumns){
		return getInsertOrUpdateQuery(tableName,rowItr,null,null,null,null,excludeColumns);
	}

	/**
	 * Escapes backslashes and single quotes so that the value can be placed inside a quoted SQL string literal.
	 */
	private static String escapeStringLiteral(String value){
		// Backslashes are doubled and single quotes are doubled. Example: O'Brien\x becomes
		// O''Brien\\x.
		return value.replace("\\", "\\\\").replace("'", "''");
	}


	/**
	 * Emits "C = vqm_<op>_<type>( C, VALUES(C))" for each column. Example: a FLOAT column C with
	 * op "min" gives "C = vqm_min_float( C, VALUES(C))". A column with no recorded numeric type
	 * defaults to "int". Separators go only between entries; the caller adds the one between
	 * groups.
	 */
	private static void appendVQMFunction(StringBuffer strBuff,VqmRow row, Hashtable<String, String> colNameVsType, String[] columnNames, String operation){
		for(int i=0; i<columnNames.length; i++){
			row.get(columnNames[i]);
			String colType = colNameVsType.get(columnNames[i]);
			if(colType == null){
				out.log(Level.FINE,"Column Type is null for : {0}. The row is : {1}",new Object[]{columnNames[i],row});
				colType ="int";
			}
			if(i != 0){
				strBuff.append(" , "); 
			}

			strBuff.append(columnNames[i]);
			strBuff.append(" = vqm_");
			strBuff.append(operation);
			strBuff.append("_");
			strBuff.append(colType);
			strBuff.append("( ");
			strBuff.append(columnNames[i]);
			strBuff.append(", VALUES(");
			strBuff.append(columnNames[i]);
			strBuff.append("))");
		}
	}

	/**
	 * Columns 3 and 4 hold the min and max, and they must be Integers. MOS is stored in tenths, so
	 * 36 becomes 3.6f. Unknown parameter names are ignored.
	 */
	public static void updateQoSMetrics(DataObject dObj) throws DataAccessException{
		try{
			Iterator<Row> itr = dObj.getRows("QoSMetrics");
			while(itr.hasNext()){
				Row row = itr.next();
				String pName = (String)row.get("PARAMETERNAME");
				if(pName.equals("JITTER")){
					tolerableJITTERMin = ((Integer)row.get(3)).intValue();
					tolerableJITTERMax = ((Integer)row.get(4)).intValue();
				}
				else if (pName.equals("DELAY")){
					tolerableDELAYMin = ((Integer)row.get(3)).intValue();
					tolerableDELAYMax = ((Integer)row.get(4)).intValue();
				}
				else if(pName.equals("PACKETLOSS")){
					tolerablePACKETLOSSMin = ((Integer)row.get(3)).intValue();
					tolerablePACKETLOSSMax = ((Integer)row.get(4)).intValue();
				}
				else if(pName.equals("MOS")){
					tolerableMOSMin = (float)(((Integer)row.get(3)).intValue())/10;
					tolerableMOSMax = (float)(((Integer)row.get(4)).intValue())/10;
				}
				else if(pName.equals("RFACTOR")){
					tolerableRFACTORMin = ((Integer)row.get(3)).intValue();
					tolerableRFACTORMax = ((Integer)row.get(4)).intValue();
				}
			}
		}
		catch(DataAccessException dae){
			throw new DataAccessException("Exception while updating values : ",dae);
		}
	}

	/**
	 *
	 * @return the grade of the call using the tolerable values.
	 * @throws com.adventnet.persistence.DataAccessException
	 */

	public static int getCallQualityGrade(float callMOS) throws com.adventnet.persistence.DataAccessException{
		if(callMOS < 1){ // No information about call nature.
			return MOS_GRADE_NIL;
		}
		else if(callMOS > tolerableMOSMin){
			return MOS_GRADE_GOOD;
		}
		else if(callMOS >= tolerableMOSMax && callMOS <= tolerableMOSMin){
			return MOS_GRADE_TOLERABLE;
		}
		return MOS_GRADE_POOR;
	}
		
	/**
	 *
	 * @return the grade of the aggregated call using the tolerable values.
	 * @throws com.adventnet.persistence.DataAccessException
	 */

	public static int getCallQualityGrade(VqmRow initQoSSummary, VqmRow partQoSSummary) throws com.adventnet.persistence.DataAccessException{
		// We are using averaged MOS for calculating the quality of aggregated calls
		float avgMos = getAvgQualityStat(8, initQoSSummary, partQoSSummary);
		return getCallQualityGrade(avgMos);
	}

	/**
	 * Count-weighted average of one stat across both summaries, with the counts in column 9.
	 * Example: MOS 4.0 over 3 samples and 3.0 over 1 gives (12+3)/4 = 3.75. A null summary counts
	 * as zero samples, and a total of zero gives 0.
	 */
	public static float getAvgQualityStat(int statColumn, VqmRow initQoSSummary, VqmRow partQoSSummary) throws com.adventnet.persistence.DataAccessException{
		float initTotalStat, partTotalStat;
		int initQoSCount, partQoSCount, totalQoSCount;
		initTotalStat = 0;
		initQoSCount = 0;
		partTotalStat = 0;
		partQoSCount = 0;
		if (initQoSSummary != null) {
			initQoSCount = ((Integer)initQoSSummary.get(9)).intValue();
			initTotalStat = initQoSCount * ((Float)initQoSSummary.get(statColumn)).floatValue();
		}
		if (partQoSSummary != null) {		
			partQoSCount = ((Integer)partQoSSummary.get(9)).intValue();
			partTotalStat = partQoSCount * ((Float)partQoSSummary.get(statColumn)).floatValue();
		}
		totalQoSCount = initQoSCount + partQoSCount;
		if (totalQoSCount == 0) {
			return 0F;
		}			
		return (initTotalStat + partTotalStat)/totalQoSCount;
	}


	/**
	 *
	 * Rounds off the value to given decimal values
	 */
	public static float roundOffFloat(float valueToRound, int digitsToRound){
		// Example: 3.14159 with 2 digits gives 3.14. Math.round(float) returns an int, so a scaled
		// value beyond the int range is clamped.
		float pow = (float)Math.pow(10.0,digitsToRound);
		valueToRound = pow*valueToRound;
		float roundedTemp = Math.round(valueToRound);
		float toReturn = roundedTemp / pow;
		return toReturn;
	}

	/**
	 * @return Returns the tolerableMOSMin.
	 */
	public static float getTolerableMOSMin()
	{
		return tolerableMOSMin;
	}

	/**
	 * @return Returns the tolerableMOSMax.
	 */
	public static float getTolerableMOSMax()
	{
		return tolerableMOSMax;
	}
	/**
	 * @return Returns the tolerableJITTERMin.
	 */
	public static int getTolerableJITTERMin()
	{
		return tolerableJITTERMin;
	}
	/**
	 * @return Returns the tolerableJITTERMax.
	 */
	public static int getTolerableJITTERMax()
	{
		return tolerableJITTERMax;
	}
	/**
	 * @return Returns the tolerableDELAYMax.
	 */
	public static int getTolerableDELAYMax()
	{
		return tolerableDELAYMax;
	}
	/**
	 * @return Returns the tolerableDELAYMin.
	 */
	public static int getTolerableDELAYMin()
	{
		return tolerableDELAYMin;
	}

	/**
	 * @return Returns the tolerablePACKETLOSSMax.
	 */
	public static int getTolerablePACKETLOSSMax()
	{
		return tolerablePACKETLOSSMax;
	}

	/**
	 * @return Returns the tolerablePACKETLOSSMin.
	 */
	public static int getTolerablePACKETLOSSMin()
	{
		return tolerablePACKETLOSSMin;
	}


	/**
	 * @return Returns the tolerableRFACTORMax.
	 */
	public static int getTolerableRFACTORMax()
	{
		return tolerableRFACTORMax;
	}

	/**
	 * @return Returns the tolerableRFACTORMin.
	 */
	public static int getTolerableRFACTORMin()
	{
		return tolerableRFACTORMin;
	}
	
	/**
	 * A value containing "sip" or "SIP" with no '@' goes through getSIPURIWithoutPort and is not
	 * masked. With an '@', the text between the first ':' and the '@' is masked. Other case mixes
	 * such as "Sip" take the second branch, where the text before '@' is masked.
	 */
	public static String getPhoneID(String phoneID)   {
		if (phoneID.contains("sip") || phoneID.contains("SIP")) {
			int atPosn = phoneID.indexOf("@");
			if (atPosn == -1) {
				phoneID = getSIPURIWithoutPort(phoneID);
				phoneID = (phoneID.toLowerCase());
				return phoneID;
			}
			int colonPosn = phoneID.indexOf(":");
			if (colonPosn != -1 && colonPosn < atPosn) {
				phoneID = phoneID.substring(colonPosn + 1, atPosn);
			}
			phoneID = getMaskedPhoneID(phoneID);
		}
		else {
			int atPosn = phoneID.indexOf("@");
			if (atPosn != -1) {
				phoneID = phoneID.substring(0, atPosn);
			}
			phoneID = getMaskedPhoneID(phoneID);
		}
		return phoneID.toLowerCase();
	}
	
	/**
	 * Despite the name, this keeps only the last "maskingdigits" characters. Example: "5551234567"
	 * with 6 gives "234567". A missing or unparsable property, a value below MASK_DIGIT_LIMIT, or
	 * one longer than the ID leaves the ID unchanged. The property is read on every call.
	 */
	public static String getMaskedPhoneID(String phoneID) {
		int digitsToMask = -1;

		try {
			digitsToMask = (Integer.parseInt(System.getProperty("maskingdigits")));
		}
		catch (Exception e) {
			digitsToMask = -1;
		}
		if ( digitsToMask >= MASK_DIGIT_LIMIT) {
			if (digitsToMask > phoneID.length()) {
				return phoneID;
			}
			int beginIndex = phoneID.length() - digitsToMask;
			phoneID = phoneID.substring(beginIndex, phoneID.length());
		}
		return phoneID;
	}
	
	/**
	 * Gets the value stored for the given key in the ServerProps table.
	 */
	public static String getServerPropsValue(String key){
		String toReturn = null;
		try{
			com.adventnet.ds.query.Column col = new com.adventnet.ds.query.Column("ServerProps","SERVERPROPKEY");
			// 0 - equality comparison
			com.adventnet.ds.query.Criteria cri = new com.adventnet.ds.query.Criteria(col,key,0);
			// Reads through the cached read-only persistence. Any exception is logged and null is
			// returned.
			Row serverPropsRow = CACHEDPERSISTENCE.get("ServerProps",cri).getRow("ServerProps");
			toReturn = (String)serverPropsRow.get("SERVERPROPVALUE");
		}
		catch(Exception exp){
			out.log(Level.SEVERE,"Unable to get key value from ServerProps table.",exp);
		}
		return toReturn;
	}
	
	/**
	 * Updates the Key-Value specified in Persistence Table.
	 */
	public static void setServerPropsValue(String key,String value) throws Exception
	{
		Column serverPropsCol = new Column("ServerProps","SERVERPROPKEY");
		// 0 - equality comparison
		Criteria serverPropsCri = new Criteria(serverPropsCol,key,0);
		// Reads through the write persistence, and expects a row for the key to exist already.
		DataObject serverPropsDO = PERSISTENCE.get("ServerProps",serverPropsCri);
		Row serverPropsRow = serverPropsDO.getFirstRow("ServerProps");
		serverPropsRow.set("SERVERPROPVALUE",value);
		serverPropsDO.updateRow(serverPropsRow);
		out.log (Level.INFO,"SERVERPROPS entry Keyname: {0}- Value: {1}",new Object[]{key, value});
		updateDOInPersistence(serverPropsDO);
	}
	
	/**
	 * Drops the calls exceeding the licensed limit.
	 */
	public static int dropCallsFromLicensing(){
		return CallHandler.dropCallsFromLicensing();
	}
	
	/**
	 * Recursive. A plain file is deleted directly, and a path that does not exist returns true.
	 */
	public static boolean deleteDir(String dirName)
	{
		boolean isSuccess = true;
		File dir = new File(dirName);
		if(dir.exists())
		{
			if(!dir.isDirectory())
			{
				return dir.delete();
			}
			File[] rmFileArr = dir.listFiles();
			for(File fileToDel : rmFileArr)
			{
				if(fileToDel.isDirectory())
				{
					isSuccess =  deleteDir(fileToDel.toString()) && isSuccess;
				}
				else if(!fileToDel.delete())
				{
					isSuccess = false;
					out.log(Level.SEVERE,"Deleting file {0} failed!!!.",fileToDel);
				}
			}
			if(!dir.delete())
			{
				isSuccess = false;
			}
		}
		return isSuccess;
	}
	
	/**
	 * Builds a single-row MySQL-style upsert. Unlike the multi-row form, a null value here is not
	 * written as NULL; value.toString() would throw, so every value in the row must be non-null.
	 */
	public static String getInsertOrUpdateQuery(VqmRow rowToAddOrUpdate, int[] excludeColumns){
		String tableName = rowToAddOrUpdate.getTableName();
		StringBuffer strBuff = new StringBuffer("INSERT INTO "+tableName+" VALUES ");

		strBuff.append("(");
		List values = rowToAddOrUpdate.getValues();
		for(int j=0; j<values.size(); j++){
			if(j != 0){
				strBuff.append(", ");
			}
			Object value = values.get(j);
			if(value instanceof Number){
				strBuff.append(value.toString());
			}
			else if(value instanceof Boolean){
				strBuff.append( ((Boolean)value).booleanValue() ? "1" : "0" );
			}
			else{
				strBuff.append("'");
				strBuff.append(escapeStringLiteral(value.toString()));
				strBuff.append("'");
			}
		}
		strBuff.append(")");

    strBuff.append(" ON DUPLICATE KEY UPDATE ");
		// Construct the ON DUPLICATE KEY UPDATE query.
		// Get all the columns from which the mappings have to be removed. Column names start with index 1 (-1 to covert to ArrayList index).
		ArrayList<String> columns = (ArrayList<String>)((ArrayList<String>)rowToAddOrUpdate.getColumns()).clone();
		if(excludeColumns != null){
      for(int j=0; j<excludeColumns.length; j++)
      {
        // excludeColumns holds 1-based positions in the row's own column list, so each is looked
        // up there and removed by name. Example: columns [A,B,C,D] with {2,3} leave [A,D].
        columns.remove(rowToAddOrUpdate.getColumns().get(excludeColumns[j]-1));
      }
		}
		for(int j=1; j<=columns.size(); j++){
			if(j != 1){
				strBuff.append(" , ");
      }
			strBuff.append(columns.get(j-1));
			strBuff.append(" = VALUES (");
			strBuff.append(columns.get(j-1));
			strBuff.append(") ");
		}
		
    return strBuff.toString();
	}
  
  /**
   * Converts the row obtained from persistence in to VqmRow
   * @param row
   * @return
   */
  public static VqmRow getVqmRowFromRow(Row row)
  {
    VqmRow vqmRow = new VqmRow(row.getTableName());
    vqmRow.setAll(row.getValues());
    return vqmRow;
  }
  
  /**
   * Load the table data to the cache.
   * @param tableName
   * @param cache
   */
  public static void loadTable(String tableName, VoIPIndexDO cache) throws DataAccessException
  {
    Table tableToQuery = new Table(tableName);
    SelectQuery selQuery = new SelectQueryImpl(tableToQuery);
    Column selColumn = new Column(tableName, "*");
    selQuery.addSelectColumn(selColumn);
    try{
      Iterator<Row> itr = PERSISTENCE.get(selQuery).getRows(tableName);
      while(itr.hasNext())
      {
        Row row = itr.next();
        VqmRow vqmRow = getVqmRowFromRow(row);
        cache.addRow(vqmRow);
      }
    }
    catch(DataAccessException dae)
    {
      throw new DataAccessException("Exception while loading table : "+tableName, dae);
    }
  }
  
  /**
   * Updates the information cached in tableName into VQDataStore for the given DB Cache.
   * @param tableNames
   * @param cache
   * @param vqDataStore
   */
  public static void updateCacheInfoToDBStore(String[] tableNames, VoIPIndexDO cache, VQDataStore vqDataStore)
  {
    Iterator rowsItr = null;
    for(int i=0; i<tableNames.length; i++)
    {
      rowsItr = cache.getRows(tableNames[i]);
      // Tables with no cached rows are skipped.
      if(rowsItr != null && rowsItr.hasNext())
      {
        vqDataStore.updateQueryFromItr(rowsItr);
      }
    }
  }

  /**
   * Returns "UNKNOWN" for null, blank, or a lone quote. Otherwise the untrimmed input is returned,
   * so "  a " stays "  a ".
   */
  public static String getTrimmedURL(String url)
  {
    if (url == null)
    {
      return "UNKNOWN";
    }
    String tempUrl = VoIPCommonUtil.trimString(url);
    if(tempUrl == null || tempUrl.equals("\""))
    {
      url = "UNKNOWN";
    }
    return url;
  }
  
}
