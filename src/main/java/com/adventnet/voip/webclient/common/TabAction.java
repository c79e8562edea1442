/*
 * Tiles controller that tracks the selected main tab and sub tab. A request parameter, when
 * present, overwrites the session value; otherwise the session value is reused. The result is
 * copied into a request attribute for the tile.
 */
package com.adventnet.voip.webclient.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class TabAction implements Controller
{
	public void execute(ComponentContext tileContext,HttpServletRequest request,HttpServletResponse response,ServletContext servletContext ) throws Exception
	{
		// perform declares no checked exceptions, so execute only delegates to it.
		perform(tileContext, request, response, servletContext);
	}

	public void perform(ComponentContext tileContext,HttpServletRequest request,HttpServletResponse response,ServletContext servletContext )
	{
		HttpSession session = request.getSession();

		//for the main tabs
		String selectedTab = request.getParameter("selectedTab");
		if(selectedTab != null)
		{
			session.setAttribute("selectedTab", selectedTab);
		}
		else
		{
			selectedTab = (String)session.getAttribute("selectedTab");

			if(selectedTab == null)
			{
				// Only the session gets the default. The local value stays as read, so the default
				// reaches the request attribute from the next request onward.
				session.setAttribute("selectedTab", "Home");
			}
		}
		request.setAttribute("selectedTab", selectedTab);

		//for the sub tabs
		String subTab = request.getParameter("subTab");

		if(subTab != null)
		{
			session.setAttribute("subTab", subTab);
		}
		else
		{
			subTab = (String)session.getAttribute("subTab");

			if(subTab == null)
			{
				// Same pattern as the main tab, with currentStat as the session default.
				session.setAttribute("subTab", "currentStat");
			}
		}
		request.setAttribute("subTab", subTab);
	}
}
