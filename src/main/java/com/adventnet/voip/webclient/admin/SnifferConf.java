/*
 * Shows and saves the single sniffer configuration. QoSMonitor.isSnifferConfigured decides both
 * which form mode is shown and which save path runs. For display, getPropsToDisplay turns either a
 * fresh default row or the stored row into a flat map. It adds port-selection flags and details
 * for one network interface. On submit, add builds a new row from the request, while update
 * reloads the stored row by SNIFFERID and merges the request into it. Both save paths pass the row
 * to QoSMonitor.updateSnifferProps before persisting it.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.components.form.web.AjaxFormController;
import com.adventnet.client.components.form.web.FormAPI;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.qos.QoSMonitor;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * Controller for adding and updating the sniffer configuration.
 */
public class SnifferConf extends AjaxFormController implements WebConstants
{
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        Map clientProps = null;

        // The OPERATION value tells the form which mode it is in. That must match the branch
        // processEvent takes on the same check.
        if(!QoSMonitor.isSnifferConfigured())
        {
            clientProps = getPropsToDisplay(true);
            clientProps.put("OPERATION","ADD");
        }
        else
        {
            clientProps = getPropsToDisplay(false);
            clientProps.put("OPERATION","UPDATE");           
        }
        viewCtx.setViewModel(clientProps);
    }

    public ActionForward processEvent(ViewContext viewContext,
                                      HttpServletRequest request,
                                      HttpServletResponse response,
                                      String eventType) throws Exception
    {
        if (VoIPUtil.isDemo()) {
            return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }
        if(!QoSMonitor.isSnifferConfigured())
            return addSnifferConf(request, response);
        else 
            return updateSnifferConf(request, response);      
    }

    private ActionForward addSnifferConf(HttpServletRequest request,
                                         HttpServletResponse response) throws Exception
    {        
        VQResourceBundle bnd=new VQResourceBundle(request);       
        try 
        {           
            // The row is built from request parameters only and handed to the monitor before
            // persistence. If persistence then fails, the monitor may already hold the new
            // settings.
            DataObject dobj = LookUpUtil.getPersistence().constructDataObject();
            Row snifferRow = new Row("SnifferConf");
            FormAPI.fillRow(snifferRow, request, false);
            QoSMonitor.updateSnifferProps(snifferRow);
            
            dobj.addRow(snifferRow);
            LookUpUtil.getPersistence().add(dobj);        

            return  WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.admin.SnifferConf.add.success"), null);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // The exception message is put into the localized failure text.
            return  WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.SnifferConf.add.unable",new Object[]{ex.getMessage()}), null);
        }
    }

    private ActionForward updateSnifferConf(HttpServletRequest request,
                                            HttpServletResponse response) throws Exception
    {
        VQResourceBundle bnd=new VQResourceBundle(request);       
        try
        {       
            Row snifferRow = new Row("SnifferConf");
            snifferRow.set(1,request.getParameter("SNIFFERID"));
            // Fetches the stored row by the primary key from the request and then works on the
            // persisted copy, so fields missing from the form keep their stored values.
            DataObject snifferDO = LookUpUtil.getPersistence().get("SnifferConf",snifferRow);
            snifferRow = snifferDO.getRow("SnifferConf");

            // An unchecked checkbox sends no parameter, so each absent flag is set to false here
            // before fillRow. Otherwise the stored true would survive.
            if(request.getParameter("ISENABLED")==null)
            {
                snifferRow.set(10, new Boolean(false));
            }
          
            if(request.getParameter("RTPQOS")==null)
            {
                snifferRow.set(4, new Boolean(false));
            }
           
            if(request.getParameter("ISNATUSED")==null)
            {
                snifferRow.set(11, Boolean.valueOf(false));
            }

            if(request.getParameter("ISREGPROCESSED")==null)
            {
                snifferRow.set(12, Boolean.valueOf(false));
            }

            if(request.getParameter("ISRAWPACKETPROCESSED")==null)
            {
                snifferRow.set("ISRAWPACKETPROCESSED", Boolean.valueOf(false));
            }

            if(request.getParameter("RTCPQOS")==null)
            {
                snifferRow.set(15, new Boolean(false));
            }
           
            // Request values are applied after the resets, so a flag that is present overrides the
            // false just written.
            FormAPI.fillRow(snifferRow, request, false);          
            QoSMonitor.updateSnifferProps(snifferRow);
            
            snifferDO.updateRow(snifferRow);
            LookUpUtil.getPersistence().update(snifferDO);                      
            String message = "";
            return  WebViewAPI.sendResponse(request, response, true,  
                                            bnd.getString("voip.webclient.admin.SnifferConf.update.success"), null);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return  WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.SnifferConf.update.unable",new Object[]{ex.getMessage()}), null);
        }       
    }


    /**
     * With isAddRequest true, the values come from a new SnifferConf Row's own values and no
     * interface is stored yet. Otherwise they come from the first cached SnifferConf row, and its
     * column 5 names the configured interface.
     */
    public static HashMap getPropsToDisplay(boolean isAddRequest) throws DataAccessException
    {
        String ifName = null;
        Row snifferConfRow = null;
        HashMap sniffPropsToReturn = new HashMap();
        DataObject dao = null;
        if(isAddRequest)
        {
            snifferConfRow = new Row("SnifferConf");
        }
        if(!isAddRequest)
        {
            dao = LookUpUtil.getCachedPersistence().get("SnifferConf",(Row)null);
            snifferConfRow = dao.getRow("SnifferConf");
            ifName = (String)snifferConfRow.get(5);
        }
        
        List cols = snifferConfRow.getColumns();
        List vals = snifferConfRow.getValues();
        for(int i=0;i<cols.size();i++)
            sniffPropsToReturn.put(cols.get(i),vals.get(i));
        // A new configuration has no ID yet, so SNIFFERID is dropped from the form values.
        if(isAddRequest)
            sniffPropsToReturn.remove("SNIFFERID");

        // Port 0 means all ports. For example, SIPPORT 0 gives SIPPORTSELECTION "ALL" and 5060
        // gives "SINGLE"; the same rule applies to the Skinny and H.225 ports below.
        int port = ((Integer)sniffPropsToReturn.get("SIPPORT")).intValue();
        if(port == 0)
            sniffPropsToReturn.put("SIPPORTSELECTION","ALL");
        else
            sniffPropsToReturn.put("SIPPORTSELECTION","SINGLE");       

        port = ((Integer)sniffPropsToReturn.get("SKINNYPORT")).intValue();
        if(port == 0)
            sniffPropsToReturn.put("SKINNYPORTSELECTION","ALL");
        else
            sniffPropsToReturn.put("SKINNYPORTSELECTION","SINGLE");
       
        port = ((Integer)sniffPropsToReturn.get("H225PORT")).intValue();
        if(port == 0)
            sniffPropsToReturn.put("H225PORTSELECTION","ALL");
        else
            sniffPropsToReturn.put("H225PORTSELECTION","SINGLE");
       
        HashMap [] ifDetails = QoSMonitor.getInterfaceDetails();
        if(ifDetails != null)
        {
            // For a new configuration the default is the first interface whose ISLOOPBACK is
            // "false" and whose IPADDRESS is known. If none qualifies, ifName stays null and no
            // interface details are added.
            if(isAddRequest)
            {
                for(int i=0; i<ifDetails.length; i++)
                {
                    if("false".equals(ifDetails[i].get("ISLOOPBACK")) && !"Unknown".equals(ifDetails[i].get("IPADDRESS")))
                    {
                        ifName = (String)ifDetails[i].get("INTERFACE");
                        sniffPropsToReturn.put("INTERFACE",ifName);
                        break;
                    }

                }
            }
            // Copies description, MAC and IP of the interface named by ifName into IFDET_ keys. If
            // no entry matches, those keys are absent from the result.
            for(int i=0; i<ifDetails.length; i++)
            {
                if(ifDetails[i].get("INTERFACE").equals(ifName))
                {
                    sniffPropsToReturn.put("IFDET_NAME",ifDetails[i].get("INTERFACE"));
                    sniffPropsToReturn.put("IFDET_DESC",ifDetails[i].get("DESCRIPTION"));
                    sniffPropsToReturn.put("IFDET_MACADDR",ifDetails[i].get("MACADDRESS") );
                    sniffPropsToReturn.put("IFDET_IPADDR",ifDetails[i].get("IPADDRESS"));
                    break;
                }
            }
        }
        return sniffPropsToReturn;
    }
}
