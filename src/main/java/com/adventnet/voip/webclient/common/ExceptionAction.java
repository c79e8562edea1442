/*
 * Struts error action: it prints any JSP exception found in the request to standard error, then
 * stores a localized service-error message as "ActionException" and forwards to "errorPage".
 */
package com.adventnet.voip.webclient.common;

import com.adventnet.voip.server.util.VQResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ExceptionAction extends Action
{
	public ActionForward execute (ActionMapping mapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response)throws Exception
    {
        Exception ex = (Exception) request.getAttribute( "javax.servlet.jsp.jspException");
        if (ex != null)
        {
            ex.printStackTrace(System.err );
        }
        VQResourceBundle bnd = new VQResourceBundle(request );
        // Only this bundle text is passed to the page under ActionException, not the exception
        // itself.
        String exmsg = bnd.getString("voip.webclient.common.ExceptionAction.service");
        request.setAttribute("ActionException", exmsg);
        
        return mapping.findForward("errorPage");
    }
}
