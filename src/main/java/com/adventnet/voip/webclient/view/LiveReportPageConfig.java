/*
 * Saves the live report's data interval and refresh interval, submitted from a form, as
 * per-account user preferences, then redirects to the root view. processEvent reads both values
 * and loads the account's stored rows for the two preference names. It updates each row whose
 * stored value differs, adds a row for any name that has none, and writes everything with one
 * persistence update. The submitted values are also put into view state and the session. In demo
 * mode, and on any exception, it only redirects.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

public class LiveReportPageConfig extends DefaultViewController
{
	/**
	 * Preference name for the data interval row. It is used both in the lookup criteria and to
	 * tell fetched rows apart.
	 */
	public static final String DATAINTERVAL = "LIVEREPORT_DATAINTERVAL";

	public static final String REFRESHINTERVAL = "LIVEREPORT_REFRESHINTERVAL";

	private static Logger OUT = Logger.getLogger(LiveReportPageConfig.class.getName());

	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		if(VoIPUtil.isDemo())
		{
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		try
		{
			// Either parameter may be absent. A null value leaves its stored preference as it was
			// and adds no row.
			String dataInterval = request.getParameter("durationEditBox");

			String refreshInterval = request.getParameter("refreshEditBox");
			
			String previousDataInterval = null;
			
			String previousRefreshInterval = null;
			
			OUT.log(Level.FINER, " the dataInterval --> " + dataInterval + " refreshInterval --> " + refreshInterval);

			long accountId = AuthUtil.getUserCredential().getAccountId();

			ViewContext.getViewContext("VoIPMain", "VoIPMain", request);

			HttpSession session = request.getSession();

			Persistence persistence = VoIPCommonUtil.PERSISTENCE;
			
			// Column 1 holds the account id, column 2 the preference name and column 3 its value,
			// as the rows built below show.
			Column accountIdCol = new Column("ACUserPreference", 1);
			Column prfCol = new Column("ACUserPreference", 2);
			Criteria accountIdCrit = new Criteria(accountIdCol, accountId, 0);
			Criteria dataIntervalCri = new Criteria(prfCol, DATAINTERVAL, 0);
			Criteria refreshIntervalCri = new Criteria(prfCol, REFRESHINTERVAL, 0);
			// only this account's live report preferences
			accountIdCrit = accountIdCrit.and(dataIntervalCri.or(refreshIntervalCri));
			
			// The same data object collects the fetched rows, the changes to them and the new
			// rows, so the single update below writes all of them.
			WritableDataObject liveMonitorConfigDO =  (WritableDataObject) persistence.get("ACUserPreference",accountIdCrit);
			
			Iterator it = liveMonitorConfigDO.getRows("ACUserPreference");
			while(it.hasNext())
			{
				Row userPrefRow = (Row) it.next();
				if(((String) userPrefRow.get(2)).equals(DATAINTERVAL))
				{
					previousDataInterval = (String) userPrefRow.get(3);
					// A row is changed only when a value was submitted and it differs from the
					// stored one. For example, stored "60" with "120" submitted updates the row,
					// while "60" submitted leaves it as it is.
					if((!previousDataInterval.equals(dataInterval))&& dataInterval!=null){
						userPrefRow.set(3,dataInterval);
						liveMonitorConfigDO.updateRow(userPrefRow);
					}
				}
				else if(((String) userPrefRow.get(2)).equals(REFRESHINTERVAL))
				{
					previousRefreshInterval = (String) userPrefRow.get(3);
					if((!previousRefreshInterval.equals(refreshInterval))&& refreshInterval!=null){
						userPrefRow.set(3,refreshInterval);
						liveMonitorConfigDO.updateRow(userPrefRow);
					}
				}
				
			}
			// A preference the account has no row for yet is added with the submitted value.
			String[][] missingPrefs = {{DATAINTERVAL, previousDataInterval, dataInterval}, {REFRESHINTERVAL, previousRefreshInterval, refreshInterval}};
			for(String[] pref : missingPrefs)
			{
				// A null previous value means no stored row with that name was found for the
				// account.
				if(pref[1] == null && pref[2] != null)
				{
					Row userPrefRow = new Row("ACUserPreference");
					userPrefRow.set(1, Long.valueOf(accountId));
					userPrefRow.set(2, pref[0]);
					userPrefRow.set(3, pref[2]);
					liveMonitorConfigDO.addRow(userPrefRow);
				}
			}
			// Writes all changed and added rows in one update.
			persistence.update(liveMonitorConfigDO);
			

			// State and session get the submitted values, which may be null even when the stored
			// preference was kept.
			viewCtx.setStateParameter("dataInterval", dataInterval);
			viewCtx.setStateParameter("refreshInterval", refreshInterval);
			session.setAttribute("dataInterval", dataInterval);
			session.setAttribute("refreshInterval", refreshInterval);
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		catch(Exception e)
		{
			// Any exception leads to the same redirect, with no error shown to the user.
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
	}
}
