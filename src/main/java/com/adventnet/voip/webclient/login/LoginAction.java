/*
 * Handles the login form post. It rejects a blank userName or password with a global error on the
 * input page, and otherwise stores both in the session and forwards to "login". When requestPath
 * is a local path, it also builds a return URL from the other request parameters and puts it in
 * the urlString request attribute.
 */
package com.adventnet.voip.webclient.login;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionErrors errors = new ActionErrors();

        HttpSession session = request.getSession();
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");

        // A value of only whitespace counts as missing; the username is checked first, so at most
        // one error is shown.
        if ((userName == null) || ((userName != null) && userName.trim().equals(""))) {
            String msg = "webclient.login.username.required.message";
            return getErrorActionForward(msg, request, mapping);
        }

        if ((password == null) || ((password != null) && password.trim().equals(""))) {
            String msg = "webclient.login.password.required.message";
            return getErrorActionForward(msg, request, mapping);
        }

        String remoteHost = request.getRemoteHost();
        if ((remoteHost == null) || ((remoteHost != null) && remoteHost.trim().equals(""))) {
            remoteHost = request.getRemoteAddr();
        }

        session.setAttribute("userName", userName);
        session.setAttribute("password", password);

        // Commas bound every name, so indexOf(",name,") matches whole names only; for example
        // "user" does not match ",userName,".
        String currentKeys = ",userName,password,clienttype,webstart,login,requestPath,";

        String urlString = constructURLString(currentKeys, request);
        if (urlString != null) {
            request.setAttribute("urlString", urlString);
        }
        return mapping.findForward("login");
    }

    /**
     * Returns null without a local requestPath. Otherwise each pair keeps its trailing "&", so
     * requestPath=/home, userName=a, tab=2 gives "/home?tab=2&".
     */
    private String constructURLString(String curkeys, HttpServletRequest request) {
        StringBuffer sb = new StringBuffer();

        String reqPath = request.getParameter("requestPath");

        if (reqPath == null || !isLocalPath(reqPath)) {
            return null;
        }

        sb.append(reqPath).append("?");
        java.util.Enumeration enums = request.getParameterNames();

        while (enums.hasMoreElements()) {
            String paramName = (String) enums.nextElement();
            String key = "," + paramName + ",";
            if (curkeys.indexOf(key) == -1) {
                // Only the first value of a parameter with several values is carried over.
                String paramValue = request.getParameter(paramName);
                sb.append(encode(paramName)).append("=").append(encode(paramValue)).append("&");
            }
        }

        return sb.toString();
    }

    private boolean isLocalPath(String path) {
        String p = path.trim();
        if (p.startsWith("//") || p.startsWith("/\\") || p.startsWith("\\")) {
            return false;
        }
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c < 0x20 || c == '\\') {
                return false;
            }
            if (c == '/' || c == '?' || c == '#') {
                return true;
            }
            if (c == ':') {
                return false;
            }
        }
        return true;
    }

    /**
     * Null becomes "", so a valueless name renders as "name="; every Java platform supports UTF-8,
     * so the catch does not fire in practice.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * The error is saved under GLOBAL_ERROR and the mapping's input forward is returned, so the
     * form shows again with the message.
     */
    private ActionForward getErrorActionForward(String key, HttpServletRequest request, ActionMapping mapping) {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        this.saveErrors(request, errors);
        return mapping.getInputForward();
    }

}
