/*
 * Shows and changes the cache memory limit kept in the ServerProps row named MAX_CACHE_MEMORY.
 * updateViewModel reads that row through the cached read-only persistence and puts its value into
 * the view state under the same name. The form sends the value back as a request parameter of that
 * name. processEvent parses it as an integer, writes it into the same row through the writable
 * persistence and answers with a success or failure message.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class CacheSettingsViewController extends DefaultViewController
{
	 
	/**
	 * This one string is the ServerProps name looked up, the view state key and the request
	 * parameter name, so the three must stay in step.
	 */
	public static final String MAX_CACHE_MEMORY = "MAX_CACHE_MEMORY";
    @Override
	public void updateViewModel(ViewContext viewCtx) throws Exception
    {	
    	ReadOnlyPersistence readpersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
        Column maxMemCol = new Column("ServerProps",2);
        Criteria maxMemCri = new Criteria(maxMemCol,MAX_CACHE_MEMORY,0);
        DataObject maxMemDO = readpersistence.get("ServerProps",maxMemCri);
        // Column 3 of the first matching row holds the limit as text, and the cast expects a
        // String there.
        String maxMemoryValue = (String) maxMemDO.getRow("ServerProps").get(3);
        viewCtx.setStateParameter(MAX_CACHE_MEMORY,maxMemoryValue);
    } 
    
    @Override
	public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String eventType) throws Exception
    {
    	String maxCacheMemory = request.getParameter(MAX_CACHE_MEMORY);
    	// Built before the try block so the failure branch can also fetch its localized message.
    	VQResourceBundle bnd = new VQResourceBundle(request);
		// The demo check comes first, so in demo mode nothing is parsed or written.
		if(VoIPUtil.isDemo()){
			return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE,null ); 
		}
		try
	    	{
	        // A missing or non-numeric value throws here and goes to the failure response before
	        // any write. Parsing also normalizes the text, so "0512" is stored as "512".
	        Integer maxMemoryValue = Integer.valueOf(request.getParameter(MAX_CACHE_MEMORY));
	        Persistence persistence = VoIPCommonUtil.PERSISTENCE;
	        Column maxMemCol = new Column("ServerProps",2);
	        Criteria maxMemCri = new Criteria(maxMemCol,MAX_CACHE_MEMORY,0);
	        DataObject maxMemDO =  new WritableDataObject();
	        maxMemDO = persistence.get("ServerProps",maxMemCri);
	        Row maxMemRow = maxMemDO.getRow("ServerProps");
	        maxMemRow.set(3,maxMemoryValue.toString());
	        maxMemDO.updateRow(maxMemRow);
	        persistence.update(maxMemDO);
	    	VoIPCommonUtil.VQMLOG.log(Level.INFO," The Cache is updated with new size "+  maxMemoryValue+ " MB");
	    	return WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.admin.CacheSettingsViewController.success"), null);
    	}
    	catch(Exception e)
	    	{
	    	VoIPCommonUtil.VQMLOG.log(Level.INFO," The Cache is failedu to update with new size "+ maxCacheMemory+ " MB");
	    	return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.CacheSettingsViewController.unable"), null);
    	}
    }
}
