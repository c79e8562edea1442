/*
 * Rejects the request with the demo-disabled message when running as the online demo, and
 * otherwise hands the whole request to a shared SnmpTrapForwardingAction's
 * updateSnmpTrapForwarding. The forward that call returns goes back to Struts unchanged. Any
 * exception it throws becomes a failure response carrying a localized error text.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.webclient.util.VoIPUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteSnmpTrapForwardingAction extends Action implements WebConstants{

	
	/**
	 * One instance is created when the class loads and is used by every request this action
	 * serves.
	 */
	static final SnmpTrapForwardingAction action = new SnmpTrapForwardingAction();

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		boolean status=true;
		String statusMsg ="";
		VQResourceBundle bnd=new VQResourceBundle(request);
		// Checked before the try block, so in demo mode no update is attempted and the disabled
		// message is the only reply.
		if(VoIPUtil.isDemo()){
	        return  WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
	    }
		try{
			return  action.updateSnmpTrapForwarding(request, response);
		}
		catch(Exception exc){
			// The failure status and localized message are set only here; the success path returns
			// whatever the delegate produced.
			status = false;
			statusMsg = bnd.getString("voip.webclient.admin.DeleteSnmpTrapForwardingAction.exception");
			exc.printStackTrace();
			
			return WebViewAPI.sendResponse(request, response,status,statusMsg,null);			

		}
		
	}

}
