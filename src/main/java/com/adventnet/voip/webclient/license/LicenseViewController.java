/*
 * Serves the license page: updateViewModel reads the trial endpoint count from server property
 * TRY_MONEP_CNT and exposes it to the view. processEvent handles two kinds of request. When the
 * license user type is "T" and a trialEndpointCount parameter is present, it sets or resets that
 * property, reloads the sieve and replies with a status message. Otherwise it treats the body as a
 * multipart upload and writes the second part to licenses/RegisterLicense.xml under server.dir. It
 * then validates that file against the existing license, and on success installs it and refreshes
 * dependent state.
 */
package com.adventnet.voip.webclient.license;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.voip.server.qos.QoSMonitor;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.ReportViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class LicenseViewController extends DefaultViewController{

    private static Logger logger = Logger.getLogger(LicenseViewController.class.getName());
    /**
     * One key names both the view-model entry and the state parameter, so the page and later
     * requests see the same value.
     */
    private static final String TR_LIC_EPCOUNT = "trLicEPCount";


    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        HashMap trLicMap = new HashMap();
        String trLic = VoIPCommonUtil.getServerPropsValue("TRY_MONEP_CNT");
        trLicMap.put(TR_LIC_EPCOUNT,trLic);
        viewCtx.setStateParameter(TR_LIC_EPCOUNT,trLic);
        viewCtx.setViewModel(trLicMap);        
    }
    
    /**
     * Has two exits: the trial branch returns whatever sendResponse gives, while the upload branch
     * sends its own response and then returns a forward to the root view.
     */
    public ActionForward processEvent(ViewContext viewctx, HttpServletRequest request, HttpServletResponse response, String viewurl) throws Exception
    {
        String licenseUserType = Wield.getInstance().getUserType();
        String noOfEndpoints = request.getParameter("trialEndpointCount");
        String statusMsg="";
        VQResourceBundle bnd=new VQResourceBundle(request);
        // Only the "T" user type takes this branch; any other type falls through to upload
        // handling even when the endpoint parameter is present.
        if((noOfEndpoints !=null) && (noOfEndpoints != "0") && licenseUserType.equals("T"))
        {
            String applyChk = request.getParameter("applyHidden");
            String revertChk = request.getParameter("revertHidden");
            // Both flags are checked on their own, so if both are "true" the revert runs second:
            // the property ends as "0" and the revert message is the one sent.
            if(applyChk.equals("true")){
                VoIPCommonUtil.setServerPropsValue("TRY_MONEP_CNT",noOfEndpoints);
                // The sieve is reloaded on the request thread, before the response goes out.
                CallHandler.loadSieve();
                statusMsg =bnd.getString("voip.webclient.license.LicenseViewController.EP.save");
            }
            if(revertChk.equals("true")){
                VoIPCommonUtil.setServerPropsValue("TRY_MONEP_CNT","0");
                CallHandler.loadSieve();
                statusMsg =bnd.getString("voip.webclient.license.LicenseViewController.EP.revert");
            }            
            return WebViewAPI.sendResponse(request, response, true, statusMsg, null);
        }
        try {
            String con = request.getContentType();
            // The request stream and its content type go to MimeMultipart to split the form; part
            // 0 is read but its text is not kept, and part 1 carries the license bytes.
            FormDataSource fds = new FormDataSource(request.getInputStream(),con);
            MimeMultipart mpm = new MimeMultipart(fds);
            MimeBodyPart mbp = (MimeBodyPart)mpm.getBodyPart(0);
            DataHandler dh = mbp.getDataHandler();
            dh.getContent().toString();
            String filename="RegisterLicense.xml";
            MimeBodyPart mbp1=(MimeBodyPart)mpm.getBodyPart(1);
            InputStream is=mbp1.getInputStream();
            byte[] b=new byte[is.available()];
            is.read(b);
            
            String home = System.getProperty("server.dir");
            // Save the uploaded license file under the licenses directory.
            File file = new File(home+File.separator+"licenses"+File.separator+filename); 
            FileOutputStream fos = null;

            // The finally block closes the stream even if write fails; that exception then reaches
            // the outer catch and yields the invalid-upgrade message.
            try
            {
                fos = new FileOutputStream(file);
                fos.write(b);
            }
            finally
            {
                if (fos != null)
                {
                    fos.close();
                }
            }
            
            String existing_license_dir = home+File.separator;
            String new_license_dir = home+File.separator+"licenses"+File.separator+filename;
            CMDClass cmd = new CMDClass();
            boolean success = false;
            Wield w = Wield.getInstance();
            Validation valid = Validation.getInstance();
            // Validation uses the first user listed in the uploaded file; an empty list throws and
            // is reported as an invalid upgrade.
            String user = (String)cmd.getUserList(new_license_dir).elementAt(0);
            success = valid.doValidation(existing_license_dir,user,new_license_dir,false);
            if(success)
            {
                // On success the new file is copied over the existing license before
                // validateInvoke re-reads it for "VoIP".
                valid.copyLicenseFile(existing_license_dir,new_license_dir);         
                w.validateInvoke("VoIP");
                WebViewAPI.sendResponse(request, response, true,bnd.getString("voip.webclient.license.LicenseViewController.upgrade.success"),null);
               QoSMonitor.updateLicenceTypeInSniffer();
                ReportViewUtil.setGraphColors();
                // Other refreshes run after the response on the request thread, but the sieve
                // reload is handed to its own thread.
                SieveThread sThread = new SieveThread("Sieve");
                sThread.start(); 
            }
            else
            {
                // validateInvoke also runs on failure, after the uploaded file has been validated
                // and not copied.
                w.validateInvoke("VoIP");
                WebViewAPI.sendResponse(request, response, false,bnd.getString("voip.webclient.license.LicenseViewController.upgrade.invalid"),null);
            }
        } catch (Exception ex) {
            // Any exception in the upload path is logged and answered with the same
            // invalid-upgrade message as a failed validation.
            logger.log(Level.SEVERE, "Exception while applying license",ex);
            WebViewAPI.sendResponse(request, response, false,bnd.getString("voip.webclient.license.LicenseViewController.upgrade.invalid"),null);
        }
        String url = WebViewAPI.getRootViewURL(request);
        ActionForward acFW = new ActionForward(url);
        return acFW;
        
    }
    
    /* Reloads the sieve in a separate thread. */
    
    private class SieveThread extends Thread{
        
        public SieveThread(String threadName) {
            super(threadName);
        }
        
        /**
         * A DataAccessException from the reload is logged as a warning and the thread ends.
         */
        public void run(){
            try {
                CallHandler.loadSieve();
            } catch (DataAccessException dae) {
                logger.log(Level.WARNING, "Unable to update the IP Phone information.", dae);
            }
        }
    }


}
