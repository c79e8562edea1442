/*
 * Handles the sieve settings form: it reports the phone-ID discovery options for display and
 * applies submitted changes. updateViewModel reads three flags from ServerProps through cached
 * persistence and builds the view model from them. processEvent reads the multipart form, sets the
 * CallHandler license flags from the discovery choice, then adds phone or endpoint IDs from an
 * uploaded file or, if no stored file exists, from the typed list. The outcome picks one localized
 * message for the Ajax response.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.components.form.web.AjaxFormController;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * Controller for the sieve configuration: phone discovery settings and
 * manually added or imported phone / endpoint lists.
 */
public class SieveConfig extends AjaxFormController implements WebConstants{
   
  
    public static final String LIC_INIT_PHONEID="INIT_PHONEID";  
    public static final String LIC_PART_PHONEID="PART_PHONEID";
    public static final String LIC_BOTH_PHONEID="BOTH_PHONEID";
    public static final String MAN_ADD_COMMA="MAN_ADD_COMMA";
    public static final String IMPORT_LIST="IMPORT_LIST";
    public static final String AUTO_DISCOVERY="AUTO_DISCOVERY";
    public static final String IS_AUTO_DISCOVERED="IS_AUTO_DISCOVERED";
 /**
  * Instance state that persists between calls: it starts true and changes only when the
  * IS_AUTO_DISCOVERED row is found, so a missing row keeps the last value read.
  */
 boolean isAutoDiscovered = true;
    
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        	Map model = new HashMap();
            // Matches ServerProps rows whose column 2 holds any of the three property names;
            // column 3 of each match holds the value as a string.
            Criteria criteria = new Criteria(new Column("ServerProps",2),"LIC_INIT_PHONEID",0);
            criteria = criteria.or(new Column("ServerProps",2),"LIC_PART_PHONEID",0);
	    	criteria = criteria.or(new Column("ServerProps",2),IS_AUTO_DISCOVERED,0);
            DataObject dobj = VoIPCommonUtil.CACHEDPERSISTENCE.get("ServerProps",criteria);
            // Both default to true, so a missing license row counts as enabled.
            boolean licCheckInitPhoneID=true;
            boolean licCheckPartPhoneID=true;
            
            Iterator itr=dobj.getRows("ServerProps");
            while(itr.hasNext()){
            	
                Row licRow = (Row)itr.next();
                if("LIC_INIT_PHONEID".equals(licRow.get(2)))
                	{
                    // Boolean.valueOf gives true only for "true" in any case; any other text, or
                    // null, gives false.
                    licCheckInitPhoneID=Boolean.valueOf((String)licRow.get(3));
                	}
                else if("LIC_PART_PHONEID".equals(licRow.get(2)))
                	{
                    licCheckPartPhoneID =Boolean.valueOf((String)licRow.get(3));
                	}
                else if(IS_AUTO_DISCOVERED.equals(licRow.get(2)))
                        {
                    isAutoDiscovered =Boolean.valueOf((String)licRow.get(3));
                	}
            }
	
	// With discovery off the model holds no keys, so the form shows discovery unchecked and no
	// license choice; with both license flags false, AUTO_DISCOVERY is set but LIC_PHONEID is left
	// out.
	if(isAutoDiscovered)
             {
	     model.put(AUTO_DISCOVERY,AUTO_DISCOVERY);
            if(licCheckInitPhoneID && licCheckPartPhoneID){
                model.put("LIC_PHONEID",LIC_BOTH_PHONEID);
            }
            else if (licCheckInitPhoneID){
                model.put("LIC_PHONEID",LIC_INIT_PHONEID);
            }
            else if(licCheckPartPhoneID){
                model.put("LIC_PHONEID",LIC_PART_PHONEID);
            }
	}//end of if condition(isAutoDiscovered)
            viewCtx.setViewModel(model);
        
    }

    public ActionForward processEvent(ViewContext viewContext,
                                      HttpServletRequest request,
                                      HttpServletResponse response,
                                      String eventType) throws Exception
    {
        // Demo mode refuses every change before any request data is read.
        if (VoIPUtil.isDemo()) {
            return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }
        VQResourceBundle bnd = new VQResourceBundle(request);
        try{
        	// Reads the fields from the multipart upload, so both plain fields and the uploaded
        	// file item come from this one table.
        	Hashtable myHashMap = VoIPUtil.getHttpFileUploadParams(request, null);
           
            String autoAdd = (String)myHashMap.get("AUTO_DISCOVERY"); //param auto discovery
            String licType = (String)myHashMap.get("LIC_PHONEID"); //param license for endpoint id
            
            String epListImport= (String)myHashMap.get("endpointsImport");
            // parseBoolean treats a missing field as false, so the list goes to the
            // monitored-phone path unless the form sends "true".
            boolean isImportedUser= Boolean.parseBoolean(epListImport);

            String manualAddCommaSep= (String)myHashMap.get("MAN_ADD_COMMA");
            
            String statusMsg=null;
            
            // Maps the radio choice to the two license flags: INIT_PHONEID gives (true,false),
            // PART_PHONEID gives (false,true), and any other or missing value gives (true,true).
            // If discovery is unchecked, both are false.
            if( autoAdd!=null && AUTO_DISCOVERY.equals(autoAdd))
            {//discovery on
                if(LIC_INIT_PHONEID.equals(licType))
                	{
                    CallHandler.setLicense(true,false);
                	}
                else if(LIC_PART_PHONEID.equals(licType))
                	{
                    CallHandler.setLicense(false,true);
                	}
                else
                	{
                    	CallHandler.setLicense(true,true);
                	}
            }//end of if condition
            else
            	{
                	CallHandler.setLicense(false,false);
            	}
       
            boolean manFileAdd=false;
            boolean manCommaSepAdd=false;
            
		// Any uploaded file wins. The typed comma list is read only when no stored file exists.
		File file =((org.apache.commons.fileupload.DefaultFileItem) myHashMap.get("FILE_ITEM")).getStoreLocation();
        if(file.exists()){
                
                FileReader fileRead = new FileReader(file);
                try{
                BufferedReader buffRead = new BufferedReader(fileRead);
                String str;
                List fileAdd = new ArrayList();
                // Each line is split on commas only and the tokens are not trimmed, so the line
                // "12, 34" yields "12" and " 34".
                while((str=buffRead.readLine()) != null){
                    
                    StringTokenizer phoneIDs=new StringTokenizer(str,",");
                    while(phoneIDs.hasMoreTokens()){
                        fileAdd.add(phoneIDs.nextToken());
                    }
                }
             
		// In import mode a non-empty list is stored as IMPORTED_ENDPOINT entries. An empty list
		// adds nothing and leaves manFileAdd false, so statusMsg, which stays null here, is never
		// sent.
		if( fileAdd.isEmpty() || isImportedUser)
		             {
                    if(!fileAdd.isEmpty()){
                        manFileAdd = CallHandler.addSieveInfo(fileAdd,"IMPORTED_ENDPOINT");
                        statusMsg="voip.webclient.admin.SieveConfig.EndpointListMsg";

                        statusMsg=bnd.getString(statusMsg);
                    }
                }
           
            	else
           	      {
                        // Outside import mode the IDs are added through the boolean overload and
                        // reported with the monitored-phone message.
                        manFileAdd = CallHandler.addSieveInfo(fileAdd,true);
                        statusMsg="voip.webclient.admin.SieveConfig.MonPhoneMsg";
                        statusMsg=bnd.getString(statusMsg);
                    }
                
                }
                finally{
                    // Closing the FileReader in finally releases the file even when reading or
                    // adding throws.
                    fileRead.close();
                }
            }
            
            else
            	{
                	if(manualAddCommaSep!=null){
                    
                    List phList =new ArrayList();
                    String str;
                    StringTokenizer strTok;
                    // Splits first on whitespace, then each piece on commas, trimming both. For
                    // example "12, 34 56" gives "12,", "34", "56" and then "12", "34", "56".
                    StringTokenizer tempStrTok = new StringTokenizer(manualAddCommaSep);
                    while(tempStrTok.hasMoreTokens()){
                        
                        str=tempStrTok.nextToken().trim();
                        strTok=new StringTokenizer(str,",");
                        while(strTok.hasMoreTokens()){
                            phList.add(strTok.nextToken().trim());
                        }
                    }
                   
		    if( phList.isEmpty() || isImportedUser )
		                  {
                        if(!phList.isEmpty()){
                        manCommaSepAdd = CallHandler.addSieveInfo(phList,"IMPORTED_ENDPOINT");
                        statusMsg="voip.webclient.admin.SieveConfig.EndpointAddMsg";
                        statusMsg = bnd.getString(statusMsg);
                        }
                    }
                    
                   else
                   	  {
                        manCommaSepAdd = CallHandler.addSieveInfo(phList,true);
                        statusMsg="voip.webclient.admin.SieveConfig.PhoneAddMsg";
                        statusMsg = bnd.getString(statusMsg);
                   	  }
                	}
            	}
            
            // Nothing was added and discovery was unchecked, so the reply says discovery is
            // disabled. If discovery was on but nothing was added, the reply only confirms the
            // discovery options.
            if(autoAdd==null && !manFileAdd && !manCommaSepAdd)
            	{
               		return  WebViewAPI.sendResponse(request, response, true, 
                    bnd.getString("voip.webclient.admin.SieveConfig.DiscDisabled"), null);
            	}
            else if(!manFileAdd && !manCommaSepAdd)
            	{
                return  WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.admin.SieveConfig.DiscOpts"), null);
               	}
            else if (manFileAdd || manCommaSepAdd)
            	{
                // Sends the message chosen by whichever add succeeded. If both paths somehow set
                // it, the later one wins.
                return  WebViewAPI.sendResponse(request, response, true, statusMsg, null);
               	}
            else
            	{
                return  WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.SieveConfig.cannot"), null);
            	}

        }
        catch(Exception ex){
            ex.printStackTrace();
            return WebViewAPI.sendResponse(request, response, false, 
                                           bnd.getString("voip.webclient.admin.SieveConfig.unable"), null);
        }
    }   
}
