/*
 * Part of the stand-in for the vendor web framework: the view dispatcher, one Struts action for
 * every view. The view name is the mapping's parameter (struts-config: one mapping per view), else
 * the request parameter viewName. The view registry (ViewRegistry) gives the controller class, the
 * page and the role the user needs (else 403). Per request:
 * - the view's context (ViewContext, session-scoped, by unique id: parameter uniqueId, else the view
 *   name) is bound to the request (with _RS=true it starts anew: what the session kept of it is
 *   dropped first); request parameters whose names start with "_" (_SB, ...) go to its URL state,
 *   the others of the view (not viewName, layout, the export and search ones) to its state _D_RP;
 * - a POST with the parameter eventType calls controller.processEvent(ctx, request, response,
 *   eventType) once; a returned ActionForward is followed; a written (committed) reply ends the
 *   request; otherwise the view is shown again (with the status message the controller left);
 * - a show calls controller.updateViewModel(ctx) and getTitle(ctx), forwards to the page inside the
 *   layout (request attributes viewContext, viewJSP, viewTitle; parameter layout=false renders the
 *   page alone), then calls processPostRendering(ctx, request, response).
 * A registered view whose page does not exist yet is shown with a generic page of its model and
 * state.
 */
package com.adventnet.client.view.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.MultipartRequestWrapper;

public class ViewDispatcherAction extends Action
{
    /** Request attribute: the context of the view whose event this request processed. */
    public static final String EVENT_CONTEXT = "com.adventnet.client.view.web.EVENT_CONTEXT";
    /** Request attribute: the context of the view being shown. */
    public static final String VIEW_CONTEXT = "viewContext";
    /** Request attribute: the page of the view being shown. */
    public static final String VIEW_JSP = "viewJSP";
    /** Request attribute: the title of the view being shown. */
    public static final String VIEW_TITLE = "viewTitle";
    /** The page for a registered view whose own page is not there. */
    public static final String GENERIC_PAGE = "/jsp/common/viewState.jsp";

    private static volatile boolean registryBound;

    /** The context-relative URL that shows the view. */
    /**
     * State parameter: the view's own request parameters of this request ("&amp;name=value"...,
     * URL-encoded; the controller may add to it), which the page's paging, sorting and export
     * links send again so that they show the same rows.
     */
    public static final String REQUEST_PARAMS = "_D_RP";

    /** Parameters of the dispatcher and the page rather than of the view. */
    private static final java.util.Set<String> OWN_PARAMS = new java.util.HashSet<String>(java.util.Arrays.asList(
            "viewName", "uniqueId", "layout", "eventType", "expType", "fileName", "SEARCH_COLUMN", "SEARCH_VALUE",
            "selectedTab", "subTab"));

    public static String viewURL(String viewName)
    {
        try {
            return "/view.do?viewName=" + URLEncoder.encode(viewName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        if (request instanceof MultipartRequestWrapper) {
            // Struts' wrapper of a multipart post lacks the servlet 3 methods a forward needs; the
            // body is left unread for the controller either way
            request = ((MultipartRequestWrapper) request).getRequest();
        }
        ServletContext sc = getServlet().getServletContext();
        if (!registryBound) {
            ViewRegistry.init(sc);
            registryBound = true;
        }
        String viewName = mapping.getParameter();
        if (viewName == null || viewName.length() == 0) {
            viewName = request.getParameter("viewName");
        }
        if (viewName == null || viewName.length() == 0) {
            viewName = ViewRegistry.getRootViewName();
        }
        ViewDefinition def = ViewRegistry.getRegisteredDefinition(viewName);
        if (def == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No view named " + viewName);
            return null;
        }
        if (def.getRole() != null && !request.isUserInRole(def.getRole())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "The view " + viewName + " needs the role "
                    + def.getRole());
            return null;
        }
        String uniqueId = request.getParameter("uniqueId");
        if ("true".equals(request.getParameter("_RS"))) {
            ViewContext.resetState(uniqueId != null ? uniqueId : viewName, request);
        }
        ViewContext ctx = ViewContext.getViewContext(uniqueId != null ? uniqueId : viewName, viewName, request);
        StringBuilder reqParams = new StringBuilder();
        for (Enumeration<?> en = request.getParameterNames(); en.hasMoreElements();) {
            String p = (String) en.nextElement();
            if (p.startsWith("_") && !p.equals("_VN")) {
                ctx.setURLStateParameter(p, request.getParameter(p));
            } else if (!OWN_PARAMS.contains(p)) {
                for (String v : request.getParameterValues(p)) {
                    reqParams.append('&').append(URLEncoder.encode(p, "UTF-8")).append('=')
                            .append(URLEncoder.encode(v, "UTF-8"));
                }
            }
        }
        ctx.setStateParameter(REQUEST_PARAMS, reqParams.toString());

        String eventType = request.getParameter("eventType");
        if (eventType != null && "POST".equalsIgnoreCase(request.getMethod())
                && request.getAttribute(EVENT_CONTEXT) == null) {
            request.setAttribute(EVENT_CONTEXT, ctx);
            ActionForward fwd = ctx.getViewController().processEvent(ctx, request, response, eventType);
            if (fwd != null) {
                return fwd;
            }
            if (response.isCommitted()) {
                return null;
            }
        }
        show(ctx, request, response, sc);
        return null;
    }

    private void show(ViewContext ctx, HttpServletRequest request, HttpServletResponse response, ServletContext sc)
            throws Exception
    {
        DefaultViewController controller = ctx.getViewController();
        controller.updateViewModel(ctx);
        String title = controller.getTitle(ctx);
        ctx.setTitle(title);
        String jsp = ctx.getModel().getJsp();
        if (jsp == null || sc.getResource(jsp) == null) {
            jsp = GENERIC_PAGE;
        }
        request.setAttribute(VIEW_CONTEXT, ctx);
        request.setAttribute(VIEW_JSP, jsp);
        request.setAttribute(VIEW_TITLE, title);
        String page = "false".equals(request.getParameter("layout")) ? jsp : WebViewAPI.FRAME_PAGE;
        request.getRequestDispatcher(page).forward(request, response);
        controller.processPostRendering(ctx, request, response);
    }
}
