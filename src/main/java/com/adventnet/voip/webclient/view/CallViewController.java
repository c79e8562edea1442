/*
 * Builds the title for call views from request and view parameters. getTitle hides the header when
 * showheader is "false" and keeps the parent's title when updateTitle is "false". Otherwise it
 * composes a header from call quality, participant and status. A report profile name takes
 * precedence over that header, and the parent's title is the fallback when nothing is produced.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CallViewController extends SQLViewController{

    static final Logger OUT= Logger.getLogger(CallViewController.class.getName());
    
    public CallViewController() {
        OUT.log( Level.FINER, "CallViewController invoked!");
    }	
	
	@Override
	public String getTitle(ViewContext viewCtx) throws Exception{
		String origTitle = super.getTitle(viewCtx);
		
		HttpServletRequest request=viewCtx.getRequest();
		VQResourceBundle bnd = new VQResourceBundle(request);
		String showHeader = VoIPUtil.getParameter(viewCtx,request,"showheader");
		if(showHeader!=null && showHeader.equals("false")) {
			return null;
		}
		String updateTitle = VoIPUtil.getParameter(viewCtx, request,"updateTitle");
		if(updateTitle !=null && updateTitle.equalsIgnoreCase("false")) {
			return origTitle;
		}
		
		String callQuality = VoIPUtil.getParameter(viewCtx,request,"callquality");
		String participant = VoIPUtil.getParameter(viewCtx,request,"participant");
		String identified = VoIPUtil.getParameter(viewCtx,request,"COLUMNTOUSE");
		String statusStr = VoIPUtil.getParameter(viewCtx,request,"callstatus");
		String proIndex = VoIPUtil.getParameter(viewCtx, request, "proindex");
		// The uppercase or alternate parameter name is tried only when the first lookup returns
		// null.
		if(participant==null) {
			participant = VoIPUtil.getParameter(viewCtx,request,"PARTICIPANT");
		}
		if(identified ==null) {
			identified = VoIPUtil.getParameter(viewCtx,request,"identified");
		}
		// When participants are identified by IP address, the participant is parsed as a long and
		// rendered as an address string, and -1 maps to the localized unknown label. Any exception
		// is swallowed, so a non-numeric participant keeps its raw value.
		if(identified!=null && identified.equalsIgnoreCase("ipaddress"))
		{
			try {
				Long partIP = Long.parseLong(participant);
				participant = VoIPCommonUtil.getIPAddrAsString(partIP);
				if(partIP.longValue()==-1)
					participant=bnd.getString("voip.webclient.view.CallViewController.unkown");
			} catch(Exception e)
			{
				
			}
		}


        // The call status feeds the header only when no proindex parameter is present.
        String title =  VoIPUtil.getHeaderInfo(callQuality, participant, proIndex == null ? statusStr : null);
		OUT.log( Level.FINER, "CallQuality is {0} participant is {1} status is {2} title {3} identified {4} proIndex {5}", new Object[]{callQuality, participant, statusStr, title, identified, proIndex});

        // A report profile name replaces whatever header was built above.
        if(VoIPUtil.getParameter(viewCtx, request,"reportProfileName") != null) {
            String reportProfileName = VoIPUtil.getParameter(viewCtx, request,"reportProfileName");
            title = bnd.getString("voip.reports.jsp.CustomReportsView.callsSummaryFor") + " " + reportProfileName;
        }
		if(title != null) {
			return title;
		}
		return origTitle;
	}
	
	
}
