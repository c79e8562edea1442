/*
 * Stand-in for the vendor web framework's default PDF theme: A4 pages (landscape with the request
 * parameter landscape=true), a heading with the first view's title and the time the document was
 * made, a closing rule, borderless layout cells, and plain Helvetica styles for the style classes
 * of PDFTheme. Applications subclass it (PDFUtil's theme setting names the class to use).
 */
package com.adventnet.client.view.pdf;

import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class DefaultPDFTheme implements PDFTheme
{
    protected static final Color HEADER_BACKGROUND = new Color(0xE5, 0xE5, 0xE5);
    protected static final Color ODD_BACKGROUND = new Color(0xF5, 0xF5, 0xF5);

    public Document getDocument(HttpServletRequest request)
    {
        boolean landscape = request != null && "true".equals(request.getParameter("landscape"));
        return new Document(landscape ? PageSize.A4.rotate() : PageSize.A4);
    }

    public Document getDocument(ViewContext viewContext)
    {
        return getDocument(viewContext == null ? null : viewContext.getRequest());
    }

    public void startPDFDoc(ServletContext sc, ViewContext viewContext, Document doc, PdfWriter pdfWriter)
    {
        try {
            PdfPTable table = new PdfPTable(1);
            table.setWidthPercentage(100f);
            String title = viewContext == null ? null : viewContext.getTitle();
            PdfPCell titleCell = new PdfPCell(new Phrase(title == null ? "" : title,
                    FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD)));
            titleCell.setBorder(Rectangle.BOTTOM);
            titleCell.setPadding(5f);
            table.addCell(titleCell);
            PdfPCell dateCell = new PdfPCell(new Phrase(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                    FontFactory.getFont(FontFactory.HELVETICA, 9, Font.ITALIC)));
            dateCell.setBorder(Rectangle.NO_BORDER);
            dateCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            table.addCell(dateCell);
            doc.add(table);
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

    public void endPDFDoc(ServletContext sc, ViewContext viewContext, Document doc, PdfWriter pdfWriter)
    {
        try {
            PdfPTable table = new PdfPTable(1);
            table.setWidthPercentage(100f);
            PdfPCell cell = new PdfPCell(new Phrase(""));
            cell.setBorder(Rectangle.TOP);
            table.addCell(cell);
            doc.add(table);
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

    public PdfPCell renderCellToAddInLayout(ServletContext sc, ViewContext viewContext, Document doc, PdfWriter pdfWriter,
            PdfPCell cell, String boxType)
    {
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(4f);
        return cell;
    }

    public Element updateThemeAttributes(ServletContext sc, ViewContext viewContext, Document doc, PdfWriter pdfWriter,
            Element element, String styleClass)
    {
        if (styleClass == null) {
            return element;
        }
        Font font;
        Color background = null;
        if (styleClass.equals("title") || styleClass.equals("boxHeader")) {
            font = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD);
        } else if (styleClass.equals("tableHeader") || styleClass.equals("headerCell") || styleClass.equals("labelCell")) {
            font = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
            background = HEADER_BACKGROUND;
        } else if (styleClass.equals("evenRow")) {
            font = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.NORMAL);
            background = Color.white;
        } else if (styleClass.equals("oddRow")) {
            font = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.NORMAL);
            background = ODD_BACKGROUND;
        } else if (styleClass.equals("PropSheetRowTable")) {
            if (element instanceof PdfPTable) {
                ((PdfPTable) element).setWidthPercentage(100f);
            }
            return element;
        } else {
            return element;
        }
        if (element instanceof Chunk) {
            ((Chunk) element).setFont(font);
        } else if (element instanceof PdfPCell) {
            PdfPCell cell = (PdfPCell) element;
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPadding(3f);
            if (background != null) {
                cell.setBackgroundColor(background);
            }
            if (styleClass.equals("title")) {
                cell.enableBorderSide(Rectangle.BOTTOM);
                cell.setBorderWidthBottom(1f);
            }
        }
        return element;
    }
}
