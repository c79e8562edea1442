/*
 * Stand-in for the vendor web framework's base view controller. The view dispatcher
 * (ViewDispatcherAction) calls, to show a view: updateViewModel(ctx), getTitle(ctx), renders the
 * page, then processPostRendering(ctx, request, response); when the view's form is posted:
 * processEvent(ctx, request, response, eventType) and follows the forward it returns.
 */
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class DefaultViewController
{
    /** Builds what the page shows (view model, state parameters). Nothing by default. */
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
    }

    /** The view's title: the one the view registry gives. */
    public String getTitle(ViewContext viewCtx) throws Exception
    {
        return viewCtx.getModel().getTitle();
    }

    /**
     * Handles a post of the view's form. Returns the forward to follow, or null when the reply is
     * written or the view is to be shown again. By default nothing is done and the view is shown.
     */
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception
    {
        return null;
    }

    /** Runs after the page is rendered. Nothing by default. */
    public void processPostRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
    }
}
