/*
 * Builds a JFreeChart around a horizontal or a dial plot, chosen by the code passed to the
 * constructor, from a dataset that must be a ValueDataset. The title is read only when
 * produceChart runs, so setTitleText must be called before it.
 */
package com.adventnet.cewolf.chart;

import com.adventnet.jfree.chart.plot.DialPlot;
import com.adventnet.jfree.chart.plot.HorizontalPlot;

import de.laures.cewolf.taglib.SimpleChartDefinition;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.ValueDataset;

public class CustomChartDefinition extends SimpleChartDefinition
{
  Dataset data = null;
  String titleText = "";

   public static final int HORIZONTAL_PLOT = 1;
   public static final int DIAL_PLOT = 2;
  
  
  private int plotType = HORIZONTAL_PLOT;
  
  public CustomChartDefinition(int plotType, Dataset data)
	{
      this.plotType = plotType;
	     this.data = data;
	}

  
	public JFreeChart produceChart()
	{
	      Plot plot = null;
	      switch(plotType)
	      {
		case HORIZONTAL_PLOT:
	         // Both plot types cast the dataset, so any other Dataset type fails here with a
	         // ClassCastException.
	         plot = new HorizontalPlot((ValueDataset)data);
	    		break;
		 case DIAL_PLOT:
		 	plot = new DialPlot((ValueDataset) data);
			break; 
	      }
	      
		// The final false leaves the legend out.
		JFreeChart chart = new JFreeChart(titleText, null, plot, false);
		return chart;
	}


    public Object getDataset()
	{
		return data;
	}

	public void setTitleText(String text)
	{
		titleText = text;
	}
}
