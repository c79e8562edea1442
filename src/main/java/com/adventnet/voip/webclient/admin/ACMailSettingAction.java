/*
 * Saves the administrator's mail server settings inside a transaction and reports the outcome to
 * the web client. The inherited controller does the save. Afterwards the submitted sender address
 * is copied into the client properties. An exception from either step rolls the transaction back
 * and turns the reply into a failure message.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.mailsettings.web.ACMailViewController;
import com.adventnet.client.util.web.ACClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.voip.server.util.VQResourceBundle;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ACMailSettingAction extends ACMailViewController
{
        private static Logger logger = Logger.getLogger(ACMailSettingAction.class.getName());

		@Override
        public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
        {
	        VQResourceBundle bnd = new VQResourceBundle( request );
            boolean isSuccessMsg = true;
            String msgKey = " ";
            try
            {
                // The parent save runs first, so the sender address is stored only if that save
                // completed without throwing.
                super.processEventInTxn( viewCtx, request, response, eventType );
                msgKey = bnd.getString( "voip.webclient.admin.ACMailSettingAction.success" );
				String from_address = request.getParameter ("FROM_ADDRESS");
				ACClientUtil.updateClientProps("default-server_FromAddress",from_address);
                isSuccessMsg = true;
            }
            catch(Exception e)
            {
                logger.log( Level.SEVERE, "Exception in MailServer Settings update in action", e );                
                // Both steps share this transaction, so this also undoes the parent's changes when
                // only the property update failed.
                ACClientUtil.markTransactionForRollback();
                msgKey = bnd.getString( "voip.webclient.admin.ACMailSettingAction.failed" );
                isSuccessMsg=false;
            }
            // The same message and success flag are queued on the request and sent in the
            // response.
            ACClientUtil.addMsg( msgKey, isSuccessMsg, request);
            return WebViewAPI.sendResponse(request, response, isSuccessMsg, msgKey, null);
        }
}
