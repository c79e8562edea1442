/*
 * Renders a table column header whose display name may hold a ${name} placeholder. It fills that
 * placeholder from the request parameter of that name or else the view state parameter, escapes
 * the value as HTML, and passes the header through VoIPUtil.getDisplayName. The result is stored
 * as the header's VALUE attribute. Only the first placeholder name is resolved, though every
 * occurrence of that same placeholder is replaced.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TableHeaderTransformer extends DefaultTransformer{

	static final Logger OUT = Logger.getLogger(TableHeaderTransformer.class.getName());
public TableHeaderTransformer() {
		super();
		
		
	}
/**
 * Default rendering runs first so the substituted VALUE overrides it. Example: "Calls for ${user}"
 * with request user=a<b becomes "Calls for a&lt;b"; a missing value becomes an empty string.
 */
public void renderHeader(TransformerContext tableContext) throws Exception{

		super.renderHeader(tableContext);
    	HashMap  columnProperties =tableContext.getRenderedAttributes(); 
		Object data =  tableContext.getDisplayName();
		OUT.log(Level.FINER,"Data from Context {0}",data);
		if (data != null && data instanceof String ) {
			String header = (String)data;
			// Substitute a ${var} placeholder with the request or view state parameter
			int startIndex =header.indexOf("${");
			// This is the first "}" in the whole header, so one appearing before "${" means no
			// substitution.
			int endIndex  = header.indexOf("}");
			if(startIndex >= 0 && endIndex > startIndex){ 
				String var = header.substring(startIndex+2,endIndex);
				OUT.log(Level.FINER,"Resolved var {0}",var);
				String  toReplace  = null;

				HttpServletRequest request = tableContext.getRequest();
				toReplace = request.getParameter(var);
				if(toReplace == null) {
					
					ViewContext viewContext = tableContext.getViewContext();
					toReplace = (String)viewContext.getStateParameter(var);
				}
				OUT.log(Level.FINER,"toReplace is {0}",toReplace);
				toReplace = toReplace == null ? "": escapeHtml(toReplace);
				
				header = header.replace("${"+var+"}",toReplace);
				OUT.log(Level.FINER,"Final Header is {0}",header);
				header =  VoIPUtil.getDisplayName(header);

				columnProperties.put("VALUE",header);
			}
		}
		
	
		}

	/**
	 * Replaces the five HTML-special characters with entities; every other character passes
	 * through unchanged.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
