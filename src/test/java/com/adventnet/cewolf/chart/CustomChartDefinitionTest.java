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

import org.jfree.chart.JFreeChart;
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

    @Test
    public void dialPlotNeedleTakesTheZoneColourPastTheScale()
    {
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        JFreeChart high = chart(CustomChartDefinition.DIAL_PLOT, 900);
        high.draw(image.createGraphics(), new Rectangle2D.Double(0, 0, 300, 200));
        DialPlot highPlot = (DialPlot) high.getPlot();
        assertEquals(Color.red, highPlot.getNeedlePaint());

        JFreeChart low = chart(CustomChartDefinition.DIAL_PLOT, -5);
        low.draw(image.createGraphics(), new Rectangle2D.Double(0, 0, 300, 200));
        assertEquals(Color.green, ((DialPlot) low.getPlot()).getNeedlePaint());
    }
}
