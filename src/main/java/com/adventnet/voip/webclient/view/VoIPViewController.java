package com.adventnet.voip.webclient.view;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to set the title of the page
 */
public class VoIPViewController extends SQLViewController
{
  /**
   * Logger used in this class
   */
  static final Logger OUT = Logger.getLogger(VoIPViewController.class.getName());

  public VoIPViewController()
  {
    OUT.log(Level.FINER,"VoIPViewController invoked!");
  }

  /**
   * This method is used to get the title of the page
   * @param viewCtx current view
   * @return title of the page
   * @throws Exception
   */
  public String getTitle(ViewContext viewCtx) throws Exception
  {
    HttpServletRequest request = viewCtx.getRequest();
    String title = VoIPUtil.getParameter(viewCtx,request,"title");
    String phoneURL = VoIPUtil.getParameter(viewCtx,request,"phoneurl");
    String regStatus = VoIPUtil.getParameter(viewCtx,request,"regstatus");
    // A registration status title replaces any "title" parameter.
    if(regStatus!=null)
    {
      title = VoIPUtil.getRegistrationTitle(regStatus);
    }
    if(phoneURL != null)
    {
      if(title == null)
      {
        title = super.getTitle(viewCtx);
      }
      title = title+" for "+phoneURL;
    }
    // The parent title alone is used only when no title, registration status or phone URL was given.
    if(title!=null)
    {
      return title;
    }
    return super.getTitle(viewCtx);
  }
}
