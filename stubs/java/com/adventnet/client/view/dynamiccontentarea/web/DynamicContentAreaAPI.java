/*
 * Stand-in for the vendor web framework's dynamic content area API. The vendor opened form views in
 * a content area of the page; here every view is a page of its own, so closing a view means going
 * back to the view it was shown in (its parent context), else to the root view. The forward is a
 * server-side one: the status message of the request is shown there.
 */
package com.adventnet.client.view.dynamiccontentarea.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewDispatcherAction;
import com.adventnet.client.view.web.WebViewAPI;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;

public class DynamicContentAreaAPI
{
    private DynamicContentAreaAPI() { }

    public static ActionForward closeView(ViewContext viewCtx, HttpServletRequest request)
    {
        ViewContext parent = viewCtx == null ? null : viewCtx.getParentContext();
        if (parent != null) {
            return new ActionForward(ViewDispatcherAction.viewURL(parent.getViewName()));
        }
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
