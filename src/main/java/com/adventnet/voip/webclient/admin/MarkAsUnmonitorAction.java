/*
 * Moves active calls into the unmonitored state. Each CALLID request value is parsed to a long,
 * and the whole array goes to QoSMonitor.unMonitorCalls in one call, after which the ids are
 * logged. Demo mode is rejected before any work is done. Any exception, including a CALLID that is
 * not a number, is logged and returned as a failure response. When no CALLID is sent, nothing is
 * changed and the success response is still returned.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.voip.server.qos.QoSMonitor;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MarkAsUnmonitorAction extends Action
{
	private static Logger out = Logger.getLogger(MarkAsUnmonitorAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception
	{		
		VQResourceBundle bnd = new VQResourceBundle(request);

		if(VoIPUtil.isDemo()){
	        return  WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
	    }

		try 
		{
			// getParameterValues returns every CALLID value, so several calls can be unmonitored
			// in one request; it returns null when the parameter is absent.
			String[] cid = request.getParameterValues("CALLID"); 
			String callIdentifier =null;
			ReadOnlyPersistence rop = VoIPCommonUtil.CACHEDPERSISTENCE;

			Column colmn =new Column("CallDetails",1);  
			
			if(cid!= null)
			{
				long[] callids = new long[cid.length];
				
				for(int i=0 ;i< cid.length ; i++)
				{
					// A non-numeric value such as "abc" throws NumberFormatException here, before
					// unMonitorCalls runs, so no call in the batch is changed.
					callids[i] = Long.parseLong(cid[i]);
				}
				
				QoSMonitor.unMonitorCalls(callids);
				
				// Arrays.toString renders the ids as, for example, "[101, 102]" for the {0}
				// placeholder.
				out.log(Level.INFO,"Active calls with callids {0} moved to unmonitored state",new Object[]{Arrays.toString(callids)});
			}
			 
			 
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The failure is written both to this class's logger and to the VQM log before the
			// failure response is sent.
			out.log(Level.INFO,"Exception while moving calls to unmonitored state");
			VoIPCommonUtil.VQMLOG.log(Level.INFO," Moving active Calls to unmonitored state failed");
			return WebViewAPI.sendResponse(request,response,false,bnd.getString("voip.webclient.admin.MarkAsUnmonitorAction.unable"),null);//No I18N
		}
		// Reached both after a successful unmonitor and when CALLID was absent.
		return WebViewAPI.sendResponse(request,response,true,bnd.getString("voip.webclient.admin.MarkAsUnmonitorAction.success") ,null);//No I18N
	}
}
