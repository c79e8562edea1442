/*
 * Backs the sniffer setup wizard. updateViewModel picks the wizard page and loads the stored
 * sniffer settings into view state. processEvent saves the settings as a SnifferConf row: it adds
 * a row when no sniffer is configured and updates the existing one otherwise. Both read wizard
 * values from the session map "snifferHash", and getParameterValue falls back to request
 * parameters. After a save, updateOperationMode sets the server's OPERATIONAL_MODE property to
 * SNIFFER and deletes imported CDR logs, so saving needs a filled session map of at least 22
 * entries.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.components.form.web.AjaxFormController;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.cdr.log.ImportLogManager;
import com.adventnet.voip.server.qos.QoSMonitor;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

public class SnifferWizard extends AjaxFormController {
	private static Logger out = Logger.getLogger(SnifferWizard.class.getName());
	/**
	 * Works out the page number from "showpage" and the admin and configuration flags, then fills
	 * state parameters for that page. The chosen page is written back as the "showpage" state only
	 * at the end, so each later override wins. Example: fromadmin=true with both sniffer and CDR
	 * configured sets 5, then 3.
	 */
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		HttpSession session = request.getSession();
		HashMap snifferHash = (HashMap)session.getAttribute("snifferHash");
		String showPage = getParameterValue(viewCtx, request, snifferHash, "showpage");
		
		// Any value counts as updated, even "false", because only null is tested.
		String issnifferupdated = getParameterValue(viewCtx, request, snifferHash, "isSnifferUpdated");
		boolean isSnifferUpdated = (issnifferupdated!=null);
		boolean isSnifferConfigured = QoSMonitor.isSnifferConfigured(); // No I18N
		String isfromadmin = VoIPUtil.getParameter(viewCtx, request, "fromadmin");
		// A missing or non-boolean "fromadmin" counts as false.
		boolean isFromAdmin = (isfromadmin!=null) ? Boolean.parseBoolean(isfromadmin) : false;
		if(isFromAdmin && isSnifferConfigured){
			//When weet from admin setting for sniffer client.if sniffer is configured then want to show the sniffer display page
			showPage = "5"; // No I18N
		}
		if(isFromAdmin && !isSnifferConfigured){
			//When weet from admin setting for sniffer client.if sniffer is not configured then want to show the sniffer intial configuration page
			showPage = "3"; // No I18N
		}
		//If cdr is already configure, should asked for configuring Sniffer accoridngly.
		boolean isCDRConfigured = VoIPUtil.isCDRConfigured();
		if(isFromAdmin && isCDRConfigured){
			showPage = "3";
			// Only the session attribute is cleared; the local snifferHash still holds the old
			// map, so the testnow and STOPPROCESSING lookups below in this request still read from
			// it.
			session.setAttribute("snifferHash",null); // No I18N
		}
		// This flag can be true while the page was forced to 3 by the CDR check; setSnifferConf
		// then runs twice, and the second call also adds interface details.
		boolean getFromSnifferDisplayHash = (isFromAdmin && isSnifferConfigured);
		// A non-numeric showpage makes Integer.parseInt throw NumberFormatException out of this
		// method.
		if(showPage != null && Integer.parseInt(showPage) == 3) {
			// Defaults are loaded with isAdd=true, which also sets the isSnifferUpdated state.
			// Once that value comes back as a parameter, this branch is skipped and the defaults
			// are not loaded again.
			if(!isSnifferUpdated && !isSnifferConfigured) {
				setSnifferConf(viewCtx,true, false); 
			} 
			if(isSnifferConfigured) { 
				setSnifferConf(viewCtx,false, false); 
			}
		}   
		// Page 4 needs only the interface name and IP address, and only when a sniffer exists.
		if(showPage != null && Integer.parseInt(showPage) == 4 && isSnifferConfigured) {
			ifaceStateRow(viewCtx);
		}
		if(getFromSnifferDisplayHash){
			setSnifferConf(viewCtx,false,true);
		}

		// Sniffer Protocol
		String testProtocolInfo = getParameterValue(viewCtx, request, snifferHash, "testnow");
		// Only the exact string "true" triggers detection, and the whole session map is handed to
		// QoSMonitor as its input.
		if(testProtocolInfo != null && testProtocolInfo.equals("true")){
			HashMap[] protocolInfo = QoSMonitor.getInterfaceProtocolInfo(snifferHash);
			request.setAttribute("protocolDetails", protocolInfo);
		}
		String stopProtocolProcess = getParameterValue(viewCtx, request, snifferHash, "STOPPROCESSING");
		// A missing or non-boolean STOPPROCESSING value means detection is left running.
		boolean stopProcess = (stopProtocolProcess!=null) ? Boolean.parseBoolean(stopProtocolProcess) : false;
		if(stopProcess){
			QoSMonitor.stopProtocolDetection();
		}
		viewCtx.setStateParameter("showpage", showPage);
	}

	/**
	 * Chooses add or update by whether a sniffer is already configured, not by eventType. Every
	 * path returns a response with a success flag and a localized message. In demo mode it returns
	 * before reading the session or touching persistence.
	 */
	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception {
		VQResourceBundle bnd = new VQResourceBundle(request);
		if(VoIPUtil.isDemo()){
			return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
		}
		HttpSession session = request.getSession();
		HashMap snifferHash = (HashMap)session.getAttribute("snifferHash"); // No I18N
		String statusMsg = null;
		out.log(Level.FINE, "Sniffer Wizard is Sniffer Configured: -- > {0}", new Object[]{ QoSMonitor.isSnifferConfigured() });
		if(!QoSMonitor.isSnifferConfigured()){ //add it
			try{
				DataObject dobj = LookUpUtil.getPersistence().constructDataObject();
				Row snifferRow = new Row("SnifferConf"); // No I18N
				out.log(Level.FINE, "calling Fill Sniffer Row: {0}", new Object[]{ snifferRow });
				// fillSnifferRow returns "stimeout" when the session map is missing or too small.
				// That result is turned into an exception so the catch below reports it with the
				// "unable" prefix.
				String umsg = fillSnifferRow(snifferHash, snifferRow);
				if(umsg.equals("stimeout")) {
					throw new RuntimeException(bnd.getString("voip.webclient.admin.SnifferWizard.session.msg1") + " <br><br>" + bnd.getString("voip.webclient.admin.SnifferWizard.session.msg2"));
				}
				out.log(Level.FINE, "After filling Sniffer Row: {0}", new Object[]{ snifferRow });
				// QoSMonitor gets the filled row before it is persisted, so it sees the new values
				// even if the database add then fails.
				QoSMonitor.updateSnifferProps(snifferRow);
				VoIPCommonUtil.VQMLOG.log(Level.INFO, " Sniffer is going to be added with " + snifferRow);
				dobj.addRow(snifferRow);
				VoIPCommonUtil.VQMLOG.log(Level.INFO, " Sniffer is added Successfully");
				// The mode switch runs only after the persistence add returns; any exception
				// before it skips the switch and goes to the catch.
				LookUpUtil.getPersistence().add(dobj);
				updateOperationMode();
				statusMsg = bnd.getString("voip.webclient.admin.SnifferWizard.add.success");
				return WebViewAPI.sendResponse(request, response, true, statusMsg, null);
			}catch(Exception e){
				e.printStackTrace();
				statusMsg = bnd.getString("voip.webclient.admin.SnifferWizard.add.unable");
				VoIPCommonUtil.VQMLOG.log(Level.INFO, " Sniffer addtion is failed due to " + e.getMessage());
				return WebViewAPI.sendResponse(request, response, false, statusMsg+e.getMessage(), null);
			}
		} else {  //update // No I18N
			try{
				Row snifferRow = new Row("SnifferConf"); // No I18N
				// Column 1 is set from SNIFFERID to look up the stored row. The fetched row then
				// replaces this lookup row, so every other column starts from the stored values.
				snifferRow.set(1, request.getParameter("SNIFFERID"));
				DataObject snifferDO = LookUpUtil.getPersistence().get("SnifferConf",snifferRow); // No I18N
				snifferRow = snifferDO.getRow("SnifferConf"); // No I18N
				// A missing parameter, as from an unchecked box, forces the column false before
				// fillSnifferRow runs. fillSnifferRow then overwrites these columns from the
				// session map, except column 12 when SIP info is off, so that column is the one
				// where this default stays.
				if(request.getParameter("ISENABLED") == null) {//NO I18N
					snifferRow.set(10, new Boolean(false)); //NO I18N
				}
				if(request.getParameter("RTPQOS") == null) {//NO I18N
					snifferRow.set(4, new Boolean(false)); //NO I18N
				}
				if(request.getParameter("ISNATUSED") == null) {//NO I18N
					snifferRow.set(11, Boolean.valueOf(false)); //NO I18N
				}
				if(request.getParameter("ISREGPROCESSED") == null) {//NO I18N
					snifferRow.set(12, Boolean.valueOf(false)); //NO I18N
				}
				if(request.getParameter("ISRAWPACKETPROCESSED") == null) {//NO I18N
					snifferRow.set("ISRAWPACKETPROCESSED", Boolean.valueOf(false)); //NO I18N
				}
				if(request.getParameter("RTCPQOS") == null) {//NO I18N
					snifferRow.set(15, new Boolean(false)); //NO I18N
				}
				if(request.getParameter("ISPROMISCUOUS") == null) {//NO I18N
					snifferRow.set(3, new Boolean(false)); //NO I18N
				}
				// The update path needs the same complete session map as the add path; otherwise
				// the session-timeout exception is raised below.
				String umsg = fillSnifferRow(snifferHash, snifferRow);
				if(umsg.equals("stimeout")) {
					throw new RuntimeException(bnd.getString("voip.webclient.admin.SnifferWizard.session.msg1") + " <br><br>" + bnd.getString("voip.webclient.admin.SnifferWizard.session.msg2"));
				}
				QoSMonitor.updateSnifferProps(snifferRow);
				VoIPCommonUtil.VQMLOG.log(Level.INFO, " Sniffer is going to be updated with " + snifferRow);
				snifferDO.updateRow(snifferRow);
				VoIPCommonUtil.VQMLOG.log(Level.INFO, " Sniffer is updated Successfully");
				// The updated row is written back through the DataObject fetched above, and the
				// operation mode is switched only after that call returns.
				LookUpUtil.getPersistence().update(snifferDO);
				updateOperationMode();
				String message = "";
				return WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.admin.SnifferWizard.update.success"), null);
			}catch(Exception ex){     	
				ex.printStackTrace();
				VoIPCommonUtil.VQMLOG.log(Level.INFO, " Sniffer updation is failed due to " + ex.getMessage());
				// The failure message takes the exception message as its format argument.
				return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.SnifferWizard.update.failed", new Object[]{ex.getMessage()}), null);
			}
		}
	}

	/**
	 * Copies the wizard values from the session map into the row and returns "added", or returns
	 * "stimeout" without touching the row. The guard checks only the entry count (at least 22),
	 * not which keys are present. Booleans go through Boolean.parseBoolean, so a missing flag
	 * becomes false.
	 */
	private String fillSnifferRow( HashMap snifferHash, Row snifferRow) {
		if(snifferHash !=null  && snifferHash.size() >=22) {
			boolean rtpQoS       = Boolean.parseBoolean((String)snifferHash.get("RTPQOS"));
			boolean rtcpQoS      = Boolean.parseBoolean((String)snifferHash.get("RTCPQOS"));
			boolean isNATUsed    = Boolean.parseBoolean((String)snifferHash.get("ISNATUSED"));
			boolean isRegProcessed = Boolean.parseBoolean((String)snifferHash.get("ISREGPROCESSED"));
			boolean isRawPktProcessed = Boolean.parseBoolean((String)snifferHash.get("ISRAWPACKETPROCESSED"));
			boolean isSniffingEnabled = Boolean.parseBoolean((String)snifferHash.get("ISENABLED"));
			boolean isPromiscuousEnabled = Boolean.parseBoolean((String)snifferHash.get("ISPROMISCUOUS"));
			String isSipEnabled = (String)snifferHash.get("SIPINFO");
			// Unlike the other flags, the SIP, Skinny and H323 switches default to true when their
			// key is absent.
			boolean sipInfo = isSipEnabled!=null ? Boolean.parseBoolean(isSipEnabled) : true;

			String isSkinnyEnabled = (String)snifferHash.get("SKINNYINFO");
			boolean skinnyInfo = isSkinnyEnabled!=null ? Boolean.parseBoolean(isSkinnyEnabled) : true;

			String isH323Enabled = (String)snifferHash.get("H323INFO");
			boolean h323Info = isH323Enabled!=null ? Boolean.parseBoolean(isH323Enabled) : true;    

			// LOGLEVEL has no default: a missing or non-numeric value throws
			// NumberFormatException, which reaches the caller's catch.
			int logLevel =  Integer.parseInt((String)snifferHash.get("LOGLEVEL"));
			int h225InfoPort = 0;
			int sipInfoPort = 0;
			int skinnyInfoPort = 0;
			String h225Port = (String)snifferHash.get("H225PORT");
			String skinnyPort = (String)snifferHash.get("SKINNYPORT");
			String sipPort = (String)snifferHash.get("SIPPORT");
			// Missing ports become 0. Example: no "SKINNYPORT" key gives column 14 the value 0.
			if(h225Port != null) { h225InfoPort = Integer.parseInt(h225Port); }
			if(skinnyPort != null) { skinnyInfoPort = Integer.parseInt(skinnyPort); }
			if(sipPort != null) { sipInfoPort = Integer.parseInt(sipPort); }    
			snifferRow.set(6,Integer.valueOf(sipInfoPort));
			snifferRow.set(14,Integer.valueOf(skinnyInfoPort));
			snifferRow.set(16,Integer.valueOf(h225InfoPort));
			// With SIP info off, column 12 is left as it was: the stored or request-forced value
			// on update, unset on a new row.
			if (sipInfo){ //no i18n
				snifferRow.set(12, Boolean.valueOf(isRegProcessed));
			}
			snifferRow.set(11, Boolean.valueOf(isNATUsed));
			snifferRow.set("ISRAWPACKETPROCESSED", Boolean.valueOf(isRawPktProcessed));
			snifferRow.set(4, Boolean.valueOf(rtpQoS));
			snifferRow.set(15, Boolean.valueOf(rtcpQoS));
			snifferRow.set(3, Boolean.valueOf(isPromiscuousEnabled));
			snifferRow.set(10, Boolean.valueOf(isSniffingEnabled));
			snifferRow.set(5, (String)snifferHash.get("INTERFACENAME"));  
			snifferRow.set(9, Integer.valueOf(logLevel));
			String filterString = (String) snifferHash.get("FILTERSTRING");
			snifferRow.set(7, filterString);
			String unmonitorTime = (String) snifferHash.get("SIGNALING_UNMON_TIME");
			String rtpEndTime = (String) snifferHash.get("RTP_INTERRUPT_TIME");
			// Failures writing these server properties are only logged; the row is still filled
			// and "added" is returned.
			try{
				VoIPCommonUtil.setServerPropsValue("SIGNALING_UNMON_TIME",unmonitorTime);// No i18n
				VoIPCommonUtil.setServerPropsValue("RTP_INTERRUPT_TIME",rtpEndTime);// No i18n
				VoIPCommonUtil.setServerPropsValue("SIPINFO", isSipEnabled);
				VoIPCommonUtil.setServerPropsValue("SKINNYINFO", isSkinnyEnabled);
				VoIPCommonUtil.setServerPropsValue("H323INFO", isH323Enabled);
			}catch(Exception e){
				out.log(Level.INFO, "Exception while adding unmonitor call settings into ServerProps table"+e); // No I18N
			} 
			return "added";
		} else {
			return "stimeout";
		} 
	}  

	/**
	 * Copies the display properties from SnifferConf into view state. String.valueOf turns an
	 * absent key into the text "null". The Skinny and H323 switches are set only in the
	 * professional edition. isAdd marks the state as updated, and getFromSnifferDisplayHash adds
	 * the interface details from the IFDET_ keys.
	 */
	private void setSnifferConf(ViewContext viewCtx,boolean isAdd, boolean getFromSnifferDisplayHash) throws Exception {
		HashMap snifferKey = SnifferConf.getPropsToDisplay(isAdd);
		viewCtx.setStateParameter("SIPPORT", String.valueOf(snifferKey.get("SIPPORT")));
		viewCtx.setStateParameter("ISRAWPACKETPROCESSED", String.valueOf(snifferKey.get("ISRAWPACKETPROCESSED")));
		viewCtx.setStateParameter("ISREGPROCESSED", String.valueOf(snifferKey.get("ISREGPROCESSED")));
		viewCtx.setStateParameter("ISNATUSED", String.valueOf(snifferKey.get("ISNATUSED")));
		viewCtx.setStateParameter("SKINNYPORT", String.valueOf(snifferKey.get("SKINNYPORT")));
		viewCtx.setStateParameter("H225PORT", String.valueOf(snifferKey.get("H225PORT")));
		viewCtx.setStateParameter("FILTERSTRING", String.valueOf(snifferKey.get("FILTERSTRING")));
		viewCtx.setStateParameter("RTPQOS", String.valueOf(snifferKey.get("RTPQOS")));
		viewCtx.setStateParameter("RTCPQOS", String.valueOf(snifferKey.get("RTCPQOS")));
		viewCtx.setStateParameter("ISENABLED", String.valueOf(snifferKey.get("ISENABLED")));
		viewCtx.setStateParameter("ISPROMISCUOUS", String.valueOf(snifferKey.get("ISPROMISCUOUS")));
		viewCtx.setStateParameter("LOGLEVEL", String.valueOf(snifferKey.get("LOGLEVEL")));
		String isSipEnabled = VoIPCommonUtil.getServerPropsValue("SIPINFO");
		String isSkinnyEnabled = VoIPCommonUtil.getServerPropsValue("SKINNYINFO");
		String isH323Enabled = VoIPCommonUtil.getServerPropsValue("H323INFO");
		viewCtx.setStateParameter("SIPINFO", isSipEnabled);
		boolean isProfEdition = VoIPCommonUtil.isProfEdition();
		if(isProfEdition) {
			viewCtx.setStateParameter("SKINNYINFO", isSkinnyEnabled);
			viewCtx.setStateParameter("H323INFO", isH323Enabled);
		}
		if(isAdd) {
			viewCtx.setStateParameter("isSnifferUpdated", "true");
		}
		if(getFromSnifferDisplayHash){
			viewCtx.setStateParameter("INTERFACENAME", String.valueOf(snifferKey.get("IFDET_NAME")));
			viewCtx.setStateParameter("DESCRIPTION", String.valueOf(snifferKey.get("IFDET_DESC")));
			viewCtx.setStateParameter("IPADDRESS", String.valueOf(snifferKey.get("IFDET_IPADDR")));
			viewCtx.setStateParameter("MACADDRESS", String.valueOf(snifferKey.get("IFDET_MACADDR")));
		}

		String unmonitorTime = VoIPCommonUtil.getServerPropsValue("SIGNALING_UNMON_TIME");// to get the unmonitor value
		String rtpEndTime = VoIPCommonUtil.getServerPropsValue("RTP_INTERRUPT_TIME");// to get the rtp interrupt value
		viewCtx.setStateParameter("SIGNALING_UNMON_TIME", unmonitorTime);
		viewCtx.setStateParameter("RTP_INTERRUPT_TIME", rtpEndTime);
	}

	/**
	 * The session map wins whenever it contains the key, even when the stored value is null.
	 * Otherwise the value comes from VoIPUtil.getParameter. Example: a map holding "showpage"
	 * hides any request value for it.
	 */
	public static String getParameterValue(ViewContext viewContext,HttpServletRequest request,HashMap snifferHash,String paramName)
	{
		String paramValue = null;
		if(snifferHash!=null && snifferHash.containsKey(paramName))
			paramValue = (String)snifferHash.get(paramName);
		else
			paramValue = VoIPUtil.getParameter(viewContext, request, paramName);

		return paramValue;    	
	}  

	/**
	 * Uses the same display properties as the edit case (isAdd=false), but exposes only the
	 * interface name and IP address.
	 */
	private void ifaceStateRow(ViewContext viewCtx)throws Exception{
		HashMap snifferKeyRow = SnifferConf.getPropsToDisplay(false);               
		viewCtx.setStateParameter("INTERFACENAME", String.valueOf(snifferKeyRow.get("IFDET_NAME")));
		viewCtx.setStateParameter("IPADDRESS", String.valueOf(snifferKeyRow.get("IFDET_IPADDR")));
	}  

	/**
	 * Errors are logged and not rethrown, so a save that already persisted still reports success.
	 * disableCDRMode runs only if setting the property did not throw.
	 */
	private void updateOperationMode()
	{
		try
		{
			VoIPCommonUtil.VQMLOG.log(Level.INFO,"&&Switching OPERATIONAL_MODE entry to SNIFFER");
			out.log(Level.INFO,"&& Setting OPERATIONAL_MODE entry to SNIFFER");
			VoIPCommonUtil.setServerPropsValue("OPERATIONAL_MODE", "SNIFFER");// No I18N
			disableCDRMode();
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Exception while adding OPERATIONAL_MODE entry to ServerProps table"+e); // No I18N
		}
	}
	/**
	 * Deletes each ImportedLogs row matched by a criterion on column 1, using the Long id in that
	 * column through ImportLogManager. It logs once if at least one import was deleted. An
	 * exception stops the loop and is logged as a warning, so later imports stay.
	 */
	private void disableCDRMode()
	{
		try{
			Column column = new Column("ImportedLogs", 1);
			Criteria cri = new Criteria(column,null,1);
			DataObject dObj = VoIPCommonUtil.PERSISTENCE.get("ImportedLogs",cri);
			boolean disableCDR = false;
			Iterator itr = dObj.getRows("ImportedLogs");
			while(itr.hasNext())
			{
				Row cdrRow = (Row)itr.next();
				Long cdrID = (Long) cdrRow.get(1);
				ImportLogManager.getInstance().deleteImport(cdrID);
				disableCDR = true;
			}
			if(disableCDR)
			{
				out.log(Level.INFO,"**Disabled CDR Operating mode**");
				VoIPCommonUtil.VQMLOG.log(Level.INFO,"**Disabled CDR Operating mode**");
			}
		}
		catch(Exception e)
		{
			out.log(Level.WARNING,"Exception while deleting the CDR log with id : "+e);
		}
	}	
}
