/*
 * Handles the AJAX form that adds or renames a monitored phone. OPERATION selects the branch: ADD
 * registers the phone id from the URL parameter through CallHandler.sieve, and UPDATE replaces
 * OLDPHONEID with the normalized id through CallHandler.updateSieve. Only DataAccessException is
 * caught and turned into a failure message, so other exceptions reach the caller. An OPERATION
 * that is missing or unrecognized falls through with status true and an empty message.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.components.form.web.AjaxFormController;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class MonitoredPhonesAction extends AjaxFormController implements WebConstants
{
	public MonitoredPhonesAction()
	{
		super();
	}
	
	@Override
	public ActionForward processEvent(ViewContext viewCtx ,HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		VQResourceBundle bnd = new VQResourceBundle(request);
	      
		String operation = request.getParameter("OPERATION"); 
		// The phone id comes from the "URL" parameter and is used for both the ADD and UPDATE
		// branches.
		String phoneID = request.getParameter("URL");
		
		 
		
		boolean status = true;
		
		String statusMsg ="";
		
		if("ADD".equals(operation))
		{
			try
			{
				// The same id is passed as the first two arguments. A false return is reported
				// with the "maximum" message rather than as an error.
				status = CallHandler.sieve(phoneID,phoneID,true);
				if ( status )
				{
					statusMsg = bnd.getString("voip.webclient.admin.MonitoredPhonesAction.success")+" : "+phoneID; 
				}
				else
				{
				       statusMsg =bnd.getString("voip.webclient.admin.MonitoredPhonesAction.maximum");
				}
			}
			catch(DataAccessException dae)
			{
				status = false;
				statusMsg = bnd.getString("voip.webclient.admin.MonitoredPhonesAction.exception")+" : "+phoneID;
				dae.printStackTrace();
			}
		}
		else if ("UPDATE".equals(operation))
		{
			String oldPhoneID = request.getParameter("OLDPHONEID");
			try
			{
				// The new id goes through VoIPCommonUtil.getPhoneID, while the old id is passed
				// exactly as it was sent. The success message repeats the same conversion so it
				// shows the stored value.
				CallHandler.updateSieve(oldPhoneID,VoIPCommonUtil.getPhoneID(phoneID));
				statusMsg = bnd.getString("voip.webclient.admin.MonitoredPhonesAction.success.sip")+ " : " + oldPhoneID +" "+bnd.getString("voip.jsp.common.to")+ " : " + VoIPCommonUtil.getPhoneID(phoneID);

			}
			catch(DataAccessException dae)
			{
				statusMsg = bnd.getString("voip.webclient.admin.MonitoredPhonesAction.unable.sip")+" "+dae.getMessage();
				status=false;
				dae.printStackTrace();

			}
		}
		// The status and message come from whichever branch ran; without a branch they keep their
		// defaults of true and "".
		return WebViewAPI.sendResponse(request,response,status,statusMsg,null);  
	}
}
