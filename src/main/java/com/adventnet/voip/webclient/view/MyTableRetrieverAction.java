/*
 * Builds alarm table views whose criteria come from request or view-context parameters and whose
 * titles depend on severity. updateViewModel returns early when the view context already holds
 * cached data. Otherwise it gathers criteria through the three-argument getCustomCriteria, clones
 * the cached select query and turns the resulting view data into a published TableViewModel.
 * getCustomCriteria adds start and end times, severity and profile to the parent's criteria,
 * putting in an Alarm column when severity or profile is missing. getTitle returns no title, the
 * parent's title, or the title from getAlarmsTitle, depending on the showheader, updateTitle and
 * severity parameters.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MyTableRetrieverAction extends TableRetrieverAction
{

    protected Logger out = Logger.getLogger(MyTableRetrieverAction.class.getName());

    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        // Runs before the cache check, so references are set up even when cached table state is
        // reused.
        initializeReferences();
        //table state data is available in view ctx
        if(viewCtx.getCachedData()!=null){
            return;
        }
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        HttpServletRequest request = viewCtx.getRequest();
        HashMap criteriaMap = getCustomCriteria(viewCtx,tableViewDO,request); //New method  with viewCtx to get criteria values
        SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
        // Clones the cached query so getViewData works on its own copy rather than on the instance
        // kept for the view.
        query = (SelectQuery)query.clone();
        ViewData viewData = getViewData(query,viewCtx,criteriaMap);
        out.log(Level.FINER,"Final Query formed is {0} and SQL {1}", new Object[]{query, RelationalAPI.getInstance().getSelectSQL(query)});
        TableViewModel viewModel = new TableViewModel(viewData.getModel(),viewCtx);
        viewModel.init();
        viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
        viewCtx.setViewModel(viewModel);
        setStateParameters(viewCtx, viewModel);
        updateDCAIfNecessary(viewCtx);
    }

    protected HashMap getCustomCriteria(ViewContext viewCtx,DataObject tableViewDO,HttpServletRequest request) throws Exception
    {
        HashMap criteriaMap = super.getCustomCriteria(tableViewDO,request);
        // A missing or empty parent map is replaced with a new one, so the puts below always have
        // a map to write to.
        if((criteriaMap==null) || criteriaMap.isEmpty()){
            criteriaMap = new HashMap();
        }
        ViewContext.getViewContext("VoIPMain",request);
        String sTime = VoIPUtil.getParameter(viewCtx,request,"starttime");
        String eTime = VoIPUtil.getParameter(viewCtx,request,"endtime");
        long starttime = VoIPUtil.getparsedLong(sTime);
        long endtime = VoIPUtil.getparsedLong(eTime);
        String severity = VoIPUtil.getParameter(viewCtx,request,"severity");
        String profile = VoIPUtil.getParameter(viewCtx,request,"profile");
        out.log(Level.FINER,"getCustomCriteria starttime {0} endtime {1} severity {2} profile {3}", new Object[]{starttime, endtime, severity, profile});
        // A time of -1 is treated as absent, and its key is then left out of the map.
        if(starttime != -1)
        {
            criteriaMap.put("starttime", new Long(starttime));
        }
        if(endtime != -1)
        {
            criteriaMap.put("endtime",new Long(endtime));
        }
        // A missing severity maps to the Alarm SEVERITY column instead of a value. A given
        // severity is parsed as an integer, so a non-numeric one throws NumberFormatException.
        if(severity == null)
        {
            Column sevColumn = new Column("Alarm","SEVERITY");
            criteriaMap.put("severity",sevColumn);
        }
        else
        {
            criteriaMap.put("severity",Integer.valueOf(severity));
        }
        if(profile == null)
        {
            Column profColumn = new Column("Alarm","PROFILEID");
            criteriaMap.put("profile",profColumn);
        }
        else
        {
            // The profile is stored as the raw string, unlike severity.
            criteriaMap.put("profile",profile);
        }
        out.log(Level.FINER,"Returning map {0}", criteriaMap);
        return criteriaMap;
    }

    @Override
    public String getTitle(ViewContext viewCtx) throws Exception
    {
        String origTitle = super.getTitle(viewCtx);
        out.log(Level.FINER," ORIGINAL TITLE {0} ", new Object[]{origTitle});
        HttpServletRequest request = viewCtx.getRequest();
        String showHeader = VoIPUtil.getParameter(viewCtx,request, "showheader");
        // showheader=false hides the title by returning null. This check comes before updateTitle
        // is read.
        if(showHeader != null && showHeader.equals("false")){
            return null;
        }
        String updateTitle = VoIPUtil.getParameter(viewCtx,request, "updateTitle");
        out.log(Level.FINER," UPDATE TITLE :: {0} ", new Object[]{updateTitle});
        // updateTitle=false, in any letter case, keeps the parent's title unchanged.
        if((updateTitle != null) && (updateTitle.equalsIgnoreCase("false"))){
            return origTitle;
        }
        String severityStr = VoIPUtil.getParameter(viewCtx,request, "severity");
        // -1 stands for no severity when calling getAlarmsTitle. A non-numeric value throws here
        // as well.
        int severity = -1;
        if(severityStr != null){
            severity = Integer.valueOf(severityStr).intValue();
        }
        out.log(Level.FINER," SEVERITY {0} ", new Object[]{severityStr});
        String title = VoIPUtil.getAlarmsTitle(origTitle,severity);
        // Falls back to the parent's title when getAlarmsTitle returns null.
        if(title != null){
            return title;
        }
        return origTitle;
    }
}
