/*
 * Stand-in for the vendor web framework's view helper API: the short status reply a form post gets,
 * and the URL of the root view.
 *
 * sendResponse keeps the message as the request's status message (WebClientUtil.setStatusMessage),
 * then:
 * - for an Ajax post (header X-Requested-With: XMLHttpRequest, or parameter ajaxRequest=true) it
 *   writes {"success":..,"message":".."} as the reply and returns null;
 * - for a plain post handled by the view dispatcher it returns null: the dispatcher shows the view
 *   again with the message (or follows the forward the controller returns instead);
 * - for a plain post to a Struts action it returns a forward to the status page in the layout.
 */
package com.adventnet.client.view.web;

import com.adventnet.client.util.web.WebClientUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class WebViewAPI
{
    /** The page that shows a view's page (request attribute VIEW_JSP) inside the layout. */
    public static final String FRAME_PAGE = "/jsp/common/frame.jsp";
    /** The page body that shows only the status message. */
    public static final String STATUS_PAGE = "/jsp/common/status.jsp";

    private WebViewAPI() { }

    public static boolean isAjaxRequest(HttpServletRequest request)
    {
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))
                || "true".equalsIgnoreCase(request.getParameter("ajaxRequest"));
    }

    public static ActionForward sendResponse(HttpServletRequest request, HttpServletResponse response, boolean success,
            String message, Object data) throws IOException
    {
        WebClientUtil.setStatusMessage(request, message, success);
        if (isAjaxRequest(request)) {
            response.setContentType("application/json;charset=UTF-8");
            PrintWriter w = response.getWriter();
            w.write("{\"success\":" + success + ",\"message\":" + jsonString(message)
                    + (data == null ? "" : ",\"data\":" + jsonString(String.valueOf(data))) + "}");
            w.flush();
            return null;
        }
        if (request.getAttribute(ViewDispatcherAction.EVENT_CONTEXT) != null) {
            return null;
        }
        request.setAttribute(ViewDispatcherAction.VIEW_JSP, STATUS_PAGE);
        return new ActionForward(FRAME_PAGE);
    }

    private static String jsonString(String s)
    {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** The context-relative URL that shows the root view (the home page). */
    public static String getRootViewURL(HttpServletRequest request)
    {
        return ViewDispatcherAction.viewURL(ViewRegistry.getRootViewName());
    }
}
