/*
 * Wraps a ResourceBundle obtained from ApplicationResourcesUtil for a request, a locale or the
 * default, and looks up message strings, filling placeholders with MessageFormat.
 */
package com.adventnet.voip.server.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class VQResourceBundle 
{
	ResourceBundle bundle =null;
	
	public VQResourceBundle(HttpServletRequest request) throws Exception
	{
		bundle = ApplicationResourcesUtil.getInstance().getResourceBundle(request);
	}
	public VQResourceBundle(Locale locale) throws Exception
	{
		bundle = ApplicationResourcesUtil.getInstance().getResourceBundle(locale);
	}
	public VQResourceBundle() throws Exception
	{
		bundle = ApplicationResourcesUtil.getInstance().getResourceBundle();
	}
	
	public String getString(String key)
	{
		return bundle.getString(key);
	}
	/**
	 * For example, a pattern "{0} calls" with params {"5"} gives "5 calls".
	 */
	public String getString(String key, Object[] params)
	{
		return MessageFormat.format(getString(key), params);
	}
}
