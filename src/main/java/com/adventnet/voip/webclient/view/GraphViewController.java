/*
 * Builds the data and chart settings for a category chart. updateViewModel first fills a
 * DefaultCategoryDataset from query results, then postProcessor puts a dataset producer, a chart
 * post-processor and a tooltip generator on the request as attributes. The rows come either from a
 * trend SQL query or from the table model of a companion "SQL_"-prefixed view. The time range and
 * row limit for both come from the "Reports" view context. For the concurrency and trend views,
 * the dataset is first prefilled with time slots and the table values are then written into it.
 * The seriesName field carries the quoted include-list column names from getDataset to the color
 * query in getPaintsArray.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.components.sql.SQLQueryAPI;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.ReportViewUtil;
import com.adventnet.voip.webclient.util.VoIPQueryUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.swing.table.TableModel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.TextAnchor;

public class GraphViewController extends DefaultViewController {
	static final Logger OUT = Logger.getLogger(GraphViewController.class.getName());
	/**
	 * Comma-separated, single-quoted column names, e.g. 'MIN','MAX', built in getDataset and
	 * spliced into the IN clause of the color query in getPaintsArray.
	 */
	String seriesName = null;

	public GraphViewController() {
		OUT.log(Level.FINER, "GraphViewController invoked");
	}

	/**
	 * The order matters: postProcessor reads seriesName, which getDataset sets.
	 */
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		DefaultCategoryDataset dataSet = getDataset(viewCtx);
		postProcessor(dataSet, viewCtx);
	}

	private DefaultCategoryDataset getDataset(ViewContext viewContext) throws Exception{
		HttpServletRequest request = viewContext.getRequest();
		/* viewContext - Graph View
		 * Reports - Report View (or) historical graph
		 */
		boolean isTrendGraph = Boolean.parseBoolean(VoIPUtil.getParameter(viewContext,request,"isTrendGraph"));
		// Trend graphs pass CALLSTATTIME to pick the date format; other graphs pass no column and
		// take the companion SQL view path.
		if(isTrendGraph)
		{
			return getDataset(viewContext,isTrendGraph,"CALLSTATTIME");
		}
		return getDataset(viewContext,false,null);
	}

	private DefaultCategoryDataset getDataset(ViewContext viewContext,boolean isTrendGraph,String selColumn)throws Exception{
		HttpServletRequest request = viewContext.getRequest();
		String uniqueId = viewContext.getUniqueId();

		// The time range and limit are read from the shared "Reports" context, not from this
		// view's own context.
		ViewContext reportsCtx = ViewContext.getViewContext("Reports", "Reports", request);
		String starttime = VoIPUtil.getParameter(reportsCtx, request, "starttime");
		String endtime = VoIPUtil.getParameter(reportsCtx, request, "endtime");

		String limit = VoIPUtil.getParameter(reportsCtx, request, "limit");
		if (limit == null) {
			limit = "10";
		}
		// A missing or non-numeric limit falls back to 10, e.g. "abc" gives 10, and limit is reset
		// so the stored state matches the parsed value.
		int limitVal = 0;
		try {
		    limitVal = Integer.parseInt(limit);
		}
		catch(NumberFormatException nf) {
			limitVal = 10;
			limit = "10";	
		}

		String chartType = VoIPUtil.getParameter(viewContext, request, "charttype");
		String xLabel = VoIPUtil.getParameter(viewContext, request, "xlabel");
		String yLabel = VoIPUtil.getParameter(viewContext, request, "ylabel");

		String imgheight = VoIPUtil.getParameter(viewContext, request,"imgheight");
		String imgwidth = VoIPUtil.getParameter(viewContext, request,"imgwidth");
		String toexclude = VoIPUtil.getParameter(viewContext, request, "exclude");
		String toinclude = VoIPUtil.getParameter(viewContext, request, "include");

		if (imgheight == null) {
			imgheight = "300";
		}
		if (imgwidth == null) {
			imgwidth = "700";
		}
		if (chartType == null) {
			chartType = "verticalbar3d";
		}
		// Saves the defaulted sizes and the limit as state on this view.
		viewContext.setStateParameter("imgheight",imgheight);
		viewContext.setStateParameter("imgwidth",imgwidth);
		viewContext.setStateParameter("limit",limit);

		long startTimeInMillis = VoIPUtil.getparsedLong(starttime);
		long endTimeInMillis = VoIPUtil.getparsedLong(endtime);
		TableModel tableModel=getTableModel(viewContext,starttime,endtime,isTrendGraph,selColumn);
		
		Object cKey;
		Number rKey;
		String strcKey;
		String rowKey = "";
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
		// Only these three views get a prefilled time axis. If prefilling fails, the error is
		// logged and the empty dataset created above is kept, so only table rows get charted.
		if(uniqueId.equals("ConcurrentTableView") || uniqueId.equals("CallQualityTrendGTPView") ||uniqueId.equals("ACDTrendView")) {
			//Prefilled values for the concurrency and trend graphs
			try
			{
				dataSet = datasetPrefill(request,viewContext,dataSet,tableModel,limitVal,toexclude,startTimeInMillis,endTimeInMillis);
			}
			catch(Exception e)
			{
				OUT.log(Level.INFO, "Exception while prefilling dataset values for the Graph..",e);
				e.printStackTrace();
			}	
		}
		String concurTime = VoIPUtil.getParameter(viewContext,request,"concurtime");
		String useLimit = VoIPUtil.getParameter(viewContext,request,"useLimit");
		int colCount = tableModel.getColumnCount();
		int rowCount = tableModel.getRowCount();
		boolean hasData = false;
		StringTokenizer toExcludeList = null;

		ArrayList includeList = new ArrayList();
		if(toinclude != null)
		{
			StringTokenizer toincludeList = new StringTokenizer(toinclude,",");
			while(toincludeList.hasMoreTokens())
			{
				includeList.add(toincludeList.nextToken());
			}
		}

		// Rows are charted only when the limit is at most 10 or concurtime is "true". For example,
		// a limit of 25 without concurtime leaves the dataset empty or prefilled-only, and hasdata
		// stays false.
		if (limitVal <= 10 || (concurTime != null && concurTime.equals("true"))) {
			for (int row = 0; row < rowCount; row++) {
				// Column 0 of each row is the category on the x axis, and every later column is
				// one series keyed by its column name; a null first-column value fails at
				// toString.
				cKey = tableModel.getValueAt(row, 0);
				hasData = true;
				if (concurTime != null && concurTime.equals("true")) {
					// For concurrency time, the raw key is replaced by the key
					// ReportViewUtil.getKeyValue derives from it and the time range.
					cKey = ReportViewUtil.getKeyValue(request,viewContext,startTimeInMillis,endTimeInMillis, cKey);
				}
				for(int col=1;col < colCount; col++) {
					rowKey = tableModel.getColumnName(col);
					// Every non-key cell must be a Number, or the cast throws ClassCastException.
					rKey = (Number) tableModel.getValueAt(row, col);
					strcKey = cKey.toString();
					// With an include list, only the listed columns become series. setValue
					// overwrites an existing (series, category) cell, so a repeated category keeps
					// the last row's value.
					if(toinclude != null) {
						if(includeList != null && includeList.contains(rowKey)) {
							dataSet.setValue(rKey,rowKey,strcKey);
						}
					}
					else {
						dataSet.setValue(rKey, rowKey, strcKey);
					}
				}
			}
			// Exclusion runs after filling and removes whole series by exact, case-sensitive name,
			// unlike containsToken. The index check skips names that are not in the dataset.
			if(toexclude != null)
			{
				toExcludeList = new StringTokenizer(toexclude,",");
				while(toExcludeList.hasMoreTokens())
				{
					String excludeRow = toExcludeList.nextToken();
					int rIndex = dataSet.getRowIndex(excludeRow);
					if(rIndex != -1) {
						dataSet.removeRow(excludeRow);
					}
				}
			}
			// Appends the include-list columns in table order, e.g. include "MIN,MAX" gives
			// 'MIN','MAX'. Without an include list, seriesName is left as it was.
			for(int col=1;col < colCount; col++) {
				String columnName = tableModel.getColumnName(col);
				if(seriesName != null && includeList.contains(columnName)){
					seriesName = seriesName+","+"'"+columnName+"'";
				}
				else if(includeList.contains(columnName)) {
					seriesName = "'"+columnName+"'";
				}
			}
		}

		// The dataset is published as "<uniqueId>_DATA". hasdata is true once any row was read in
		// the charting branch, even if include or exclude left no series.
		request.setAttribute(uniqueId+"_DATA",dataSet);
		viewContext.setStateParameter("hasdata",String.valueOf(hasData));
		if(useLimit != null)
					viewContext.setStateParameter("useLimit",useLimit);
		return dataSet;
	}

	private TableModel getTableModel(ViewContext viewContext,String starttime,String endtime,boolean isTrendGraph,String selectColumn) throws Exception{
		HttpServletRequest request = viewContext.getRequest();
		String uniqueId = viewContext.getUniqueId();
		TableModel tableModel = null;

		// Trend path: the date format depends on the column and the range, and the view id picks
		// the query. Any other view id leaves sqlQuery null, and that null is passed to
		// SQLQueryAPI as is.
		if(isTrendGraph)
		{
			//used in case of Call Quality trend graph,also for ACD graph
			long st = VoIPUtil.getparsedLong(starttime);
			long et = VoIPUtil.getparsedLong(endtime);
			String dateFormat = VoIPUtil.getDateFormat(request,viewContext,selectColumn,st,et);
			String sqlQuery = null;
			if(uniqueId.equals("CallQualityTrendGTPView"))
			{
				sqlQuery = VoIPQueryUtil.getCallQualityTrendGTPQuery(dateFormat,st,et);
			}
			else if(uniqueId.equals("ACDTrendView"))
			{
				sqlQuery = VoIPQueryUtil.getACDQuery(dateFormat,st,et);
			}
			tableModel = SQLQueryAPI.getAsTableModel(sqlQuery,null,viewContext,false);
			return tableModel;
		}
		
		// Non-trend path: the companion view "SQL_<uniqueId>" receives the time range as state
		// before its model is created. The model is also stored on the request as
		// "SQL_<uniqueId>_TVM".
		ViewContext currentView =ViewContext.getViewContext("SQL_"+uniqueId,"SQL_"+uniqueId,request);

		currentView.setStateParameter("starttime",starttime);
		currentView.setStateParameter("endtime",endtime);

		TableViewModel viewModel = (TableViewModel)currentView.createViewModel(true);
		request.setAttribute("SQL_"+uniqueId+"_TVM",viewModel);

		tableModel = viewModel.getTableModel();
		return tableModel;
	}


	/**
	 * Starts from four default colors and replaces entry i with the ReportColors row whose
	 * REPORTNAME is series i of the dataset. For example, a row for the second series overwrites
	 * cPaints[1], while series at index 4 or higher get nothing. SQL errors are printed and the
	 * defaults are returned.
	 */
	private Paint[] getPaintsArray(String seriesName,DefaultCategoryDataset dataSet) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		RelationalAPI relapi = RelationalAPI.getInstance();
		Paint[] cPaints = {new Color(254, 153, 0), new Color(220, 199, 50), new Color(187, 240, 142),new Color(68,136,136)};
		String reportColorQuery = "SELECT  REPORTNAME,REDVALUE,GREENVALUE,BLUEVALUE FROM ReportColors  WHERE REPORTNAME IN ("+seriesName+")";
		try
		{
			conn=relapi.getConnection(); 
			stmt = conn.createStatement();
			OUT.log(Level.FINER,"reportColorQuery:{0}",reportColorQuery);
			rs = stmt.executeQuery(reportColorQuery);
			while(rs.next())
			{
				String reportName = rs.getString(1);
				int rValue = rs.getInt(2);
				int gValue = rs.getInt(3);
				int bValue = rs.getInt(4);
				int rowIndex = dataSet.getRowIndex(reportName);
				if(rowIndex != -1 && rowIndex < cPaints.length) {
					cPaints[rowIndex] = new Color(rValue,gValue,bValue);
				}
			}
		}
		catch(SQLException sqle) {
			sqle.printStackTrace();
		}
		finally {
			// Closes the result set, statement and connection in reverse order of opening.
			try {
				if(null != rs) rs.close();
				if(null != stmt)stmt.close();
				if(null != conn) conn.close(); 
			}
			catch(SQLException sqle)
			{
				sqle.printStackTrace();
			}
		}
		return cPaints;
	}

	/**
	 * Publishes three objects on the request under the names "categoryData", "PP" and
	 * "csToolTipGenerator". The anonymous classes capture the final locals declared here, and the
	 * colors are fixed before the chart is drawn.
	 */
	private void postProcessor(DefaultCategoryDataset dataSet, ViewContext viewContext) throws Exception {
		HttpServletRequest request = viewContext.getRequest();
		VQResourceBundle bnd = new VQResourceBundle(request);

		final DefaultCategoryDataset finalDataSet = dataSet;
		final String xLabel = VoIPUtil.getParameter(viewContext, request, "xlabel");
		String yLabel = VoIPUtil.getParameter(viewContext, request, "ylabel");
		String imgheight =VoIPUtil.getParameter(viewContext, request, "imgheight");
		String imgwidth = VoIPUtil.getParameter(viewContext, request,"imgwidth");

		Paint[] cPaints = getPaintsArray(seriesName,dataSet);

		final Color outlineColor = new Color(213, 116, 0);
		final Paint[] categoryPaints = cPaints;

		// The producer always returns this request's dataset and never reports itself expired.
		DatasetProducer categoryData = new DatasetProducer()
		{
		public Object produceDataset(Map params)
		{
			return finalDataSet;
		}
		public String getProducerId()
		{
			return "CategoryDataProducer";
		}
		public boolean hasExpired(Map params,Date since)
		{
			return false;
		}
		};

		// Styles the chart after it is created. Any exception is printed, and the chart keeps
		// whatever styling was applied before the failure.
		ChartPostProcessor PP = new ChartPostProcessor()
		{
			public void processChart(Object chart, Map params)
			{
				try
				{
					JFreeChart jfchart = (JFreeChart)chart;
					Map<RenderingHints.Key,Object> renderHints = new HashMap<RenderingHints.Key,Object>();
					renderHints.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
					renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					RenderingHints renderingHints = new RenderingHints(renderHints);
					jfchart.setRenderingHints(renderingHints);

					// hasdata and chartType come from the params map handed to processChart. A
					// missing or "false" hasdata swaps in an empty dataset so the localized
					// no-data message shows.
					String hasData = (String)params.get("hasdata");
					String chartType = (String)params.get("chartType");

					boolean noData = false;
					if(hasData == null || hasData.equals("false"))
					{
						noData = true;
					}

					jfchart.setBorderVisible(false);
					jfchart.getLegend();

					Color axisLabelColor = new Color(53,121,168);
					Font titleFont = new Font ("arial",Font.BOLD,11);
					TextTitle title = jfchart.getTitle();
					title.setFont(titleFont);

					Font textFont = new Font("arial",Font.BOLD, 11);
					Font labelFont = new Font("arial",Font.PLAIN, 10);
					Font smallFont = new Font("arial",Font.PLAIN, 8);
					Paint backgroundPaint = Color.white;
					jfchart.setBackgroundPaint(backgroundPaint);

					Plot plot = jfchart.getPlot();
					plot.setBackgroundPaint(backgroundPaint);
					plot.setNoDataMessage(bnd.getString("voip.jsp.common.nodata"));
					plot.setForegroundAlpha(1.0f);
					plot.setInsets(new Insets(10, 3, 0, 10));

					// Only category plots get the axis, margin and renderer settings.
					if(plot instanceof CategoryPlot)
					{
						CategoryPlot cplot = (CategoryPlot) plot;
						if(noData)
						cplot.setDataset(new DefaultCategoryDataset());

						cplot.setRangeGridlinesVisible(false);
						org.jfree.chart.axis.Axis domainAxis = cplot.getDomainAxis();
						org.jfree.chart.axis.Axis rangeAxis = cplot.getRangeAxis();
						domainAxis.setAxisLinePaint(Color.black);
						rangeAxis.setAxisLinePaint(Color.black);
						domainAxis.setAxisLineVisible(true);
						rangeAxis.setAxisLineVisible(true);

						if(rangeAxis instanceof ValueAxis)
						{
							ValueAxis vaxis = (ValueAxis) rangeAxis;
							vaxis.setAutoRangeMinimumSize(1.0);
							vaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
							vaxis.setLowerMargin(0.20);
						}
						if(domainAxis instanceof CategoryAxis)
						{
							CategoryAxis cAxis =(CategoryAxis) domainAxis;
							cAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions((0.5)));
							cAxis.setCategoryMargin(0.3);
							// indexOf("3D") > 0 needs "3D" after the first character and is
							// case-sensitive, e.g. "verticalBar3D" gets the 0.4 margin but the
							// default "verticalbar3d" does not.
							if(chartType != null && chartType.indexOf("3D") >0 ){
								cAxis.setCategoryMargin(0.4);
							}
							cAxis.setLowerMargin(0.02);
							cAxis.setUpperMargin(0.02);
						}

						domainAxis.setLabelFont(textFont);
						domainAxis.setTickLabelFont(labelFont);
						rangeAxis.setLabelFont(textFont);
						rangeAxis.setTickLabelFont(labelFont);

						cplot.setDomainGridlinesVisible(true);
						cplot.setRangeGridlinesVisible(true);

						// generateLabel ignores the row and sums the column across all series as
						// ints, giving "" when the total is 0 or less. For example, 2.7 and 3.4
						// give 2 + 3 = 5.
						CategoryLabelGenerator citlg = new CategoryLabelGenerator() {
						public String generateRowLabel(CategoryDataset dataset, int row) {
						return (dataset.getValue(row,0)).toString();
					}
					public String generateColumnLabel(CategoryDataset dataset, int column) {
						return (dataset.getValue(0,column)).toString();
					}
					public String generateLabel(CategoryDataset dataset, int row, int column) {
						int val = 0,wval=0;
						int rowCount = dataset.getRowCount();
						for(int i=0;i<rowCount;i++) {
							Number value = dataset.getValue(i,column);
							if(value != null) {
								val = val + value.intValue();
							}
						}
						if(val > 0) {
							return String.valueOf(val);
						}
						return "";

					}
					};

					CategoryItemRenderer itemRenderer = cplot.getRenderer();
					if(itemRenderer != null) {
						if (itemRenderer instanceof LineAndShapeRenderer) {
							LineAndShapeRenderer lsr = (LineAndShapeRenderer) itemRenderer;
							lsr.setDrawShapes(true);
						}
						else if(itemRenderer instanceof BarRenderer) {
							BarRenderer br = (BarRenderer) itemRenderer;
							br.setMinimumBarLength(0.05);
							br.setMaxBarWidth(0.25);
						}

						// Series 0 to 2 take the first three entries of categoryPaints.
						itemRenderer.setSeriesPaint(0,categoryPaints[0]);
						itemRenderer.setOutlinePaint(outlineColor);
						itemRenderer.setSeriesPaint(1,categoryPaints[1]);
						itemRenderer.setSeriesPaint(2,categoryPaints[2]);
						itemRenderer.setItemLabelPaint(Color.black);

						// For vertical chart types, positive item labels of series 1 anchor above
						// the bar, and citlg becomes the base label generator.
						if(chartType.indexOf("vertical")>=0) {
							ItemLabelPosition itlp = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,TextAnchor.TOP_CENTER);
							itemRenderer.setSeriesPositiveItemLabelPosition(1,itlp);
							itemRenderer.setBaseLabelGenerator(citlg);
						}
					}
					else
					{
						System.err.println(" NO Renderer found!");
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			}
		};

		// The value is formatted in the default locale with at most one fraction digit, and a null
		// value shows as 0. The series keys MIN, MAX and AVG are replaced by localized text. For
		// example, AVG with 12.345 gives "<localized avg> : 12.3", and the caption is xLabel plus
		// the category.
		CategoryToolTipGenerator csTG = new CategoryToolTipGenerator()
		{
			public String generateToolTip(CategoryDataset dataset, int row , int column)
			{
				NumberFormat decimalFormat = NumberFormat.getInstance();
				decimalFormat.setMaximumFractionDigits(1);
				String val ="0";
				Number num = dataset.getValue(row,column);
				if(num != null )
				{
					val = decimalFormat.format(num);
				}
				String capText = xLabel + " : " + dataset.getColumnKey(column).toString();
				String dispText = dataset.getRowKey(row).toString() + " : "+ val;
				String tooltipStr = dataset.getRowKey(row).toString();
				if(tooltipStr.equals("MIN")){
					tooltipStr = bnd.getString("voip.webclient.view.GraphViewController.min");
				}
				if(tooltipStr.equals("MAX")){
					tooltipStr = bnd.getString("voip.webclient.view.GraphViewController.max");
				}
				if(tooltipStr.equals("AVG")){
					tooltipStr = bnd.getString("voip.webclient.view.GraphViewController.avg");
				}
				dispText = tooltipStr + " : "+ val;
					
				
				OUT.log(Level.FINE,"Tooltip display text: {0}",new Object[] {dispText});
				return VoIPUtil.getPrettyToolTip(dispText,capText,0);
			}
		};
		request.setAttribute("categoryData",categoryData);
		request.setAttribute("PP",PP);
		request.setAttribute("csToolTipGenerator",csTG);
	}
	/**
	 * Replaces the passed dataset with one that VoIPUtil.constructPrefilledCategoryDataset builds
	 * from the time range, the non-excluded series names, a date-format pattern and an interval.
	 * The category-to-period map it fills is put on the request as categoryPeriodMap.
	 */
	private DefaultCategoryDataset datasetPrefill(HttpServletRequest request,ViewContext viewContext, DefaultCategoryDataset dataSet,TableModel tableModel,int limitVal,String toexclude,long longStartTime,long longEndTime) throws Exception
	{
		String period = VoIPUtil.getParameter(viewContext, request, "period");
		period = VoIPCommonUtil.trimString(period);
		ViewContext voipMainContext = ViewContext.getViewContext("VoIPMain", "VoIPMain", request);
		long dateDiff = VoIPUtil.getDateDiff(period,longStartTime,longEndTime);
		long offSet = VoIPUtil.getparsedLong((String)voipMainContext.getStateParameter("zoneOffset"));
		int selectedInterval = -1;
		long clientTimeOffsetToGMT = VoIPUtil.getparsedLong((String) voipMainContext.getStateParameter("clientTimeOffsetToGMT"));
		String timeZoneUsed = VoIPUtil.getParameter(viewContext,request,"timeZoneUsed");
		//For getting period from report view
		ViewContext reportContext = ViewContext.getViewContext("ConcurrentReportView","ConcurrentReportView",request);
		
		//to get endtime of graph
		if(longEndTime == -1){
			longEndTime = VoIPUtil.getparsedLong((String)voipMainContext.getStateParameter("endtime"));
		}

		// An interval stored on ConcurrentReportView takes precedence; otherwise selectedInterval
		// stays -1 until dbFormat supplies one.
		if((String)reportContext.getStateParameter("reportGraph_sInterval")!= null){
			selectedInterval=Integer.parseInt((String)reportContext.getStateParameter("reportGraph_sInterval"));
		}
		int colCount = tableModel.getColumnCount();
		String rowKey="";
		StringTokenizer toExcludeList = null;
		int noOfTokens = 0;
		if(toexclude != null)
		{
			toExcludeList = new StringTokenizer(toexclude,",");
			// Counts excluded columns case-insensitively. A fresh tokenizer is made for each check
			// because containsToken consumes the one it gets.
			for(int col=1;col < colCount; col++) {
				if(containsToken(new StringTokenizer(toexclude,","),tableModel.getColumnName(col))) {
					noOfTokens++;
				}
			}
		}
		// The size leaves out the first column and every column the exclude list matches. For
		// example, 5 columns with exclude "A,B" give 2 slots.
		String[] yOrdinates= new String[colCount - (noOfTokens+1)];
		int yIndex = 0;
		for(int col=1;col < colCount; col++) {
			rowKey = tableModel.getColumnName(col);
			if((toexclude == null || !containsToken(new StringTokenizer(toexclude,","),rowKey))){
				yOrdinates[yIndex++] = rowKey;
			}
		}
		String[] dbFormat = VoIPUtil.getDBDateFormatPattern(dateDiff,selectedInterval);
		// With no stored interval, dbFormat[0] is parsed; if that entry is not numeric,
		// dbFormat[3] is used instead.
		try {
			if(selectedInterval == -1)
				selectedInterval = Integer.parseInt(dbFormat[0]);
		}
		catch(NumberFormatException nf){
			selectedInterval = Integer.parseInt(dbFormat[3]);
		}
		HashMap<String,long[]> categoryPeriodMap = new HashMap<String,long[]>();
		// The zone offset is passed negated.
		dataSet = VoIPUtil.constructPrefilledCategoryDataset(longStartTime,longEndTime,yOrdinates,dbFormat,selectedInterval,clientTimeOffsetToGMT,timeZoneUsed,-offSet,categoryPeriodMap);
		request.setAttribute("categoryPeriodMap",categoryPeriodMap);
		return dataSet;
	}

	/**
	 * Case-insensitive membership test that consumes the tokenizer it is given. An empty list
	 * returns false.
	 */
	private boolean containsToken(StringTokenizer toExcludeList,String rowKey)
	{
		boolean toReturn = false;
		while(toExcludeList.hasMoreTokens())
		{
			String excludeRow = toExcludeList.nextToken();
			if(excludeRow.equalsIgnoreCase(rowKey))
			{
				toReturn = true;
				break;
			}
		}
		return toReturn; 
	}
}
