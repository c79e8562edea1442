/*
 * Renders a table cell holding a Long time as a formatted date string, and replaces the VALUE
 * attribute that the parent transformer sets. The zone choice and the offset come from the
 * VoIPMain view state, with the session as fallback. The date pattern and the summary mode come
 * from request or view parameters. In normal mode a client offset may be added to the time; in
 * summary mode the pattern is narrowed to an hour or a day and no offset is added.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class is used to show the time in the given time format
 */
public class TimeFormatTransformer extends DefaultTransformer
{
  /**
   * Logger used in this class
   */
  static final Logger OUT = Logger.getLogger(TimeFormatTransformer.class.getName());
  public TimeFormatTransformer()
  {
    OUT.log(Level.FINER,"TimeFormatTransformer is Called");
  }

  /**
   * This method is used to set the time format
   * @param tableContext property related to table
   * @throws Exception
   */
  public void renderCell(TransformerContext tableContext) throws Exception
  {
    HashMap columnProperties = tableContext.getRenderedAttributes();
    Object data = tableContext.getPropertyValue();
    ViewContext viewContext = tableContext.getViewContext();
    HttpServletRequest request = viewContext.getRequest();
    HttpSession session = request.getSession();
    ViewContext voipMainContext = ViewContext.getViewContext("VoIPMain", "VoIPMain", request);
    String timeZoneUsed = (String)voipMainContext.getStateParameter("timeZoneUsed");
    String zoneOffset  = (String)voipMainContext.getStateParameter("zoneOffset");
    String summaryBasedCusReports = VoIPUtil.getParameter(viewContext, request, "summaryBasedCusReports");
    String dayOrHour = VoIPUtil.getParameter(viewContext, request, "DayOrHour");
    // A missing zone choice is taken from the session, which may itself yield null; the
    // SERVER_ZONE default applies only when there is no session.
    if(timeZoneUsed  == null && session != null)
    {
      timeZoneUsed = (String)session.getAttribute("timeZoneUsed");
    }else if(timeZoneUsed == null){
      timeZoneUsed = "SERVER_ZONE";
    }
    if(zoneOffset == null && session != null)
    {
      zoneOffset = (String)session.getAttribute("zoneOffset");
    }   
    // The parent renders first, so the VALUE written at the end replaces its output.
    super.renderCell(tableContext);
    String dateFormatPattern = VoIPUtil.getParameter(viewContext, request, "dateFormatPattern");
    if(dateFormatPattern == null)
    {
      dateFormatPattern = "EEE, d MMM yyyy HH:mm:ss";
    }
    String timeString = "";
    long timeValue;
    if(data != null && data instanceof Long)
    {
      timeValue = ((Long)data).longValue();
      // An absent or "false" summary flag selects normal mode; any value other than "true" or
      // "false" changes neither the offset nor the pattern.
      if(summaryBasedCusReports == null || (summaryBasedCusReports != null && summaryBasedCusReports.equals("false")))
      {
        if("CLIENT_ZONE".equals(timeZoneUsed) && zoneOffset != null){
          long offSet = 0;
          try{
            // The offset is added to the value passed to Date, so it is read as milliseconds:
            // "19800000" shifts the time by 5.5 hours, and unparsable text leaves it at 0.
            offSet = Long.parseLong(zoneOffset);
          }catch(NumberFormatException nf){
            OUT.log(Level.INFO,"exception throws while parsing zoneOffset {0} exception {1}",new Object[]{zoneOffset,nf.getMessage()});
          }
          OUT.log(Level.FINER,"client offset added in transformer"+offSet);
          timeValue = timeValue +  offSet;
      }
      }else{
        if(summaryBasedCusReports != null && summaryBasedCusReports.equals("true")){
          timeValue = ((Long)data).longValue();
          if("hour".equals(dayOrHour)){
            dateFormatPattern = "HH:00";
          }else if("day".equals(dayOrHour)){
            dateFormatPattern = "EEE, d MMM yyyy";
          }
        }
      }

      // SimpleDateFormat formats in the JVM default time zone, so without an offset the server's
      // local time is shown.
      DateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
      timeString = dateFormat.format(new Date(timeValue));
    }
    // Data that is null or not a Long leaves an empty cell.
    columnProperties.put("VALUE", timeString);
    
  }
}
