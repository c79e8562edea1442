/*
 * Table cell transformer that runs the default rendering and then replaces certain placeholder
 * static texts with computed values. The replacements are the server address, fixed build and
 * version strings, or a row of HTML action links. renderMenu builds those links from the menu's
 * items. It keeps only items the user is authorized for and that isValidMenuItem accepts for the
 * row's syslog collector or CDR import status.
 */
package com.adventnet.voip.webclient.common;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.Iterator;
import java.util.Map;

public class VoIPTransformer extends DefaultTransformer
{
	@Override
	public void renderCell(TransformerContext transContext) throws Exception
	{
		// When a placeholder matches, its value overwrites the VALUE attribute the default
		// rendering produced; any other static text stays as rendered.
		super.renderCell(transContext);
		if(this.staticText==null)
		{
			return;
		}
		Map hm = transContext.getRenderedAttributes(); 
		String value = "";
		if(staticText.equals("$[SERVER_IPADDRESS]"))
		{
			value = VoIPUtil.SERVER_IPADDRESS;
		}
		else if(staticText.equals("$[RENDER_SYSLOG_ACTIONS]") || staticText.equals("$[RENDER_CDR_IMPORT_ACTIONS]"))
		{
			value = renderMenu(staticText,transContext);
		}
		else if(staticText.equals("$[BUILD_NUMBER]"))
		{
			value = "6311"; // No I18N
		}
		else if(staticText.equals("$[PRODUCT_VERSION]"))
		{
			value = "6.3.1";  // No I18N
		}
		else
		{
			return;
		}
		hm.put("VALUE",value);
	}
	private String renderMenu(String renderOption, TransformerContext tableContext)
	{
		try
		{
			// Display type defaults to IMAGE, so only icons are shown unless the menu says TEXT or
			// BOTH.
			String displayType = (String)menuObj.getFirstValue("Menu","DISPLAYTYPE");
			if(displayType==null)
			{
				displayType = "IMAGE";
			}
			StringBuffer buffer = new StringBuffer();
			Iterator iter = menuObj.getRows("MenuAndMenuItem");
			// i counts every menu row, including skipped and unauthorized ones, so each link
			// suffix is the item's position in the menu; for example, the third item gets _2.
			int i=0;
			while(iter.hasNext())
			{
				Row indRow = (Row) iter.next();
				Long menuItemID = (Long) indRow.get("MENUITEMID");
				String menuItemName = MenuVariablesGenerator.getMenuItemID(menuItemID);
				DataObject menuItemDO =  MenuVariablesGenerator.getCompleteMenuItemData(menuItemName);
				Row menuItemRow = menuItemDO.getFirstRow("MenuItem");
				
				if(WebClientUtil.isMenuItemAuthorized(menuItemDO))
				{
					if(!isValidMenuItem(renderOption, menuItemName, tableContext))
					{
						i++;
						continue;
					}
					int rowIdx = tableContext.getRowIndex();
					String refId = tableContext.getViewContext().getReferenceId();
					
					String linkString = null;
					// The link id uses the column index when it is non-negative, otherwise the
					// column alias, followed by the item position.
					if(tableContext.getColumnIndex()>=0)
						linkString = MenuVariablesGenerator.getInvokerLinkStringForMenu(refId,tableContext.getColumnIndex()+"_"+i,rowIdx);
					else
						linkString = MenuVariablesGenerator.getInvokerLinkStringForMenu(refId,columnAlias+"_"+i,rowIdx);

					// Without a page context no markup is added, so the cell value comes out
					// empty.
					if( tableContext.getPageContext()!=null)
					{
						String imageStr = (String) menuItemRow.get("IMAGECSSCLASS");
						buffer.append("<a href=\""+linkString+"\">");
						
						String dispName = (String) menuItemRow.get("DISPLAYNAME");
						if((imageStr!=null) && ( ("IMAGE").equals(displayType) || ("BOTH").equals(displayType) ) )
						{
							buffer.append("<span class='"+imageStr+"' title='"+dispName+"'></span>");
						}
						
						if ( dispName !=null && (("TEXT").equals(displayType) ||("BOTH").equals(displayType) ))
								buffer.append(dispName);
						
						buffer.append("</a>");
					}
				}
				i++;
			}
			return buffer.toString();
		} catch (DataAccessException dae )
		{
			dae.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns false to hide an item for this row. Render options other than the two action
	 * placeholders accept every item.
	 */
	private boolean isValidMenuItem(String renderOption, String menuItemName, TransformerContext tableContext)
	{
		if(renderOption.equals("$[RENDER_SYSLOG_ACTIONS]"))
		{
			String status = (String)tableContext.getAssociatedPropertyValue("SyslogCollectors.STATUS");
			// Syslog rules: a FAILED collector offers only DeleteSyslogServer, an UP one hides
			// StartSyslogServer, and a STOPPED one hides StopSyslogServer.
			if(status.equals("FAILED") && !menuItemName.equals("DeleteSyslogServer"))
			{
				return false;
			}
			else if((status.equals("UP") && menuItemName.equals("StartSyslogServer")) || (status.equals("STOPPED") && menuItemName.equals("StopSyslogServer")))
			{
				return false;
			}
		}
		else if(renderOption.equals("$[RENDER_CDR_IMPORT_ACTIONS]"))
		{
			String logType = (String)tableContext.getAssociatedPropertyValue("ImportedLogs.LOG_TYPE");
			int status = (Integer)tableContext.getAssociatedPropertyValue("ImportedLogs.STATUS");
			// CDR rules, checked in order: DeleteCDRLog is always offered, and LOCAL_IMPORT logs
			// get nothing else. EnableCDRImport appears only when status is 1011, and
			// DisableCDRImport only when it is not. All other items are shown.
			if(menuItemName.equals("DeleteCDRLog"))
			{
				return true;
			}
			else if(logType.equals("LOCAL_IMPORT"))
			{
				return false;
			}
			else if(menuItemName.equals("EnableCDRImport"))
			{
				if(status == 1011)
					return true;
				else
					return false;
			}
			else if (menuItemName.equals("DisableCDRImport"))
			{
				switch(status)
				{
					case 1011:
						return false;
					default:
						return true;
				}
			}
		}
		return true;
	}
}
