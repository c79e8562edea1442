/*
 * Handles adding, deleting and updating SNMP trap forwarding entries from a form. processEvent
 * refuses demo mode and otherwise calls updateSnmpTrapForwarding. That method builds a
 * SNMPV1V2TrapForwarding row from the request parameters and hands it to the agent held by
 * VoIPCommonUtil. getHostType fills the row's host-type column. Each outcome, including bad input,
 * ends in a response with a success flag and a localized message.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.components.form.web.AjaxFormController;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.Row;
import com.adventnet.utils.agent.utils;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class SnmpTrapForwardingAction extends AjaxFormController implements WebConstants {

    private static Logger OUT = Logger.getLogger(SnmpTrapForwardingAction.class.getName());

    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        
	
		 if(VoIPUtil.isDemo())
			{
			return  WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
			}

		return  updateSnmpTrapForwarding(request,response);
    }
            
    // 1 = IPv4, 2 = IPv6, 3 = DNS name
    private int getHostType(String host) {
        // A null host is treated as type 1 before any parsing. If utils.stringToIntArray accepts
        // the host, it is type 2 when a ':' appears after the first character and type 1
        // otherwise. A NumberFormatException from the parse makes it type 3; other exceptions
        // propagate.
        int retVal = 1;
        if(host == null) { //special case
            return 1;
        }
        
        try
        {
            //On the safer side, using the same class to make sure the the ip address validation
            utils.stringToIntArray(host);
            retVal =  host.indexOf(":")>0 ? 2 : 1;
        } 
        catch (NumberFormatException nfe)
        {
            OUT.log(Level.FINER, "NumberFormatException when processing the host {0}, so setting the hosttye as dns {0}", host);
            retVal = 3;
        }
        return retVal;
    }
    
    /**
     * Builds the full row before looking at OPERATION, so even an unknown operation needs a
     * numeric TRAPPORT. A missing or bad port throws into the catch below. Version defaults to 1,
     * and timeout and retries to 0. DELETE and UPDATE also need a numeric TRAPFORWARDID for column
     * 1.
     */
    ActionForward updateSnmpTrapForwarding(HttpServletRequest request, HttpServletResponse response)throws Exception 
    {
        String operation = request.getParameter("OPERATION");
		VQResourceBundle bnd = new VQResourceBundle(request);
        
        try 
        {      
            String host = request.getParameter("HOSTNAME");
            String port = request.getParameter("TRAPPORT");
            String version = request.getParameter("VERSION");
            String community = request.getParameter("COMMUNITY");
            String timeout = request.getParameter("TIMEOUT");
            String retries =  request.getParameter("RETRIES");

			version = (version != null) ? version :"1" ;
			timeout = (timeout != null) ? timeout :"0" ;
            retries =  (retries != null) ? retries :"0" ;
            int hostType = getHostType(host);
            
            Row entry  = new Row("SNMPV1V2TrapForwarding");
            entry.set(2, Integer.valueOf(hostType));
            entry.set(3, host);
            entry.set(4, Integer.valueOf(Integer.parseInt (port)));
            entry.set(5, Integer.valueOf(Integer.parseInt(version)));
            entry.set(6, community);
            entry.set(7, Long.valueOf(Long.parseLong(timeout)));
            entry.set(8, Long.valueOf(Long.parseLong(retries)));
            String statusMsg = "";
            boolean status = false;
            
            // A false result from the agent on ADD is reported with the "already" message, which
            // carries the host and port. Only the ADD outcome is logged to VQMLOG.
            if ("ADD".equalsIgnoreCase(operation)) 
            {
                status = VoIPCommonUtil.agent.addForwardingEntry(entry);
                statusMsg = status ? bnd.getString("voip.webclient.admin.SnmpTrapForwardingAction.trap.add.success") :  bnd.getString("voip.webclient.admin.SnmpTrapForwardingAction.trap.already", new Object[] { host, port });
                VoIPCommonUtil.VQMLOG.log(Level.INFO, statusMsg+" for "+host+":"+port);
            } 
            else if ("DELETE".equalsIgnoreCase(operation)) 
            {
                String trapForwardId = request.getParameter("TRAPFORWARDID");
                entry.set(1, Long.valueOf(Long.parseLong(trapForwardId)));
                status = VoIPCommonUtil.agent.removeForwardingEntry(entry);
                statusMsg = status ?  bnd.getString("voip.webclient.admin.SnmpTrapForwardingAction.trap.delete.success") : bnd.getString("voip.webclient.admin.SnmpTrapForwardingAction.trap.delete.unable", new Object[]{host, port});
            } 
            else if ("UPDATE".equalsIgnoreCase(operation)) 
            {
                String trapForwardId = request.getParameter("TRAPFORWARDID");
                entry.set(1, Long.valueOf(Long.parseLong(trapForwardId)));
                status = VoIPCommonUtil.agent.updateForwardingEntry(entry);
                statusMsg = status ?  bnd.getString("voip.webclient.admin.SnmpTrapForwardingAction.trap.update.sucsess") : bnd.getString("voip.webclient.admin.SnmpTrapForwardingAction.trap.update.unable", new Object[]{host, port});
            } 
            else 
            {
                return  WebViewAPI.sendResponse(request, response, false,  bnd.getString("voip.webclient.admin.SnmpTrapForwardingAction.unkonwn"), null);
            }
            
            return  WebViewAPI.sendResponse(request, response, status, statusMsg, null);
		} 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            // Covers parse errors and agent exceptions alike; the message carries the operation,
            // which may be null when OPERATION was not sent.
            return WebViewAPI.sendResponse(request, response, false,  bnd.getString("voip.webclient.admin.SnmpTrapForwardingAction.forward.unable", new Object[]{operation}), null);
		}
       
	}
    
}
