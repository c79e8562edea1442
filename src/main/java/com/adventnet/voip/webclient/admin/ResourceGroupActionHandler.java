/*
 * Creates or updates a resource group from a form. processEvent collects the group name, the match
 * mode and up to three rules into a HashMap. A "two" or "three" rule is added only when its
 * constant field is non-empty. For requestType Create it builds a new CustomViewConfiguration row
 * named after the group; for Update it loads the existing row with that CVNAME. Both paths then
 * pass the map, DataObject and row to ResourceGroupUtil.addSelectQuery. On success the status
 * message is set and the dynamic view is closed; a DataAccessException, or any other requestType,
 * produces a failure response.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.util.ResourceGroupUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ResourceGroupActionHandler extends DefaultViewController{
	
	private static Logger out = Logger.getLogger(ResourceGroupActionHandler.class.getName());
	public ActionForward	processEvent(ViewContext viewCtx ,HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		VQResourceBundle bnd=new VQResourceBundle(request);
		if(VoIPUtil.isDemo()){
	        return  WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
	    }
		 // resGroupHash holds groupName, match (from the "radio" parameter), requestType and the
		 // rule maps under "one", "two" and "three".
		 HashMap resGroupHash = new HashMap();
		 HashMap ruleOneHash = new HashMap();
		 
		DataObject groupDO = new WritableDataObject();
		
		String groupName = request.getParameter("groupName");
		
		
		 String requestType = request.getParameter("requestType");
		 
		 resGroupHash.put("groupName",request.getParameter("groupName"));
		 resGroupHash.put("match",request.getParameter("radio"));
		 
		 // Each rule map has the keys variable, operator and constant, filled from the varComN,
		 // oprComN and constN fields of the same index.
		 ruleOneHash.put("variable",request.getParameter("varCom0"));
		 ruleOneHash.put("operator",request.getParameter("oprCom0"));
		 ruleOneHash.put("constant",request.getParameter("const0"));
		 resGroupHash.put("requestType",request.getParameter("requestType"));

		resGroupHash.put("one",ruleOneHash);

		// The rules are tested separately. For example, const1="" and const2="x" produce the keys
		// "one" and "three" but no "two".
		if(!request.getParameter("const1").equals(""))
		{
			HashMap ruleTwoHash = new HashMap();
			ruleTwoHash.put("variable",request.getParameter("varCom1"));
		 	ruleTwoHash.put("operator",request.getParameter("oprCom1"));
		 	ruleTwoHash.put("constant",request.getParameter("const1"));
		 	resGroupHash.put("two",ruleTwoHash);

		}
		if(!request.getParameter("const2").equals(""))
		{
			HashMap ruleThreeHash = new HashMap();
			ruleThreeHash.put("variable",request.getParameter("varCom2"));
		 	ruleThreeHash.put("operator",request.getParameter("oprCom2"));
			ruleThreeHash.put("constant",request.getParameter("const2"));
			resGroupHash.put("three",ruleThreeHash);
		}
		 // The comparison is case-sensitive, so "create" falls through to the final branch and
		 // gets the "got" failure message.
		 if(requestType.equals("Create"))
		 {
			 Row customViewRow = new Row("CustomViewConfiguration");
			 customViewRow.set("CVNAME",groupName);
			 return addResourceGroup(viewCtx,request,response,resGroupHash,groupDO,customViewRow); 
		 }
					
		 else if(requestType.equals("Update"))
		 {
			 Persistence persistence = VoIPCommonUtil.PERSISTENCE;
			 Column custCol = new Column("CustomViewConfiguration","CVNAME");			 
			 // Selects CustomViewConfiguration rows by comparing CVNAME with the submitted
			 // groupName.
			 Criteria customCri = new Criteria(custCol,groupName,0);		 
			 DataObject customViewDO =  persistence.get("CustomViewConfiguration",customCri);	
			
			 // getRow takes the first CustomViewConfiguration row of the fetched result.
			 Row customViewRow = customViewDO.getRow("CustomViewConfiguration");			 
			 groupDO.addRow(customViewRow);
			 
			 ((WritableDataObject)groupDO).clearOperations();
			 return updateResourceGroup(viewCtx,request,response,resGroupHash,groupDO,customViewRow);
			
		}
		 else
		 {
			 return WebViewAPI.sendResponse(request,response, false,bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.got", new Object[]{requestType}), null);  
		 }
	}
		

	
	
			
	/**
	 * Sends a failure response without writing anything when the name already exists. Otherwise
	 * the success text is prepared before addSelectQuery runs and is shown only if that call
	 * completes.
	 */
	public ActionForward addResourceGroup(ViewContext viewCtx ,HttpServletRequest request, HttpServletResponse response, HashMap resGroupHash, DataObject groupDO, Row customViewRow) throws Exception
	{
		String statusMessage = null;
		
		VQResourceBundle bnd=new VQResourceBundle(request);
		try{
			
			statusMessage=bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.group", new Object[]{resGroupHash.get("groupName")});
			
			
			if(ResourceGroupUtil.checkResGrpNameDuplication((String)resGroupHash.get("groupName")))
			{
				statusMessage = bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.already", new Object[]{resGroupHash.get("groupName")});				
			return WebViewAPI.sendResponse(request,response,false,statusMessage,null);  
			}
			ResourceGroupUtil.addSelectQuery(request,resGroupHash,groupDO,customViewRow);	
			
			VoIPCommonUtil.VQMLOG.log(Level.INFO," New Resource group {0} is added successfully",new Object[]{resGroupHash.get("groupName")});
			
			out.log(Level.FINER,statusMessage);
			WebClientUtil.setStatusMessage(request, statusMessage, true);
		// On success the message is attached to the request as a status and the form view is
		// closed, instead of a direct response being sent.
		return DynamicContentAreaAPI.closeView(viewCtx, request);	
		}catch (DataAccessException dae)
		{
			String requestType = (String)resGroupHash.get("requestType");
	        String operation = null;
	         
	        // When this method is reached from processEvent, requestType is Create, so the create
	        // label is used. The update label covers any other value in the map.
	        if("Create".equals(requestType))
		    {
	          operation = bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.create");
		    }
	        else{
	          operation = bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.update");
	        }
	        
			VoIPCommonUtil.VQMLOG.log(Level.INFO," New Resource group {0} creation is failed.",new Object[]{resGroupHash.get("groupName")});
			
		    // The message template gets two arguments: the operation label and the group name.
		    statusMessage = bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.operation", new Object[]{operation,resGroupHash.get("groupName")});
		    
		    
			out.log(Level.SEVERE,statusMessage+dae);
		    return WebViewAPI.sendResponse(request,response,false,statusMessage,null);
		}
	}
	
	
	/**
	 * Skips the duplicate-name check that addResourceGroup performs, because the row passed in is
	 * the group's own existing row. It then follows the same addSelectQuery-then-closeView path.
	 */
	public ActionForward updateResourceGroup(ViewContext viewCtx ,HttpServletRequest request, HttpServletResponse response,HashMap resGroupHash, DataObject groupDO, Row customViewRow) throws Exception
	{		
		VQResourceBundle bnd = new VQResourceBundle(request);
		String statusMessage = null;
		try
		{
			statusMessage = bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.update.success", new Object[]{resGroupHash.get("groupName")});
			ResourceGroupUtil.addSelectQuery(request,resGroupHash,groupDO,customViewRow);	
			out.log(Level.FINER,statusMessage);
			WebClientUtil.setStatusMessage(request, statusMessage, true);
			return DynamicContentAreaAPI.closeView(viewCtx, request);
		}catch(DataAccessException dae)
		{
			statusMessage=bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.update.failed", new Object[]{resGroupHash.get("groupName")});
			// The failure is logged only at FINER, while the create path logs its failure at
			// SEVERE.
			out.log(Level.FINER,statusMessage+dae);
			return WebViewAPI.sendResponse(request,response,false,statusMessage,null);
		}
	}
}
