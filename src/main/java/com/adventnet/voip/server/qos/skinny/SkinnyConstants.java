package com.adventnet.voip.server.qos.skinny;

/**
 * Constants only; a class implementing this interface can use the names unqualified.
 */
public interface SkinnyConstants
{
	
	public final static int SKINNY_PROTOCOL_INDEX = 11;

	/**
	 * Message IDs in decimal that match the hex constants below. 3, 6 and 7 are keypad button, off
	 * hook and on hook. 34, 35 and 38 are 0x22 open receive channel ack, 0x23 connection
	 * statistics response and 0x26 soft key event. A new ID goes here in decimal, e.g. 0x24 is 36.
	 */
	public final static Integer[] PHONE_TO_CALLMANAGER = {3,6,7,34,35,38};
	/**
	 * Same decimal form, e.g. 130 = 0x82 start tone, 138 = 0x8a start media transmission, 261 =
	 * 0x105 open receive channel, 263 = 0x107 connection statistics request, 285 = 0x11D dialled
	 * number, 330 = 0x14A new call info. Only IDs listed in one of these two arrays carry a
	 * direction here; most constants below appear in neither.
	 */
	public final static Integer[] CALLMANAGER_TO_PHONE = {130,131,133,134,136,138,139,143,261,262,263,273,285,330};

	public final static int SKINNY  = 1000;

				//--------------------------------------
				public final static int KEEP_ALIVE 	                     = 0x0000;    //Send after registering to CallManager
				public final static int KEEP_ALIVE_ACK 		     			 = 0x0100;    //sent in response to KEEP_ALIVE
				public final static int STATION_REGISTER                     = 0x0001;    //Send after sending HelloAck from CM
				public final static int STATION_IP_PORT                      = 0x0002;    //After establishing connection with CM
				public final static int STATION_FORWARD_STAT_REQ             = 0x0009;    //request forward status
				public final static int STATION_SPEED_DIAL_STAT_REQ          = 0x000A;    //request  speed dial status
				public final static int STATION_LINE_STAT_REQ                = 0x000B;    //Line status request
				public final static int STATION_CONFIG_STAT_REQ              = 0x000C;    // configuration status request
				public final static int STATION_TIME_DATE_REQ                = 0x000D;    //Time Date request
				public final static int STATION_BUTTON_TEMPLATE_REQ          = 0x000E;    //Template request
				public final static int STATION_VERSION_REQ                  = 0x000F;    //Version request
				public final static int STATION_CAPABILITIES_RES             = 0x0010;    //Capability response
				public final static int STATION_MEDIA_PORT_LIST              = 0x0011;    //Send after CallManager requests for capabilities response
				public final static int STATION_SERVER_REQ                   = 0x0012;    //Server request
				public final static int STATION_ALARM                        = 0x0020;    //Send when an alarm occurs
				public final static int STATION_SPEED_DIAL_STATE             = 0x0091;    //Send when a speed dial state request is received
				public final static int STATION_RESET                        = 0x009F;    //Send after CallManager sends registration reject
				public final static int STATION_CALL_STATE                   = 0x0111; //Call state
				public final static int STATION_DIALLED_NUMBER               = 0x011D; //Dialled number
				public final static int STATION_CONN_STAT_REQ                = 0x0107; //Connection statistics request
				/**
				 * 0x23 is the same value as 0x0023; the width of a hex literal carries no meaning.
				 */
				public final static int STATION_CONN_STAT_RES                = 0x23;   //Connection statistics response
				public final static int STATION_SOFT_KEY_EVENT               = 0x26;   //Telephone sends soft key command

				public final static int STATION_KEY_PAD_BUTTON               = 0x03;   //keypad button
				public final static int STATION_ENBLOC_CALL                  = 0x04;   //no stimulus
				public final static int STATION_STIMULUS                     = 0x05;   //variety of stimuli indicator for various functions
				public final static int STATION_OFF_HOOK                     = 0x06;   //Send when telephone goes off hook
				public final static int STATION_ON_HOOK                      = 0x07;   //Send when telephone goes on hook
				public final static int STATION_HOOK_FLASH                   = 0x08;   //send when the hook is flashed

				public final static int STATION_OFF_HOOK_WITH_CALLING_PARTY_NUM = 0x24;   //no stimulus:Off Hook w/callpartyno: indicates the offhook with the calling party num


					//--------------------------------------
					public final static int STATION_START_TONE	    =       0x0082;      //used to start specific tones on phone
					public final static int STATION_STOP_TONE	    =       0x0083;      //used to stop phone tones
					public final static int STATION_SET_RINGER	    =       0x0085;      //used to set the ringer pattern
					public final static int STATION_SET_LAMP	    =       0x0086;      //change of state of lamps / LED's
					public final static int STATION_SET_HKF_DETECT	    =       0x0087;      //Register detection of on / off hook
					public final static int STATION_SET_SPEAKER_MODE    =       0x0088;      //Speaker on / off
					public final static int STATION_SET_MICRO_MODE	    =       0x0089;      //Micro on / off
					public final static int STATION_CALL_INFO     =     	      0x008f;  //Call state information
					public final static int STATION_NEW_CALL_INFO =       0x014A;  //New Call State information
					public final static int STATION_DISPLAY_TEXT                    =       0x0099;      //sets the callers name or destination displayed on phone
					public final static int STATION_CLEAR_DISPLAY                   =       0x009a;      //clear phone display
					public final static int STATION_ENUNCIATER_COMMAND              =       0x009c;      //used to send tones of different frequencies/durations
					public final static int STATION_CLEAR_PROMPT_STATUS             =       0x0113;      //Clear any prompts

					public final static int STATION_MULTICAST_MEDIA_RECEPTION_ACK   =       0x0021;
					/**
					 * Answers STATION_OPEN_RECEIVE_CHANNEL (0x0105); the request and the ack
					 * appear in the two direction arrays as 261 and 34.
					 */
					public final static int STATION_OPEN_RECEIVE_CHANNEL_ACK        =       0x0022;      //Open receive channel acknowledgement
					public final static int STATION_START_MEDIA_TRANS               =       0x008a;      //Start media transmission
					public final static int STATION_STOP_MEDIA_TRANS                =       0x008b;      //Stop media transmission
					public final static int STATION_START_SESSION_TRANS             =       0x0095;      //Start session transmission: Called by Callmanager to the devices instructing them to set the rcv address for audio and video session
					public final static int STATION_STOP_SESSION_TRANS              =       0x0096;      //Stop session transmission: Called by Callmanager to the devices instructing them to delete the rcv address for audio and video session
					public final static int STATION_MULTICAST_MEDIA_RECEPTION       =       0x0101;      //to turn an device multicast reviever on
					public final static int STATION_STOP_MULTICAST_MEDIA_RECEPTION  =       0x0103;      //Stop multicast media reception: from Callmanager to the devices to request multicast media termination
					public final static int STATION_START_MULTICAST_TRANSMISSION    =       0x0102;      //Start multicast media transmission:from Callmanager to the devices to request multicast media transmission
					public final static int STATION_STOP_MULTICAST_TRANSMISSION     =       0x0104;      //Stop multicast media transmission: to stop the multicast media transmission
					public final static int STATION_OPEN_RECEIVE_CHANNEL            =       0x0105;      //Open receiving channels: from Callmanager to the devices to open receive channel
					public final static int STATION_CLOSE_RECEIVE_CHANNEL           =       0x0106;      //Close receiving channnels: from Callmanager to the devices to stop receiving channels


   //---------------------------------------------------------------------
	//Wrapper fields
	public final static String CALL_IDENTIFIER   = "Call Identifier" ;  //No I18N
	/**
	 * These strings serve both as keys in a SkinnyMessage field map and as the labels its toString
	 * prints. Changing a value therefore changes lookups and displayed text together.
	 */
	public final static String LINE_INSTANCE       = "Line Instance";
	public final static String LAMP_MODE        = "Lamp Mode" ;
	public final static String SPEAKER_MODE     = "Speaker Mode" ;
	public final static String RING_TYPE        = "Ring Type" ;
	public final static String KEYPAD_BUTTON    = "Keypad Button" ;
	public final static String DIALLED_NO       = "Dialled Number" ;
	public final static String SOFT_KEY_EVENT   = "Softkey event" ;
	public final static String START_TONE       = "Tone" ;

	public final static String PASS_THROUGH_PARTY_ID     = "Pass through party"; //No I18N
	public final static String MS_PACKET        = "MS Packet";
	public final static String PAYLOAD_CAPABILITY       = "Payload Capability";
	public final static String ECHO_CANCEL_TYPE = "Echo cancel type";
	public final static String G_723_BIT_RATE   =   "G723 Bit Rate";
	public final static String OPEN_RCV_CHN_STATUS      = "Open Receive Channel Status";
	/**
	 * SkinnyMessage.toString matches this key and REMOTE_IP_ADDRESS by value and parses their
	 * values as decimal long IP numbers. Any value stored under either key must parse that way.
	 */
	public final static String IP_ADDRESS       = "IP Address";
	public final static String PORT_NUMBER      = "Media Port";
	public final static String REMOTE_IP_ADDRESS         = "Remote IP Address";
	public final static String REMOTE_PORT_NUMBER		= "Remote Media Port";
	public final static String PRECEDENCE               = "Precedence";
	public final static String SILENCE_SUPPRESSION    =  "Silence suppression";
	public final static String MAX_FRAMES_PER_PCK       = "Max frames per packet";

	public final static String DIRECTORY_NUMBER = "Directory Number";

	public final static String STATS_PROCESSING_TYPE   ="Stats processing type" ;
	public final static String PACKETS_SENT         =       "Packets Sent";
	public final static String OCTETS_SENT          =       "Octets Sent";
	public final static String PACKETS_RECEIVED     =       "Packets Received";
	public final static String OCTETS_RECEIVED      =       "Octets Received";
	public final static String PACKETS_LOST         =       "Packets Lost";
	public final static String JITTER               =       "Jitter";
	public final static String LATENCY              =       "Latency";
	public final static String CALLER_NAME          =       "Caller Name";
	public final static String CALLER_NO            =       "Caller Number";
	public final static String CALLEE_NAME          =       "Callee Name";
	public final static String CALLEE_NO            =       "Callee Number";
	public final static String ORG_CALLEE_NAME      =       "Original Callee Name";
	public final static String ORG_CALLEE_NO        =       "Original Callee Number";
	public final static String CALL_TYPE            =       "Call Type";
	public final static String CALL_STATE           =       "Call State";
	public final static String CONFERENCE_ID        =       "Conference ID";
}
