/*
 * Builds the search-results table by running an index search and cutting the matched rows down to
 * the current page. updateViewModel wraps the dataset from getTableDatasetModel in a
 * TableViewModel and publishes it on the view context. getTableDatasetModel takes the query and
 * time range from the request or the session and records them as view state. It then picks column
 * names and types by the search parameter ("Calls" gives 18 columns, "Endpoints" gives 4) and
 * pages the returned list using the navigation range. Navigation state and the sort column are
 * updated last, after the start and end indexes are set.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.table.web.VQMTableDatasetModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Range;
import com.adventnet.voip.server.lucene.IndexSearch;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Search results view. The query and time range are kept in the user's session, so a request without a
 * "query" parameter reuses the last one received in that session.
 */
public class IndexSearchController extends CallViewController {
    
    static String callStatus = null;
    private static final Logger OUT = Logger.getLogger(IndexSearchController.class.getName());

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        
        // The dataset comes back already limited to the current page, with the total match count
        // set on it.
        VQMTableDatasetModel vqtdm = getTableDatasetModel(viewCtx);
        TableViewModel viewModel = new TableViewModel(viewCtx);
        // Sets the dataset as the table model before calling init, then hands the request to the
        // transformer context and only then publishes the model on the view context.
        viewModel.setTableModel(vqtdm);
        viewModel.init();
        viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
        viewCtx.setViewModel(viewModel);
    }
    
    /**
     * Returns a dataset that holds only the current page of matches, while its total record count
     * is the full match size.
     */
    private VQMTableDatasetModel getTableDatasetModel(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        String query = VoIPUtil.getParameter(viewCtx,request,"query");
        String sTime = VoIPUtil.getParameter(viewCtx,request, "starttime");
        String eTime = VoIPUtil.getParameter(viewCtx,request,"endtime");
        String search = VoIPUtil.getParameter(viewCtx,request,"search");
        
        // A non-null query counts as a new search, so its start and end times overwrite the
        // session copies even when they are null. Otherwise all three values come from the
        // session, and all are null if no search has run yet.
        if(query != null) {
            request.getSession().setAttribute("indexsearch.query", query);
            request.getSession().setAttribute("indexsearch.starttime", sTime);
            request.getSession().setAttribute("indexsearch.endtime", eTime);
        }else {
            query = (String) request.getSession().getAttribute("indexsearch.query");
            sTime = (String) request.getSession().getAttribute("indexsearch.starttime");
            eTime = (String) request.getSession().getAttribute("indexsearch.endtime");
        }
        // The state parameters get the resolved values, so they also reflect the session fallback.
        viewCtx.setStateParameter("query",query);
        viewCtx.setStateParameter("starttime",sTime);
        viewCtx.setStateParameter("endtime",eTime);
        // Joins the module and query as "module:query" with the same substitution as the log line.
        // For example, search "Calls" with query "abc" gives "Calls:abc", and a null query gives
        // "Calls:".
        viewCtx.setStateParameter("callstatus",search+":"+(query == null ? "" : query.replace("mevqm","+")));
        
        Range range = getNavigation(viewCtx);
        List<String>columnList = new ArrayList<>();
        // The order of the names must match the type array filled below, index by index. Adding a
        // column means adding its type at the same position.
        if(search.equals("Calls")) {
            columnList.add("callid");
            columnList.add("init_name");
            columnList.add("recv_name");
            columnList.add("init_URL");
            columnList.add("recv_URL");
            columnList.add("init_ip");
            columnList.add("recv_ip");
            columnList.add("inittime");
            columnList.add("duration");
            columnList.add("statuscode");
            columnList.add("callstatus");
            columnList.add("protocolname");
            columnList.add("call-id");
            columnList.add("delay");
            columnList.add("jitter");
            columnList.add("loss");
            columnList.add("MOS");
            columnList.add("R-Factor");
        }else if(search.equals("Endpoints")) {
            columnList.add("PHONEID");
            columnList.add("URL");
            columnList.add("IPADDRESS");
            columnList.add("NAME");
        }
        // The array is sized from the name list, so for any other search value both the names and
        // the types stay empty.
        Object[] columnTypes = new Object[columnList.size()];
        
        if(search.equalsIgnoreCase("Calls")) {
            columnTypes[0] = Long.class;
            columnTypes[1] = String.class;
            columnTypes[2] = String.class;
            columnTypes[3] = String.class;
            columnTypes[4] = String.class;
            columnTypes[5] = String.class;
            columnTypes[6] = String.class;
            columnTypes[7] = Long.class;
            columnTypes[8] = Integer.class;
            columnTypes[9] = Integer.class;
            columnTypes[10] = String.class;
            columnTypes[11] = String.class;
            columnTypes[12] = String.class;
            columnTypes[13] = Float.class;
            columnTypes[14] = Float.class;
            columnTypes[15] = Float.class;
            columnTypes[16] = Float.class;
            columnTypes[17] = Float.class;
        } else if(search.equalsIgnoreCase("Endpoints")) {
            columnTypes[0] = String.class;
            columnTypes[1] = String.class;
            columnTypes[2] = String.class;
            columnTypes[3] = String.class;
        }
       
        
        OUT.log(Level.FINE, "Query : {0} Module : {1} sTime : {2} eTime : {3}", new Object[]{(query == null ? "" : query.replace("mevqm", "+")), search, sTime, eTime});
        // No search runs when neither the request nor the session holds a query. The result then
        // has no data and both indexes are 0.
        Hashtable<String,List> srcHash = query == null ? null : IndexSearch.search(query,search,VoIPUtil.getparsedLong(sTime),VoIPUtil.getparsedLong(eTime));
       
        VQMTableDatasetModel vqtdm = new VQMTableDatasetModel();
         if(range != null){ 
                vqtdm.setStartIndex(range.getStartIndex());
                vqtdm.setPageLength(range.getNumberOfObjects());
               }
        
       
        vqtdm.setColumnNames(columnList);
        vqtdm.setColumnTypes(columnTypes);
        int searchSize = 0;
        if(srcHash != null) {
            List temp =  null;
            // Takes the Calls list when the map has one, otherwise the Endpoints list. temp stays
            // null if the map has neither.
            if(srcHash.get("Calls") != null) {
                temp = srcHash.get("Calls");
            }else {
                temp = srcHash.get("Endpoints");
            }
            
            // The start index counts from 1, so the page's first row is at start - 1, and the
            // limit is one past its last row, e.g. start 21 with 10 objects gives 20 and 30.
            int pageStart = Math.max(range.getStartIndex() - 1, 0);
            int pageLimit = pageStart + range.getNumberOfObjects();
            if(temp != null) {
                searchSize = temp.size();
            }
            
            if(searchSize <= 1) {
                 // A list of zero or one rows, or a null list, is set whole without slicing.
                 vqtdm.setTableData(temp);
            }
            else if (pageLimit < searchSize) {
                 // Full page: with 50 matches, start 21 and 10 objects, rows 20 to 29 are shown.
                 vqtdm.setTableData(temp.subList(pageStart, pageLimit));
            }else if (pageStart < searchSize) {
                // Last, partial page: with 25 matches and start 21, rows 20 to 24 are shown. A
                // start at or past the end sets no data at all.
                List tmp = temp.subList(pageStart, searchSize);
                vqtdm.setTableData(tmp);
             }
            // The total is the full match count, not the page length, and navigation pages through
            // it.
            vqtdm.setTotalRecordsCount(searchSize);
            
         }
        // The end index is the last row of the page, capped at the result size, e.g. start 31 with
        // 10 objects and 35 rows gives 35.
        if(searchSize != 0) {
            vqtdm.setStartIndex(range.getStartIndex());
            vqtdm.setEndIndex(Math.min(range.getStartIndex() + range.getNumberOfObjects() - 1, searchSize));
        }else {
            // An empty or missing result reports both indexes as 0.
            vqtdm.setStartIndex(0L);
            vqtdm.setEndIndex(0L);
        }
        // Runs after the indexes are final, so the stored navigation state matches this page.
        updateNavigationState(vqtdm,viewCtx);
        setSortColumn(vqtdm,viewCtx);
        return vqtdm; 
        
    }
    
}
