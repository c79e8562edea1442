/*
 * Part of the stand-in for the vendor web framework: the filter in front of the web application.
 * It binds each request to its thread for the helpers that are called without one
 * (WebClientUtil.getCurrentRequest, AuthUtil's logged-in user) and unbinds it afterwards, reads
 * form posts as UTF-8 when the browser names no encoding, and registers the servlet context and
 * the view registry when the application starts.
 */
package com.adventnet.client.util.web;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.ViewRegistry;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ClientRequestFilter implements Filter
{
    public void init(FilterConfig config)
    {
        ServletContext sc = config.getServletContext();
        WebClientUtil.setServletContext(sc.getContextPath(), sc);
        ViewRegistry.init(sc);
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException
    {
        if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8");
        }
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletRequest outer = WebClientUtil.getCurrentRequest();
        WebClientUtil.setCurrentRequest(request);
        AuthUtil.setCurrentRequest(request);
        try {
            chain.doFilter(req, resp);
        } finally {
            WebClientUtil.setCurrentRequest(outer);
            AuthUtil.setCurrentRequest(outer);
        }
    }

    public void destroy()
    {
    }
}
