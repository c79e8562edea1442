/*
 * Deletes the resource group named by the GROUP_NAME parameter through
 * ResourceGroupUtil.deleteResourceGroup. On success it replies with a localized message that
 * includes the name. The demo check sits inside the try block, and any exception is logged at
 * SEVERE and answered with a failure response. That response's text is the exception's own message
 * rather than a resource-bundle string.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.voip.server.util.ResourceGroupUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResourceGroupDeleteAction extends Action{
	
	private static Logger out = Logger.getLogger(ResourceGroupDeleteAction.class.getName());
	
	public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm,HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// Declared outside the try block so the catch can include the name in its log line. It is
		// still null if the failure happens before the parameter is read.
		String groupName=null;
		VQResourceBundle bnd=new VQResourceBundle(request);
		try{
			
			if(VoIPUtil.isDemo()){
		        return  WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
		    }
				groupName = request.getParameter("GROUP_NAME");
				ResourceGroupUtil.deleteResourceGroup(groupName);
				return WebViewAPI.sendResponse(request,response,true,bnd.getString("voip.webclient.admin.ResourceGroupDeleteAction.success",new Object[]{groupName}),null);			
		}catch(Exception e)
		{
			e.printStackTrace();
			
			out.log(Level.SEVERE," Exception occured while Deleting an ResourceGroup : "+groupName + " error is "+e.getMessage());
			// The reply text is e.getMessage() exactly as thrown, so it is not localized and may
			// be null.
			return WebViewAPI.sendResponse(request,response,false,e.getMessage(),null);
		}

	}

}
