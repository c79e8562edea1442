/*
 * Builds the call list table for a view from records fetched through the VoIP cache query handler.
 * A single VQMQueryProperties object carries the status condition, page range, column list, sort
 * order and search filters into the handler, and the handler's results are read back from that
 * same object. The rows, column names, positional column types and page indices then go into a
 * VQMTableDatasetModel. updateViewModel wraps that model in a TableViewModel and stores it on the
 * view context.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.table.web.VQMTableDatasetModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Range;
import com.adventnet.voip.server.util.VQMQueryProperties;
import com.adventnet.voip.server.util.VoIPCacheQueryHandler;
import com.adventnet.voip.webclient.util.VoIPQueryUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class builds call table views whose records are fetched through the VoIP cache query handler
 */
public class VoIPCacheQueryController extends CallViewController
{
	/**
	 * Wraps the dataset model in an initialised table view model and makes it the view's model.
	 */
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		VQMTableDatasetModel vqtdm = getTableDatasetModel(viewCtx);
		TableViewModel viewModel = new TableViewModel(viewCtx);
		viewModel.setTableModel(vqtdm);
		viewModel.init();
		// Hands the current request to the table's transformer context before the model is stored
		// on the view.
		viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
		viewCtx.setViewModel(viewModel);		
	}
	
	/**
	 * Returns the VQMTableDatasetModel for table view, depending upon the current state parameters.
	 * The data is read using the VoIP cache query handler.
	 *
	 * @see VQMTableDatasetModel
	 * @param viewCtx view context
	 * @return VQMTableDatasetModel
	 */
	private VQMTableDatasetModel getTableDatasetModel(ViewContext viewCtx) throws Exception
	{		
		HttpServletRequest request = viewCtx.getRequest();
		String status = VoIPUtil.getParameter(viewCtx,request,"callstatus");
		// Only the "Completed" status is kept as a state parameter; other statuses still shape the
		// query condition, but for this request alone.
		if(status != null && status.equals("Completed")){
			viewCtx.setStateParameter("callstatus",status);
		}
		Map<String,Object> conditionMap = new HashMap<String, Object>();
		conditionMap.put("CODE", SQLViewController.getVoIPQueryCondition(status));
		// The range may be null, in which case no start index or page length is taken from it.
		Range range = getNavigation(viewCtx);		
		List<String> columnList = new ArrayList<String>();
		columnList.add("callid");
   		columnList.add("init_name");
		columnList.add("recv_name");
		columnList.add("init_URL");
		columnList.add("recv_URL");	
		columnList.add("init_ip");	
		columnList.add("recv_ip");
		columnList.add("inittime");
		columnList.add("duration");
		columnList.add("callstatus");
		columnList.add("statuscode");
		columnList.add("protocolname");
		columnList.add("MOS");
		// Types match columnList by position, so adding, removing or reordering a column needs the
		// same change here; the array length follows the list size.
		Object[] columnTypes = new Object[columnList.size()];
    		columnTypes[0] = Long.class;
    		columnTypes[1] = String.class;
    		columnTypes[2] = String.class;
    		columnTypes[3] = String.class;
    		columnTypes[4] = String.class;
    		columnTypes[5] = String.class;
    		columnTypes[6] = String.class;
    		columnTypes[7] = Long.class;
    		columnTypes[8] = Integer.class;
    		columnTypes[9] = String.class;
    		columnTypes[10] = Integer.class;
    		columnTypes[11] = String.class;
    		columnTypes[12] = Float.class; 
		VQMQueryProperties vqmQueryProperties = new VQMQueryProperties();
		vqmQueryProperties.setConditionMap(conditionMap);
		vqmQueryProperties.setRange(range);
		vqmQueryProperties.setColumnList(columnList);
		String[] sortProps = VoIPQueryUtil.getSortProps(viewCtx);
		if ( sortProps != null ) {
			// sortProps[1] holds the direction, and any text other than "ASC" in any letter case
			// sorts descending; null sort properties leave the handler's default order.
			if ( sortProps[1].equalsIgnoreCase("ASC") ) {
				vqmQueryProperties.setAscendingOrder(true);
			}
			else {
				vqmQueryProperties.setAscendingOrder(false);
			}
		}
		Map<String,Object> searchMap = new HashMap<String, Object>();
		getSearchProps(viewCtx,searchMap);
		vqmQueryProperties.setSearchConditionMap(searchMap);		
		VoIPCacheQueryHandler vcQueryHandler  = new VoIPCacheQueryHandler(vqmQueryProperties);
		// The fetch fills the row list, row count and total count on vqmQueryProperties, so it has
		// to run before those getters are read below.
		vcQueryHandler.fetchTableRecords();
		VQMTableDatasetModel vqtdm = new VQMTableDatasetModel();
		vqtdm.setTableData(vqmQueryProperties.getTableRowList());
		vqtdm.setColumnNames(columnList);
		vqtdm.setColumnTypes(columnTypes);
		
		if(range != null){
			vqtdm.setStartIndex(range.getStartIndex());
			vqtdm.setPageLength(range.getNumberOfObjects());
		}		
		vqtdm.setTotalRecordsCount(vqmQueryProperties.getCount());
		// The end index counts the rows actually returned: start 21 with 20 rows gives end 40, and
		// a short last page of 7 rows gives end 27. With no records both indices become 0,
		// overriding the start index set from the range.
		if(vqmQueryProperties.getCount()!=0){
			if(range != null){
			vqtdm.setStartIndex(range.getStartIndex());
			vqtdm.setEndIndex(range.getStartIndex()+vqmQueryProperties.getNumberOfRowsInTable()-1);
			}
		}else{
			vqtdm.setStartIndex(0);
			vqtdm.setEndIndex(0);
		}	
		
		// Runs after all counts and indices are set, since the navigation and sort state are taken
		// from this finished model.
		updateNavigationState(vqtdm, viewCtx);
		setSortColumn(vqtdm, viewCtx);
		return vqtdm;	
	}

    	/**
    	 * Fills searchProps with the comma separated search columns and values of the view
    	 */
    	public static void getSearchProps( ViewContext viewCtx,Map<String,Object> searchProps )
    	{
    		// URL state parameters take precedence over stored view state, for both the columns
    		// and the values.
    		String searchColumns = (String) viewCtx.getURLStateParameter("SEARCH_COLUMN");
    		if (searchColumns == null) {
    			searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
    		}
    		String searchValues = (String) viewCtx.getURLStateParameter("SEARCH_VALUE");
    		if (searchValues == null) {
    			searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
    		}
    		if ((searchColumns != null) && (searchValues != null))
    		{
    			// Columns and values pair by position after splitting on commas, and extra entries
    			// on the longer side are dropped, so "name,ip" with "bob" gives only name=bob. A
    			// repeated column keeps its last value, and a value cannot itself contain a comma.
    			String[] columnNames = searchColumns.split(",");
    			String[] columnValues = searchValues.split(",");
    			for ( int count = 0; count < columnNames.length && count < columnValues.length; count++ ) {
    				searchProps.put(columnNames[count],columnValues[count]);
    			}
    		}
    	}
}
