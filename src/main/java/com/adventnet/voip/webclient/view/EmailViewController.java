/*
 * View controller that emails a report: it reads the sender, comma-separated recipient and copy
 * lists, subject, message, view name and title from the request and hands them to EmailUtil to
 * send with a PDF attachment. Any exception while reading or sending marks the outcome as failed.
 * The result goes back as a localized success or failure message through WebViewAPI.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.webclient.util.EmailUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class EmailViewController extends DefaultViewController {
    
    private static Logger logger = Logger.getLogger(EmailViewController.class.getName());
    
       public EmailViewController() {
       }
    
    @Override
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request,
                                      HttpServletResponse response, String eventType) throws Exception {

        VQResourceBundle bnd = new VQResourceBundle(request);

        logger.log(Level.FINER, "processEvent in EmailViewController called");
        String s = "success";
        boolean isPopupEmailPage = false;

        String popup = request.getParameter("EMAIL_POPUP");
        isPopupEmailPage = (popup != null)? new Boolean(popup).booleanValue() : false;

        try{
            String viewName = request.getParameter("VIEWNAME");
            String title = request.getParameter("TITLE");
            String fromAddress = request.getParameter("FROM_ADDRESS"); 

            // A missing TO_ADDRESS makes trim throw NullPointerException, which the catch turns
            // into a failed response. Tokens are not trimmed, so "a, b" gives "a" and " b".
            String toAddrStr = request.getParameter("TO_ADDRESS").trim();
            ArrayList toAddresses = new ArrayList();
            StringTokenizer strTok=new StringTokenizer(toAddrStr,",");
            while(strTok.hasMoreTokens()){
                toAddresses.add(strTok.nextToken());
            }
            String ccAddrStr = request.getParameter("CC_ADDRESS");
            ArrayList ccAddresses = new ArrayList();
            // A missing CC_ADDRESS makes the StringTokenizer constructor throw, failing the whole
            // send; an empty value yields an empty copy list.
            strTok=new StringTokenizer(ccAddrStr,",");
            while(strTok.hasMoreTokens()){
                ccAddresses.add(strTok.nextToken());
            }

            String subject     = request.getParameter("SUBJECT");
            String message     = request.getParameter("MESSAGE");
            logger.log(Level.FINEST,"From Address is : "+fromAddress+
                       " Subject is : "+subject+
                       " Message is : "+message);
            
            EmailUtil.getInstance().sendEmailWithPdfAttachment(viewCtx,fromAddress, toAddresses,ccAddresses,subject, message, viewName, title,true);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception in emailing report ",e);
            s = "failed";
        }
        
        // s is only ever "success" or "failed", so this is true exactly when no exception was
        // caught.
        boolean isEmailSent=s.toLowerCase().contains("success") ? true : false;
        String statusMessage= isEmailSent ? bnd.getString("voip.webclient.view.EmailViewController.success") : bnd.getString("voip.webclient.view.EmailViewController.failed");
        return WebViewAPI.sendResponse( request,response,isEmailSent,statusMessage,null);
        
    }
}
