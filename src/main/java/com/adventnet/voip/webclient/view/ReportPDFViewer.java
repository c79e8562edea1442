/*
 * Renders a report chart as a PDF element, or only a bold "title: " heading when the "limit" state
 * parameter exceeds 10. getView hands off to getGraph, which chooses the output. getGraphTable
 * builds a cewolf chart definition from the view's title, axis labels, chart type and image size.
 * It takes its data from the "categoryData" dataset producer and the "PP" post-processor held as
 * request attributes, so both must be set on the request beforehand. The chart is drawn as a
 * bitmap and placed in a one-column, full-width table.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.pdf.PDFView;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.webclient.util.VoIPUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.taglib.SimpleChartDefinition;

import java.awt.Color;
import java.awt.Image;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.JFreeChart;

public class ReportPDFViewer extends PDFView {

	static final Logger OUT = Logger.getLogger(ReportPDFViewer.class.getName());

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// PDFView Methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Return the element which represents this view
	 */
	public Element getView(ServletContext sc, ViewContext viewContext, Object parent, Document doc,
			PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception {
		// The cast holds because getGraph returns either a Phrase or a PdfPTable, and both are
		// iText Elements.
		return (Element) getGraph(doc, viewContext);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SUPPORT METHODS
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Return either a title Phrase or a PdfPTable holding the graph image
	 */
	public Object getGraph(Document doc, ViewContext viewContext) throws Exception {
		String hasdata = (String) viewContext.getStateParameter("hasdata");
		boolean hasData = false;
		String limit = (String) viewContext.getStateParameter("limit");
		// The "limit" parameter must be present and numeric, since Integer.parseInt throws
		// NumberFormatException on null or non-numeric text.
		int limitVal = Integer.parseInt(limit);
		String title = "";
		if (viewContext.getTitle() != null) {
			title = viewContext.getTitle();
		}
		// Built before the branch but used only when limit exceeds 10; for example, a title
		// "Calls" yields "Calls: " in 12-point black Helvetica bold.
		Phrase phrase = new Phrase(title + ": ", FontFactory.getFont("Helvetica-Bold", 12, Font.BOLD,
				new Color(0, 0, 0)));

		if (hasdata != null) {
			hasData = Boolean.parseBoolean(hasdata);
		}

		// Limit 10 or less renders the chart table; limit 11 returns only the heading phrase.
		if (limitVal <= 10) {
			return getGraphTable(viewContext);
		}
		return phrase;
	}

	private PdfPTable getGraphTable(ViewContext viewContext) throws Exception {
		SimpleChartDefinition chartDef = new SimpleChartDefinition();
		HttpServletRequest request = viewContext.getRequest();

		// retrieve the dataset producer
		DatasetProducer dsProducer = (DatasetProducer) request.getAttribute("categoryData");
		// Passed unparsed, possibly null, to the dataset producer and post-processor through the
		// parameter map below.
		String hasdata = (String) viewContext.getStateParameter("hasdata");

		// Setting the labels and title parameter
		String title = "";
		if (viewContext.getTitle() != null) {
			title = viewContext.getTitle();
		}
		String xAxisLabel = VoIPUtil.getParameter(viewContext, request, "xlabel");
		String yAxisLabel = VoIPUtil.getParameter(viewContext, request, "ylabel");

		chartDef.setTitle(title);
		chartDef.setXAxisLabel(xAxisLabel);
		chartDef.setYAxisLabel(yAxisLabel);

		// set the chart type
		String chartType = VoIPUtil.getParameter(viewContext, request, "charttype");
		// The type comes from VoIPUtil.getParameter, and when that yields no value a 3D vertical
		// bar chart is used.
		if (chartType == null) {
			chartType = "verticalbar3d";
		}
		chartDef.setType(chartType);

		// retrieve the post processor and set in the chart definition
		chartDef.addPostProcessor((ChartPostProcessor) request.getAttribute("PP"));
		// set the data producer params
		Map<String, String> map = new HashMap<String, String>();
		map.put("hasdata", hasdata);
		map.put("chartType", chartType);

		// The same map goes to data production and post-processing, so both see the same hasdata
		// flag and chart type.
		chartDef.setDataProductionConfig(dsProducer, map, false);
		chartDef.addPostProcessorParams(map);

		// The data and post-processor configured above are applied when getChart builds the
		// JFreeChart.
		JFreeChart chart = (JFreeChart) chartDef.getChart();
		PdfPTable table = new PdfPTable(1);
		table.getDefaultCell().setPadding(1);
		table.setWidthPercentage(100f);

		String imgheight = VoIPUtil.getParameter(viewContext, request, "imgheight");
		String imgwidth = VoIPUtil.getParameter(viewContext, request, "imgwidth");
		// The defaults give a 700x300 image when no size is supplied; a supplied non-numeric size
		// makes parseInt throw.
		if (imgheight == null) {
			imgheight = "300";
		}
		if (imgwidth == null) {
			imgwidth = "700";
		}

		int height = Integer.parseInt(imgheight);
		int width = Integer.parseInt(imgwidth);

		// Integer scaling by 800/1024: the default 700 becomes 560000/1024 = 546 pixels, while the
		// height stays 300.
		width = (width * 800) / 1024;
		Color c = new Color(254, 153, 0);
		Image img = chart.createBufferedImage(width, height);

		// The orange colour is what iText puts in place of transparent pixels of the bitmap.
		com.lowagie.text.Image i = com.lowagie.text.Image.getInstance(img, c);
		// At 87 percent, a 546x300 bitmap occupies about 475x261 points in the PDF.
		i.scalePercent(87f);

		// Zero offsets keep the image on the text baseline of the phrase that fills the single
		// table cell.
		Chunk chunk = new Chunk(i, 0, 0);
		Phrase imgPhrase = new Phrase(chunk);
		PdfPCell dataCell = null;
		if (imgPhrase != null) {
			dataCell = new PdfPCell(imgPhrase);
		} else {
			dataCell = new PdfPCell();
		}

		table.addCell(dataCell);
		return table;
	}
}
