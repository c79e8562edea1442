package com.adventnet.jfree.chart.plot;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;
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
 * Displays a value over a horizontal, colour graded scale instead of using a
 * traditional speedometer or "angled view" plot.
 */
public class HorizontalPlot extends Plot implements Serializable, Cloneable {

   
    static final Paint DEFAULT_NEEDLE_PAINT = Color.blue;

   
    static final Font DEFAULT_VALUE_FONT = new Font("verdana", Font.PLAIN, 12);

  
    static final Paint DEFAULT_VALUE_PAINT = Color.black;

    
    public static final Font DEFAULT_LABEL_FONT = new Font("arial", Font.BOLD, 10);
    
    
    public static final Font DEFAULT_RATING_FONT = new Font("arial", Font.PLAIN, 12);
    
    /** The dataset for the plot. */
    private ValueDataset dataset;

    /** The range of values. */
    private Range range;

    /**
     * The paint used to draw the needle.
     */
    private transient Paint needlePaint;

    /**
     * The font used to display the value above the needle (a
     * <code>null</code> value passed to the setter is replaced by
     * <code>DEFAULT_VALUE_FONT</code>).
     */
    private Font valueFont;
    
    private Font ratingFont;

    /**
     * The value paint (<code>null</code> permitted, in which case the
     * <code>DEFAULT_VALUE_PAINT</code> is used).
     */
    private transient Paint valuePaint;

    /**
     * The font used to display the tick labels (never <code>null</code>).
     */
    private Font tickLabelFont;
    
    /**
     * Draws a border around the graph plot.
     */
    private boolean drawBorder;

    /**
     * Resource for all localization data
     */
    protected static ResourceBundle localizationResources =
            ResourceBundle.getBundle("org.jfree.chart.plot.LocalizationBundle");

    /**
     * Number of categories 
     */
    private int categories = 5;
    
    /**
     * Possible values
     */
    private int[] values = null;
    
    /**
     * Colors of the corresponding values
     */
    private Color[] colors = null;
    /**
     * Height of the bar
     */
    private static final int DEFAULT_BAR_HEIGHT = 20;
    
    /**
	 * Do we need to show the rating
	 */
	private boolean showRating = true;
	
	/**
	 * Height of the bar
	 */
	private int barHeight = DEFAULT_BAR_HEIGHT;
    
    // CONSTRUCTORS


    /**
     * Creates a new plot for the given dataset.
     */
    public HorizontalPlot(ValueDataset dataset) {
        super();
        this.range = new Range(0.0, 5.0);
        this.tickLabelFont = DEFAULT_LABEL_FONT;
        this.needlePaint = DEFAULT_NEEDLE_PAINT;
        this.valueFont = DEFAULT_VALUE_FONT;
        this.valuePaint = DEFAULT_VALUE_PAINT;
        this.ratingFont = DEFAULT_RATING_FONT;
        // setDataset and init run last, after every default is assigned.
        setDataset(dataset);
        init();
    }

    /**
     * Returns the range of values.
     *
     * @return the range.
     */
    public Range getRange() {
        return this.range;
    }

    /**
     * Sets the range of values.
     *
     * @param range	the range.
     *
     * @see #getRange()
     */
    public void setRange(Range range) {
        this.range = range;
    }
    
    /**
     * Returns the paint used to draw the needle.
     *
     * @return the paint used to draw the needle (never <code>null</code>).
     *
     * @see #setNeedlePaint(Paint)
     */
    public Paint getNeedlePaint() {
        return this.needlePaint;
    }

    /**
     * Sets the needle paint and sends a {@link org.jfree.chart.event.PlotChangeEvent} 
     * to all registered listeners.
     *
     * @param paint  the paint (<code>null</code> permitted, whereupon it is
     *               treated like <code>DEFAULT_NEEDLE_PAINT</code>).
     *
     * @see #getNeedlePaint()
     */
    public void setNeedlePaint(Paint paint) {
        // A null paint falls back to the default, so the getter never returns null.
        this.needlePaint = paint;
        if (paint == null) {
            this.needlePaint = DEFAULT_NEEDLE_PAINT;
        }
        notifyListeners(new PlotChangeEvent(this));
    }

    /**
     * Returns the font used to display the data value.
     *
     * @return the font (never <code>null</code>).
     */
    public Font getValueFont() {
        return this.valueFont;
    }

    /**
     * Sets the font used to display the value above the needle.
     *
     * @param font  the font (<code>null</code> permitted, whereupon it is
     *              treated like <code>DEFAULT_VALUE_FONT</code>).
     *
     * @see #getValueFont()
     */
    public void setValueFont(Font font) {
        this.valueFont = font;
        if (font == null) {
            this.valueFont = DEFAULT_VALUE_FONT;
        }
        notifyListeners(new PlotChangeEvent(this));
    }
    
    /**
     * Returns the font used to display the rating value.
     *
     * @return the font (never <code>null</code>).
     */
    public Font getRatingFont() {
        return this.ratingFont;
    }

    /**
     * Sets the font used to display the rating in the later part of the plot
     *
     * @param font  the font (<code>null</code> permitted, whereupon it is
     *              treated like <code>DEFAULT_RATING_FONT</code>).
     *
     * @see #getRatingFont()
     */
    public void setRatingFont(Font font) {
        this.ratingFont = font;
        if (font == null) {
            this.ratingFont = DEFAULT_RATING_FONT;
        }
        notifyListeners(new PlotChangeEvent(this));
    }

    /**
     * Returns the value paint.
     *
     * @return the value paint (never <code>null</code>).
     */
    public Paint getValuePaint() {
        return this.valuePaint;
    }

    /**
     * Sets the value paint and sends a {@link org.jfree.chart.event.PlotChangeEvent}
     * to all registered listeners.
     *
     * @param paint  the paint (<code>null</code> permitted, whereupon it is
     *               treated like <code>DEFAULT_VALUE_PAINT</code>).
     *
     * @see #getValuePaint()
     */
    public void setValuePaint(Paint paint) {
        this.valuePaint = paint;
        if (paint == null) {
            this.valuePaint = DEFAULT_VALUE_PAINT;
        }
        notifyListeners(new PlotChangeEvent(this));
    }

    /**
     * Returns the font used to display the tick labels (from left to right).
     *
     * @return the font (never <code>null</code>).
     *
     * @see #setTickLabelFont(Font)
     */
    public Font getTickLabelFont() {
        return this.tickLabelFont;
    }

    /**
     * Sets the font used to display the tick labels, and sends a 
     * {@link org.jfree.chart.event.PlotChangeEvent} to all registered listeners.
     *
     * @param font	the font (<code>null</code> not permitted).
     *
     * @see #getTickLabelFont()
     */
    public void setTickLabelFont(Font font) {
        if (font == null) {
            throw new IllegalArgumentException(
                "HorizontalPlot.setTickLabelFont(...): " 
                + "null font not allowed."
            );
        }
        // tickLabelFont is never null: the constructor sets it and this setter rejects null. An
        // event is sent only when the font really changes.
        if (!this.tickLabelFont.equals(font)) {
            this.tickLabelFont = font;
            notifyListeners(new PlotChangeEvent(this));
        }
    }
    
    /**
     * Returns drawBorder
     * @return a boolean that determines whether a border is drawn
     */
    public boolean getDrawBorder() {
        return this.drawBorder;
    }

    /**
     * Sets drawBorder.
     *
     * @param draw  draw the border.
     */
    public void setDrawBorder(boolean draw) {
        // No change event is sent, so the new setting shows only on the next redraw. The same
        // holds for setRange, setBarHeight and showRating.
        this.drawBorder = draw;
    }
    
    /**
     * Returns the plot's dataset.
     *
     * @return the dataset.
     *
     * @see #setDataset(ValueDataset)
     */
    public ValueDataset getDataset() {
        return this.dataset;
    }

    /**
     * Sets the dataset for the plot, replacing the existing dataset, if there
     * is one, and sends a {@link org.jfree.chart.event.PlotChangeEvent}
     * to all registered listeners.
     *
     * @param dataset  the dataset (<code>null</code> permitted).
     */
    public void setDataset(ValueDataset dataset) {

        // if there is an existing dataset, remove the plot from the list of
        // change listeners...
        ValueDataset existing = this.dataset;
        // Detaches from the old dataset so its changes no longer reach this plot.
        if (existing != null) {
            existing.removeChangeListener(this);
        }

        // set the new dataset, and register the plot as a change listener...
        this.dataset = dataset;
        if (dataset != null) {
            // The plot takes on the dataset's group.
            setDatasetGroup(dataset.getGroup());
            dataset.addChangeListener(this);
        }

            // send a dataset change event to self...
        DatasetChangeEvent event = new DatasetChangeEvent(
            this, dataset
        );
        // Fires even when the new dataset is null, so listeners always learn of the switch.
        datasetChanged(event);

    }


    /**
     * Returns the legend item labels; this plot has none.
     *
     * @return <code>null</code>.
     */
    public List getLegendItemLabels() {
        return null;
    }

    public LegendItemCollection getLegendItems() {
        return null;
    }
    
    /**
     * Builds the scale values 1..categories and their colours: orange for the first two, yellow
     * for the next two and green for the fifth. Any index past 4 keeps red. The arrays are sized
     * from categories, so categories must be set before this runs.
     */
    private void init() {
    	colors = new Color[categories];
    	values = new int[categories];
    	for(int i=0; i<categories; i++) {
    		//assign the scale value and colour of each category
    		Color color = Color.red;
    		int startVal = i+1;
    		values[i] = startVal;
    		Color lowerColor = new Color(255,110,2);
    		switch(i){
    		case 0: color = lowerColor;
    			break;
    		case 1: color = lowerColor;
    			break;
    		case 2: color = Color.yellow;
    			break;
    		case 3: color = Color.yellow;
    			break;
    		case 4: color = Color.green;
    			break;
    		}
    		colors[i] = color;
    	}
    }

    // DRAWING

    /**
     * Draws the horizontal plot of a chart.
     *
     * @param g the graphics device.
     * @param plotArea the area inside the axes.
     * @param parentState the state from the parent plot, if there is one.
     * @param info if supplied, this info object will be populated with
     *             entity information.
     */
    public void draw(Graphics2D g, Rectangle2D plotArea, PlotState parentState,
    		PlotRenderingInfo info) 
    {
        if (info != null) {
            info.setPlotArea(plotArea);
        }
        ValueDataset vds = getDataset();
        // With no dataset or no value, only the no-data message is drawn.
        if (vds == null || vds.getValue() == null) {
       		super.drawNoDataMessage(g, plotArea);
        	return;
        }
        Number val = dataset.getValue();
        float value = 0;
        // val is already known to be non-null here, so the 0 fallback is not reached.
        value = val != null ? val.floatValue() : (float)0;
        // adjust for insets...
        Insets insets = getInsets();
        if (insets != null) {
            plotArea.setRect(
            		plotArea.getX() + insets.left, plotArea.getY() + insets.top,
            		plotArea.getWidth() - insets.left - insets.right, 
            		plotArea.getHeight() - insets.top - insets.bottom
            );
        }
        // The area moves right by 4 and down by 10, and loses 10 in height. Its width is left as
        // it is.
        plotArea.setRect(
        		plotArea.getX() + 4, plotArea.getY() + 10, plotArea.getWidth(),
        		plotArea.getHeight() - 10
        );

        //Draw the background if we are drawing a border
        if(this.drawBorder) {
            drawBackground(g, plotArea);
        }
        
        //Get the bar width
        int leftx = (int)plotArea.getX();
        int rightx = (int)(plotArea.getWidth());
        // drawwidth is the plot area width minus its left x.
        int drawwidth = rightx - leftx;
        // Each segment gets an equal whole-pixel width, and the leftover pixels are dropped. With
        // 5 categories and a drawwidth of 403, mod is 3, drawwidth becomes 400 and avgwidth is
        // 100. categories must be at least 2, or this divides by zero.
        int mod = (drawwidth)%(categories-1);
        drawwidth = drawwidth - mod;
        int avgwidth = drawwidth/(categories-1); 
        // The bar top is set to 1.35 times the area's y. For a y of 20 the bar starts at 27.
        int y = (int)(plotArea.getY()) + (int)(0.35*(plotArea.getY()));
        
    	// With n categories there are n - 1 segments and n ticks. The extra tick at the right end
    	// is drawn on the last pass.
    	for(int i=0; i<categories-1; i++) {
    		//draw the bar based on the number of categories
    		int x = leftx + (i*avgwidth);
    		int width = avgwidth;
    		int height = getBarHeight();
    		int x2 = x+width;
    		// Both points share the same y, so the colour changes only along x, from this
    		// category's colour to the next one's.
    		GradientPaint gp = new GradientPaint(x,height,colors[i],x2,height,colors[i+1]);
    		
    		g.setPaint(gp);
            g.fillRect(x,y,width,height);
            
            //draw the actual values or the tick marks
            g.setColor(Color.black);
            String label = ""+values[i];
            int lineY1 = y+barHeight;
            int lineY2 = y+barHeight+3;
            int strY = y+barHeight+10;
            g.setFont(getTickLabelFont());
            g.drawLine(x,lineY1,x,lineY2);
            g.drawString(label, x, strY);
            
            if(i == categories-2) {
            	label = ""+values[i+1];
            	int strWidth = 2;
            	g.drawLine(x2,lineY1,x2,lineY2);
                g.drawString(label, x2-strWidth, strY);
            }
    	}
    	
    	// The needle is drawn only when the value lies between the first and last scale values,
    	// inclusive. With init() those are 1 and 5. Any other value draws no needle and no value
    	// text.
    	if(value >= values[0] && value <= values[this.categories-1]) {
    		//draw the needle based on the value given
        	for(int i=0; i<categories;i++) {
        		int x = leftx + (i*avgwidth);
        		int ydraw = leftx;
        		// An exact match puts the needle on that tick. The last index can only match here,
        		// so values[i + 1] is never read past the end.
        		if(value==values[i]) {
        			ydraw = x;
        		} 
        		else if(value>values[i] && value<values[i+1]) {
    				float rem = value-values[i];
    				int mul = 10;
    				// The offset is rem * 10 * (avgwidth / 10), and avgwidth / 10 is float
    				// division. For avgwidth 95 and value 2.5, rem is 0.5, so the offset is 0.5 *
    				// 10 * 9.5 = 47.5 pixels past the tick for 2.
    				float tempAdd = rem*mul*((float)avgwidth/mul);
    				ydraw = (int)(x+tempAdd);
    			}
        		else {
        			continue;
        		}
        		
                g.setPaint(needlePaint);
                // arrow-shaped needle pointing down at the value
            	int[] xpoint = new int[7];
            	int[] ypoint = new int[7];
            	
            	xpoint[0] = (ydraw-2);
                xpoint[1] = (ydraw+2);
                xpoint[2] = (ydraw+2);
                xpoint[3] = (ydraw+5);
                xpoint[4] = (ydraw);
                xpoint[5] = (ydraw-5);
                xpoint[6] = (ydraw-2);
                
                int getYval = (int) plotArea.getY();
                // The needle top is at 1.25 times the area's y. For a y of 20 the points run 25,
                // 25, 30, 30, 34, giving a 4-pixel-wide shaft over a 10-pixel-wide head.
                ypoint[0] = getYval + (int)(0.25*getYval);
                ypoint[1] = ypoint[0];
                ypoint[2] = ypoint[0] + 5;
                ypoint[3] = ypoint[2];
                ypoint[4] = (ypoint[3]) + 4;
                ypoint[5] = ypoint[2];
                ypoint[6] = ypoint[2];
            	                
                g.setFont(getValueFont());
                g.fillPolygon(xpoint, ypoint, 7);
                
                DecimalFormat formatter = new DecimalFormat("0.#");
                String printVal = formatter.format(value);
                g.setPaint(valuePaint);
                // The value text baseline sits at the area's top y, above the needle.
                g.drawString(""+printVal, ydraw-2, getYval );
                // Only one needle is drawn, at the first index whose tick or segment holds the
                // value.
                break;
        	}
    	}
    	
    	
    	int texty = y+35;
    	g.setFont(getTickLabelFont());
        g.drawString("Poor", leftx, y+barHeight+20);
        String label = "Excellent";
        int strWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(getTickLabelFont()), label);
        // Right-aligns "Excellent" to the area width, using the tick label font's metrics.
        g.drawString(label, (int)plotArea.getWidth()-strWidth, y+barHeight+20);

        if(showRating) {
	    	texty = y+25;
	    	g.setFont(getRatingFont());
	    	
	    	String ratingStr = "MOS Rating : ";
	    	strWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(getRatingFont()), ratingStr);
	    	// Centres the label on half the area width. The rating word is then drawn just after
	    	// it.
	    	int startPos = (int)(plotArea.getWidth())/2 - strWidth/2 ;
	    	g.drawString(ratingStr, (startPos), (int)plotArea.getHeight());
	    	
	    	String rating = getRating(value);
	    	startPos = startPos+strWidth;
	    	g.setFont(getRatingFont().deriveFont(Font.BOLD));
	    	g.drawString(rating, (startPos), (int)plotArea.getHeight());
        }
	    	
    	g.setColor(Color.black);
        // Outlines the whole bar, across the trimmed drawwidth.
        g.drawRect(leftx, y, drawwidth, barHeight);
    }

    public void showRating(boolean flag) {
    	this.showRating = flag;
    }
    
    private String getRating(float value) {
    	String rating = "Excellent";
    	// Values outside 1 to 5 get "-". Inside that range, each band includes its upper bound.
    	if(value < 1 || value > 5) {
    		return "-";
    	}
    	// The float is widened to double before this compare. 2.6f becomes 2.5999999046..., which
    	// is at most 2.6, so it rates "Poor". Likewise 3.1f rates "Bad".
    	if(value >= 1 && value <= 2.6) {
    		rating = "Poor";
    	}
    	else if(value> 2.6 && value <=3.1 ) {
    		rating = "Bad";
    	} 
    	else if(value>3.1 && value<=3.6) {
    		rating = "Fair";
    	}
    	else if(value>3.6 && value<=4.0) {
    		rating = "Good";
    	}
    	else if(value>4.0 && value<=4.3) {
    		rating = "Very Good";
    	}
    	else if(value>4.3 && value<=5) {
    		rating = "Excellent";
    	}
    	return rating;
    }
     
    public String getPlotType() {
        return localizationResources.getString("Horizontal_Plot");
    }

    /**
     * Zooms in on the plot.  NOT USED.
     * 
     * @param percent new zoom percentage.
     */
    public void zoom(double percent) {

        // nothing to do

    }
    
    /**
	 * Tests this <code>HorizontalPlot</code> for equality against an arbitrary object.
	 * This method returns <code>true</code> if and only if:
	 * <ul>
	 * <li><code>object</code> is not <code>null</code>;</li>
	 * <li><code>object</code> is an instance of <code>HorizontalPlot</code>;</li>
	 * <li>both objects have the same range, needle paint, value font and
	 * value paint.</li>
	 * </ul>
	 * 
	 * @param object
	 *            the object (<code>null</code> permitted).
	 * 
	 * @return A boolean.
	 */
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        if (object instanceof HorizontalPlot) {
            // Only the superclass state, range, needle paint, value font and value paint are
            // compared. Fonts for ticks and rating, the border flag, bar height, categories and
            // colours do not affect equality.
            if (super.equals(object)){
            	HorizontalPlot p = (HorizontalPlot) object;
            	return ObjectUtils.equal(this.range, p.range) && ObjectUtils.equal(this.needlePaint, p.needlePaint)
            			&& ObjectUtils.equal(this.valueFont, p.valueFont) && ObjectUtils.equal(this.valuePaint, p.valuePaint);
            }
        }
        return false;

    }
    
	/**
	 * Provides serialization support.
	 * 
	 * @param stream
	 *            the output stream.
	 * 
	 * @throws IOException
	 *             if there is an I/O error.
	 */
    private void writeObject(ObjectOutputStream stream) 
                throws IOException 
    {

        stream.defaultWriteObject();
        // The paints are transient, so they are written here after the default fields. readObject
        // must read them back in this same order.
        SerialUtilities.writePaint(this.needlePaint, stream);
        SerialUtilities.writePaint(this.valuePaint, stream);

    }
    
    /**
	 * Provides serialization support.
	 * 
	 * @param stream
	 *            the input stream.
	 * 
	 * @throws IOException
	 *             if there is an I/O error.
	 * @throws ClassNotFoundException
	 *             if there is a classpath problem.
	 */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException 
    {

        stream.defaultReadObject();
        this.needlePaint = SerialUtilities.readPaint(stream);
        this.valuePaint = SerialUtilities.readPaint(stream);
        // Registers this plot again as a listener of the restored dataset.
        if (this.dataset != null) {
            this.dataset.addChangeListener(this);
        }

    }
    
    /**
	 * Creates a clone of this plot.
	 * 
	 * @return A clone.
	 * 
	 * @throws CloneNotSupportedException
	 *             if the superclass cannot be cloned.
	 */
    public Object clone() throws CloneNotSupportedException {	
		HorizontalPlot clone = (HorizontalPlot) super.clone();
		// The clone registers itself as a listener of the same dataset instance, so both plots are
		// notified of its changes.
		if (clone.dataset != null) {
        	clone.dataset.addChangeListener(clone);
		}
		return clone;
    }

	public int getBarHeight() {
		return barHeight;
	}

	public void setBarHeight(int barHeight) {
		this.barHeight = barHeight;
	}
}
