/*
 * Renders a PDF report header as a one-column table: the parent view's title above a line giving
 * the report's range. getView delegates to getReportHeader, which reads the start time, end time
 * and limit through the Reports view context. It formats the times with a copy of the default
 * date-time format. It then adds a title cell with a bottom border and a text cell with localized
 * labels. The "Top" part is left out when the parent context's string form is
 * ConcurrentcallLayoutView.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.pdf.PDFView;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.webclient.util.VoIPUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ReportHeaderPDF extends PDFView
{
	static final Logger OUT = Logger.getLogger(ReportHeaderPDF.class.getName());

	public Element getView(ServletContext sc, ViewContext viewContext, Object parent, Document doc, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception
	{
		return (Element) getReportHeader(doc, viewContext);
	}

	public Object getReportHeader(Document doc, ViewContext viewContext) throws Exception
	{

		HttpServletRequest request = viewContext.getRequest();
		VQResourceBundle bnd = new VQResourceBundle(request);

		ViewContext reportsCtx = ViewContext.getViewContext("Reports", "Reports", request);

		String stime = VoIPUtil.getParameter(reportsCtx,request, "starttime");
		String etime = VoIPUtil.getParameter(reportsCtx,request,"endtime");
		String limit = VoIPUtil.getParameter(reportsCtx,request,"limit");

		long starttime = VoIPUtil.getparsedLong(stime);
		long endtime = VoIPUtil.getparsedLong(etime);

		viewContext.getUniqueId();

		// Each time is formatted with its own clone of the shared DateFormat, because DateFormat
		// is not thread-safe.
		String startTime = ((DateFormat) VoIPUtil.DEFAULT_DATE_TIME_FORMAT.clone()).format(new Date(starttime));
		String endTime = ((DateFormat) VoIPUtil.DEFAULT_DATE_TIME_FORMAT.clone()).format(new Date(endtime));

		ViewContext parentContext = viewContext.getParentContext();
		// The title stays empty when there is no parent context.
		String title = "";
		if(parentContext != null)
			title = parentContext.getTitle();
		PdfPTable table = new PdfPTable(1);
		// The default cell, used for the phrase rows, has no border. The title cell sets its own
		// bottom border.
		table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		Phrase textPhrase = new Phrase();
		Font helvetica_normal = FontFactory.getFont("Verdana", 12, Font.NORMAL, new java.awt.Color(0x00, 0x00, 0x00));
		Font helvetica_bold = FontFactory.getFont("Verdana", 12, Font.BOLD, new java.awt.Color(0x00, 0x00, 0x00));

		PdfPCell titleCell = new PdfPCell(new Phrase(title, FontFactory.getFont("Verdana", 14, Font.BOLD, new java.awt.Color(0x00, 0x00, 0x00))));
		titleCell.setPadding(5);
		titleCell.setBorder(Rectangle.BOTTOM);
		table.addCell(titleCell);
		String strParentContext = parentContext != null ? parentContext.toString() : "";
		// Compares the context's string form without regard to case. A null parent gives an empty
		// string, which keeps the Top part.
		if(!strParentContext.equalsIgnoreCase("ConcurrentcallLayoutView"))
		{
			textPhrase.add(new Phrase(" Top : ", helvetica_bold));
			// For example, a limit of 10 reads "Top : 10 Talkers".
			textPhrase.add(new Phrase(limit + " Talkers  ", helvetica_normal));
		}
		textPhrase.add(new Phrase(bnd.getString("voip.reports.jsp.ReportCalendar.CalendarFrom") + " : ", helvetica_bold));
		textPhrase.add(new Phrase(startTime, helvetica_normal));
		textPhrase.add(new Phrase(bnd.getString("voip.jsp.common.to") + " : ", helvetica_bold));
		textPhrase.add(new Phrase(endTime, helvetica_normal));
		table.addCell(textPhrase);
		// An empty newline row leaves space under the header.
		table.addCell(new Phrase(Chunk.NEWLINE));

		return table;
	}
}
