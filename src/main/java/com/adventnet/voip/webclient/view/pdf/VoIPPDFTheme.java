/*
 * Styles PDF exports of VoIP report views with iText. It picks the page orientation, writes a
 * banner, generation-time and report-period header, adds a closing note, and restyles cells,
 * chunks and tables by a style class name. startPDFDoc and endPDFDoc put content in with doc.add,
 * which iText accepts only on an open document. The endPDFDoc table follows whatever was added
 * before it. The Helvetica font fields are shared by the header code and updateThemeAttributes,
 * and failures while building the header or tail are rethrown as an unchecked ExceptionConverter.
 */
package com.adventnet.voip.webclient.view.pdf;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.pdf.DefaultPDFTheme;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.webclient.util.VoIPUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/** This class is responsible to update the theme attributes to the given element. 
* @see com.adventnet.client.view.pdf.DefaultPDFTheme 
*/

public class VoIPPDFTheme extends DefaultPDFTheme {

	Logger OUT = Logger.getLogger(VoIPPDFTheme.class.getName());

	/**
	 * All fonts are black Helvetica, from 9 points (body text and tail) to 12 (titles and label
	 * headings). Each instance is shared, so changing one restyles every element that uses it.
	 */
	Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD, new Color(0x00, 0x00, 0x00));
    
    Font subTitleItal = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, new Color(0x00, 0x00, 0x00));
    Font subTitlePlain = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, new Color(0x00, 0x00, 0x00));
    Font subTitleBold = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, new Color(0x00, 0x00, 0x00));
	Font textFont = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.NORMAL, new Color(0x00, 0x00, 0x00));
	Font reportHeader = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD, new Color(0x00, 0x00, 0x00));
	Font tableHeader = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, new Color(0x00, 0x00, 0x00));
	Font tailFont = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.ITALIC, new Color(0x00, 0x00, 0x00));
	
	/** Construct the Document object based on the request object. */

   public Document getDocument(HttpServletRequest req){

        Document doc = null;
		// Only the exact, case-sensitive value "true" gives landscape, where rotate() swaps A4's
		// width and height. "TRUE", an empty value or a missing parameter all give the library's
		// default portrait page.
		String landscapemode = req.getParameter("landscape");
		if(landscapemode != null && landscapemode.equals("true"))
			doc = new Document(PageSize.A4.rotate());
		else
			doc = new Document();

		return doc;
	}
   
   /** @return Document 
    *  Constructs the Document object based on the request of the view context.
    * 
    */   
	
	
	public Document getDocument(ViewContext vc){

        Document doc = null;
		// Makes the same choice as the request overload, but reads the parameter from the view
		// context's request.
		String landscapemode = vc.getRequest().getParameter("landscape");
		if(landscapemode != null && landscapemode.equals("true"))
			doc = new Document(PageSize.A4.rotate());
		else
			doc = new Document();

		return doc;
	}

	/** This method add header information when rendering document for PDF view.<br> 
	 *	 It adds the header banner, the generation time and the report period to the document.          
	 * 	 @param sc ServletContext 
	 * 	 @param viewContext ViewContext
	 * 	 @param doc Document
	 * 	 @param pdfWriter PdfWriter  
	 *  */
	public void  startPDFDoc(ServletContext sc, ViewContext viewContext, Document doc, PdfWriter pdfWriter){
			try{
				// The bundle is resolved from the request and supplies the localized labels used
				// below.
				VQResourceBundle bnd = new VQResourceBundle(viewContext.getRequest());

				pdfWriter.setViewerPreferences(2048);
				// this is done to avoid the margin spaces
				doc.setMargins(1.0f,1.0f,0.0f,0.0f);

				// The banner path is resolved against the servlet context. Image.getInstance
				// throws if the file can't be read, and the catch turns that into an
				// ExceptionConverter.
				String absPath = PDFUtil.getRealPathOfImage(sc, "/common/images/reports_header.gif",viewContext.getRequest());			
				File f = new File(absPath);
				Image img = Image.getInstance(absPath);	
				// Draws the image at three quarters of its natural size, so a banner 800 units
				// wide becomes 600.
				img.scalePercent(75F);
				// Wrapping the image in a chunk with zero offsets lets it sit inline in the phrase
				// inside the cell.
				Chunk chunk = new Chunk(img, 0, 0);
				PdfPTable table = new PdfPTable(1);
				table.setWidthPercentage(100.0f);
				table.getDefaultCell().setPadding(0.0f);
				
				PdfPCell logo = new PdfPCell(new Phrase(chunk));

				logo.setBackgroundColor(new Color(0x45, 0x83, 0xC1, 0xB8));
				
				// Only the bottom edge gets a 1-point border, which draws a rule under the banner.
				logo.setBorder(Rectangle.BOTTOM);
				logo.setBorderWidth(1.0f); 
	        	logo.setVerticalAlignment(Element.ALIGN_TOP);
				logo.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				table.addCell(logo);
				doc.add(table);

				// DateFormat is not thread-safe, so the shared format is cloned for this call
				// before it formats the current time.
				String date	= ((DateFormat) VoIPUtil.DEFAULT_DATE_TIME_DISPLAY_FORMAT.clone()).format(new Date());
				String genReport = bnd.getString("voip.webclient.view.pdf.VoIPPDFTheme.generated");
				chunk = new Chunk(genReport);
				chunk.setFont(subTitleBold);

				Phrase genRep = new Phrase(chunk);

				chunk = new Chunk(date);
				chunk.setFont(subTitleItal);

				genRep.add(chunk);
				
				PdfPCell genRepCell = new PdfPCell(genRep);
				// A fresh one-column table holds the generation line and the report period as two
				// right-aligned, borderless rows.
				table = new PdfPTable(1);
				table.setWidthPercentage(100.0f);
				
				genRepCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				genRepCell.setBorder(Rectangle.NO_BORDER);			
				
				table.addCell(genRepCell);
				
				Calendar calToday = Calendar.getInstance();
				String fromToString = bnd.getString("voip.reports.jsp.ReportCalendar.CalendarFrom")+": ";
				String fromTime = VoIPUtil.getParameter(viewContext, viewContext.getRequest(),"starttime");
				// Without a starttime parameter the period starts at today's midnight. The value
				// is kept as a millisecond string so that both branches reach the same
				// parse-and-format step.
				if(fromTime == null){
					calToday.set(Calendar.HOUR_OF_DAY, 0);
					calToday.set(Calendar.MINUTE, 0);
					calToday.set(Calendar.SECOND, 0);
					fromTime = String.valueOf(calToday.getTime().getTime());
				}
				// getparsedLong turns the millisecond string into a number for the formatter. With
				// neither parameter given, the period shows today from 00:00:00 to 23:59:59.
				fromTime = ((DateFormat) VoIPUtil.DEFAULT_DATE_TIME_FORMAT.clone()).format(VoIPUtil.getparsedLong(fromTime));
				String toTime = VoIPUtil.getParameter(viewContext, viewContext.getRequest(),"endtime");
				// calToday is the same Calendar, so a missing endtime becomes 23:59:59 of the
				// current day whether or not starttime was supplied.
				if(toTime == null){
					calToday.set(Calendar.HOUR_OF_DAY, 23);
					calToday.set(Calendar.MINUTE, 59);
					calToday.set(Calendar.SECOND, 59);
					toTime = String.valueOf(calToday.getTime().getTime());
				}
				toTime = ((DateFormat) VoIPUtil.DEFAULT_DATE_TIME_FORMAT.clone()).format(VoIPUtil.getparsedLong(toTime));
				
				chunk = new Chunk(fromToString);
				chunk.setFont(subTitleBold);
				
				Phrase fromToPhrase = new Phrase(chunk);
				
				chunk = new Chunk(fromTime);
				chunk.setFont(subTitleItal);
				fromToPhrase.add(chunk);
				
				chunk = new Chunk(bnd.getString("voip.jsp.common.to")+": ");
				chunk.setFont(subTitleBold);
				fromToPhrase.add(chunk);
				
				chunk = new Chunk(toTime);
				chunk.setFont(subTitleItal);
				fromToPhrase.add(chunk);
				
				PdfPCell fromToCell = new PdfPCell(fromToPhrase);
				fromToCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				fromToCell.setBorder(Rectangle.NO_BORDER);
				// setNoWrap keeps the whole From/To line on one row instead of breaking it at the
				// cell width.
				fromToCell.setNoWrap(true);
				table.addCell(fromToCell);
				
				doc.add(table);
                               // The two-phrase HeaderFooter numbers pages, placing the number
                               // between the phrases, so the footer reads like "Page 3.".
                               // Alignment 1 is Element.ALIGN_CENTER.
                               HeaderFooter footer = new HeaderFooter(new Phrase("Page "), new Phrase("."));
                               footer.setAlignment(1);
                               doc.setFooter (footer); 
			}catch(Exception e){
				// ExceptionConverter carries the checked exception out as an unchecked one, since
				// the method declares none.
				throw new ExceptionConverter(e);
			}
		}

	
	

	/**This method add tailer information when rendering document for PDF view.<br> 
	 *	It adds the tail message to the document in the specified format.      
	 * @param sc ServletContext 
	 * @param doc Document
	 * @param pdfWriter PdfWriter  
	 */
	public void  endPDFDoc(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter){
			try{
			
				// The closing note is a fixed English string, unlike the header labels, which come
				// from the resource bundle.
				String tailMessage = "Report generated by Example Call Monitor. In case of any inconsistency in the report generation, please report to support@vendor.example. (C) Example Corp.";
			
				Chunk chunk = new Chunk(tailMessage);		
				chunk.setFont(tailFont);

				Paragraph para = new Paragraph(chunk);
				
				PdfPTable table = new PdfPTable(1);
				table.setWidthPercentage(100.0f);
				PdfPCell cell = new PdfPCell(para);
				// Five-point padding and a top-only border set the note apart from the report body
				// above it.
				cell.setPadding(5.0f);
				cell.setBorder(Rectangle.TOP);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.addCell(cell);
				doc.add(table);
			}catch(Exception e){
				throw new ExceptionConverter(e);
			}
		}
	
	/**This method sets the PDF cell table attributes, depending on the type. 
	 * @param sc ServletContext 
	 * @param vc
	 * @param doc
	 * @param pdfWriter PdfWriter 
	 * @param cell  PdfPCell
	 * @param boxType  String
	 * @return the rendered version of the cell element.          
	 */
	public PdfPCell  renderCellToAddInLayout(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, PdfPCell cell, String boxType){
		// Only whether boxType is null matters; its value is never inspected. A boxed cell is
		// nested in a full-width one-column table inside another cell with 5-point padding, so its
		// content ends up inset 10 points on each side.
		if(boxType != null){
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setBorderWidth(0);
			cell.setPadding(5);
			
			PdfPTable tab = new PdfPTable(1);
			tab.addCell(cell);
			tab.setWidthPercentage(100.0f);
			
			PdfPCell wrapCell = new PdfPCell(tab);
			wrapCell.setPadding(5);
			wrapCell.setBorderWidth(0);
			wrapCell.setBorder(Rectangle.NO_BORDER);
			
			return wrapCell;
		}else{
			// An unboxed cell gets the same borderless 5-point style and is returned itself rather
			// than wrapped.
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setBorderWidth(0);
			cell.setPadding(5);
			return cell;
		}
	}

	
	
	/** This method creates the styles and return the style specific element.
	 * @param  sc  ServletContext
	 * 
	 * @param vc
	 * @param doc
	 * @param pdfWriter PdfWriter
	 * @param el Element
	 *  @param styleClass
	 *  @return the updated  Element       

	 */

	public Element updateThemeAttributes(ServletContext sc, ViewContext vc, Document doc, PdfWriter pdfWriter, Element el, String styleClass){

		// styleClass must not be null, since equals is called on it. Each branch styles a Chunk
		// through its font and a PdfPCell through alignment, padding, border and background. Other
		// element types and unknown style classes come back unchanged.
		if(styleClass.equals("tableHeader")){
			if(el instanceof Chunk){
				Chunk headerChunk = (Chunk)el;
				headerChunk.setFont(tableHeader);
			}
			else if(el instanceof PdfPCell){
				PdfPCell headerCell = (PdfPCell)el;
				headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
				headerCell.setPadding(3.0f);
				headerCell.setBorder(0);
				// Parsing the hex string gives an opaque RGB value. For "E5E5E5" each channel is
				// 0xE5 = 229, a light gray.
				Color col = new Color(Integer.parseInt("E5E5E5", 16));
				headerCell.setBackgroundColor(col);
			}
		}
		else if(styleClass.equals("headerCell")){
			if(el instanceof Chunk){
				Chunk headerChunk = (Chunk)el;
				headerChunk.setFont(tableHeader);
			}
			else if(el instanceof PdfPCell){
				PdfPCell headerCell = (PdfPCell)el;
				headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
				headerCell.setBorder(0);
				headerCell.setPadding(1.0f);
				// After all borders are cleared, only the bottom side is re-enabled, with a
				// 2-point white line that leaves a visible gap between stacked header cells.
				headerCell.enableBorderSide(Rectangle.BOTTOM);
				headerCell.setBorderWidthBottom(2.0f);
				headerCell.setBorderColorBottom(java.awt.Color.white);
				
				Color col = new Color(Integer.parseInt("F5F5F5", 16));
				headerCell.setBackgroundColor(col);
			}
		}else if(styleClass.equals("labelCell")){
			if(el instanceof Chunk){
				Chunk headerChunk = (Chunk)el;
				headerChunk.setFont(reportHeader);
			}
			else if(el instanceof PdfPCell){
				PdfPCell headerCell = (PdfPCell)el;
				headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
				headerCell.setPadding(3.0f);
				headerCell.setBorderWidth(0.0f);
				headerCell.setBorder(0);
				Color col = new Color(Integer.parseInt("BFD2E3", 16));
				headerCell.setBackgroundColor(col);
			}
		}else if(styleClass.equals("evenRow")){
			if(el instanceof Chunk){
				Chunk headerChunk = (Chunk)el;
				headerChunk.setFont(textFont);
			}
			else if(el instanceof PdfPCell){
				PdfPCell headerCell = (PdfPCell)el;
				headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
				headerCell.setPadding(3.0f);
				headerCell.setBorderWidth(0.0f);
				headerCell.setBorder(0);
				Color col = new Color(Integer.parseInt("FFFFFF", 16));
				headerCell.setBackgroundColor(col);
			}
		}
		else if(styleClass.equals("oddRow")){
			if(el instanceof Chunk){
				Chunk headerChunk = (Chunk)el;
				headerChunk.setFont(textFont);
			}
			else if(el instanceof PdfPCell){
				PdfPCell headerCell = (PdfPCell)el;
				headerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
				headerCell.setPadding(3.0f);
				headerCell.setBorderWidth(0.0f);
				headerCell.setBorder(0);
				Color col = new Color(Integer.parseInt("F5F5F5", 16));
				headerCell.setBackgroundColor(col);
			}
		}
		else if (styleClass.equals("boxHeader")) {
			if(el instanceof Chunk) {
				Chunk ck = (Chunk)el;
				ck.setFont(reportHeader);
			}else if(el instanceof PdfPCell) {
				PdfPCell cell = (PdfPCell)el;
				cell.setBorderWidth(0.0f);
				cell.setBorder(PdfPCell.NO_BORDER);
				cell.setBackgroundColor(new Color(0x96,0xbe,0xff));
			}
			
		}else if(styleClass.equals("PropSheetRowTable")){
			// This style only touches tables; a chunk or cell passed with it is returned
			// unchanged.
			if(el instanceof PdfPTable){
				PdfPTable table = (PdfPTable)el;
				table.setWidthPercentage(100);
				table.setSpacingBefore(0.0F);
			}
		}
		
		else if(styleClass.equals("title")){
			if(el instanceof Chunk){
				Chunk titleChunk = (Chunk)el;
				Color titleColor = new Color(Integer.parseInt("000000", 16));
				titleChunk.setFont(titleFont);
			}
			else if(el instanceof PdfPCell){
				PdfPCell headerCell = (PdfPCell)el;
				headerCell.setPadding(5.0f);
				headerCell.setBorder(0);
				// Title cells keep only a 2-point black rule along their bottom edge, on a white
				// background.
				headerCell.enableBorderSide(Rectangle.BOTTOM);
				headerCell.setBorderColorBottom(Color.black);
				headerCell.setBorderWidthBottom(2.0f);
				
				Color col = new Color(Integer.parseInt("FFFFFF", 16));
				headerCell.setBackgroundColor(col);
				
			}
		}
		
			
		return el;

	}
	
}
