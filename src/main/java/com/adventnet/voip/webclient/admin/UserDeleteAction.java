/*
 * Guards user deletion: it looks up the login name for the USER_ID request parameter and refuses
 * to delete the admin or guest login or the user who is currently signed in. Every other request
 * is handed to the inherited DeleteUserAction. Refusals and errors come back as failure responses
 * with localized messages.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.usermgmt.web.DeleteUserAction;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.util.VQResourceBundle;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UserDeleteAction extends DeleteUserAction {

        private static Logger logger = Logger.getLogger(UserDeleteAction.class.getName());

        @Override
        public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
        {
                String loginName = "";
                VQResourceBundle bnd = new VQResourceBundle(request);
                try{
                        Persistence persistence = LookUpUtil.getPersistence();
                        String userId=request.getParameter("USER_ID");
                        Column col=new Column("AaaLogin","USER_ID");
                        // A missing or non-numeric USER_ID makes the Long constructor throw
                        // NumberFormatException, which the catch turns into the generic delete
                        // failure.
                        Criteria crit1=new com.adventnet.ds.query.Criteria(col,new Long(userId),0);
                        DataObject userLoginDo = persistence.get("AaaLogin",crit1);

                        Row rr= userLoginDo.getRow("AaaLogin");
                        loginName = (String) rr.get("NAME");

                        // The signed-in name comes from the request principal and is compared with
                        // the target login, so users cannot delete their own account.
                        String userName = request.getUserPrincipal().getName();     //returns the logged in user.

                        // The literals are on the left, so a null login name fails these checks
                        // instead of throwing.
                        if(("admin").equals(loginName))
                        {
                                return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.UserDeleteAction.admin"), null);
                        }
                        else if(("guest").equals(loginName))
                        {
                                return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.UserDeleteAction.guest"), null);
                        }
                        else if(userName.equals(loginName))
                        {
                                // The refusal message is formatted with the signed-in user's name.
                                return WebViewAPI.sendResponse(request,response,false, bnd.getString("voip.webclient.admin.UserDeleteAction.active",new Object[]{userName}),null);
                        }
                        else
                        {
                                // Only logins passing all three checks reach the parent action,
                                // which does the deletion.
                                return super.execute(mapping, form, request, response);
                        }
                }
                catch(Exception e){
                        // The stack trace is logged before the localized failure is sent.
                        logger.log(Level.SEVERE,"Exception while deleting user",e);
                        return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.UserDeleteAction.delete"), null);
                }
        }
}
