/*
 * Part of the stand-in for the vendor web framework's PDF export: lets cewolf 1.0 chart definitions
 * be rendered on jfreechart 0.9.21 with their legend on (the default of SimpleChartDefinition, which
 * the PDF chart views keep). cewolf positions the legend through the chart's LegendTitle subtitle,
 * which 0.9.21 charts do not have, and fails. The category chart types are registered here with a
 * factory that builds the same chart as cewolf's own (the same ChartFactory call, legend on,
 * no tooltips or URLs) and adds an empty LegendTitle for cewolf to position; the chart's 0.9.21 legend
 * is drawn as before. Charts on pages keep the legend off and do not need it.
 */
package com.adventnet.client.util.pdf;

import de.laures.cewolf.taglib.CewolfChartFactory;
import de.laures.cewolf.taglib.IncompatibleDatasetException;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;

public final class ChartLegendSupport
{
    private static final String[] TYPES = {"verticalbar", "verticalbar3d", "horizontalbar", "horizontalbar3d", "line",
        "area", "stackedverticalbar", "stackedverticalbar3d", "stackedhorizontalbar"};

    private static boolean registered;

    private ChartLegendSupport() { }

    /** Registers the chart types once. */
    public static synchronized void register()
    {
        if (registered) {
            return;
        }
        for (String type : TYPES) {
            CewolfChartFactory.registerFactory(new CategoryChartFactory(type));
        }
        registered = true;
    }

    /** A legend subtitle of no size that draws nothing: only there for cewolf to position. */
    static final class EmptyLegendTitle extends LegendTitle
    {
        public float getPreferredWidth(Graphics2D g2, float height) { return 0f; }
        public float getPreferredHeight(Graphics2D g2, float width) { return 0f; }
        public void draw(Graphics2D g2, Rectangle2D area) { }
    }

    static final class CategoryChartFactory extends CewolfChartFactory
    {
        CategoryChartFactory(String type)
        {
            super(type);
        }

        public JFreeChart getChartInstance(String title, String xAxisLabel, String yAxisLabel, Dataset data)
                throws IncompatibleDatasetException
        {
            if (!(data instanceof CategoryDataset)) {
                throw new IncompatibleDatasetException("Chart type " + chartType + " needs a CategoryDataset, not "
                        + (data == null ? "none" : data.getClass().getName()));
            }
            CategoryDataset ds = (CategoryDataset) data;
            JFreeChart chart;
            if (chartType.equals("verticalbar")) {
                chart = ChartFactory.createBarChart(title, xAxisLabel, yAxisLabel, ds, PlotOrientation.VERTICAL, true, false, false);
            } else if (chartType.equals("verticalbar3d")) {
                chart = ChartFactory.createBarChart3D(title, xAxisLabel, yAxisLabel, ds, PlotOrientation.VERTICAL, true, false, false);
            } else if (chartType.equals("horizontalbar")) {
                chart = ChartFactory.createBarChart(title, xAxisLabel, yAxisLabel, ds, PlotOrientation.HORIZONTAL, true, false, false);
            } else if (chartType.equals("horizontalbar3d")) {
                chart = ChartFactory.createBarChart3D(title, xAxisLabel, yAxisLabel, ds, PlotOrientation.HORIZONTAL, true, false, false);
            } else if (chartType.equals("line")) {
                chart = ChartFactory.createLineChart(title, xAxisLabel, yAxisLabel, ds, PlotOrientation.VERTICAL, true, false, false);
            } else if (chartType.equals("area")) {
                chart = ChartFactory.createAreaChart(title, xAxisLabel, yAxisLabel, ds, PlotOrientation.VERTICAL, true, false, false);
            } else if (chartType.equals("stackedverticalbar")) {
                chart = ChartFactory.createStackedBarChart(title, xAxisLabel, yAxisLabel, ds, PlotOrientation.VERTICAL, true, false, false);
            } else if (chartType.equals("stackedverticalbar3d")) {
                chart = ChartFactory.createStackedBarChart3D(title, xAxisLabel, yAxisLabel, ds, PlotOrientation.VERTICAL, true, false, false);
            } else {
                chart = ChartFactory.createStackedBarChart(title, xAxisLabel, yAxisLabel, ds, PlotOrientation.HORIZONTAL, true, false, false);
            }
            chart.addSubtitle(new EmptyLegendTitle());
            return chart;
        }
    }
}
