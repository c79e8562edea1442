/*
 * Shared constants for the SIP and SDP parsing code: message kind and method codes, response
 * status codes, header names, SDP line letters and the static payload limit. It also maps full
 * header names to their single-letter compact forms, so header lookups can fall back to the short
 * name a message may use instead of the full one.
 */
package com.adventnet.voip.server.qos.sip;

import java.util.HashMap;

public class SIPConstants
{
	/**
	 * Top-level message kind codes; REGISTER has its own request and response codes here, separate
	 * from the method code 2001 below.
	 */
	public static final int SIP_REQUEST = 2000;
	public static final int SIP_RESPONSE = 3000;
	public static final int SIP_REGISTER_REQUEST = 2200;
	public static final int SIP_REGISTER_RESPONSE = 3300;

	/**
	 * Method names in the upper-case form SIP request lines use.
	 */
	public static final String SIP_REGISTER_STR = "REGISTER";
	public static final String SIP_INVITE_STR = "INVITE";
	public static final String SIP_ACK_STR = "ACK";
	public static final String SIP_CANCEL_STR = "CANCEL";
	public static final String SIP_BYE_STR = "BYE";
	public static final String SIP_OPTIONS_STR = "OPTIONS";
	public static final String SIP_UNKNOWN_STR = "UNKNOWN";	

	/**
	 * Numeric method codes, one per name above in the same order, with 2007 paired with UNKNOWN.
	 */
	public static final int SIP_REQ_REGISTER = 2001;
	public static final int SIP_REQ_INVITE = 2002;
	public static final int SIP_REQ_ACK = 2003;
	public static final int SIP_REQ_CANCEL = 2004;
	public static final int SIP_REQ_BYE = 2005;
	public static final int SIP_REQ_OPTIONS = 2006;
	public static final int SIP_REQ_UNKNOWN = 2007;

	/**
	 * Standard SIP response status codes: 1xx provisional, 2xx success, 3xx redirection, 4xx
	 * client errors and 6xx global failures.
	 */
	public static final int SIP_RES_TRYING = 100;
	public static final int SIP_RES_RINGING = 180;
	public static final int SIP_RES_CALL_FORWARD = 181;
	public static final int SIP_RES_QUEUED = 182;
	public static final int SIP_RES_SESSION_PROGRESS = 183;
	public static final int SIP_RES_OK = 200;
	public static final int SIP_RES_MULTIPLE_CHOICES = 300;
	public static final int SIP_RES_MOVED_TEMP = 302;
	public static final int SIP_RES_MOVED_PERM = 301;
	public static final int SIP_RES_USE_PROXY = 305;
	public static final int SIP_RES_ALT_SERVICE = 380;
	public static final int SIP_RES_BAD_REQUEST = 400;
	public static final int SIP_RES_UNAUTHORIZED = 401;
	public static final int SIP_RES_PAYMENT_REQUIRED = 402;
	public static final int SIP_RES_FORBIDDEN = 403;
	public static final int SIP_RES_NOT_FOUND = 404;
	public static final int SIP_RES_METHOD_NOT_ALLOWED = 405;
	public static final int SIP_RES_NOT_ACCEPTABLE = 406;
	public static final int SIP_RES_PROXY_AUTH_REQ = 407;
	public static final int SIP_RES_REQUEST_TIMEOUT = 408;
	public static final int SIP_RES_GONE = 410;
	public static final int SIP_RES_REQ_ENTITY_TOO_LARGE = 413;
	public static final int SIP_RES_TEMP_UNAVAILABLE = 480;
	public static final int SIP_RES_CALL_DOES_NOT_EXIST = 481;
	public static final int SIP_RES_LOOP_DETECTED = 482;
	public static final int SIP_RES_BUSY_HERE = 486;
	public static final int SIP_RES_REQUEST_TERMINATED = 487;
	public static final int SIP_RES_BUSY_EVERYWHERE = 600;
	public static final int SIP_RES_DECLINE = 603;
	public static final int SIP_RES_NOT_ACCEPTABLE_ANYWHRE = 606;

	/**
	 * Header names in their usual mixed case; SIPHeader upper-cases names before storing and
	 * comparing, so the case here does not affect lookup.
	 */
	public static final String SIP_HDR_ACCEPT = "Accept";
	public static final String SIP_HDR_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String SIP_HDR_ACCEPT_LANGUAGE = "Accept-Language";
	public static final String SIP_HDR_ALERT_INFO = "Alert-Info";
	public static final String SIP_HDR_ALLOW = "Allow";
	public static final String SIP_HDR_AUTHENTICATION_INFO = "Authentication-Info";
	public static final String SIP_HDR_AUTHORIZATION = "Authorization";
	public static final String SIP_HDR_CALLID = "Call-ID";
	public static final String SIP_HDR_CALL_INFO = "Call-Info";
	public static final String SIP_HDR_CONTACT = "Contact";
	public static final String SIP_HDR_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String SIP_HDR_CONTENT_ENCODING = "Content-Encoding";
	public static final String SIP_HDR_CONTENT_LANGUAGE = "Content-Language";
	public static final String SIP_HDR_CONTENT_LENGTH = "Content-Length";
	public static final String SIP_HDR_CONTENT_TYPE = "Content-Type";
	public static final String SIP_HDR_CSEQ = "CSeq";
	public static final String SIP_HDR_DATE = "Date";
	public static final String SIP_HDR_ERROR_INFO = "Error-Info";
	public static final String SIP_HDR_EXPIRES = "Expires";
	public static final String SIP_HDR_FROM = "From";
	public static final String SIP_HDR_IN_REPLY_TO = "In-Reply-To";
	public static final String SIP_HDR_MAX_FORWARDS = "Max-Forwards";
	public static final String SIP_HDR_MIN_EXPIRES = "Min-Expires";
	public static final String SIP_HDR_MIME_VERSION = "Mime-Version";
	public static final String SIP_HDR_ORGANIZATION = "Organization";
	public static final String SIP_HDR_PRIORITY = "Priority";
	public static final String SIP_HDR_PROXY_AUTHENTICATE = "Proxy-Authenticate";
	public static final String SIP_HDR_PROXY_AUTHORIZATION = "Proxy-Authorization";
	public static final String SIP_HDR_PROXY_REQUIRE = "Proxy-Require";
	public static final String SIP_HDR_RECORD_ROUTE = "Record-Route";
	public static final String SIP_HDR_REPLY_TO = "Reply-To";
	public static final String SIP_HDR_REQUIRE = "Require";
	public static final String SIP_HDR_RETRY_AFTER = "Retry-After";
	public static final String SIP_HDR_ROUTE = "Route";
	public static final String SIP_HDR_SERVER = "Server";
	public static final String SIP_HDR_SUBJECT = "Subject";
	public static final String SIP_HDR_SUPPORTED = "Supported";
	public static final String SIP_HDR_TIMESTAMP = "Timestamp";
	public static final String SIP_HDR_TO = "To";
	public static final String SIP_HDR_UNSUPPORTED = "Unsupported";
	public static final String SIP_HDR_USER_AGENT = "User-Agent";
	public static final String SIP_HDR_VIA = "Via";
	public static final String SIP_HDR_WARNING = "Warning";
	public static final String SIP_HDR_WWW_AUTHENTICATE = "WWW-Authenticate";
	public static final String SIP_HDR_ALLOW_EVENTS = "Allow-Events";

	/**
	 * Keys are upper-cased full names so lookups ignore the caller's case; values are the compact
	 * letters in lower case.
	 */
	private static HashMap<String, String> compactHdrFormat = new HashMap<String, String>();

	static {
		// Only these ten headers have a compact form here; any other name maps to null.
		compactHdrFormat.put(SIP_HDR_CONTENT_TYPE.toUpperCase(),"c");
		compactHdrFormat.put(SIP_HDR_CONTENT_ENCODING.toUpperCase(),"e");
		compactHdrFormat.put(SIP_HDR_FROM.toUpperCase(),"f");
		compactHdrFormat.put(SIP_HDR_CALLID.toUpperCase(),"i");
		compactHdrFormat.put(SIP_HDR_SUPPORTED.toUpperCase(),"k");
		compactHdrFormat.put(SIP_HDR_CONTENT_LENGTH.toUpperCase(),"l");
		compactHdrFormat.put(SIP_HDR_CONTACT.toUpperCase(),"m");
		compactHdrFormat.put(SIP_HDR_SUBJECT.toUpperCase(),"s");
		compactHdrFormat.put(SIP_HDR_TO.toUpperCase(),"t");
		compactHdrFormat.put(SIP_HDR_VIA.toUpperCase(),"v");
	}

	/**
	 * A null argument throws on toUpperCase; names without a compact form return null.
	 */
	public static String getCompactHdrNotation(String headerField)
	{
		String compactHdr = compactHdrFormat.get(headerField.toUpperCase());
		// Upper-casing the value lets SIPHeader.getValue match a compact name stored as "V" when
		// asked for "Via".
		if (compactHdr != null)
			return compactHdr.toUpperCase();
		return null;
	}

	/**
	 * SDP line type letters: the character before '=' on each line of a session description, kept
	 * lower case.
	 */
	public static final String SDP_PROTO_VERSION = "v";
	public static final String SDP_ORIGIN_INFO = "o";
	public static final String SDP_SESSION_NAME = "s";
	public static final String SDP_SESSION_INFO = "i";
	public static final String SDP_URI = "u";
	public static final String SDP_EMAIL = "e";
	public static final String SDP_PHONE = "p";
	public static final String SDP_CONNECTION_INFO = "c";
	public static final String SDP_BANDWIDTH_INFO = "b";
	public static final String SDP_SESSION_ACTIVE_TIME = "t";
	public static final String SDP_REPEAT_TIME = "r";
	public static final String SDP_TIME_ZONE_ADJUST = "z";
	public static final String SDP_ENCRYPT_KEY = "k";
	public static final String SDP_ATTRIB = "a";
	/**
	 * The media line letter; MediaDescription stores it as the start of a media section and
	 * refuses it through addDescription.
	 */
	public static final String SDP_MEDIA_NAME_AND_TRANS = "m";

	//Payload type of 0 to 19 are fixed payloadtypes
	public static final int MAX_STATIC_PAYLOADTYPE = 19;
}
