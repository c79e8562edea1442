/*
 * Stand-in for the vendor web framework's request built without a servlet container: server code
 * (tasks, the CDR and packet paths, start-up) makes one to run view code and resource bundles
 * outside an HTTP request. The parameters and attributes come from the two maps given (a value
 * that is not a String or String[] reads as String.valueOf); getSession() gives a session of the
 * wrapper's own, so view contexts keep their state for the wrapper's life. Nothing is read from a
 * network connection: the body is empty, the user is nobody, the locale the JVM's.
 */
package com.adventnet.client.view.web;

import com.adventnet.client.util.web.WebClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletResponse;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

public class HttpReqWrapper implements HttpServletRequest
{
    private final String contextPath;
    private final Map paramMap;
    private final Map attrMap;
    private Session session;
    private String encoding = "UTF-8";

    public HttpReqWrapper(String contextPath, Map paramMap, Map attrMap)
    {
        this.contextPath = contextPath == null || contextPath.equals("/") ? "" : contextPath;
        this.paramMap = paramMap != null ? paramMap : new LinkedHashMap();
        this.attrMap = attrMap != null ? attrMap : new LinkedHashMap();
    }

    // ------------------------------------------------------------ parameters and attributes

    private static String[] values(Object v)
    {
        if (v == null) {
            return null;
        }
        if (v instanceof String[]) {
            return (String[]) v;
        }
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++) {
                s[i] = a[i] == null ? null : String.valueOf(a[i]);
            }
            return s;
        }
        return new String[] {String.valueOf(v)};
    }

    public String getParameter(String name)
    {
        String[] v = values(paramMap.get(name));
        return v == null || v.length == 0 ? null : v[0];
    }

    public String[] getParameterValues(String name) { return values(paramMap.get(name)); }

    public Enumeration<String> getParameterNames()
    {
        Vector<String> names = new Vector<String>();
        for (Object k : paramMap.keySet()) {
            names.add(String.valueOf(k));
        }
        return names.elements();
    }

    public Map<String, String[]> getParameterMap()
    {
        Map<String, String[]> m = new LinkedHashMap<String, String[]>();
        for (Object k : paramMap.keySet()) {
            m.put(String.valueOf(k), values(paramMap.get(k)));
        }
        return Collections.unmodifiableMap(m);
    }

    public Object getAttribute(String name) { return attrMap.get(name); }

    public Enumeration<String> getAttributeNames()
    {
        Vector<String> names = new Vector<String>();
        for (Object k : attrMap.keySet()) {
            names.add(String.valueOf(k));
        }
        return names.elements();
    }

    @SuppressWarnings("unchecked")
    public void setAttribute(String name, Object value)
    {
        if (value == null) {
            attrMap.remove(name);
        } else {
            attrMap.put(name, value);
        }
    }

    public void removeAttribute(String name) { attrMap.remove(name); }

    // ------------------------------------------------------------ session

    public HttpSession getSession(boolean create)
    {
        if (session == null && create) {
            session = new Session();
        }
        return session;
    }

    public HttpSession getSession() { return getSession(true); }

    public String changeSessionId()
    {
        if (session == null) {
            throw new IllegalStateException("No session");
        }
        session.id = UUID.randomUUID().toString();
        return session.id;
    }

    public String getRequestedSessionId() { return null; }
    public boolean isRequestedSessionIdValid() { return false; }
    public boolean isRequestedSessionIdFromCookie() { return false; }
    public boolean isRequestedSessionIdFromURL() { return false; }
    public boolean isRequestedSessionIdFromUrl() { return false; }

    private final class Session implements HttpSession
    {
        private String id = UUID.randomUUID().toString();
        private final long created = System.currentTimeMillis();
        private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        private int maxInactive = -1;
        private boolean isNew = true;

        public long getCreationTime() { return created; }
        public String getId() { return id; }
        /**
         * Always the creation time: a session from a servlet container updates its last access
         * time on each request that uses it, but nothing here does.
         */
        public long getLastAccessedTime() { return created; }
        public ServletContext getServletContext() { return HttpReqWrapper.this.getServletContext(); }
        /**
         * The interval is only stored. Unlike a container's session, this one never expires,
         * whatever the value.
         */
        public void setMaxInactiveInterval(int interval) { maxInactive = interval; }
        public int getMaxInactiveInterval() { return maxInactive; }
        @Deprecated
        public HttpSessionContext getSessionContext() { return null; }
        public Object getAttribute(String name) { return attributes.get(name); }
        public Object getValue(String name) { return getAttribute(name); }
        public Enumeration<String> getAttributeNames() { return new Vector<String>(attributes.keySet()).elements(); }
        public String[] getValueNames() { return attributes.keySet().toArray(new String[0]); }

        public void setAttribute(String name, Object value)
        {
            // isNew turns false on the first attribute set. In the Servlet API a session stops
            // being new when the client joins it, which cannot happen here.
            isNew = false;
            if (value == null) {
                attributes.remove(name);
            } else {
                attributes.put(name, value);
            }
        }

        public void putValue(String name, Object value) { setAttribute(name, value); }
        public void removeAttribute(String name) { attributes.remove(name); }
        public void removeValue(String name) { removeAttribute(name); }

        public void invalidate()
        {
            // After invalidate, the old session object still works, with no attributes, whereas
            // the Servlet API has most methods of an invalidated session throw
            // IllegalStateException. Because the field is cleared, the next getSession() creates a
            // new session with a new id.
            attributes.clear();
            session = null;
        }

        public boolean isNew() { return isNew; }
    }

    // ------------------------------------------------------------ paths and context

    public String getContextPath() { return contextPath; }
    public String getServletPath() { return ""; }
    public String getPathInfo() { return "/"; }
    public String getPathTranslated() { return getRealPath("/"); }
    public String getRequestURI() { return contextPath + "/"; }
    public StringBuffer getRequestURL() { return new StringBuffer("http://localhost").append(getRequestURI()); }
    public String getQueryString() { return null; }

    /** The servlet context the web server registered (WebClientUtil.setServletContext), if any. */
    public ServletContext getServletContext() { return WebClientUtil.getServletContext(contextPath); }

    public String getRealPath(String path)
    {
        ServletContext sc = getServletContext();
        if (sc != null) {
            return sc.getRealPath(path);
        }
        File root = new File(System.getProperty("server.dir", ".."), "webapps" + File.separator + "ROOT");
        return new File(root, path == null ? "" : path).getPath();
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        ServletContext sc = getServletContext();
        return sc == null ? null : sc.getRequestDispatcher(path);
    }

    // ------------------------------------------------------------ the rest of a request that has no connection

    public String getAuthType() { return null; }
    public Cookie[] getCookies() { return null; }
    public long getDateHeader(String name) { return -1; }
    public String getHeader(String name) { return null; }
    public Enumeration<String> getHeaders(String name) { return new Vector<String>().elements(); }
    public Enumeration<String> getHeaderNames() { return new Vector<String>().elements(); }
    public int getIntHeader(String name) { return -1; }
    public String getMethod() { return "GET"; }
    public String getRemoteUser() { return null; }
    public boolean isUserInRole(String role) { return false; }
    public Principal getUserPrincipal() { return null; }
    public boolean authenticate(HttpServletResponse response) { return false; }

    public void login(String username, String password) throws javax.servlet.ServletException
    {
        throw new javax.servlet.ServletException("No login outside the web server");
    }

    public void logout() { }
    public Collection<Part> getParts() { return Collections.emptyList(); }
    public Part getPart(String name) { return null; }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws javax.servlet.ServletException
    {
        throw new javax.servlet.ServletException("No connection to upgrade");
    }

    public String getCharacterEncoding() { return encoding; }
    public void setCharacterEncoding(String env) { encoding = env; }
    public int getContentLength() { return 0; }
    public long getContentLengthLong() { return 0; }
    public String getContentType() { return null; }

    public ServletInputStream getInputStream()
    {
        return new ServletInputStream()
        {
            public int read() { return -1; }
            public boolean isFinished() { return true; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
    }

    public BufferedReader getReader() { return new BufferedReader(new StringReader("")); }
    public String getProtocol() { return "HTTP/1.1"; }
    public String getScheme() { return "http"; }
    public String getServerName() { return "localhost"; }
    public int getServerPort() { return Integer.getInteger("http.port", 8080); }
    public String getRemoteAddr() { return "127.0.0.1"; }
    public String getRemoteHost() { return "localhost"; }
    public int getRemotePort() { return 0; }
    public String getLocalName() { return "localhost"; }
    public String getLocalAddr() { return "127.0.0.1"; }
    public int getLocalPort() { return getServerPort(); }
    public Locale getLocale() { return Locale.getDefault(); }
    public Enumeration<Locale> getLocales() { return new Vector<Locale>(Collections.singletonList(Locale.getDefault())).elements(); }
    public boolean isSecure() { return false; }

    public AsyncContext startAsync() { throw new IllegalStateException("No asynchronous processing"); }

    public AsyncContext startAsync(ServletRequest request, ServletResponse response)
    {
        throw new IllegalStateException("No asynchronous processing");
    }

    public boolean isAsyncStarted() { return false; }
    public boolean isAsyncSupported() { return false; }
    public AsyncContext getAsyncContext() { throw new IllegalStateException("No asynchronous processing"); }
    public DispatcherType getDispatcherType() { return DispatcherType.REQUEST; }
}
