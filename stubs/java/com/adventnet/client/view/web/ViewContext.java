/*
 * Stand-in for the vendor web framework's view context: the state of one view (by unique id) kept in
 * the HTTP session across requests - its state parameters (with _VN, the view name), its URL state
 * parameters, the state the previous request left, cached data and the title - bound to the
 * request being served, with the view model the controller sets for the page. A request that has
 * no servlet container behind it (HttpReqWrapper) keeps the state in the wrapper's own session.
 */
package com.adventnet.client.view.web;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ViewContext
{
    /** Session attribute: unique id -> the view's kept state. */
    static final String SESSION_KEY = "com.adventnet.client.view.web.ViewStates";
    /** Request attribute: unique id -> the view context bound to this request. */
    static final String REQUEST_KEY = "com.adventnet.client.view.web.ViewContexts";

    /** What is kept of a view in the session. */
    static final class ViewState
    {
        final String uniqueId;
        final String viewName;
        final Map<String, Object> state = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
        final Map<String, Object> urlState = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
        int requests;
        String title;
        Object cachedData;
        String parentId;
        String parentViewName;

        ViewState(String uniqueId, String viewName)
        {
            this.uniqueId = uniqueId;
            this.viewName = viewName;
            state.put("_VN", viewName);
        }
    }

    private final ViewState vs;
    private final HttpServletRequest request;
    private final Map<String, Object> previousState;
    private ViewDefinition model;
    private Object viewModel;

    private ViewContext(ViewState vs, HttpServletRequest request, Map<String, Object> previousState)
    {
        this.vs = vs;
        this.request = request;
        this.previousState = previousState;
    }

    /** The context of the view with this unique id, created on first use, bound to the request. */
    @SuppressWarnings("unchecked")
    public static ViewContext getViewContext(Object uniqueId, Object viewName, HttpServletRequest request)
    {
        String uid = String.valueOf(uniqueId);
        Map<String, ViewContext> bound = (Map<String, ViewContext>) request.getAttribute(REQUEST_KEY);
        if (bound == null) {
            bound = Collections.synchronizedMap(new HashMap<String, ViewContext>());
            request.setAttribute(REQUEST_KEY, bound);
        }
        ViewContext ctx = bound.get(uid);
        if (ctx != null) {
            return ctx;
        }
        HttpSession session = request.getSession(true);
        ViewState vs;
        Map<String, Object> prev;
        synchronized (session) {
            Map<String, ViewState> states = (Map<String, ViewState>) session.getAttribute(SESSION_KEY);
            if (states == null) {
                states = Collections.synchronizedMap(new HashMap<String, ViewState>());
                session.setAttribute(SESSION_KEY, states);
            }
            vs = states.get(uid);
            if (vs == null) {
                vs = new ViewState(uid, String.valueOf(viewName));
                states.put(uid, vs);
            }
            synchronized (vs.state) {
                prev = vs.requests == 0 ? null : new HashMap<String, Object>(vs.state);
            }
            vs.requests++;
        }
        ctx = new ViewContext(vs, request, prev);
        bound.put(uid, ctx);
        return ctx;
    }

    /**
     * Forgets what the session keeps of the view with this unique id, so that the view starts
     * anew (the dispatcher does this for a request with _RS=true, the link that opens a list
     * afresh rather than paging or sorting it).
     */
    @SuppressWarnings("unchecked")
    static void resetState(String uniqueId, HttpServletRequest request)
    {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return;
        }
        synchronized (session) {
            Map<String, ViewState> states = (Map<String, ViewState>) session.getAttribute(SESSION_KEY);
            if (states != null) {
                states.remove(uniqueId);
            }
        }
    }

    /** The context of the view whose unique id is its name. */
    public static ViewContext getViewContext(Object viewName, HttpServletRequest request)
    {
        return getViewContext(viewName, viewName, request);
    }

    public String getUniqueId() { return vs.uniqueId; }

    public String getViewName() { return vs.viewName; }

    /** The id other pages use to refer to this view's context (its unique id). */
    public String getReferenceId() { return vs.uniqueId; }

    public HttpServletRequest getRequest() { return request; }

    /** The view's definition from the registry, read once for this request. */
    public ViewDefinition getModel()
    {
        if (model == null) {
            model = ViewRegistry.getDefinition(vs.viewName).forName(vs.viewName);
        }
        return model;
    }

    /** A new instance of the view's controller. */
    public DefaultViewController getViewController() throws Exception
    {
        return getModel().newController();
    }

    /** Numbers and booleans are kept as their text, as they would come back from a URL. */
    private static Object normalize(Object value)
    {
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return String.valueOf(value);
        }
        return value;
    }

    public Object getStateParameter(String name) { return vs.state.get(name); }

    /** A null value removes the parameter. */
    public void setStateParameter(String name, Object value)
    {
        if (value == null) {
            vs.state.remove(name);
        } else {
            vs.state.put(name, normalize(value));
        }
    }

    public Object getURLStateParameter(String name) { return vs.urlState.get(name); }

    public void setURLStateParameter(String name, Object value)
    {
        if (value == null) {
            vs.urlState.remove(name);
        } else {
            vs.urlState.put(name, normalize(value));
        }
    }

    /** The view's state parameters (live). */
    public Map getState() { return vs.state; }

    /** The view's URL state parameters (live). */
    public Map getURLState() { return vs.urlState; }

    /** The state parameters as the previous request left them; null on the view's first request. */
    public Map getPreviousState() { return previousState; }

    public Object getViewModel() { return viewModel; }

    public void setViewModel(Object viewModel) { this.viewModel = viewModel; }

    /**
     * Runs the view's controller to build its model without rendering a page, and returns the model.
     * The flag asks for a fresh model; the model is always built anew here.
     */
    public Object createViewModel(boolean fresh) throws Exception
    {
        getViewController().updateViewModel(this);
        return viewModel;
    }

    /** Data a controller keeps with the view between requests (e.g. a fetched table). */
    public Object getCachedData() { return vs.cachedData; }

    public void setCachedData(Object data) { vs.cachedData = data; }

    /** The title the controller gave at the last show, else the registry's title. */
    public String getTitle()
    {
        return vs.title != null ? vs.title : getModel().getTitle();
    }

    public void setTitle(String title) { vs.title = title; }

    /** The context of the view this one is shown in, or null. */
    public ViewContext getParentContext()
    {
        return vs.parentId == null ? null : getViewContext(vs.parentId, vs.parentViewName, request);
    }

    public void setParentContext(ViewContext parent)
    {
        vs.parentId = parent == null ? null : parent.getUniqueId();
        vs.parentViewName = parent == null ? null : parent.getViewName();
    }

    /** The view name. */
    @Override
    public String toString() { return vs.viewName; }
}
