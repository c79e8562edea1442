/*
 * Lets a user choose whether times in the web client are shown in the client's or the server's
 * time zone, stored as a per-account preference row. updateViewModel reads the row matching the
 * account id and the ISCLIENTTIMEZONE key and gives CLIENT_ZONE or SERVER_ZONE to the view, both
 * as its model and as a state parameter. processEvent writes the choice back as "1" or "0",
 * inserting the row on first save. It then shifts the start and end times held in the VoIPMain
 * view context so the shown range follows the new zone.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class TimeZoneConfigController extends DefaultViewController
{

   /**
    * CLIENT_ZONE and SERVER_ZONE are the values exchanged with the page through the TIMEZONE
    * parameter and model entry; the table stores them as "1" and "0".
    */
   public static final String SERVER_ZONE = "SERVER_ZONE";
   public static final String CLIENT_ZONE = "CLIENT_ZONE";
   /**
    * Used both as the preference key matched in column 2 of ACUserPreference and as the name of
    * the view state parameter.
    */
   public static final String TIMEZONE = "ISCLIENTTIMEZONE";
   private static Logger OUT = Logger.getLogger(TimeZoneConfigController.class.getName());

   public void updateViewModel(ViewContext viewCtx) throws Exception
   {
      ReadOnlyPersistence readpersistence = VoIPCommonUtil.CACHEDPERSISTENCE;
      long accountId = AuthUtil.getUserCredential().getAccountId(); //accountId.
      Column accountIdCol = new Column("ACUserPreference", 1);
      Column timeZoneCol = new Column("ACUserPreference", 2);
      Criteria accountIdCrit = new Criteria(accountIdCol, accountId, 0);
      Criteria timeZoneCri = new Criteria(timeZoneCol, TIMEZONE, 0);
      // Combining the two criteria restricts the lookup to this account's row for this key, not
      // rows for other keys in the same table.
      timeZoneCri = timeZoneCri.and(accountIdCrit);

      // An account with no stored row, or a failed read, is treated as using the client zone.
      String timeZoneValue = "1";
      try
      {
         DataObject timeZoneDO = readpersistence.get("ACUserPreference", timeZoneCri);
         if (!timeZoneDO.isEmpty())
         {
            timeZoneValue = (String) timeZoneDO.getRow("ACUserPreference").get(3);
         }
      }
      catch (Exception e)
      {
         OUT.log(Level.FINER, " the Exception throws while fetching time zone information from DB  " + e.getMessage());
      }

      // Only "1" means client zone; "0" or any other stored text maps to the server zone.
      if (timeZoneValue.equals("1"))
      {
         timeZoneValue = CLIENT_ZONE;
      }
      else
      {
         timeZoneValue = SERVER_ZONE;
      }
      HashMap map = new HashMap();
      map.put("TIMEZONE", timeZoneValue);
      viewCtx.setViewModel(map);

      viewCtx.setStateParameter(TIMEZONE, timeZoneValue);
   }

   public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
   {
      VQResourceBundle bnd = new VQResourceBundle(request);
      // Demo installations refuse the change before anything is read or written.
      if (VoIPUtil.isDemo())
      {
         return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
      }
      try
      {
         String timeZoneValue =  request.getParameter("TIMEZONE");

         // Any value other than CLIENT_ZONE is saved as "0"; a missing TIMEZONE parameter makes
         // equals throw, and the catch answers with the failure message.
         if (timeZoneValue.equals(CLIENT_ZONE))
         {
            timeZoneValue = "1";
         }
         else
         {
            timeZoneValue = "0";
         }
         long accountId = AuthUtil.getUserCredential().getAccountId(); //accountId
         Persistence persistence = VoIPCommonUtil.PERSISTENCE;
         Column accountIdCol = new Column("ACUserPreference", 1);
         Column timeZoneCol = new Column("ACUserPreference", 2);
         Criteria accountIdCrit = new Criteria(accountIdCol, accountId, 0);
         Criteria timeZoneCri = new Criteria(timeZoneCol, TIMEZONE, 0);
         timeZoneCri = timeZoneCri.and(accountIdCrit);
         DataObject timeZoneDO = persistence.get("ACUserPreference", timeZoneCri);

         // This updates the existing preference row, or adds one when the account has none yet.
         Row timeZoneRow = timeZoneDO.getRow("ACUserPreference");
         if (timeZoneRow == null)
         {
            timeZoneRow = new Row("ACUserPreference");
            // The new row carries the account id and key so the criteria above find it on the next
            // read.
            timeZoneRow.set(1, Long.valueOf(accountId));
            timeZoneRow.set(2, TIMEZONE);
            timeZoneRow.set(3, timeZoneValue);
            timeZoneDO.addRow(timeZoneRow);
         }
         else
         {
            timeZoneRow.set(3, timeZoneValue);
            timeZoneDO.updateRow(timeZoneRow);
         }
         persistence.update(timeZoneDO);

         ViewContext voipMainContext = ViewContext.getViewContext("VoIPMain", "VoIPMain", request);

         // The old choice is read before being overwritten, because the shift below depends on the
         // direction of the change.
         String previousTimeZoneUsed = (String) voipMainContext.getStateParameter("timeZoneUsed");
         voipMainContext.setStateParameter("timeZoneUsed", request.getParameter("TIMEZONE"));

         long offSet = VoIPUtil.getparsedLong((String) voipMainContext.getStateParameter("zoneOffset"));
         long starttime = VoIPUtil.getparsedLong((String) voipMainContext.getStateParameter("starttime"));
         long endtime = VoIPUtil.getparsedLong((String) voipMainContext.getStateParameter("endtime"));

         // Moving from server to client subtracts the offset: with offset 3600, starttime 10000
         // becomes 6400. Picking the same zone again leaves the times untouched.
         if (previousTimeZoneUsed.equals(SERVER_ZONE) && request.getParameter("TIMEZONE").equals(CLIENT_ZONE))
         {
            starttime -= offSet;
            endtime -= offSet;
            voipMainContext.setStateParameter("starttime", String.valueOf(starttime));
            voipMainContext.setStateParameter("endtime", String.valueOf(endtime));
         }
         else if (previousTimeZoneUsed.equals(CLIENT_ZONE) && request.getParameter("TIMEZONE").equals(SERVER_ZONE))
         {
            // The reverse move adds the offset back, so 6400 returns to 10000; offsetadded is set
            // to "true" only in this direction.
            starttime += offSet;
            endtime += offSet;
            voipMainContext.setStateParameter("starttime", String.valueOf(starttime));
            voipMainContext.setStateParameter("endtime", String.valueOf(endtime));
            voipMainContext.setStateParameter("offsetadded", "true");
         }
         return WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.admin.TimeZoneConfigController.success"), null);
      }
      catch (Exception e)
      {
         return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.TimeZoneConfigController.unable"), null);
      }
   }
}
