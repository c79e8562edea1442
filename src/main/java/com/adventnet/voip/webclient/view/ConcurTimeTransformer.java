/*
 * Renders the key column and header of concurrent-call time tables. renderCell reads the report
 * start and end times from the "Reports" view context and converts them to longs. It hands them,
 * with the cell's value, to ReportViewUtil.getKeyValue, whose result becomes the cell's VALUE.
 * renderHeader appends an hours marker to the column name depending on the interval the request
 * carries in its selectedInterval attribute.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.webclient.util.ReportViewUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ConcurTimeTransformer extends DefaultTransformer
{	

	static final Logger OUT = Logger.getLogger(ConcurTimeTransformer.class.getName());

	public ConcurTimeTransformer()
	{
		OUT.log( Level.FINE, "ConcurTimeTransformer is Called.");
	}
	
    /**
     * Gets the Value for Key in which the grouping has been made i.e Minute/Hour/Day/Week 
     *
     * @param tableContext the <code>TransformerContext</code> for this table view.
     * @throws Exception a <code>Exception</code>.
     */
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// The parent renders first, so if the key lookup fails, the VALUE it set is what gets
		// shown.
		super.renderCell(tableContext);		
		ViewContext viewContext = tableContext.getViewContext();
        HttpServletRequest request = viewContext.getRequest();
        String uniqueId = viewContext.getUniqueId();
        ViewContext.getViewContext(uniqueId,"SQL_"+uniqueId,request);		
        ViewContext reportsCtx = ViewContext.getViewContext("Reports","Reports",request);        
        // The times come from the "Reports" context rather than this view's own context, so that
        // context must hold starttime and endtime.
        String starttime = VoIPUtil.getParameter(reportsCtx, request, "starttime");
		String endtime = VoIPUtil.getParameter(reportsCtx, request, "endtime");	
		long startTimeInMillis = VoIPUtil.getparsedLong(starttime);
		long endTimeInMillis = VoIPUtil.getparsedLong(endtime);
	    HashMap columnProperties = tableContext.getRenderedAttributes();
	    Object keyValue = tableContext.getPropertyValue();
	    // Any exception from the lookup is logged and printed instead of propagated, so a failing
	    // cell does not abort rendering of the table.
	    try
		{
	    	keyValue = ReportViewUtil.getKeyValue(request, viewContext, startTimeInMillis, endTimeInMillis, keyValue);
            OUT.log( Level.FINE, "key Value:{0}", new Object[]{keyValue});
            columnProperties.put("VALUE",keyValue);
		}catch(Exception e){OUT.log( Level.INFO, "Exception while getting key value of Concurrent call "+
		"Time Transformer..", e); e.printStackTrace();}
	}
	
    /**
     * Sets the header, marking it as being in hours when the selected interval is in hours.
     *
     * @param tableContext the <code>TransformerContext</code> for this table view.
     * @throws Exception a <code>Exception</code>.
     */	
	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
        super.renderHeader(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object data = tableContext.getDisplayName();
        OUT.log( Level.FINE, "Data from Context {0}",data);
        if(data != null && data instanceof String) {
            String  header = (String)data;
            OUT.log( Level.FINE, "header {0}",header);
            HttpServletRequest request=tableContext.getRequest();
            
            
            int selectedInterval  = -1;
            // The attribute must be present and numeric; a missing one makes Integer.parseInt
            // throw NumberFormatException and header rendering fails.
            selectedInterval = Integer.parseInt((String)request.getAttribute("selectedInterval"));
            // The range is 3600 inclusive to 86400 exclusive, so 7200 gets "(in Hours)" while 60
            // and 86400 keep the plain header.
            if(selectedInterval >=3600 && selectedInterval < 86400) {
                header = header +"(in Hours)";
            }
            OUT.log( Level.FINE, "Final Header is {0}",header);
            columnProperties.put("VALUE",header);

        }
    }
}
