/*
 * Table cell transformer that renders a numeric call duration as text, choosing between a
 * not-available marker, a bare seconds figure for CSV exports of custom reports and the usual
 * formatted duration. Null or non-numeric values keep the default rendering.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DurationTransformer extends DefaultTransformer 
{
    public DurationTransformer(){}
    
    @Override
    public void renderCell(TransformerContext tableContext)
        throws Exception
    {
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object data = tableContext.getPropertyValue();
        ViewContext viewContext  = tableContext.getViewContext();
        String uniqueId = viewContext.getUniqueId();
        HttpServletRequest request = viewContext.getRequest();
        String expType = request.getParameter("expType");

		if (data != null && data instanceof Number) {
            // A missing status code becomes -1, which takes the normal formatting path.
            Object status = tableContext.getAssociatedPropertyValue("statuscode");
			if (status == null) {
				status = -1;
			}
			Integer callStatus = (Integer) status;
            String durationString = "-";
            // A status of 8000 shows the not-available text instead of a duration.
            if(callStatus == 8000)
            {
            	durationString = VoIPUtil.NOT_AVAILABLE_TEXT;
            }
            else
            {
				// Any fractional seconds are truncated by intValue.
				int duration = ((Number) data).intValue();
				// CSV export of custom reports gets the plain number of seconds
				if((uniqueId.contains("_CustomReports")) && (expType != null) && (expType.contains("csv"))){
					durationString = VoIPUtil.formatDuration(duration,"sec");
					// Keeps the text before the first space, e.g. 125 from a result of the form
					// "125 ..."; with no space indexOf returns -1 and substring throws.
					durationString = durationString.substring(0, durationString.indexOf(" "));
				}
				else{
					durationString = VoIPUtil.formatDuration(duration);
				}
			}
            columnProperties.put("VALUE", durationString);
        }
    }  
}
