package com.adventnet.jfree.chart.plot;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.ValueDataset;
import org.jfree.io.SerialUtilities;
import org.jfree.util.ObjectUtils;

/**
 * A dial chart plot in JFreeChart.
 * <P>
 *  Draws a dial with normal, warning and critical zones and a needle
 *  pointing at the current value of the dataset.
 *
 * @see org.jfree.chart.plot.Plot
 *
 */

public class DialPlot extends Plot implements Serializable, Cloneable {

	/** The paint used to draw the 'needle'. */
    static final Paint DEFAULT_NEEDLE_PAINT = new Color(35,94,100);

	/** The font used to display the current value. */
    static final Font DEFAULT_VALUE_FONT = new Font("verdana",Font.PLAIN, 12);

	/** The color used to draw the value string. */
    static final Paint DEFAULT_VALUE_PAINT = Color.black;

    /** The default text font for tick labels. */
    public static final Font DEFAULT_LABEL_FONT = new Font("arial",Font.BOLD, 10);
    
  
	/** The default 'dot' size. */
	private static final double DEFAULT_CIRCLE_SIZE = 10.0;

	/** The diameter of the dial. */
	private static final double DEFAULT_CIRCLE_DIAMETER = 148.0;

	/** The default angle for the dial (180 degrees). */
	private static final double DEFAULT_DIAL_ANGLE = 180.0;

    	/** The dataset. */
    private ValueDataset dataset;

    	/** The plot range. */
    private Range range;

    	/** The paint used to draw the "needle". */
    private transient Paint needlePaint;

	/** The font used to display the value. */
    private Font valueFont;

	/** The paint used to display the value. */
    private transient Paint valuePaint;

    	/** The font used to display the tick labels. */
    private Font tickLabelFont;
    
    /** Border flag */
    private boolean drawBorder;
    
   /** The localization resources. */
    protected static ResourceBundle localizationResources =
      ResourceBundle.getBundle("org.jfree.chart.plot.LocalizationBundle");
	
  	private int categories = 5 ;
	
	private int values[] = null;

  	private Color colors[] = null;

	private double startVal = 0;

	private double endVal = 700;

	private double normStart = 0.0;

	private double normEnd = 180.0;
	
	private double warnStart = 180.0;
	
	private double warnEnd = 500.0;
	
	private double critStart = 500.0;
	
	private double critEnd = 700.0;
	
	private double value = 180.0;
	
	/** The angle for the dial (in degrees). */
	private double dial_angle = DEFAULT_DIAL_ANGLE;

   private double start_angle = 0.0;

   private double end_angle = 180.0;

	private Paint criticalPaint = Color.red;

	private Paint warningPaint =  Color.yellow;

	private Paint normalPaint =  Color.green;

   private Paint backgroundPaint = Color.white;

    	/**
      	 * Constructs a DialPlot.
      	 *
      	 * @param dataset  the dataset for the chart.
      	 */

    public DialPlot(ValueDataset dataset) {
       super();
        // Field initializers run before this body, so the range starts as 0 to 700.
        // setRange(double, double) later moves startVal and endVal but leaves this field
        // unchanged.
        this.range = new Range(startVal, endVal);
        this.tickLabelFont = DEFAULT_LABEL_FONT;
        this.needlePaint = DEFAULT_NEEDLE_PAINT;
        this.valueFont = DEFAULT_VALUE_FONT;
        this.valuePaint = DEFAULT_VALUE_PAINT;
        setDataset(dataset);
    }

    /**
     * Returns the range for the plot.
     * 
     * @return the range for the plot
    */
    public Range getRange() {
        return this.range;
    }

    /**
     * Sets the range for the plot.
     * 
     * @param rng  the range for the plot
    */
    public void setRange(Range rng) {
        this.range = rng;
        setRange(rng.getLowerBound(), rng.getUpperBound());
    }

    /**
     * Returns the paint used for the needle.
     *
     * @return the paint used for the needle
     */
    public Paint getNeedlePaint() {
        return this.needlePaint;
    }

    /**
     * Sets the paint used to draw the 'needle'.
     *
     * @param paint  the paint (<code>null</code> permitted).
     */
    public void setNeedlePaint(Paint paint) {
        if(paint == null) {
            paint = DEFAULT_NEEDLE_PAINT;
        }
        this.needlePaint = paint;
        notifyListeners(new PlotChangeEvent(this));
    }

    /**
     * Gets the font used for the value.
     *
     * @return the font
     */
    public Font getValueFont() {
        return this.valueFont;
    }

    /**
     * Sets the font used for the display of the value.
     *
     * @param font  the new font (<code>null</code> permitted, the default font is used).
     */
    public void setValueFont(Font font) {
        	if(font == null) {
	        font = DEFAULT_VALUE_FONT;
        }
        this.valueFont = font;
        notifyListeners(new PlotChangeEvent(this));
    }

    /**
     * Returns the paint used for the value.
     * @return the paint used for the value
     */
    public Paint getValuePaint() {
        return this.valuePaint;
    }

    /**
     * Sets the paint used for the display of the value.
     *
     * @param paint  the paint (<code>null</code> permitted, the default paint is used).
     */
    public void setValuePaint(Paint paint) {
        if(paint == null) {
            paint = DEFAULT_VALUE_PAINT;
        }
        this.valuePaint = paint;
        notifyListeners(new PlotChangeEvent(this));
    }

  
   /**
    * Gets the font used to display the tick labels.
     *
     * @return the font used to display the tick labels.
     */
    public Font getTickLabelFont() {
        return this.tickLabelFont;
    }

    /**
     * Sets the font used to display the tick labels.
     *
     * @param font  the font (<code>null</code> not permitted).
     */
    public void setTickLabelFont(Font font) {
	  if(font == null) {
		throw new IllegalArgumentException("DialPlot.setTickLabelFont(...): " +
		"null font not allowed.");
	 	}

		// Setting an equal font fires no change event.
		if(!this.tickLabelFont.equals(font)) {
		    this.tickLabelFont = font;
		    notifyListeners(new PlotChangeEvent(this));
		}
    }

    /**
     * Returns a flag indicating whether the border of the dial chart is
     * drawn.
     *
     * @return <code>true</code> if the border is drawn
     */
    public boolean getDrawBorder() {
        return this.drawBorder;
    }

    /**
     * Sets the flag that controls whether or not the border of the dial chart is drawn
     * @param flag
    */
    public void setDrawBorder(boolean flag) {
        this.drawBorder = flag;
    }

    /**
     * Returns the dataset for the dial chart plot.
     *
     * @return the dataset
     */
    public ValueDataset getDataset() {
        return this.dataset;
    }

    /**
     * Sets the dataset.
     *
     * @param dataset  the dataset
     */
    public void setDataset(ValueDataset dataset) {
        // The old dataset is detached first, so it stops notifying this plot once it is replaced.
        ValueDataset existing = this.dataset;
        if (existing != null) {
            existing.removeChangeListener(this);
        }
        this.dataset = dataset;
        if (dataset != null) {
            setDatasetGroup(dataset.getGroup());
            dataset.addChangeListener(this);
        }
	   // Generate an event letting everyone know the dataset changed...
        DatasetChangeEvent event = new DatasetChangeEvent(this, dataset);
        // This event is sent even when the dataset is null, so listeners redraw into the no-data
        // state.
        datasetChanged(event);
    }

    /**
     * Returns the legend items for the plot. This method will return
     * <code>null</code>.
     *
     * @return <code>null</code>.
     */
    public List getLegendItemLabels() {
        return null;
    }

    /**
     * Returns the legend items for the plot. This method will return
     * <code>null</code>.
     *
     * @return <code>null</code>.
     */
    public LegendItemCollection getLegendItems() {
        return null;
    }

    /**
     * Draws the dial plot on a Java 2D graphics device
     * (such as the screen or a printer).
     *
     * @param g2  the graphics device
     * @param plotArea  the area within which the dial chart
     *              should be drawn.
     * @param parentState  the state from the parent plot, if there is one.
     * @param info  the place to return chart drawing information (<code>null</code>
	 *              permitted).
     */
    public void draw(Graphics2D g2, Rectangle2D plotArea, PlotState parentState,
                     PlotRenderingInfo info) {

	   plotArea.getBounds();
        if (info != null) {
            info.setPlotArea(plotArea);
        }

	 ValueDataset vds = getDataset();
        
	  Number val = null;
	 if (this.dataset != null) {
	     val = this.dataset.getValue();
	 }
	// This local hides the value field, so the needle follows the dataset. Null data gives 0.0,
	// and floatValue drops any precision beyond float.
	double value = ( val != null ) ? val.floatValue() : 0.0;
        
        // adjust for insets...
	 Insets insets = getInsets();
	 if(insets != null) {
            plotArea.setRect(plotArea.getX() + insets.left,plotArea.getY() + insets.top,
                        plotArea.getWidth() - insets.left - insets.right,
                        plotArea.getHeight() - insets.top - insets.bottom);
        }
        // plotArea is changed in place. On top of the insets it moves 4 px right and 12 px down
        // and becomes 12 px shorter.
        plotArea.setRect(plotArea.getX() + 4D,plotArea.getY() + 12D,
                     plotArea.getWidth(),plotArea.getHeight() - 12D);


         // Draw the dial
       if(drawBorder)
         this.drawBackground(g2, plotArea);

        int leftx = (int) plotArea.getX();
        int rightx = (int) plotArea.getMaxX();
	   int drawwidth = rightx - leftx;

	   int startx = leftx;

	   int starty = (int)plotArea.getY() ;

	   double circle_dia = drawwidth -10;
	   // The angles are cut to whole degrees because fillArc takes ints.
	   int start_angle = (int)getStart_angle();
	   int extent = (int) getDial_angle();
       
       Map<RenderingHints.Key, Object> renderHints = new HashMap<>();
       renderHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
       renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
       // setRenderingHints replaces every hint already set on g2, not only these two.
       g2.setRenderingHints(renderHints);

       // Calculates the critical, warning and normal zones.

       int red_start_angle = start_angle;

       	// With the defaults (0 to 700, dial 180, critStart 500, warnStart 180) red covers 0 to 51
       	// and yellow covers 51 to 134. Green covers 134 to 180. Each zone starts where the one
       	// before it ends.
       	double angle = calculateAngle ( getCritStart() );
		int red_ext = Math.round((float) angle) - red_start_angle ;

	  int yellow_start_angle = red_start_angle + red_ext ;

        angle = calculateAngle ( getWarnStart() );
        int yellow_ext = Math.round((float) angle) - yellow_start_angle ;

	   int green_start_angle = yellow_start_angle + yellow_ext ;
	   // Green takes whatever remains up to the end angle. normStart, normEnd and critEnd play no
	   // part in the zone sizes.
	   int green_ext = (int) getEnd_angle() - green_start_angle;
		
            // No data message zone...
            boolean noData = false;
            // No data means there is no dataset or its value is null. In that case only the
            // message is drawn and the method returns before the dial.
            if (vds == null || vds.getValue() == null) {
                noData = true;
            }
	        if(noData){
		 g2.setPaint(Color.gray);
               // This composite stays set on g2 after the early return below.
               g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.6f));
            }        

         // Draw the main dial control

	    if(noData) {
                g2.setPaint(Color.gray);

			/* calculate font. */
                g2.setFont(getValueFont().deriveFont(Font.BOLD | Font.ITALIC, 14f));
				
			String noDataMessage = getNoDataMessage();
			int strWidth = SwingUtilities.computeStringWidth(g2.getFontMetrics(), noDataMessage);
			
			/* find position. */
			int startPos = startx + Math.abs((int)((circle_dia - strWidth) / 2));
                g2.drawString(noDataMessage, startPos, starty + (int) circle_dia/4);
			return;
            }

        g2.setPaint(Color.lightGray);
        // The grey arc is 2 px wider and 4 px taller than the zones, so it leaves a rim below and
        // to the right of them.
        g2.fillArc(startx+1, starty+1, (int)circle_dia + 2, (int)circle_dia + 4, start_angle, extent);

       // Draw the different zones..
	   // The first one is the normal zone, followed by the warning zone and finally the critical zone.

       // Green zone (Normal)
        g2.setPaint(normalPaint);

	   			// Java2D arcs start at 3 o'clock and run counterclockwise, so red sits on the
	   			// right and green on the left.
	   			g2.fillArc(startx+2, starty+2, (int)circle_dia, (int)circle_dia, green_start_angle, green_ext);

       // Yellow zone (Warning)
	   		g2.setPaint(warningPaint);
              	g2.fillArc(startx + 2, starty+2, (int)circle_dia, (int)circle_dia, yellow_start_angle , yellow_ext);

       // This is the last section of the arc which is "Red". (Critical)
			g2.setPaint(criticalPaint);
			g2.fillArc(startx + 2, starty +2 , (int)circle_dia, (int)circle_dia, red_start_angle, red_ext);

       // Draw the inner arc with the background colour that is set by the user.
       g2.setPaint(getBackgroundPaint());
       if(noData){
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 0.5f));
       }

       // Painting a 30 px smaller arc over the zones turns them into a ring about 15 px thick.
       g2.fillArc(startx+17, starty+17, (int)circle_dia - 30, (int)circle_dia - 30, start_angle, extent);

       int coord[];
	
       // Setting the default properties.		
       g2.setPaint(Color.gray);
       getCoordinates(g2, startx, starty, circle_dia, getStartVal()); 

       g2.setPaint(getValuePaint());
       g2.setFont(getValueFont());
       coord = getCoordinates(g2, startx, starty, circle_dia, getStartVal()); 
       
       // Labels are cut to int, so 180.9 prints as 180.
       g2.drawString(String.valueOf((int)getStartVal()), coord[0], coord[1] );
	
       coord = getCoordinates(g2, startx, starty, circle_dia, getNormEnd()); 
       g2.drawString(String.valueOf((int)getNormEnd()), coord[0], coord[1] );

       coord = getCoordinates(g2, startx, starty, circle_dia, getWarnEnd()); 
       g2.drawString(String.valueOf((int)getWarnEnd()), coord[0], coord[1] );

       coord = getCoordinates(g2, startx, starty, circle_dia, getEndVal());
       g2.drawString(String.valueOf((int)getEndVal()), coord[0], coord[1] );

       // Draw the needle.

       double valueAngle = calculateAngle(value);

	  // The zones are drawn with a 2 pixel offset, so the centre of the dial is shifted accordingly.
	  double meterMiddleY = starty + 2 + circle_dia/2;
	  double meterMiddleX = startx + 2 + circle_dia/2;
	  double radius = circle_dia/2;

	  double valueP1 = meterMiddleX + (radius * Math.cos( Math.PI * (valueAngle/180) ));
       // Screen y grows downward, so the sine is subtracted to put 90 degrees at the top.
       double valueP2 = meterMiddleY - (radius * Math.sin( Math.PI * (valueAngle/180) ));

	  double valueP3;
	  double valueP4;

	  Polygon arrow = new Polygon();

       // For angles near 0 and 180 the base of the arrow is vertical,
       // otherwise it is horizontal.

       // 5 is the width of the arrow base.
       if(  ( valueAngle > 135 && valueAngle < 225 ) || ( valueAngle < 45 && valueAngle > -45 )) {
		  valueP3 = meterMiddleY - 2.5;
            valueP4 = meterMiddleY + 2.5;
		  arrow.addPoint(Math.round((float)(meterMiddleX)), Math.round((float)(valueP3)));
            arrow.addPoint(Math.round((float)(meterMiddleX)), Math.round((float)(valueP4)));
	  }
	  else {
		valueP3 = meterMiddleX - 2.5;
		valueP4 = meterMiddleX + 2.5;
		arrow.addPoint(Math.round((float)(valueP3)), Math.round((float)(meterMiddleY)));
		arrow.addPoint(Math.round((float)(valueP4)), Math.round((float)(meterMiddleY)));
	  }
	  arrow.addPoint(Math.round((float)(valueP1)), Math.round((float)(valueP2)));

	 //Circle in the position of the pin....
      Ellipse2D circle = new Ellipse2D.Double(meterMiddleX - 5 , meterMiddleY - 5, DEFAULT_CIRCLE_SIZE, DEFAULT_CIRCLE_SIZE);

       // A value past either end takes the colour of the zone at that end.
       g2.setPaint(value < getStartVal() ? getNormalPaint() : value > getEndVal() ? getCriticalPaint() : getNeedlePaint());
	 g2.fill(arrow);
	 g2.fill(circle);

    }
	
	
	/**
	 * Returns the x, y anchor of a value's label. The anchor sits on a circle of radius
	 * (circle_dia + 4) / 2 centred from startx and starty, without the 2 px offset the zones use.
	 */
	private int[] getCoordinates(Graphics2D g2, double startx, double starty, double circle_dia, double value) {
		int coords[] = new int[2];

		double valueAngle = calculateAngle(value);
		double meterMiddleX = startx + (circle_dia + 4)/2;
	   	double meterMiddleY = starty + (circle_dia + 4)/2;
		double radius = (circle_dia + 4)/2;

	   	double valueP1 = meterMiddleX + (radius * Math.cos( Math.PI * (valueAngle/180) ));
	   	double valueP2 = meterMiddleY - (radius * Math.sin( Math.PI * (valueAngle/180) ));
				
		
		// Past 90 degrees the text would run into the arc, so the anchor moves left: by 1.5 widths
		// below 135 degrees and by half a width from there on.
		if ( valueAngle > 90 )
		 { 
            		double width = SwingUtilities.computeStringWidth(g2.getFontMetrics(g2.getFont()), String.valueOf(Math.round((float)valueP1)));

			if ( valueAngle < 135 ) 
			 valueP1 -= 1.5 * width;
			else
			 valueP1 -= (width / 2);
		   }

		  coords[0] = Math.round((float)(valueP1));
		  coords[1] = Math.round((float)(valueP2));
		

		return coords;
	}

	/**
	 * Maps a value to an arc angle in degrees, where the end angle stands for startVal and the
	 * start angle stands for endVal.
	 */
	private double calculateAngle ( double value ) {
		double angle = getDial_angle();
		
		// An out-of-range value lies 2% of the dial angle past the matching end, e.g. 183.6 or
		// -3.6 for a 180 degree dial.
		if (value < getStartVal()) {
				value = getStartVal();
				return getEnd_angle() + (getDial_angle() * 0.02);
			}
		else if (value > getEndVal()){
				value = getEndVal();
				return getStart_angle() - (getDial_angle() * 0.02);
			}
		else
			angle = (getDial_angle() * (value - getStartVal()))/(getEndVal() - getStartVal());
		angle = getEnd_angle() - angle;
		return angle;
	}

	
   public void setDialAngle(double angle)
    {
		dial_angle = angle;
    }

   /**
    * Only startVal and endVal change, which drive the angles and labels. The range field keeps its
    * old value.
    */
   public void setRange(double startVal, double endVal)
   {
     setStartVal(startVal);
     setEndVal(endVal);
   }

   /**
    * This value is stored here and used by draw for the inner arc. No change event is sent.
    */
   @Override
   public void setBackgroundPaint (Paint paint)
   {
      backgroundPaint = paint ;
   }

   public Paint getBackgroundPaint()
   {
	return backgroundPaint;
   }
   
   private String toString(int[ ] arr){
	StringBuilder sb = new StringBuilder();
		sb.append("[");

		for(int i=0; i < arr.length; i++){
			if(i != 0)
				sb.append(",");
			sb.append(arr[i]);
		}
		sb.append("] ");
	return sb.toString();
	}

	/**
	 * Returns the startVal.
	 * @return double
	 */
	public double getStartVal() {
		return startVal;
	}

	/**
	 * Sets the startVal.
	 * @param startVal The startVal to set
	 */
	public void setStartVal(double startVal) {
		this.startVal = startVal;
	}

	/**
	 * Returns the endVal.
	 * @return double
	 */
	public double getEndVal() 
	{
		return endVal;
	}
	
		/**
		 * Sets the endVal.
		 * @param endVal The endVal to set
		 */
	public void setEndVal(double endVal) {
		this.endVal = endVal;
	}

	/**
	 * Returns the normStart.
	 * @return double
	 */
	public double getNormStart() {
		return normStart;
		}

	/**
	 * Sets the normStart.
	 * @param normStart The normStart to set
	 */
	public void setNormStart(double normStart) {
		this.normStart = normStart;
	}

	/**
	 * Returns the normEnd.
	 * @return double
	 */
	public double getNormEnd() {
		return normEnd;
	}

	/**
	 * Sets the normEnd.
	 * @param normEnd The normEnd to set
	 */
	public void setNormEnd(double normEnd) {
		this.normEnd = normEnd;
	}

	/**
	 * Returns the warnStart.
	 * @return double
	 */
	public double getWarnStart() {
		return warnStart;
	}

	/**
	 * Sets the warnStart.
	 * @param warnStart The warnStart to set
	 */
	public void setWarnStart(double warnStart) {
		this.warnStart = warnStart;
	}

	/**
	 * Returns the warnEnd.
	 * @return double
	 */
	public double getWarnEnd() {
		return warnEnd;
	}

	/**
	 * Sets the warnEnd.
	 * @param warnEnd The warnEnd to set
	 */
	public void setWarnEnd(double warnEnd) {
		this.warnEnd = warnEnd;
	}

	/**
	 * Returns the critStart.
	 * @return double
	 */
	public double getCritStart() {
		return critStart;
	}

	/**
	 * Sets the critStart.
	 * @param critStart The critStart to set
	 */
	public void setCritStart(double critStart) {
		this.critStart = critStart;
	}

	/**
	 * Returns the critEnd.
	 * @return double
	 */
	public double getCritEnd() {
		return critEnd;
	}

	/**
	 * Sets the critEnd.
	 * @param critEnd The critEnd to set
	 */
	public void setCritEnd(double critEnd) {
		this.critEnd = critEnd;
	}

	/**
	 * Returns the angle.
	 * @return double
	 */
	public double getDial_angle() {
		return dial_angle;
	}

	/**
	 * Sets the angle.
	 * @param angle The angle to set
	 */
	public void setDial_angle(double angle) {
		this.dial_angle = angle;
	}

	/**
	 * Returns the start_angle.
	 * @return double
	 */
	public double getStart_angle() {
          // The angle is derived from the dial angle alone, so setStart_angle has no effect here.
          // A 180 dial gives 0 and a 240 dial gives -30, while anything below 180 gives -5.
          double diff = ( getDial_angle() >= 180 ) ? (180 - getDial_angle())/2 : -5;
		return diff;
	}

	/**
	 * Sets the start_angle.
	 * @param start_angle The start_angle to set
	 */
	public void setStart_angle(double start_angle) {
		this.start_angle = start_angle;
	}

	/**
	 * Returns the end_angle.
	 * @return double
	 */
	public double getEnd_angle() {
          // This keeps the arc centred on the vertical: 180 gives 180, 240 gives 210 and 120 gives
          // 115.
          double diff = ( getDial_angle() >= 180 ) ? (180 - getDial_angle())/2 : -5;
          diff = Math.abs(diff);

		return getDial_angle() - diff;
	}

	/**
	 * Sets the end_angle.
	 * @param end_angle The end_angle to set
	 */
	public void setEnd_angle(double end_angle) {
		this.end_angle = end_angle;
	}

	/**
	 * Returns the criticalPaint.
	 * @return Paint
	 */
	public Paint getCriticalPaint() {
		return criticalPaint;
	}

	/**
	 * Sets the criticalPaint.
	 * @param criticalPaint The criticalPaint to set
	 */
	public void setCriticalPaint(Paint criticalPaint) {
		this.criticalPaint = criticalPaint;
	}

	/**
	 * Returns the warningPaint.
	 * @return Paint
	 */
	public Paint getWarningPaint() {
		return warningPaint;
	}

	/**
	 * Sets the warningPaint.
	 * @param warningPaint The warningPaint to set
	 */
	public void setWarningPaint(Paint warningPaint) {
		this.warningPaint = warningPaint;
	}

	/**
	 * Returns the normalPaint.
	 * @return Paint
	 */
	public Paint getNormalPaint() {
		return normalPaint;
	}

	/**
	 * Sets the normalPaint.
	 * @param normalPaint The normalPaint to set
	 */
	public void setNormalPaint(Paint normalPaint) {
		this.normalPaint = normalPaint;
	}

   /**
	 * Returns a code for the plot type.
	 *
	 * @return a code
	 */
   public String getPlotType() {
       return localizationResources.getString("Horizontal_Plot");
    }
    public void zoom(double percent) {
    }
    
    
    /**
     * Tests this <code>DialPlot</code> for equality with an arbitrary object.
     * This method returns <code>true</code> if and only if:
     * <ul>
     * <li><code>obj</code> is not null;</li>
     * <li><code>obj</code> is an instance of <code>DialPlot</code>;</li>
     * <li>both objects have the same range, needle paint, value font and
     * value paint.</li>
     * </ul>
     *
     * @param obj  the object (<code>null</code> permitted).
     *
     * @return A boolean.
     */
    @Override
    public boolean equals(Object obj) {
       // Zone limits, start and end values and zone paints are not compared.
       if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof DialPlot) {
            if (!super.equals(obj)) {
                return false;
            }
            DialPlot p = (DialPlot) obj;
            return ObjectUtils.equal(this.range, p.range) && ObjectUtils.equal(this.needlePaint, p.needlePaint)
                    && ObjectUtils.equal(this.valueFont, p.valueFont) && ObjectUtils.equal(this.valuePaint, p.valuePaint);
        }
        return false;

    }


    /**
     * Provides serialization support.
     *
     * @param stream the output stream.
     *
     * @throws IOException  if there is an I/O error.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();

        // write the paint objects using custom methods
        SerialUtilities.writePaint(this.needlePaint, stream);
		SerialUtilities.writePaint(this.valuePaint, stream);
    }

    /**
     * Provides serialization support.
     *
     * @param stream the input stream.
     *
     * @throws IOException  if there is an I/O error.
     * @throws ClassNotFoundException  if there is a classpath problem.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {

        stream.defaultReadObject();

        // read the paint objects using custom methods
        this.needlePaint = SerialUtilities.readPaint(stream);
	   this.valuePaint = SerialUtilities.readPaint(stream);
        // The plot is registered again so that the restored dataset notifies the restored plot.
        if (this.dataset != null) {
            // register with the dataset
            this.dataset.addChangeListener(this);
        }

    }
  /**
     * Override of the Object.clone() method.
     *
     * @return The cloned object.
     *
     * @throws CloneNotSupportedException  if the base object can not be
     *     cloned for some reason.
     */
     @Override
     public Object clone() throws CloneNotSupportedException {
		// The copy shares the dataset, so afterwards both the original and the clone listen to it.
		DialPlot clone = (DialPlot) super.clone();
		if (clone.dataset != null) {
			clone.dataset.addChangeListener(clone);
		}
		return clone;
	}
    
}
