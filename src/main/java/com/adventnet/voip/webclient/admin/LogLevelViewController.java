/*
 * Shows and changes the log level of the logger named "com.adventnet.voip". updateViewModel puts
 * that logger name and its current level name into the view state for display. processEvent reads
 * the LOG_LEVEL request parameter and applies it through a RelationalLoggingConfiguration. That
 * configuration is kept in a static field, so it is created once and then shared by all instances.
 * Every outcome, whether demo, missing parameter, success or failure, is sent back as a status
 * response rather than a page forward.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.logging.RelationalLoggingConfiguration;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class LogLevelViewController extends DefaultViewController
{
	/**
	 * Stays null until the first processEvent call and is reused by every event after that.
	 */
	private static RelationalLoggingConfiguration relLogConf = null;
	private static final String LOGGER_NAME = "com.adventnet.voip";

	public LogLevelViewController()
	{
		super();
	}

	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
    	viewCtx.setStateParameter("LOGGER_NAME",LOGGER_NAME);
    	// The level name is a string such as "INFO" or "FINE" from java.util.logging.
    	viewCtx.setStateParameter("LOG_LEVEL",Logger.getLogger(LOGGER_NAME).getLevel().getName());
	}

	@Override
	public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		VQResourceBundle bnd = new VQResourceBundle(request);
		if(relLogConf == null)
		{
			// Created before the demo check, so even a rejected demo request sets up the shared
			// configuration.
			relLogConf = new RelationalLoggingConfiguration(true);
		}

		String logLevel = request.getParameter("LOG_LEVEL");

		if(VoIPUtil.isDemo()){
	        return  WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
	    }

		// A request without LOG_LEVEL gets the "unable1" message, while a value that setLevel
		// rejects gets the "unable" message. Neither case throws to the caller.
		if(logLevel != null)
		{
			try
			{
				relLogConf.setLevel(LOGGER_NAME,logLevel);
				return WebViewAPI.sendResponse(request,response,true,bnd.getString("voip.webclient.admin.LogLevelViewController.success"),null);
                           //No I18N
			}
			catch(Exception e)
			{
				return WebViewAPI.sendResponse(request,response,false,bnd.getString("voip.webclient.admin.LogLevelViewController.unable"),null);
                           //No I18N
			}
		}
		else
		{
			return WebViewAPI.sendResponse(request,response,false,bnd.getString("voip.webclient.admin.LogLevelViewController.unable1"),null);//No I18N
		}
	}
}
