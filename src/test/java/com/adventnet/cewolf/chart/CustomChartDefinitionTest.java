package com.adventnet.cewolf.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.jfree.chart.plot.DialPlot;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.jfree.chart.JFreeChart;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;
import org.junit.Test;

public class CustomChartDefinitionTest
{
    private static JFreeChart chart(int type, double value)
    {
        return new CustomChartDefinition(type, new DefaultValueDataset(value)).produceChart();
    }

    /** Draws the chart into a one-page PDF, the way the reports render charts, and reads its text back. */
    private static String drawnText(JFreeChart chart) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(new Rectangle(500, 150));
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        doc.open();
        PdfContentByte cb = writer.getDirectContent();
        Graphics2D g2 = cb.createGraphics(500, 150, new DefaultFontMapper());
        chart.draw(g2, new Rectangle2D.Double(0, 0, 500, 150));
        g2.dispose();
        doc.close();
        return new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1);
    }

    @Test
    public void horizontalPlotRatesTheMosValue() throws Exception
    {
        String poor = drawnText(chart(CustomChartDefinition.HORIZONTAL_PLOT, 2.0));
        assertTrue(poor, poor.contains("MOS Rating") && poor.contains("Poor"));
        assertTrue(poor, !poor.contains("Very Good"));
        String veryGood = drawnText(chart(CustomChartDefinition.HORIZONTAL_PLOT, 4.2));
        assertTrue(veryGood, veryGood.contains("Very Good"));
        String outOfScale = drawnText(chart(CustomChartDefinition.HORIZONTAL_PLOT, 7));
        assertTrue(outOfScale, outOfScale.contains("-") && !outOfScale.contains("Fair"));
    }

    /** The needle's own colour while the value is on the scale. */
    private static final Color NEEDLE = new Color(35, 94, 100);

    /** Draws the chart into a 500 x 200 image, in a 300 x 200 area starting at x. */
    private static BufferedImage drawn(JFreeChart chart, int x)
    {
        BufferedImage image = new BufferedImage(500, 200, BufferedImage.TYPE_INT_RGB);
        chart.draw(image.createGraphics(), new Rectangle2D.Double(x, 0, 300, 200));
        return image;
    }

    /** The bounds {minX, minY, maxX, maxY} of the pixels of exactly this colour. */
    private static int[] bounds(BufferedImage image, Color colour)
    {
        int[] b = {image.getWidth(), image.getHeight(), -1, -1};
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getRGB(x, y) == colour.getRGB()) {
                    b = new int[] {Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x), Math.max(b[3], y)};
                }
            }
        }
        return b;
    }

    @Test
    public void dialPlotNeedleTakesTheZoneColourPastTheScale()
    {
        JFreeChart chart = chart(CustomChartDefinition.DIAL_PLOT, 350);
        DefaultValueDataset data = (DefaultValueDataset) ((DialPlot) chart.getPlot()).getDataset();
        int[] needle = bounds(drawn(chart, 0), NEEDLE);
        // the pin at the foot of the upright needle
        int pinX = (needle[0] + needle[2]) / 2;
        int pinY = needle[3] - 5;
        data.setValue(900);
        assertEquals(Color.red.getRGB(), drawn(chart, 0).getRGB(pinX, pinY));
        data.setValue(-5);
        assertEquals(Color.green.getRGB(), drawn(chart, 0).getRGB(pinX, pinY));
        // back on the scale, the needle takes its own colour again
        data.setValue(350);
        assertEquals(NEEDLE.getRGB(), drawn(chart, 0).getRGB(pinX, pinY));
    }

    @Test
    public void dialPlotPlacesTheValueOnTheRangeItIsGivenWhereverItIsDrawn()
    {
        JFreeChart chart = chart(CustomChartDefinition.DIAL_PLOT, 400);
        ((DialPlot) chart.getPlot()).setRange(new Range(100, 700));
        // 400 is the middle of 100 to 700, so the needle stands upright over its 10 px pin
        int[] needle = bounds(drawn(chart, 0), NEEDLE);
        assertTrue(Arrays.toString(needle), needle[2] - needle[0] <= 12);
        // drawn further right, the dial and its needle keep their size
        int[] moved = bounds(drawn(chart, 200), NEEDLE);
        assertEquals(needle[3] - needle[1], moved[3] - moved[1]);
    }
}
