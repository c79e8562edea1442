/*
 * Stand-in for the vendor web framework's support-file controller. The vendor's controller sent the
 * support file, once its subclass had made it, to the vendor's upload host; this build sends
 * nothing anywhere. processEvent only completes the reply the subclass has written (it is flushed,
 * so the view dispatcher does not render the page after it) and returns null.
 */
package com.adventnet.client.proxysettings.web;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ACSupportFileViewController extends DefaultViewController
{
    @Override
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception
    {
        response.flushBuffer();
        return null;
    }
}
