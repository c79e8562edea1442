/*
 * Builds the data behind the QoS and traffic line charts and styles the JFreeChart images drawn
 * from it. getQoSLineChart reads request and view-state parameters and assembles an SQL select
 * list from per-table expression maps. It runs the templated QoS_Line_Chart_Query and folds each
 * row into XYSeries and running min, max and sum statistics. It then stores datasets, dataset
 * producers, a chart post-processor and those statistics in the caller's map; when the chart is
 * post-processed, that processor hands the computed values to processLineChart, which sets fonts,
 * axes, ranges and series colors. getQoSStat fills a second map with min, max and average
 * R-Factor, jitter, delay, MOS and packet loss read from one aggregate row, and getKeyValue turns
 * a grouped time key back into a label or row key.
 */
package com.adventnet.voip.webclient.util;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * The Class ReportViewUtil renders the line charts and the QoS stat band.
 */
public class ReportViewUtil {

    private static final Logger OUT = Logger.getLogger(ReportViewUtil.class.getName());
    /**
     * Created once in the static block below; if that constructor throws, the failure is only
     * logged and the field keeps its null value, and every later getString call goes through this
     * field.
     */
    public static VQResourceBundle bnd = null;

    /**
     * Fixed per-protocol fill colors shared by the pie and area palettes, so a protocol has the
     * same color in both charts and only its position in the array differs.
     */
    private static final Color SIP_COLOR = new Color(255, 158, 35);
    private static final Color SKINNY_COLOR = new Color(154, 153, 255);
    private static final Color H323_COLOR = new Color(160, 36, 67);
    private static final Color VOICE_COLOR = new Color(255, 229, 154);
    private static final Color OTHER_COLOR = new Color(154, 204, 153);
    
    /**
     * Filled at class load from the edition check, so each array's length (five or three) matches
     * the edition known then; setGraphColors recomputes all three. Static initializers run in
     * source order, so these run before the block that creates bnd.
     */
    public static Color[] trafficPieColors = getTrafficPieColors();
    public static Color[] trafficAreaColors = getTrafficAreaColors(); 
    public static Color[] trafficoutLineColors = getTrafficOutLineColors();

	
    static {
    	// A failure here is logged at INFO and does not stop the class from loading; the color
    	// arrays above are already built by this point.
    	try {
            bnd = new VQResourceBundle();
        } catch (Exception e) {
            OUT.log(Level.INFO,"Unable to initialize the VQResourceBundle", e);
        }
    }
    /**
     * The Constant MOS to hold MOS string.
     */
    public static final String MOS = "MOS";
	
	

    /**
     * The Constant DELAY to hold Delay string.
     */
    private static final String DELAY = "DELAY";

    /**
     * The Constant FRACTIONLOSS to hold FRACTIONLOSS string.
     */
    private static final String FRACTIONLOSS = "FRACTIONLOSS";

    /**
     * The Constant JITTER to hold JITTER string.
     */
    private static final String JITTER = "JITTER";

    /**
     * The Constant RFACTOR to hold RFACTOR string.
     */
    private static final String RFACTOR = "RFACTOR";

    /*
     * QoS - Summary data are averages of averages
     */
    private static HashMap getSummaryTableQoSMap() {
        // For tables holding running totals: each row's own mean is TOTALx/QOSCOUNT and AVG then
        // averages those row means, so a row with few samples weighs as much as one with many.
        // Example: rows (TOTALMOS 40, count 10) and (TOTALMOS 3, count 1) give AVG(4.0, 3.0) =
        // 3.5.
        HashMap summaryMap = new HashMap();

        summaryMap.put(MOS, "AVG(TOTALMOS/QOSCOUNT)");
        summaryMap.put(DELAY, "AVG(TOTALDELAY/QOSCOUNT)");
        summaryMap.put(FRACTIONLOSS, "AVG(TOTALLOSS/QOSCOUNT)");
        summaryMap.put(JITTER, "AVG(TOTALJITTER/QOSCOUNT)");
        summaryMap.put(RFACTOR, "AVG(TOTALRFACTOR/QOSCOUNT)");
        return summaryMap;
    }

    /*
     * QoS columns in the CallQoS table itself
     */
    private static HashMap getCallQoSMap() {
        // CallQoS rows hold one measured value each, so a plain AVG of the column is the mean over
        // samples; keys are the metric constants so callers look expressions up by metric name.
        HashMap qosMap = new HashMap();

        qosMap.put(MOS, "AVG(MOS)");
        qosMap.put(DELAY, "AVG(DELAY)");
        qosMap.put(JITTER, "AVG(JITTER)");
        qosMap.put(FRACTIONLOSS, "AVG(FRACTIONLOSS)");
        qosMap.put(RFACTOR, "AVG(RFACTOR)");
        return qosMap;
    }

    /*
     * QoS columns in the CallPartSummary table
     */
    private static HashMap getCallSummaryMap () {
        // Rows here hold a per-row mean with its sample count, so each mean is weighted back by
        // QOSCOUNT before dividing by the summed count. Example: MOS 4.0 over 10 samples and MOS
        // 3.0 over 1 sample give (40 + 3) / 11 ≈ 3.91, not the 3.5 of a plain average.
        HashMap qosMap = new HashMap();
        String divisor  = "SUM(QOSCOUNT)";

        qosMap.put(MOS, "(SUM(MOS*QOSCOUNT)/"+divisor+")");
        qosMap.put(DELAY, "(SUM(DELAY*QOSCOUNT)/"+divisor+")");
        qosMap.put(JITTER, "(SUM(JITTER*QOSCOUNT)/"+divisor+")");
        qosMap.put(FRACTIONLOSS, "(SUM(FRACTIONLOSS*QOSCOUNT)/"+divisor+")");
        qosMap.put(RFACTOR, "(SUM(RFACTOR*QOSCOUNT)/"+divisor+")");
        return qosMap;
    }
    
	/**
	 * Returns the count-and-sum columns that start the line-chart query's statistic block;
	 * getQoSLineChart reads the first as a row count and the next five as sums, each later divided
	 * by that count. contains lets suffixed table names match, and the aliases here become the
	 * statistic names that getQoSLineChart returns.
	 */
	public static String getQoSStatCols(String tableName){
		String toReturn="";
		// The name CallQoSStat also contains the text CallQoS, so it is excluded explicitly here
		// to send it to the totals branch.
		if((tableName.contains("CallQoS") ||  tableName.contains("CallPartSummary")) && !tableName.contains("CallQoSStat")){
			toReturn=" COUNT(DELAY)  Count , "
						+" SUM(DELAY) Delay, "
						+" SUM(JITTER) Jitter, "
						+" SUM(MOS) MOS, "	
						+" SUM(RFACTOR) `R-Factor`, "
						+" SUM(FRACTIONLOSS) PacketLoss";
		}else{
			// Totals tables: each row contributes its own mean TOTALx/QOSCOUNT, and
			// COUNT(TOTALDELAY) counts rows whose delay total is not null, so the later sum
			// divided by count gives a mean of row means. The R-Factor alias needs backticks
			// because of its hyphen.
			toReturn=" COUNT(TOTALDELAY)  Count , "
					+" SUM(TOTALDELAY/QOSCOUNT) Delay, "
					+" SUM(TOTALJITTER/QOSCOUNT) Jitter, "
					+" SUM(TOTALMOS/QOSCOUNT) MOS, "	
					+" SUM(TOTALRFACTOR/QOSCOUNT) `R-Factor`, "
					+" SUM(TOTALLOSS/QOSCOUNT) PacketLoss";
		}
		return toReturn;
	}

    /**
     * Matches exact names ignoring case, unlike getQoSStatCols which uses contains; any other
     * name, including a table name with a suffix appended, falls through to the totals map.
     */
    private static HashMap getQoSMap(String tableName) {
        if(tableName.equalsIgnoreCase("CallPartSummary")) {
            return getCallSummaryMap();
        }
        else if((tableName.equalsIgnoreCase("CallQoS"))) {
            return getCallQoSMap();
        }

        return getSummaryTableQoSMap();
    }

    /**
     * To get the default colors for the traffic report
     * @return Colors
     */
    private static Color[] getTrafficPieColors() {
    	// The edition decides both length and order: professional gives SIP, SKINNY, H323, voice,
    	// other; otherwise SIP, voice, other. Callers index by series position, so the order must
    	// follow the order of the traffic columns being charted.
    	int count = VoIPCommonUtil.isProfEdition() ? 5:3;
		Color[] colors = new Color[count];
		colors[0] = SIP_COLOR;
		if(VoIPCommonUtil.isProfEdition()) {
			colors[1] = SKINNY_COLOR;
			colors[2] = H323_COLOR;
			colors[3] = VOICE_COLOR;
			colors[4] = OTHER_COLOR;
		} else {       		
			colors[1] = VOICE_COLOR;
			colors[2] = OTHER_COLOR;
		}
		return colors;
    }
    
    /**
     * To get the default colors for the traffic report
     * @return Colors
     */
    private static Color[] getTrafficAreaColors() {
		// Holds the pie colors in reverse order (other, voice, then the protocols ending with
		// SIP). processLineChart indexes this array by series number up to the plot's series
		// count, so the traffic charts may not have more series than it holds.
		int count = VoIPCommonUtil.isProfEdition() ? 5:3;
		Color[] colors = new Color[count];
		colors[0] = OTHER_COLOR;
		colors[1] = VOICE_COLOR;	
		if(VoIPCommonUtil.isProfEdition()) {   		
			colors[2] = H323_COLOR;
			colors[3] = SKINNY_COLOR;
			colors[4] = SIP_COLOR; 
		} else {
			colors[2] = SIP_COLOR;
		}        	
		return colors;  
    }

    /**
     * To get the default colors of outline for the traffic report
     * @return Colors
     */
    private static Color[] getTrafficOutLineColors() {
		// Follows the pie palette's order and length element for element, but with its own fixed
		// RGB values rather than the shared constants.
		int count = VoIPCommonUtil.isProfEdition() ? 5:3;
		Color[] colors = new Color[count];
		colors[0] = new Color(253, 137, 18);
		if(VoIPCommonUtil.isProfEdition()) {
			colors[1] = new Color(122, 122, 254);
			colors[2] = new Color(126, 100, 200);
			colors[3] = new Color(253, 213, 117);
			colors[4] = new Color(125, 190, 124);
		} else {
			colors[1] = new Color(253, 213, 117);         		
			colors[2] = new Color(125, 190, 124);
		}		
		return colors;
    }
    
    /**
     * To set the default colors for the traffic report
     */
	public static void setGraphColors(){
      	// Rebuilds all three arrays so their length and order follow the current edition check;
      	// the static initializers ran only once. The three fields are assigned one after another
      	// without locking, so a concurrent reader may see one array replaced before the others.
      	trafficPieColors = getTrafficPieColors();
      	trafficAreaColors = getTrafficAreaColors();
      	trafficoutLineColors = getTrafficOutLineColors();
	}

    /**
     * Instantiates a new report view util.
     */
    private ReportViewUtil() {
    }

    /**
     * Process line chart - setting the line width, color, the other properties of line chart.
     *
     * @param chart the chart its of type of the Object
     * @param params the params its of type Map
     * @param dateDiff the date diff its of type in long
     * @param dbFormat the db format its of type String array
     * @param selectedIntervalFinal the selected interval final its of type in int
     * @param timeZoneUsed the time zone used
     * @param clientTimeOffsetToGMT the client time offset to gmt its of type long
     * @param dbGroupValueFinal the db group value final its of type long
     */
    public static void processLineChart(Object chart, Map params, long dateDiff,
            String dbFormat[], int selectedIntervalFinal, String timeZoneUsed, 
            long clientTimeOffsetToGMT, long dbGroupValueFinal) {
        // All styling runs inside one try block: a missing params entry, a non-numeric color
        // token, or a plot or renderer of another type stops the work at that point, and the chart
        // keeps whatever was already set.
        try {
            JFreeChart jfchart = (JFreeChart) chart;
            jfchart.setBackgroundPaint(new Color(255, 255, 255));
           
            // Antialiasing, quality rendering, text antialiasing and pure stroke control are
            // collected into a single RenderingHints object applied to the whole chart.
            Map<RenderingHints.Key, Object> renderHints = new HashMap<RenderingHints.Key, Object>();
            renderHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            renderHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            renderHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            RenderingHints renderingHints = new RenderingHints(renderHints);
            
            jfchart.setRenderingHints(renderingHints);
            jfchart.setAntiAlias(true);
            
            jfchart.getLegend();
            Font titleFont = new Font("verdana", Font.PLAIN, 11);
            TextTitle title = jfchart.getTitle();
            if(title != null) {
                title.setFont(titleFont);
            }
            String plotbgcolor = (String) params.get("plotbgcolor");
            String mosSeries = (String) params.get("mosSeries");
            String chartName = (String) params.get("chartName");
           

            boolean drawborder = false;
            // Defaults give the color (255,0,0) when plotbgcolor is absent. A value like
            // "200,220,240" is split on commas and each present token replaces the default in
            // order, so "200" alone gives (200,0,0); a non-numeric token or a value outside 0..255
            // throws and ends the styling.
            int r = 255, g = 0, b = 0;

            if (plotbgcolor != null) {
                StringTokenizer tok = new StringTokenizer(plotbgcolor, ",");
                if (tok.hasMoreTokens()) {
                    r = Integer.parseInt(tok.nextToken());
                }
                if (tok.hasMoreTokens()) {
                    g = Integer.parseInt(tok.nextToken());
                }
                if (tok.hasMoreTokens()) {
                    b = Integer.parseInt(tok.nextToken());
                }
            }

            // The plot must be an XYPlot; CombinedDomainXYPlot is a subclass, so combined charts
            // pass this cast and are told apart below with instanceof.
            XYPlot plot = (XYPlot) jfchart.getPlot();
            plot.getInsets();
            plot.setInsets(new Insets(10, 5, 0, 5));
            Color c1 = new Color(r, g, b);
            Color c2 = new Color(255, 255, 255);
            GradientPaint gradientpaint = new GradientPaint(0.0F, 0.0F, c1, 0.0F, 180F, c2);
            // The no-data message appears when the dataset is null, which the branch for charts
            // without data sets below; the message text comes from the resource bundle.
            plot.setNoDataMessage(bnd.getString("voip.jsp.common.nodata"));
            plot.setNoDataMessageFont(new Font("verdana", Font.ITALIC, 11));
            plot.setBackgroundPaint(Color.white);
            // Read before any dataset is cleared; later bounds the loop that colors the traffic
            // area series.
            int seriescount = plot.getSeriesCount();
            long value = -1;

            // Insets, no-data message and background are per plot and not taken from the parent,
            // so each subplot of a combined chart gets them set here.
            if(plot instanceof CombinedDomainXYPlot){
                CombinedDomainXYPlot combinedxyPlot = (CombinedDomainXYPlot) plot;
                List li = combinedxyPlot.getSubplots();
                for(int i1=0;i1<li.size();i1++) {
                    XYPlot subXYPlot = (XYPlot)li.get(i1);
                    subXYPlot.setInsets(new Insets(5, 5, 0, 5));
                    subXYPlot.setNoDataMessage(bnd.getString("voip.jsp.common.nodata"));
                    subXYPlot.setNoDataMessageFont(new Font("verdana", Font.ITALIC, 11));
                    subXYPlot.setBackgroundPaint(Color.white);
                }
            }
            // hasData, combinedChart, startTimeInMillis and endTimeInMillis must be present
            // (getQoSLineChart puts them in its map); a missing one fails the unboxing. areachart,
            // isshapefilled, isIntegerPlot and showXLabelTime are optional and default to false,
            // true, false and false.
            boolean hasData = ((Boolean)params.get("hasData")).booleanValue();
            boolean combinedChart = ((Boolean)params.get("combinedChart")).booleanValue();

            boolean areachart = false;
            if(params.containsKey("areachart"))
            {
                areachart = ((Boolean)params.get("areachart")).booleanValue();
            }
            long startTimeInMillis = ((Long) params.get("startTimeInMillis")).longValue();
            long endTimeInMillis = ((Long) params.get("endTimeInMillis")).longValue();
            String showxlabelTime = (String) params.get("showXLabelTime");
            String uniqueId = (String) params.get("uniqueId");
            String isshapefilled = (String) params.get("isshapefilled");
            boolean isShapeFilled = isshapefilled!=null?Boolean.parseBoolean(isshapefilled):true;
            Boolean isIntegerPlotVal = (Boolean) params.get("isIntegerPlot");
            boolean isIntegerPlot = isIntegerPlotVal!=null?isIntegerPlotVal.booleanValue():false;
            boolean showXLabelTime = showxlabelTime!=null?Boolean.parseBoolean(showxlabelTime):false;
            Font textFont = new Font("arial", Font.PLAIN, 9);
            Font labelFont = new Font("arial", Font.BOLD, 11);
            java.util.Date startDate = new java.util.Date(startTimeInMillis);
            java.util.Date endDate = new java.util.Date(endTimeInMillis);
            // Without data the dataset is cleared so the no-data message shows, yet the range axes
            // are still styled and the time axis still spans the requested start and end, so an
            // empty chart keeps the same frame. The method returns here, skipping renderer and
            // color setup.
            if (!hasData) {
                plot.setDataset(null);
                if (plot instanceof XYPlot) {
                    XYPlot xyplot = plot;
                    if(xyplot instanceof CombinedDomainXYPlot) {
                        CombinedDomainXYPlot combinedxyPlot = (CombinedDomainXYPlot) xyplot;
                        List li = combinedxyPlot.getSubplots();
                        for(int i1 = 0;i1 < li.size(); i1++) {
                            XYPlot subXYPlot = (XYPlot)li.get(i1);

                            subXYPlot.setDataset(null);
                            ValueAxis rangeAxis = subXYPlot.getRangeAxis();
                            rangeAxis.setLabelFont(labelFont);
                            rangeAxis.setTickLabelFont(textFont);
                            // MOS charts get a fixed range of 1 to 5; other empty charts get an
                            // upper bound of 100 with no lower margin.
                            if (mosSeries != null && mosSeries.equals("true")) {
                                rangeAxis.setUpperBound(5.0);
                                rangeAxis.setLowerBound(1.0);
                            } else if (!hasData) {
                                rangeAxis.setUpperBound(100.0);
                                rangeAxis.setLowerMargin(0.0);
                            }
                        }
                    }
                    else {
                        ValueAxis rangeAxis = xyplot.getRangeAxis();
                        rangeAxis.setLabelFont(labelFont);
                        rangeAxis.setTickLabelFont(textFont);
                        if (mosSeries != null && mosSeries.equals("true")) {
                            rangeAxis.setUpperBound(5.0);
                            rangeAxis.setLowerBound(1.0);
                        } else if (!hasData) {
                            rangeAxis.setUpperBound(100.0);
                            rangeAxis.setLowerMargin(0.0);
                        }
                    }

                    // A new DateAxis replaces the domain axis; zero margins place the first and
                    // last time points on the plot edges.
                    DateAxis axis = new DateAxis();

                    axis.setLabelFont(labelFont);
                    axis.setTickLabelFont(textFont);
                    axis.setLowerMargin(0.0);
                    axis.setUpperMargin(0.0);
                    axis.setRange(startDate, endDate);
                    axis.setLabel("Time");
                    axis.setPositiveArrowVisible(true);

                    xyplot.setDomainAxis(axis);
                }
                return;
            }

            if (plot instanceof XYPlot) {
                XYPlot xyplot = plot;
                if (xyplot instanceof CombinedDomainXYPlot) {
                    CombinedDomainXYPlot combinedxyPlot = (CombinedDomainXYPlot) xyplot;
                    List li = combinedxyPlot.getSubplots();
                    for (int i1 = 0; i1 < li.size(); i1++) {
                        XYPlot subXYPlot = (XYPlot) li.get(i1);
                        ValueAxis rangeAxis = subXYPlot.getRangeAxis();
                        rangeAxis.setLabelFont(labelFont);
                        rangeAxis.setTickLabelFont(textFont);
                        rangeAxis.setPositiveArrowVisible(true);
                        // Integer plots get whole-number tick units. Otherwise the lower bound is
                        // Float.MIN_VALUE, the smallest positive float, with no margin, so the
                        // axis starts just above zero instead of extending below it.
                        if(isIntegerPlot)
                        {
                            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                        }
                        else
                        {
                            rangeAxis.setLowerBound(java.lang.Float.MIN_VALUE);
                            rangeAxis.setLowerMargin(0.0);
                        }
                    }
                }
                // The MOS bounds and the integer bounds are separate checks, so a MOS series that
                // is also an integer plot ends with lower bound 0, the later setting, and upper
                // bound 5.
                if( !combinedChart ){

                    ValueAxis rangeAxis = xyplot.getRangeAxis();
                    rangeAxis.setLabelFont(labelFont);
                    rangeAxis.setTickLabelFont(textFont);
                    rangeAxis.setPositiveArrowVisible(true);
                    if (mosSeries != null && mosSeries.equals("true")) {
                        rangeAxis.setUpperBound(5.0);
                        rangeAxis.setLowerBound(1.0);
                    }
                    if(isIntegerPlot)
                    {
                        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                        rangeAxis.setLowerBound(0.0);
                    }
                }
                DateAxis axis = new DateAxis();

                axis.setLowerMargin(0.0);
                axis.setUpperMargin(0.0);
                axis.setLabelFont(labelFont);
                axis.setTickLabelFont(textFont);
                String xaxisLabel = "Time";
                // With showXLabelTime set and a label in dbFormat[2], the axis reads "Time (
                // <label> interval)"; otherwise it is just "Time".
                if(showXLabelTime && dbFormat[2] != null)
                {
                    xaxisLabel = xaxisLabel + " ( "  + dbFormat[2] + " interval)";
                }
                axis.setLabel(xaxisLabel);
                axis.setPositiveArrowVisible(true);
                DateFormat df = new SimpleDateFormat();
                df = VoIPUtil.getDateFormatPattern(dateDiff, selectedIntervalFinal);
                // Tick units are aligned to the client's zone only when the client zone is in use
                // and rows were grouped by a date pattern (dbGroupValueFinal -1) rather than by a
                // fixed number of seconds.
                boolean setTickUnitFormatToClientZone = false;
                if(timeZoneUsed.equals("CLIENT_ZONE") && dbGroupValueFinal == -1)
                {
                    setTickUnitFormatToClientZone = true;    
                }
                axis.setTickUnit(VoIPUtil.getAppropriateTickUnit(dateDiff, selectedIntervalFinal, setTickUnitFormatToClientZone, clientTimeOffsetToGMT));
                axis.setDateFormatOverride(df);
                // A zero or negative span cannot form an axis range, so the axis is centered on
                // the start with a length of 5000 ms instead. Example: start equal to end at T
                // gives the range T-2500 to T+2500.
                long offset = endTimeInMillis - startTimeInMillis;
                if(offset <= 0)
                {
                    offset = 5000;
                    endTimeInMillis = startTimeInMillis + 1*1000;
                    endDate = new java.util.Date(endTimeInMillis);
                    axis.setRangeAboutValue(startTimeInMillis, offset);
                }else{
                    axis.setRange(startDate, endDate);
                }
                xyplot.setDomainAxis(axis);
           }

            plot.setOutlinePaint(Color.white);
            jfchart.setBorderVisible(drawborder);

            // Shapes at data points are turned on only for plain line charts; the cast requires
            // the renderer to be a StandardXYItemRenderer, which is not required for combined or
            // area charts.
            if ((!combinedChart) && (!areachart)) {
                if(isShapeFilled)
                {
                    StandardXYItemRenderer standardxyitemrenderer1 = (StandardXYItemRenderer) plot.getRenderer();
                    standardxyitemrenderer1.setPlotShapes(true);
                    standardxyitemrenderer1.setShapesFilled(true);
                }
            }

            // MOS charts paint their first series with a fixed color; this cast also requires a
            // StandardXYItemRenderer.
            if (mosSeries != null && mosSeries.equals("true")) {
                StandardXYItemRenderer standardxyitemrenderer = (StandardXYItemRenderer) plot.getRenderer();
                standardxyitemrenderer.setSeriesPaint(0, new Color(0, 0, 255));
            }
            // uniqueId must be present. The two traffic monitor charts use an area renderer and
            // take colors by series position from trafficAreaColors, so series i always gets the
            // i-th area color.
            if(uniqueId.equals("TrafficMonitorPackets") || uniqueId.equals("TrafficMonitorBytes")){
				XYAreaRenderer areaRenderer = (XYAreaRenderer) plot.getRenderer();
				for (int i=0; i<seriescount; i++){
					areaRenderer.setSeriesPaint(i, trafficAreaColors[i]);
				}
			}

            // Live call charts give their first two series fixed colors; the second carries an
            // alpha of 225, so it is drawn slightly translucent.
            if(chartName!=null && chartName.equals("LiveCalls")) // set Paint for the series in Live Calls
            {
              Paint[] categoryPaints = new Paint[]{ new Color(139, 199, 41), new java.awt.Color(255, 144, 0, 225) };

              StandardXYItemRenderer standardxyitemrenderer = (StandardXYItemRenderer) plot.getRenderer();          
              standardxyitemrenderer.setSeriesPaint(0, categoryPaints[0]);
              standardxyitemrenderer.setSeriesPaint(1, categoryPaints[1]);

            }
        } catch (Exception exc) {
            // Failures are printed and swallowed; the caller gets no sign that styling stopped
            // part-way.
            exc.printStackTrace();
        }
    }

    /**
     * Gets the QoS line chart.
     *
     * @param viewContext the view context
     * @param request the request
     * @param session the session
     * @param qosMap the qos map
     * @param uniqueId the unique id
     * @param combinedChart the combined chart
     * @throws Exception the exception
     */
    public static void getQoSLineChart(ViewContext viewContext, HttpServletRequest request, HttpSession session, HashMap qosMap, String uniqueId, boolean combinedChart) throws Exception {
        // Parameters come mostly straight from the request; missing ones get defaults further
        // down. Time strings go through VoIPUtil.getparsedLong, and the code below treats a result
        // of -1 as "not given".
        String rgb = "255,255,255";
        String pID = request.getParameter("pid");
        String callID = request.getParameter("callid");
        String appendTableName = VoIPUtil.getParameter(viewContext, request, "appendTableName");
        String sTime = request.getParameter("starttime");
        String eTime = request.getParameter("endtime");
        long starttime = VoIPUtil.getparsedLong(sTime);
        long endtime = VoIPUtil.getparsedLong(eTime);
        long callstarttime = VoIPUtil.getparsedLong(request.getParameter("callstarttime"));
        long callendtime = VoIPUtil.getparsedLong(request.getParameter("callendtime"));
        OUT.log(Level.FINER,"callstarttime " + callstarttime + " callendtime " + callendtime);
        request.getParameter("refreshinterval");
        String bgcolor = request.getParameter("bgcolor");
        String qosCols = request.getParameter("qoscolumns");
        String unit = request.getParameter("units");
        String dispunit = request.getParameter("dispunit");
        String showlegend = request.getParameter("showlegend");
        String showsummary = request.getParameter("showsummary");
        String selectTable = request.getParameter("selecttable");
        String iwidth = request.getParameter("imgwidth");
        String iheight = request.getParameter("imgheight");
        String title = request.getParameter("title");
        String showinference = request.getParameter("showinference");
        String reqcaption = request.getParameter("caption");
        String stattimecolumn = request.getParameter("stattimecolumn");
        String colcount = VoIPUtil.getParameter(viewContext, request, "colcount");
        String aggregate = request.getParameter("aggregate");
        String toprefill = request.getParameter("toprefill");
        String contextName = request.getParameter("contextname");
        String roundtime = request.getParameter("roundtime");
        String joincondition = request.getParameter("join");
        String savestate = request.getParameter("savestate");
        String showplotdata = request.getParameter("showplotdata");
        String precision = request.getParameter("precision");
        // A missing or blank precision becomes 0. Re-parsing through Integer.parseInt normalizes
        // it (" 02 " becomes "2") and rejects non-numeric text with NumberFormatException before
        // it is placed into a ROUND expression.
        if((precision == null) || (precision.trim().equals(""))){
        	precision = "0";
        }
        precision = String.valueOf(Integer.parseInt(precision.trim()));
        String statType = request.getParameter("statType");
        if((statType == null) || (statType.trim().equals(""))){
        	statType = "";
        }
        // Plot data is shown unless the request says otherwise; saving the column selection to
        // view state is off unless requested.
        boolean showPlotData = showplotdata!=null?Boolean.parseBoolean(showplotdata):true;
        boolean saveState = savestate!=null?Boolean.parseBoolean(savestate):false;
        String qosColumns = "";
        if(saveState){
            colcount = VoIPUtil.getParameter(viewContext, request,"colcount");
        }
        // QoS mode is the default; only an explicit qosreport=false switches to the traffic (bytes
        // or packets) columns built further down.
        String qosreport = request.getParameter("qosreport");
        boolean qosReport = true;
        if(qosreport != null){
        	qosReport = Boolean.parseBoolean(qosreport);
        }

        String selectedinterval = request.getParameter("selectedinterval");
        String qospeakstat = request.getParameter("qospeakstat");
    	boolean showQoSPeakStat = qospeakstat != null?Boolean.parseBoolean(qospeakstat):false;
    	String trafficpeakstat = request.getParameter("trafficpeakstat");
    	boolean showTrafficPeakStat = trafficpeakstat != null?Boolean.parseBoolean(trafficpeakstat):false;
    	String combined = request.getParameter("combined");
    	String isendpoint = request.getParameter("isendpoint");
    	boolean isEndPoint = isendpoint!=null?Boolean.parseBoolean(isendpoint):false;
    	String columnToQuery = VoIPUtil.getParameter(viewContext, request, "columnToQuery");
    	String participant = VoIPUtil.getParameter(viewContext, request, "participant");
    	String showgraph = request.getParameter("showgraph");
    	boolean showGraph = showgraph!=null?Boolean.parseBoolean(showgraph):true;
    	boolean showConfigure = (callID == null && ! isEndPoint);
    	
        int selectedInterval = -1;
        // The literal text "null" is treated the same as a missing parameter.
        if(selectedinterval != null && !selectedinterval.equals("null"))
        {
            selectedInterval = Integer.parseInt(selectedinterval);
        }

        String caption = reqcaption!=null?reqcaption:bnd.getString("voip.reports.jsp.vquality");
        
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);

        title = title != null ? title : " ";
        showlegend = showlegend != null ? showlegend : "true";
        boolean bshowlegend = Boolean.parseBoolean(showlegend);
        showsummary = showsummary != null ? showsummary : "true";
        boolean bshowsummary = Boolean.parseBoolean(showsummary);
        aggregate = aggregate != null ? aggregate : "AVG";
        // The aggregate is placed into SQL as a function name, so only AVG, SUM, MIN, MAX or
        // COUNT, in any case, pass; anything else throws before a query is built. Later tests use
        // equals("AVG"), so only the upper-case form takes the averaging paths.
        if (!aggregate.matches("(?i)AVG|SUM|MIN|MAX|COUNT")) {
            throw new IllegalArgumentException("Invalid aggregate: " + aggregate);
        }
        roundtime = roundtime != null ? roundtime : "false";
        boolean roundTime = Boolean.parseBoolean(roundtime);
        if(contextName == null){
            contextName = "VoIPMain";
        }
        showinference  = showinference != null ? showinference : "true";
        boolean bshowinferrence = Boolean.parseBoolean(showinference);
        toprefill = toprefill != null ? toprefill : "true";
        boolean toPrefill = Boolean.parseBoolean(toprefill);
        unit = unit == null ? "" : unit;
        // Defaults: white background, the CallQoS table and a 260 by 225 image; a given width or
        // height must parse as an integer.
        bgcolor = bgcolor == null ? rgb : bgcolor;
        selectTable = selectTable==null?"CallQoS":selectTable;
        int imgwidth = iwidth != null ? Integer.parseInt(iwidth) : 260;
        int imgheight = iheight != null ? Integer.parseInt(iheight) : 225;
        String timePattern = null;
        String columns[] = new String[1];
        boolean hasData = false;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        // Time-zone settings always come from the VoIPMain context. Saved start and end times come
        // from the named context (default VoIPMain) when there is no call id, and from the passed
        // view context for a call.
        ViewContext voipMainContextForTZ = ViewContext.getViewContext("VoIPMain", "VoIPMain", request);
        ViewContext voipMainContext = ViewContext.getViewContext(contextName, contextName, request);

        ViewContext stateViewContext = callID==null?voipMainContext:viewContext;
        // A time of -1 from the request falls back to the value saved in view state.
        starttime = starttime == -1?VoIPUtil.getparsedLong((String)stateViewContext.getStateParameter("starttime")):starttime;
        endtime = endtime == -1?VoIPUtil.getparsedLong((String)stateViewContext.getStateParameter("endtime")):endtime;
        long offSet = VoIPUtil.getparsedLong(VoIPUtil.getContextSessionParams(session, voipMainContextForTZ, "zoneOffset"));
        String timeZoneUsed = VoIPUtil.getContextSessionParams(session, voipMainContextForTZ, "timeZoneUsed");
        long clientTimeOffsetToGMT = VoIPUtil.getparsedLong(VoIPUtil.getContextSessionParams(session, voipMainContextForTZ, "clientTimeOffsetToGMT"));
        // The interval is stored per chart under uniqueId + "sInterval"; it is looked up only when
        // plot data is shown and the request gave no interval.
        if(showPlotData && selectedInterval == -1)
        {
               String selectedIntervalQoS = (String) stateViewContext.getStateParameter(uniqueId+"sInterval");
               selectedInterval = (selectedIntervalQoS != null) ? Integer.parseInt(selectedIntervalQoS) : selectedInterval;
        }
        HashMap qosColsMap = new HashMap();
        // In traffic mode the map stays empty and the chart columns come from the column
        // parameters instead.
        if(qosReport == true){
        	qosColsMap = getQoSMap(selectTable);
        }
       
        String djl_key = "DelayJitterPacketLoss";
        String dl_key = "DelayPacketLoss";
        // With no column count and either no column list or one of the two preset names, the chart
        // shows delay, jitter and loss rounded to 0, 0 and 1 decimals; a combined chart drops
        // jitter and rounds loss to 0. qosCols records which preset was used.
        if (colcount == null && (qosCols == null || qosCols.equals(djl_key) || qosCols.equals(dl_key))) {
        	
            qosCols = djl_key;
            qosColumns = " ROUND("+qosColsMap.get("DELAY")+",0) "+"Delay"+ ", "+
            " ROUND("+qosColsMap.get("JITTER")+",0) "+"Jitter"+ ", "+
            " ROUND("+qosColsMap.get("FRACTIONLOSS")+",1) "+"PacketLoss";
            if(combinedChart == true){
                qosCols = "DelayPacketLoss";
                qosColumns = " ROUND("+qosColsMap.get("DELAY")+",0) "+"Delay"+ ", "+
                            " ROUND("+qosColsMap.get("FRACTIONLOSS")+",0) "+"PacketLoss";
            }
            
        } else {
            // Otherwise the columns come from qosCols as one entry or, when colcount is set, from
            // the parameters column0 to column(n-1); with savestate each one is also written to
            // VoIPMain state, together with the count.
            columns[0] = qosCols;

            if (colcount != null) {
                if(saveState){
                    voipMainContextForTZ.setStateParameter("colcount", colcount);
                }
                int columnCount = Integer.parseInt(colcount);
                columns = new String[columnCount];

                for (int i = 0; i < columnCount; i++) {
                    if(saveState){
                        columns[i] = VoIPUtil.getParameter(viewContext, request,"column" + i);
                        voipMainContextForTZ.setStateParameter("column" + i, columns[i]);
                    }
                    else{
                        columns[i] = VoIPUtil.getParameter(viewContext, request,"column" + i);
                    }
                }
            }

            // Each entry is "NAME" or "NAME ALIAS", and both parts go through checkIdentifier
            // because they are placed into SQL. Example: "DELAY Delay" gives column DELAY aliased
            // Delay; "DELAY" alone is aliased to itself.
            for (int i = 0; i < columns.length; i++) {
                StringTokenizer toks = new StringTokenizer(columns[i], " ");
                String columnName = toks.nextToken();
                String columnAlias = columnName;

                if (toks.hasMoreTokens()) {
                    columnAlias = toks.nextToken();
                }
                checkIdentifier(columnName);
                checkIdentifier(columnAlias);
                // Columns whose alias starts with SKINNY or H323 are kept only in the professional
                // edition. When several columns are given, qosCols ends up holding the last kept
                // entry after the first.
                if (VoIPCommonUtil.isProfEdition() || (!(columnAlias.startsWith("SKINNY") || columnAlias.startsWith("H323")))) {
	                if (i != 0) {
	                    qosColumns  = qosColumns+",";
	                    qosCols = columns[i];
	                }
                	// AVG on CallQoSStat uses the totals expression, MOS rounded to 1 place and
                	// others to 0. On other tables MOS uses the map expression, packet statistics
                	// divide the column sum by COUNT(SIPPCOUNT)*30 (600 over 2 rows gives 600 / 60
                	// = 10.0), and anything else is AVG rounded to the requested precision. Other
                	// aggregates apply the function directly.
                	if (aggregate.equals("AVG")) {
                		if(selectTable.equals("CallQoSStat")){
                			if(columnName.equals("MOS")){
                                qosColumns = qosColumns+" ROUND("+qosColsMap.get(columnName)+","+1+") "+columnAlias;                			            
                			}else{
                				qosColumns = qosColumns+" ROUND("+qosColsMap.get(columnName)+","+0+") "+columnAlias;
                			}
                		}
                		else{
            			if(columnName.equals("MOS")){
            			 qosColumns = qosColumns+" ROUND("+qosColsMap.get(columnName)+",1) "+columnAlias;
            			}else if(statType.equals("packets")){
            				qosColumns = qosColumns+" ROUND((SUM("+columnName+")/(COUNT(SIPPCOUNT)*30)) ,1) "+columnAlias;
            			}else{
                            	qosColumns = qosColumns+" ROUND(AVG("+columnName +"),"+ precision+") "+columnAlias;
                		}	
                		}
	            }
	            else {
	                	qosColumns = qosColumns+ aggregate +"("+columnName+") "+columnAlias;	            
	            	}
	            }
	         
        	}        
        }
        // reqParams is a query string returned to the caller; period views append the raw start
        // and end, and a call view puts the call id, table suffix and call times in front.
        String reqParams = "showsummary="+showsummary;
        if((sTime != null) && (callID == null)){
            reqParams  = reqParams + "&starttime="+sTime+"&endtime="+eTime;
        }
        if(dispunit != null){
            reqParams  = reqParams +"&dispunit="+dispunit;
        }
        
        if (callID != null) {
        	unit.replaceAll("%", "%25");
            contextName = uniqueId;
            reqParams = "callid=" + callID + "&" +"appendTableName="+appendTableName+"&"+reqParams +"&callstarttime="+String.valueOf(callstarttime)+"&"+"callendtime="+String.valueOf(callendtime);
        }
        // The time column the rows are grouped and filtered on defaults to STATISTICSTIME.
        String columnName = (stattimecolumn != null)? stattimecolumn : "STATISTICSTIME";
        boolean showXLabelTime = false;
        long callinittime = -1l;
        // For a participant the chart spans exactly the call times given in the request, and the
        // time-axis label names the grouping interval.
        if (pID != null) {
            reqParams = reqParams + "&pid=" + pID+"&appendTableName="+appendTableName;
            starttime = callstarttime;
            endtime = callendtime;
            showXLabelTime = true;
        } else if (callID != null) {
        	long startTimeVal=callstarttime;
			long endTimeVal=callendtime;
			OUT.log(Level.FINER,"starttime "+starttime+" endtime "+endtime);
			// When the request gave no call times, they are read from the CallDetails row by
			// position: 3 init time, 4 start, 5 end. A ProtocolCode row matching column 7 and
			// either column 8 or 0 is then fetched; if its third column is 8000, both times go
			// back to -1 and the period range is kept. Errors are printed and leave the times
			// unchanged.
			if(startTimeVal == -1 && endTimeVal == -1){
            try{
					Row cdRow = new Row("CallDetails"+appendTableName);
                    cdRow.set(1, new Long(callID));
				    Persistence pers = (Persistence)BeanUtil.lookup("Persistence");
					DataObject dob1 = pers.get("CallDetails"+appendTableName, cdRow);
                    cdRow = dob1.getRow("CallDetails"+appendTableName);
				    if(cdRow.get(4) != null) {
 					   startTimeVal = ((Long)cdRow.get(4)).longValue();
				     }
					if(cdRow.get(5) != null) {
						endTimeVal = ((Long)cdRow.get(5)).longValue();
					}
                    callinittime = ((Long)cdRow.get(3)).longValue();

				    Criteria codeCrit = new Criteria(new Column("ProtocolCode",2), cdRow.get(7), 0);
				    int[] codeArr = new int[2];
				    codeArr[0] = (Integer)cdRow.get(8);
				    codeArr[1] = 0;
				    Criteria statusCrit = new Criteria(new Column("ProtocolCode",5), codeArr, 8);
				    codeCrit = codeCrit.and(statusCrit);
					dob1 = pers.get("ProtocolCode", codeCrit);
				    Row protoRow = dob1.getRow("ProtocolCode");
				    if(((Integer) protoRow.get(3)).intValue() == 8000){
			 		   startTimeVal = -1;
					   endTimeVal = -1;
				    }
				}catch(Exception sqle){
			 	   sqle.printStackTrace();
			    }
			}
			// Only call times actually found replace the period range taken from the request or
			// view state.
			if (startTimeVal != -1l) {
				starttime = startTimeVal;
			}
			if (endTimeVal != -1l) {
       		    endtime = endTimeVal;
			}
		}

        // The caller receives the range chosen before any rounding to the interval.
        qosMap.put("starttime",starttime);
        qosMap.put("endtime",endtime);

        long startTimeInMillis = starttime;
        long endTimeInMillis = endtime;
        // getGroupBy gives the SQL expression that becomes each row's time column. In dbFormat,
        // index 0 is either a group size in seconds or a date pattern, index 2 a label, and index
        // 3 the interval used when index 0 is a pattern.
        String dateFormat = VoIPUtil.getGroupBy(columnName, starttime, endtime, null, selectedInterval, clientTimeOffsetToGMT, timeZoneUsed, offSet);
        long dateDiff = VoIPUtil.getDateDiff(null, starttime, endtime);
        String[] dbFormat = VoIPUtil.getDBDateFormatPattern(dateDiff, selectedInterval);
        try
        {
            // A known interval is kept as is; otherwise a numeric dbFormat[0] becomes the
            // interval, and a pattern there makes the parse fail so dbFormat[3] is used.
            if(selectedInterval == -1)
            {
                selectedInterval = Integer.parseInt(dbFormat[0]);
            }
        }
        catch(NumberFormatException nf)
        {
            selectedInterval = Integer.parseInt(dbFormat[3]);
        }
        if(roundTime)
        {
            starttime = VoIPUtil.getRoundTime(selectedInterval, starttime, clientTimeOffsetToGMT, timeZoneUsed);
        }
        boolean joinCondition = joincondition!=null?Boolean.parseBoolean(joincondition):false;
        // periodCriteria filters chart rows on the time column; statCriteria filters summary rows
        // on CALLINITTIME and is returned for the statistics query. For a participant or a call,
        // statCriteria is replaced by the id criterion alone, so the summary covers the whole call
        // regardless of the period.
        Column statisticsColumn = new Column(null, columnName);
        Column statsTableCol = new Column(null, "CALLINITTIME");
        Criteria periodCriteria = VoIPUtil.getCriteria(statisticsColumn,
                starttime, endtime, null);
        Criteria statCriteria = VoIPUtil.getCriteria(statsTableCol, starttime, endtime,null);
        Criteria ct = periodCriteria;
        
            // Participant rows in CallQoS must match both the participant, referenced by column
            // position 3, and the call id; on CallPartSummary the participant is column position
            // 1.
            if (pID != null) {
                Column pidColumn = new Column(("CallQoS"+appendTableName), 3);
                Column pidStatColumn = new Column(("CallPartSummary"+appendTableName), 1);
                Criteria pidCrit = new Criteria(pidColumn, pID, 0);
                Criteria pidStatCrit = new Criteria(pidStatColumn, pID, 0);
                Column callidColumn = new Column(("CallQoS"+appendTableName), "CALLID");
                Criteria callidCrit = new Criteria(callidColumn, callID, 0);

                ct = ct.and(pidCrit);
                ct = ct.and(callidCrit);

                statCriteria = pidStatCrit;
            }

            if (callID != null && pID == null) {
                Column callidColumn = new Column(("CallQoS"+appendTableName),"CALLID");
                Column callidStatColumn = new Column(("CallPartSummary"+appendTableName), "CALLID");
                Criteria callidCrit = new Criteria(callidColumn, callID, 0);
                Criteria callidStatCrit = new Criteria(callidStatColumn, callID, 0);
                ct = ct.and(callidCrit);

                statCriteria = callidStatCrit;
            }

        String toolTipUnit = VoIPUtil.getToolTipUnit(dateDiff, selectedInterval);
        DateFormat displayFormat = VoIPUtil.getDateFormatPattern(dateDiff, selectedInterval);

        // Result layout by zero-based index: 0 time, 1 row count, then the statistic sums, then
        // the chart columns. QoS mode has five sums, so the chart columns start at 7; traffic has
        // SIP, SKINNY, H323, voice and others in the professional edition (start 7) or SIP, voice
        // and others (start 5).
        int columnStart = 1;
        int statColumnStartAt = 1;
        int statColumnEndsAt = 1;
        String statCols = null;
        if(qosReport == true ){
        		statCols = getQoSStatCols(selectTable);
        		statColumnEndsAt=7;
        		columnStart = 7;
       }else{
        
        	if(statType.equals("bytes")){
        		// Byte counts become kilobits through *8/1024, so 2048 bytes give 16. Others is IP
        		// traffic minus SIP, SKINNY, H323, RTP and RTCP, and that subtraction is made in
        		// every edition.
        		statCols = " COUNT(SIPOCOUNT)  Count , "
        				  +" SUM(SIPOCOUNT*8/1024) SIP, ";
        		if(VoIPCommonUtil.isProfEdition()) {        			
        			statCols = statCols + " SUM(SKINNYOCOUNT*8/1024) SKINNY, SUM(H323OCOUNT*8/1024) H323, ";
        		}
        		statCols = statCols + " SUM((RTPOCOUNT+RTCPOCOUNT)*8/1024) Voice, SUM((IPOCOUNT-(SIPOCOUNT+SKINNYOCOUNT+H323OCOUNT+RTPOCOUNT+RTCPOCOUNT))*8/1024) Others";
        	
        	}else if(statType.equals("packets")){
        		statCols = " COUNT(SIPPCOUNT)  Count , " 
        				  +" SUM(SIPPCOUNT) SIP,";
        		if(VoIPCommonUtil.isProfEdition()) {  
        			statCols = statCols +" SUM(SKINNYPCOUNT) SKINNY,"+
 				               "  SUM(H323PCOUNT) H323,";
        		}
        		statCols = statCols + " SUM((RTPPCOUNT+RTCPPCOUNT)) Voice, SUM((IPPCOUNT-(SIPPCOUNT+SKINNYPCOUNT+H323PCOUNT+RTPPCOUNT+RTCPPCOUNT))) Others";

        	}
            if(VoIPCommonUtil.isProfEdition()) {  
        		statColumnEndsAt = 7;
        		columnStart = 7;
            } else {
        	    statColumnEndsAt = 5;
        		columnStart = 5;
            }
        }
        	// Month-year grouping adds a COUNT column for the chosen column before the chart
        	// columns and moves their start to 8; in AVG mode the row loop reads this count at
        	// position statColumnEndsAt+1 to weight rows merged into one month. The combined
        	// DelayPacketLoss preset gets no count column.
        	if(displayFormat == VoIPUtil.MONTH_YEAR_FORMAT){
        	StringTokenizer toks = new StringTokenizer(qosCols, " ");
            String colName = toks.nextToken();
            String columnAlias = colName;

            if (toks.hasMoreTokens()) {
                columnAlias = toks.nextToken();
            }
            checkIdentifier(colName);
            checkIdentifier(columnAlias);
            if(!colName.equals("DelayPacketLoss")){
            qosColumns = " COUNT("+ colName +") "+columnAlias+"Count,"+ qosColumns;
            columnStart = 8;
            }
        	}
        	// The select list order is time, statistic columns, then chart columns, the order
        	// every index above depends on.
        	String selectChartColumns = dateFormat + " time, " + statCols  + " , " + qosColumns;
        String innerQuerySelectCols = " * ";
        // A period view takes its FROM part from VoIPQueryUtil for the table and range; a call or
        // participant view reads the suffixed CallQoS table directly.
        Object select_Tables = VoIPQueryUtil.getQoSLineQuery(selectTable, innerQuerySelectCols, columnName, starttime, endtime); 	
        Map templates = new HashMap();
        templates.put("QOS_COLUMN", selectChartColumns);
        if (callID == null && pID == null) {
            templates.put("SELECT_TABLES", select_Tables);
        }
         else {
            templates.put("SELECT_TABLES", "CallQoS"+appendTableName);
        }
        templates.put("CRITERIA", ct);
        templates.put("COLUMNNAME", " NULL ");
        final int selectedIntervalFinal = selectedInterval;
        final DefaultTableXYDataset dxys = new DefaultTableXYDataset();
        // Combined charts keep one dataset per series in this array, which has room for ten.
        final DefaultTableXYDataset dxysSeries[] = new DefaultTableXYDataset[10];

        HashMap maxValueMap = new HashMap();
        HashMap minValueMap = new HashMap();
        HashMap statTableMap = new HashMap();
        // An unknown start or end becomes 0 for building the prefilled series.
        long sTimeInMillis = starttime != -1 ? starttime :0;
        long eTimeInMillis = endtime != -1 ? endtime :0;
        long dbGroupValue = 0;
        int rowCount = 0;
        int seriesLength = 0;
        int i = 0;
        ArrayList seriesNames = new ArrayList();
        ArrayList statSeriesColNames = new ArrayList();
        // The query runs only with a known start time and the graph shown; otherwise hasData stays
        // false and the producers below return empty datasets.
        if(starttime != -1 && showGraph){
            try {
                conn = relapi.getConnection();
                ds = relapi.executeQueryWithKey("QoS_Line_Chart_Query", templates, conn);
                int columnCount = ds.getColumnCount();
                // Per-bucket sample counts for month grouping, indexed by the row index from
                // VoIPUtil.getRowIndex; 1000 slots are allocated and zeroed.
                int aggCount[] = new int[1000];
                for(i = 0;i < 1000; i++)
                {
                    aggCount[i] = 0;
                }

                try
                {
                    // A numeric dbFormat[0] is the group size in seconds and the time column then
                    // holds bucket numbers; -1 marks pattern grouping, where the time column is a
                    // formatted date string.
                    dbGroupValue = Long.parseLong(dbFormat[0]);
                }
                catch(NumberFormatException nf)
                {
                    dbGroupValue = -1;
                }

                // One series per chart column, named after the result column. Without prefill the
                // series start empty, sort by x and reject duplicate x values, so a second row at
                // the same time must be merged through update, as the row loop does.
                String[] seriesNameCol = new String[(columnCount-columnStart)];
                XYSeries[] series = new XYSeries[(columnCount-columnStart)];
                int j = 0;
                for(i = columnStart; i<columnCount; i++, j++){
                    seriesNameCol[j] = ds.getColumnName(i+1);
                    seriesNames.add(seriesNameCol[j]);
                    if(!toPrefill)
                    {
                        series[i-columnStart] = new XYSeries(seriesNameCol[j], true, false);
                    }
                }
                // Collects the names of the statistic sum columns, skipping time and count; in QoS
                // mode these are Delay, Jitter, MOS, R-Factor and PacketLoss.
                for(i = statColumnStartAt+1; i<statColumnEndsAt; i++){
                    statSeriesColNames.add(ds.getColumnName(i+1));
                }
               
                if(toPrefill)
                {
                    // With prefill, VoIPUtil builds the series already holding points over the
                    // range from start to end, and the rows below add to those points by x.
                    series = VoIPUtil.constructPrefilledXYSeries(sTimeInMillis, eTimeInMillis, selectedInterval, 
                            dbGroupValue, columnCount, columnStart, seriesNameCol, clientTimeOffsetToGMT, timeZoneUsed, -offSet);
                }

                boolean firstRow = true;
                DateFormat timeFormat = new SimpleDateFormat();
                timeFormat = VoIPUtil.getDateFormatPattern(dateDiff, selectedInterval);
                long timeToAdd = -1;

                final long dbGroupValueFinal = dbGroupValue;
                int prevIndex = -1;
                int posIndex = -1;
                while (ds.next()) {
                    rowCount++;
                    int count = 1;
                    hasData = true;
                    long timeVal = -1;
                    // Numeric grouping: bucket b becomes milliseconds as (b * group + shift) *
                    // 1000, where shift is the seconds between the start and its rounded-off
                    // value. Example: group 300, b 5,000,000 and a 20 s shift give (1,500,000,000
                    // + 20) * 1000.
                    if(dbGroupValue != -1)
                    {
                        timeVal = ds.getLong(1);
                        timeToAdd = (sTimeInMillis - VoIPUtil.getRoundOffValue(sTimeInMillis, selectedInterval, clientTimeOffsetToGMT, timeZoneUsed))/1000;
                        timeVal = (timeVal * dbGroupValue + timeToAdd)*1000 ;//in milliseconds

                    }
                    else
                    {
                        // Pattern grouping parses the time string with the pattern for
                        // dbFormat[0]. For month-year display the point is moved to the first day
                        // of the start month plus index times the number of months in the
                        // interval, where a month counts as 2,592,000 seconds.
                        timePattern = ds.getString(1);
                        DateFormat parseFormat = VoIPUtil.getParseFormatPattern(dbFormat[0]);
                        java.util.Date statDate = parseFormat.parse(timePattern);
                        timeVal = statDate.getTime();
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(sTimeInMillis);
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        if(displayFormat == VoIPUtil.MONTH_YEAR_FORMAT){
                            int index = VoIPUtil.getRowIndex(timeVal, sTimeInMillis, selectedInterval);
                            int noOfMonths = selectedInterval/(60*60*24*30);
                            cal.add(Calendar.MONTH, index*noOfMonths);
                            timeVal = cal.getTimeInMillis();
                            if(index != prevIndex){
                                prevIndex = index;
                                posIndex++;
                            }
                            // In AVG mode the row's count column is parsed as an int, or through
                            // float truncation when fractional ("3.0" gives 3), and added to the
                            // bucket's total; other aggregates set the bucket to 1 so the later
                            // division leaves values unchanged.
                            if (aggregate.equals("AVG")) {
                                try{
                                count = Integer.parseInt(ds.getValue(statColumnEndsAt+1).toString());
                                }catch(Exception e){
                                   Float f = Float.parseFloat(ds.getValue(statColumnEndsAt+1).toString());
                                   count = f.intValue();
                                }
                                aggCount[index] = aggCount[index] + count;
                            }else{
                                aggCount[index] = 1;
                            }
                        }
                    }
                     // Each row's statistic mean is its sum over its count, divided again by 30 in
                     // traffic mode; this is done in double, so a count of 0 gives Infinity or NaN
                     // rather than an exception. _SUM adds row sums, and in AVG mode _MAX and _MIN
                     // keep the largest and smallest row mean; sums 400 and 90 over counts 4 and 1
                     // give _SUM 490, _MAX 100, _MIN 90.
                     long statCountValue = ds.getLong(statColumnStartAt+1);
                     for(i=statColumnStartAt+1; i < statColumnEndsAt; i++){
                         String seriesName =  ds.getColumnName(i+1);
                         Number sumValue = (Number)ds.getValue(i+1);
                         Number avgValue = doubleValue(sumValue)/statCountValue;
                         if(!qosReport){
                        	 avgValue = doubleValue(sumValue)/(30*statCountValue);
                         }
                         if(statTableMap.containsKey(seriesName+"_SUM")){
                             Number previousSum = (Number)statTableMap.get(seriesName+"_SUM");
                             Number previousMax = (Number)statTableMap.get(seriesName+"_MAX");
                             Number previousMin = (Number)statTableMap.get(seriesName+"_MIN");
                             // Packet sums are rounded and kept as Long once a second row arrives,
                             // while the first row stores a Double, so readers treat the value as
                             // Number.
                             if(statType.equals("packets")){
                          	   Long totalPck = Math.round(sumValue.doubleValue()) + Math.round(previousSum.doubleValue());
                          	   statTableMap.put(seriesName+"_SUM", totalPck);
                             }else{
                          	    statTableMap.put(seriesName+"_SUM", doubleValue(previousSum)+doubleValue(sumValue));
                             }
                            if(aggregate.equals("AVG")){
                                if(doubleValue(avgValue) > doubleValue(previousMax)){
                                    statTableMap.put(seriesName+"_MAX", doubleValue(avgValue));
                                }
                                if(doubleValue(avgValue) < doubleValue(previousMin)){
                                    statTableMap.put(seriesName+"_MIN", doubleValue(avgValue));
                                }
                            }
                         }else{
                             statTableMap.put(seriesName+"_SUM", doubleValue(sumValue));
                            if(aggregate.equals("AVG")){
                              statTableMap.put(seriesName+"_MAX", doubleValue(avgValue));
                              statTableMap.put(seriesName+"_MIN", doubleValue(avgValue));
                            }
                         }
                     }
                     // COUNT totals the row counts over all rows and is the divisor for the final
                     // averages.
                     if(statTableMap.containsKey("COUNT")){
                          long previosCount = ((Long)statTableMap.get("COUNT")).longValue();
                          statTableMap.put("COUNT", previosCount+statCountValue);
                     }else{
                         statTableMap.put("COUNT", statCountValue);
                     }
                                  
                    // Each value is multiplied by count, which is 1 except for month-year AVG
                    // rows, where it is the row's sample count; the division by aggCount after the
                    // loop turns merged sums into a weighted mean. Means 10 over 4 samples and 20
                    // over 1 sample in one month give (40 + 20) / 5 = 12.
                    for (i = columnStart; i < columnCount; i++) {
                        String seriesName =  ds.getColumnName(i+1);
                        Number val = ((Number)ds.getValue(i+1));
                        val = (val.floatValue() * count);
                        
                        if (firstRow) {
                            startTimeInMillis = (timeVal);
                        }
                        endTimeInMillis = (timeVal);
                        {
                            // An existing point at this x, from prefill or an earlier row, is
                            // added to rather than replaced, since duplicate x values are not
                            // allowed; with client-zone month grouping the position comes from
                            // getRowIndex instead of the x lookup.
                            int index = series[i-columnStart].indexOf(timeVal);
                            if(timeZoneUsed.equals("CLIENT_ZONE") && dbGroupValue == -1
                                && displayFormat == VoIPUtil.MONTH_YEAR_FORMAT){
                                index = VoIPUtil.getRowIndex(timeVal, sTimeInMillis, selectedInterval);
                            }
                            if(Integer.signum(index) != -1)
                            {
                                if(series[i-columnStart].getY(index) != null){
                                      val = (series[i-columnStart].getY(index).doubleValue() + val.doubleValue());
                                }
                                series[i-columnStart].update(index, val);
                            }
                            else{
                                series[i-columnStart].add(timeVal,val);
                            }
                        }
                        // Min and max are tracked per column on the weighted value actually
                        // plotted, stored as Float.
                        if(!maxValueMap.containsKey(seriesName)){
                            maxValueMap.put(seriesName, (val.floatValue()));
                            minValueMap.put(seriesName, (val.floatValue()));
                        }
                        else{
                            float maxValue = ((Float)maxValueMap.get(seriesName)).floatValue();
                            float minValue = ((Float)minValueMap.get(seriesName)).floatValue();
                            maxValue = (maxValue > (val.floatValue()))? maxValue : (val.floatValue());
                            minValue = (minValue < (val.floatValue()))? minValue : (val.floatValue());

                            maxValueMap.put(seriesName, maxValue);
                            minValueMap.put(seriesName, minValue);
                        }
                         
                    }
                    firstRow = false;
                }
                // After all rows, each month-year point is divided by its accumulated count; a
                // point whose count is 0 keeps its value.
                if(displayFormat == VoIPUtil.MONTH_YEAR_FORMAT){
                     for(int s = 0; s < series.length; s++)
                     for(i=0; i < series[s].getItemCount(); i++ ){
                        if(series[s].getY(i) != null){
                          Number val = series[s].getY(i).floatValue();
                          if(aggCount[i] != 0 && val != null){
                          val = (val.floatValue()/aggCount[i]);
                          }
                          long x = series[s].getX(i).longValue();

                          series[s].update(i, val);
                        }     
                    }
                }
                // The returned range comes from the first and last points of the first series,
                // which with prefill cover the whole requested range.
                if(series[0].getItemCount()>0){
                   startTimeInMillis = (series[0].getX(0).longValue());
                   endTimeInMillis = (series[0].getX(series[0].getItemCount()-1).longValue());
                }
                seriesLength = (series!=null)?(series.length):0;
                // A plain chart puts every series in one dataset; a combined chart gives each
                // series its own dataset so each gets its own subplot.
                if(!combinedChart){
                    for(i =0; i < series.length;i++){
                     dxys.addSeries(series[i]);
                    }
                }else{
                    for(i =0; i < series.length;i++){
                        dxysSeries[i] = new DefaultTableXYDataset();
                        dxysSeries[i].addSeries(series[i]);
                       }
                }

            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }catch(Exception ex){
                System.out.println("*************ex"+ex.getMessage());
                 ex.printStackTrace();
            } finally {
                if(ds != null){
                    ds.close();
                }
                if(conn != null){
                    conn.close();
                }
            }
        }
        // Captured by the post-processor below along with dateDiff, dbFormat and the zone values,
        // all of which stay unchanged after assignment.
        final long dbGroupValueFinal = dbGroupValue;
        if(!combinedChart){
            // Returns the same dataset on every call and never reports it as expired; the map key
            // QoSData goes with the producer id QoSProducer.
            DatasetProducer qosData =  new DatasetProducer() {
                 public Object produceDataset(Map params) {
                      return dxys;
                 }
                  public String getProducerId() {
                      return "QoSProducer";
                  }
                  public boolean hasExpired(Map params, 
                                            java.util.Date since) {
                      return false;
                  }
              };
              qosMap.put("QoSData", qosData);
              qosMap.put("QoSDataSet",dxys);
        }else{
            // One producer per series, stored as QoSData0, QoSData1 and so on with ids
            // QoSProducer0 onward, each returning the dataset built for its index.
            if(starttime != -1){
                DatasetProducer[] qosData =  new DatasetProducer[seriesLength];
                for(i=0; i < seriesLength; i++){
                   final int j = i;
                   qosData[i] = new DatasetProducer() {
                         public Object produceDataset(Map params) {
                              return dxysSeries[j];
                         }
                          public String getProducerId() {
                              return "QoSProducer"+j;
                          }
                          public boolean hasExpired(Map params,
                                                    java.util.Date since) {
                              return false;
                          }
                    };
                    qosMap.put("QoSData"+i, qosData[i]);
                }
            }else{
                // Without a start time, two placeholder series names are added when none were
                // found, and each producer then returns a new empty dataset on every call.
                if(seriesLength == 0){
                    seriesLength = 2;
                    seriesNames.add("FRACTIONLOSS");
                    seriesNames.add("DELAY");
                }
                DatasetProducer[] qosData =  new DatasetProducer[seriesLength];
                for(i=0; i < seriesLength; i++){
                   final int j = i;
                   qosData[i] = new DatasetProducer() {
                         public Object produceDataset(Map params) {
                              return new DefaultTableXYDataset();
                         }
                          public String getProducerId() {
                              return "QoSProducer"+j;
                          }
                          public boolean hasExpired(Map params,
                                                    java.util.Date since) {
                              return false;
                          }
                    };
                    qosMap.put("QoSData"+i, qosData[i]);
                }

            }
        }
         
             // Receives the chart and its params map and forwards them with the values computed
             // here to processLineChart.
             ChartPostProcessor xyPP = new ChartPostProcessor() {
                 public void processChart(Object chart, Map params) {
                     JFreeChart jfchart = (JFreeChart) chart;
                     processLineChart(jfchart, params, dateDiff, dbFormat, selectedIntervalFinal, 
                                      timeZoneUsed, clientTimeOffsetToGMT, dbGroupValueFinal);
                 }
                 private boolean hasValue(String str) {
                     return str!=null && str.trim().length() > 0;
                 }
             };
        // Final averages divide each summed statistic by the total COUNT, and in traffic mode
        // divide again by 30 to match the per-row means. Example: _SUM 490 with COUNT 5 gives _AVG
        // 98.
        if (hasData) {
            long statCount = ((Long)statTableMap.get("COUNT")).longValue();
                   for (i=0; i < statSeriesColNames.size(); i++) {
                       String seriesName =  (String)statSeriesColNames.get(i);
                       Number sumValue = (Number)statTableMap.get(seriesName+"_SUM");
                       if(aggregate.equals("AVG")){
                           double average = doubleValue(sumValue)/statCount;
                           if(!qosReport){
                        	   average = average/30;
                           }
                           statTableMap.put(seriesName+"_AVG", average);
                       } 
                  } 
         }

        // Everything the page needs is returned through the caller's map, including the criteria
        // and templates a later statistics query can use; seriesNames and seriesLength describe
        // the QoSData producers.
        qosMap.put("displayFormat", displayFormat);
        qosMap.put("dbGroupValueFinal", dbGroupValueFinal);
        qosMap.put("dbFormat", dbFormat);
        qosMap.put("toolTipUnit", toolTipUnit);
        qosMap.put("statTableMap", statTableMap);
        qosMap.put("startTimeInMillis", startTimeInMillis);
        qosMap.put("endTimeInMillis", endTimeInMillis);
        qosMap.put("reqParams", reqParams);
        qosMap.put("hasData", hasData);
        qosMap.put("postprocessor", xyPP);
        qosMap.put("dateDiff", dateDiff);
        qosMap.put("showXLabelTime", showXLabelTime);
        qosMap.put("statCriteria", statCriteria);
        qosMap.put("periodCriteria", ct);
        qosMap.put("dateFormat", dateFormat);
        qosMap.put("minValueMap", minValueMap);
        qosMap.put("maxValueMap", maxValueMap);
        qosMap.put("qosCols", qosCols);
        qosMap.put("qosColumns", qosColumns);
        qosMap.put("seriesLength",seriesLength);
        qosMap.put("callinittime",callinittime);
        qosMap.put("templates", templates);
        qosMap.put("seriesNames", seriesNames);
        qosMap.put("selectedInterval", selectedInterval);
    }

	/**
	 * Fills qosStatMap with min, max and average for five metrics, plus a has-flag for each that
	 * separates a real 0 from a missing value. The templates map and statCriteria passed in are
	 * extended in place and used for the call or period query.
	 */
	public static void getQoSStat(ViewContext viewContext, HttpServletRequest request,
			HashMap templates, HashMap qosStatMap,  Criteria statCriteria, long starttime, long endtime) throws Exception{
        // isout set to "true" means the outgoing columns and ISINITIATOR 1; any other value means
        // incoming and 0.
        String isendpoint = request.getParameter("isendpoint");
        boolean isEndPoint = isendpoint!=null?Boolean.parseBoolean(isendpoint):false;
        String columnToQuery = VoIPUtil.getParameter(viewContext, request, "columnToQuery");
        String participant = VoIPUtil.getParameter(viewContext, request, "participant");
        String isout = request.getParameter("isout") ;
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;

        // Order is fixed as R-Factor, jitter, delay, MOS, packet loss, each as min, max, average,
        // and the reading code depends on positions 1 to 15. Averages are weighted by QOSCOUNT;
        // MOS min and max come from the MOS column itself, while the other metrics use MIN_ and
        // MAX_ columns.
        String selectStatColumn = " ROUND(MIN(MIN_RFACTOR),0) minr, "
                +"ROUND(MAX(MAX_RFACTOR),0) maxr, "
                +"ROUND(SUM(RFACTOR*QOSCOUNT)/SUM(QOSCOUNT),0) avgr, "
                +"ROUND(MIN(MIN_JITTER),0) minj, "
                +"ROUND(MAX(MAX_JITTER),0) maxj, "
                +"ROUND(SUM(JITTER*QOSCOUNT)/SUM(QOSCOUNT),0) avgj, "
                +"ROUND(MIN(MIN_DELAY),0) mind, "
                +"ROUND(MAX(MAX_DELAY),0) maxd, "	
                +"ROUND(SUM(DELAY*QOSCOUNT)/SUM(QOSCOUNT),0) avgd, "
                +"ROUND(MIN(MOS),1) minm, "
                +"ROUND(MAX(MOS),1) maxm, "	
                +"ROUND(SUM(MOS*QOSCOUNT)/SUM(QOSCOUNT),1) avgm, "
                +"ROUND(MIN(MIN_FRACTIONLOSS),0) minl, "
                +"ROUND(MAX(MAX_FRACTIONLOSS),0) maxl, "
                +"ROUND(SUM(FRACTIONLOSS*QOSCOUNT)/SUM(QOSCOUNT),0) avgl";
        // Each flag stays false until the query returns a non-null min for its metric; each value
        // stays 0 when there is no row.
        boolean hasRFactor = false;
        boolean hasJitter = false;
        boolean hasDelay = false;
        boolean hasMoS = false;
        boolean hasPacketLoss = false;

        int minRFactor = 0;
        int maxRFactor = 0;
        int avgRFactor = 0;
        int minJitter = 0;
        int maxJitter = 0;
        int avgJitter = 0;
        int minDelay = 0;
        int maxDelay = 0;
        int avgDelay = 0;
        float minMoS = 0;
        float maxMoS = 0;
        float avgMoS = 0;
        int minPacket = 0;
        int maxPacket = 0;
        int avgPacket = 0;
        // For one endpoint table, averages divide the stored total by the stat count; TOTALINDELAY
        // 900 over QOSINSTATCOUNT 30 gives 30.
        String selectOneTableInColumns = " ROUND(MININRFACTOR,0) minr, "
                +"ROUND(MAXINRFACTOR,0) maxr, "
                +"ROUND((TOTALINRFACTOR/QOSINSTATCOUNT),0) avgr, "
                +"ROUND(MININJITTER,0) minj, "
                +"ROUND(MAXINJITTER,0) maxj, "
                +"ROUND((TOTALINJITTER/QOSINSTATCOUNT),0) avgj, "
                +"ROUND(MININDELAY,0) mind, "
                +"ROUND(MAXINDELAY,0) maxd, "	
                +"ROUND((TOTALINDELAY/QOSINSTATCOUNT),0) avgd, "
                +"ROUND(MININMOS,1) minm, "
                +"ROUND(MAXINMOS,1) maxm, "	
                +"ROUND((TOTALINMOS/QOSINSTATCOUNT),1) avgm, "
                +"ROUND(MININPACKLOSS,0) minl, "
                +"ROUND(MAXINPACKLOSS,0) maxl, "
                +"ROUND((TOTALINPACKLOSS/QOSINSTATCOUNT),0) avgl ";

        String selectOneTableOutColumns = " ROUND(MINOUTRFACTOR,0) minr, "
                +"ROUND(MAXOUTRFACTOR,0) maxr, "
                +"ROUND((TOTALOUTRFACTOR/QOSOUTSTATCOUNT),0) avgr, "
                +"ROUND(MINOUTJITTER,0) minj, "
                +"ROUND(MAXOUTJITTER,0) maxj, "
                +"ROUND((TOTALOUTJITTER/QOSOUTSTATCOUNT),0) avgj, "
                +"ROUND(MINOUTDELAY,0) mind, "
                +"ROUND(MAXOUTDELAY,0) maxd, "	
                +"ROUND((TOTALOUTDELAY/QOSOUTSTATCOUNT),0) avgd, "
                +"ROUND(MINOUTMOS,1) minm, "
                +"ROUND(MAXOUTMOS,1) maxm, "	
                +"ROUND((TOTALOUTMOS/QOSOUTSTATCOUNT),1) avgm, "
                +"ROUND(MINOUTPACKLOSS,0) minl, "
                +"ROUND(MAXOUTPACKLOSS,0) maxl, "
                +"ROUND((TOTALOUTPACKLOSS/QOSOUTSTATCOUNT),0) avgl ";

        // Across several tables the totals are summed before dividing, giving a sample-weighted
        // mean over all tables; these columns have no aliases, only their positions matter.
        String selectMuliTableInColumn =" ROUND(MIN(MININRFACTOR),0), "
                +"ROUND(MAX(MAXINRFACTOR),0),"
                +"ROUND((SUM(TOTALINRFACTOR)/SUM(QOSINSTATCOUNT)),0), "
                +"ROUND(MIN(MININJITTER),0), "
                +"ROUND(MAX(MAXINJITTER),0),"
                +"ROUND((SUM(TOTALINJITTER)/SUM(QOSINSTATCOUNT)),0), "
                +"ROUND(MIN(MININDELAY),0), "
                +"ROUND(MAX(MAXINDELAY),0),"
                +"ROUND((SUM(TOTALINDELAY)/SUM(QOSINSTATCOUNT)),0), "
                +"ROUND(MIN(MININMOS),1), "
                +"ROUND(MAX(MAXINMOS),1),"
                +"ROUND((SUM(TOTALINMOS)/SUM(QOSINSTATCOUNT)),1), "
                +"ROUND(MIN(MININPACKLOSS),0), "
                +"ROUND(MAX(MAXINPACKLOSS),0),"
                +"ROUND((SUM(TOTALINPACKLOSS)/SUM(QOSINSTATCOUNT)),0) ";

        String selectMuliTableOutColumn =" ROUND(MIN(MINOUTRFACTOR),0), "
                +"ROUND(MAX(MAXOUTRFACTOR),0),"
                +"ROUND((SUM(TOTALOUTRFACTOR)/SUM(QOSOUTSTATCOUNT)),0), "
                +"ROUND(MIN(MINOUTJITTER),0), "
                +"ROUND(MAX(MAXOUTJITTER),0),"
                +"ROUND((SUM(TOTALOUTJITTER)/SUM(QOSOUTSTATCOUNT)),0), "
                +"ROUND(MIN(MINOUTDELAY),0), "
                +"ROUND(MAX(MAXOUTDELAY),0),"
                +"ROUND((SUM(TOTALOUTDELAY)/SUM(QOSOUTSTATCOUNT)),0), "
                +"ROUND(MIN(MINOUTMOS),1), "
                +"ROUND(MAX(MAXOUTMOS),1),"
                +"ROUND((SUM(TOTALOUTMOS)/SUM(QOSOUTSTATCOUNT)),1), "
                +"ROUND(MIN(MINOUTPACKLOSS),0), "
                +"ROUND(MAX(MAXOUTPACKLOSS),0),"
                +"ROUND((SUM(TOTALOUTPACKLOSS)/SUM(QOSOUTSTATCOUNT)),0) ";

        // Raw columns taken from each table into the union, which the multi-table expressions then
        // aggregate.
        String unionSelectInColumns = "MININRFACTOR,MAXINRFACTOR,TOTALINRFACTOR,MININJITTER,MAXINJITTER,TOTALINJITTER,"
                +"MININDELAY,MAXINDELAY,TOTALINDELAY,MININMOS,MAXINMOS,TOTALINMOS,"
                +"MININPACKLOSS,MAXINPACKLOSS,TOTALINPACKLOSS,QOSINSTATCOUNT";
        String unionSelectOutColumns = "MINOUTRFACTOR,MAXOUTRFACTOR,TOTALOUTRFACTOR,MINOUTJITTER,MAXOUTJITTER,TOTALOUTJITTER,"
                +"MINOUTDELAY,MAXOUTDELAY,TOTALOUTDELAY,MINOUTMOS,MAXOUTMOS,TOTALOUTMOS,"
                +"MINOUTPACKLOSS,MAXOUTPACKLOSS,TOTALOUTPACKLOSS,QOSOUTSTATCOUNT";



        String endPointQuery = null;
        try {
            conn = relapi.getConnection();
            
            templates.put("QOS_STAT_COLUMN", selectStatColumn);
            // QOS_STAT_COLUMN, SELECT_TABLES, CRITERIA and IDENTIFIEDBY are set on the templates
            // map passed in, so the caller sees them afterward.
            if(!isEndPoint){
                // the day table of the call (its criteria name it), else the period's day tables
                templates.put("SELECT_TABLES", request.getParameter("callid") != null || request.getParameter("pid") != null
                        ? "CallPartSummary" + VoIPUtil.getParameter(viewContext, request, "appendTableName")
                        : VoIPQueryUtil.getQoSLineQuery("CallPartSummary", " * ", "CALLINITTIME", starttime, endtime));
            }else{
                // Endpoint mode narrows statCriteria to the participant on alias p and to the call
                // direction on alias cpi.
                Column endpointColumn = new Column("p",columnToQuery);
                Criteria endpointCrit = new Criteria(endpointColumn, participant, 0);
                Column isinitiatorCol = new Column("cpi","ISINITIATOR");
                int val = 0;
                if("true".equals(isout)){
                    val = 1;
                }
                Criteria outOrInCrit = new Criteria(isinitiatorCol, val, 0);
                statCriteria = statCriteria.and(endpointCrit);
                statCriteria = statCriteria.and(outOrInCrit);

            }
            
            templates.put("CRITERIA", statCriteria);
            templates.put("IDENTIFIEDBY", columnToQuery);
            if(!isEndPoint) {
                ds = relapi.executeQueryWithKey("QoS_STAT_QUERY", templates, conn);
            }else{
                // getEndPointsTable gives either "Custom" or a comma-separated list of table names
                // for the range.
                String tableList = VoIPUtil.getEndPointsTable(starttime, endtime, columnToQuery);
                boolean isOut  =  "true".equals(isout);
                // The inner query is grouped by COLUMNTOUSE, and the outer expressions combine its
                // groups, dividing summed averages by summed counts.
                if(tableList.equals("Custom")){
                  String qosStatQueryEx = VoIPQueryUtil.getEPQoSStatQuery(starttime, endtime, columnToQuery, participant, isOut);
                  String epCols = " ROUND(MIN(minr),0) minr, "
                    +"ROUND(MAX(maxr),0) maxr, "
                    +"ROUND(SUM(avgr)/SUM(qoscount),0)  avgr, "
                    +"ROUND(MIN(minj),0) minj, "
                    +"ROUND(MAX(maxj),0) maxj, "
                    +"ROUND(SUM(avgj)/SUM(qoscount),0)  avgj, "
                    +"ROUND(MIN(mind),0) mind, "
                    +"ROUND(MAX(maxd),0) maxd,"
                    +"ROUND(SUM(avgd)/SUM(qoscount),0) avgd, "
                    +"ROUND(MIN(minm),1) minm, "
                    +"ROUND(MAX(maxm),1) maxm, "
                    +"ROUND(SUM(avgm)/SUM(qoscount),0)  avgm, "
                    +"ROUND(MIN(minl),0) minl, "
                    +"ROUND(MAX(maxl),0) maxl, "
                    +"ROUND(SUM(avgl)/SUM(qoscount),0)  avgl ";
                  String tableCols = "("+qosStatQueryEx+") sel group by COLUMNTOUSE ";

                  Map keyValuePair = new HashMap();
                  keyValuePair.put("QOS_STAT_COLUMN", epCols);
                  keyValuePair.put("QOS_TABLE_CLAUSE", tableCols);
                  ds = relapi.executeQueryWithKey("QoS_ENDPOINT_STAT_TABLE_QUERY", keyValuePair, conn);
                }else{
                StringTokenizer tableTokens = new StringTokenizer(tableList,",");
                // Several tables are combined through a UNION of raw columns and then aggregated;
                // a single table's row is read with its precomputed columns.
                boolean moreThanOneTable = tableTokens.countTokens() > 1;
                // quotes in the participant value are doubled to keep the SQL literal intact
                checkIdentifier(columnToQuery);
                // columnToQuery has passed checkIdentifier because it becomes a column name; a
                // null participant appears as the text 'null' in the condition.
                String condition = columnToQuery+" = '"+(participant != null ? participant.replace("'", "''") : null)+"'";
                Map keyValuePair = new HashMap();
                if(!moreThanOneTable){
                    String selectCols = "true".equals(isout)?selectOneTableOutColumns:selectOneTableInColumns;
                    // Single table gives "<table> WHERE <condition>"; table T, column C and value
                    // a'b give T WHERE C = 'a''b'.
                    endPointQuery = tableTokens.nextToken()+" WHERE "+condition;
                    keyValuePair.put("QOS_STAT_COLUMN", selectCols);
                }else{
                    String selectCols = "true".equals(isout)?unionSelectOutColumns:unionSelectInColumns;
                    String selectMultiTableCols = "true".equals(isout)?selectMuliTableOutColumn:selectMuliTableInColumn;
                    String unionQuery = VoIPUtil.getUnionQuery(tableTokens, selectCols, condition);
                    endPointQuery = "("+unionQuery +")ep";
                    keyValuePair.put("QOS_STAT_COLUMN", selectMultiTableCols);
                }
                keyValuePair.put("QOS_TABLE_CLAUSE", endPointQuery);
                ds = relapi.executeQueryWithKey("QoS_ENDPOINT_STAT_TABLE_QUERY", keyValuePair, conn);
                }
            }
            // Only the first row is read. Each flag comes from wasNull right after its min column,
            // and NULLs become 0 through intValue and floatValue; an empty result leaves all flags
            // false and all values 0.
            if (ds.next()) {
                Number val = ((Number) ds.getValue(1));
                minRFactor = intValue(val);
                hasRFactor =  !ds.wasNull();
                val = ((Number) ds.getValue(2));
                maxRFactor = intValue(val);
                val = ((Number) ds.getValue(3));
                avgRFactor = intValue(val);

                val = ((Number) ds.getValue(4));
                minJitter = intValue(val);
                hasJitter = !ds.wasNull();
                val = ((Number) ds.getValue(5));
                maxJitter = intValue(val);
                val = ((Number) ds.getValue(6));
                avgJitter = intValue(val);

                val = ((Number) ds.getValue(7));
                minDelay = intValue(val);
                hasDelay = !ds.wasNull();
                val = ((Number) ds.getValue(8));
                maxDelay = intValue(val);
                val = ((Number) ds.getValue(9));
                avgDelay = intValue(val);

                val = ((Number) ds.getValue(10));
                minMoS = floatValue(val);
                hasMoS = !ds.wasNull();
                val = ((Number) ds.getValue(11));
                maxMoS = floatValue(val);
                val = ((Number) ds.getValue(12));
                avgMoS = floatValue(val);

                val = ((Number) ds.getValue(13));
                minPacket = intValue(val);
                hasPacketLoss = !ds.wasNull();
                val = ((Number) ds.getValue(14));
                maxPacket = intValue(val);
                val = ((Number) ds.getValue(15));
                avgPacket = intValue(val);

            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }finally{
            if(ds != null)
                ds.close();

            if(conn != null){
                conn.close();
            }
        }
        // Keys use the same metric names and _MIN, _MAX, _AVG suffixes as statTableMap in
        // getQoSLineChart, so a page can read either map the same way.
        qosStatMap.put("hasRFactor"  , hasRFactor);
        qosStatMap.put("hasJitter"  , hasJitter);
        qosStatMap.put("hasDelay"  , hasDelay);
        qosStatMap.put("hasMoS" , hasMoS);
        qosStatMap.put("hasPacketLoss", hasPacketLoss);
        qosStatMap.put("R-Factor_MIN",minRFactor);
        qosStatMap.put("R-Factor_MAX",maxRFactor);
        qosStatMap.put("R-Factor_AVG",avgRFactor);
        qosStatMap.put("Delay_MIN",minDelay);
        qosStatMap.put("Delay_MAX",maxDelay);
        qosStatMap.put("Delay_AVG",avgDelay);
        qosStatMap.put("MOS_MIN",minMoS);
        qosStatMap.put("MOS_MAX",maxMoS);
        qosStatMap.put("MOS_AVG",avgMoS);
        qosStatMap.put("Jitter_MIN",minJitter);
        qosStatMap.put("Jitter_MAX",maxJitter);
        qosStatMap.put("Jitter_AVG",avgJitter);
        qosStatMap.put("PacketLoss_MIN",minPacket);
        qosStatMap.put("PacketLoss_MAX",maxPacket);
        qosStatMap.put("PacketLoss_AVG",avgPacket);

    }
	/**
	 * Converts a possibly null Number to int.
	 * 
	 * Number val is converted to int. If it is null, then 0 is returned
	 * 
	 * @param val
	 * @return int
	 */
	public static int intValue(Number val) {
		// Lets the statistics readers treat SQL NULL as 0; intValue truncates toward zero, so 2.9
		// becomes 2.
		return val != null ? val.intValue() : 0;
	}

	/**
	 * Converts a possibly null Number to float.
	 * 
	 * Number val is converted to float. If it is null, then 0 is returned
	 * 
	 * @param val
	 * @return float
	 */
	public static float floatValue(Number val) {
		return val != null ? val.floatValue() : 0;
	}
	
	/**
	 * Converts a possibly null Number to double.
	 * 
	 * Number val is converted to double. If it is null, then 0 is returned
	 * 
	 * @param val
	 * @return double
	 */
	public static double doubleValue(Number val) {
		// getQoSLineChart uses this for sums and means, so a NULL sum counts as 0 in the running
		// totals.
		return val != null ? val.doubleValue() : 0;
	}

	/**
	 * Accepts one plain word (letters, digits, underscore) or a backtick-quoted name that may also
	 * hold hyphens, such as `R-Factor`; null, empty, or text with spaces, quotes or operators
	 * throws IllegalArgumentException. Used wherever request text becomes a column name or alias
	 * in SQL.
	 */
	private static void checkIdentifier(String name) {
		if (name == null || !name.matches("\\w+|`[\\w-]+`")) {
			throw new IllegalArgumentException("Invalid column: " + name);
		}
	}

    public static Object getKeyValue(HttpServletRequest request, ViewContext viewContext, long startTimeInMillis, long endTimeInMillis, Object cKey) throws Exception {
        // Turns a chart key back into something displayable: a month-year key is a date string
        // reformatted for display, and any other key is a bucket number turned into a time and
        // then a row key.
        String period = VoIPUtil.getParameter(viewContext, request, "period");
        ViewContext voipMainContext = ViewContext.getViewContext("VoIPMain", "VoIPMain", request);
        period = VoIPCommonUtil.trimString(period);
        DateFormat sdf = null;
        int selectedInterval = -1;
        long clientTimeOffsetToGMT = VoIPUtil.getparsedLong((String)voipMainContext.getStateParameter("clientTimeOffsetToGMT"));
        String timeZoneUsed = VoIPUtil.getParameter(viewContext, request, "timeZoneUsed");
        ViewContext reportContext = ViewContext.getViewContext("ConcurrentReportView", "ConcurrentReportView", request);
         // The interval comes from the ConcurrentReportView state entry reportGraph_sInterval and
         // stays -1 when that entry is absent.
         if((String)reportContext.getStateParameter("reportGraph_sInterval") != null)
            {
                selectedInterval = Integer.parseInt((String)reportContext.getStateParameter("reportGraph_sInterval"));
            }
            long dateDiff = VoIPUtil.getDateDiff(period, startTimeInMillis, endTimeInMillis);
            DateFormat displayFormat = VoIPUtil.getDateFormatPattern(dateDiff, selectedInterval);
            String[] dbFormat = VoIPUtil.getDBDateFormatPattern(dateDiff, selectedInterval);
            String strKey = cKey.toString();
            // The key is parsed with the grouping pattern and reformatted with the display format,
            // so its string form changes but the month it names does not.
            if(displayFormat == VoIPUtil.MONTH_YEAR_FORMAT)
            {
                sdf = VoIPUtil.getParseFormatPattern(dbFormat[0]);
                long startTime = sdf.parse(strKey).getTime();
                strKey = displayFormat.format(new java.util.Date(startTime));
                return (Object)strKey;

            }
            else
            {
                long startTime = 0;
                try
                {
                    // Same fallback as in getQoSLineChart: a numeric dbFormat[0] becomes the
                    // interval, otherwise dbFormat[3] is used.
                    if(selectedInterval == -1)
                    {
                        selectedInterval = Integer.parseInt(dbFormat[0]);
                    }
                }
                catch(NumberFormatException nf)
                {
                    selectedInterval = Integer.parseInt(dbFormat[3]);
                }

                // Example: key "10" with interval 3600 gives 36,000 s, plus the shift between the
                // start and its rounded-off value, then times 1000 to milliseconds; the key must
                // parse as an int.
                long timeVal = Integer.parseInt(strKey)*selectedInterval;
                long timeToAddInSecs = (startTimeInMillis - VoIPUtil.getRoundOffValue(startTimeInMillis, selectedInterval, clientTimeOffsetToGMT, timeZoneUsed))/1000;
                timeVal = timeVal + timeToAddInSecs ;
                Date displayDate = new java.util.Date(timeVal*1000);
                startTime = displayDate.getTime();
                // Once an interval is known, the key is replaced by the row key for that time;
                // otherwise the original key is returned unchanged.
                if(selectedInterval != -1)
                {
                cKey = VoIPUtil.getRowKey(startTime, endTimeInMillis, selectedInterval, displayFormat, dbFormat[1], clientTimeOffsetToGMT, timeZoneUsed);
                }

                return cKey;

            }


    }

}
