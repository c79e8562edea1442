/*
 * Stand-in for the vendor web framework's PDF theme: how an exported view looks - the page (size and
 * orientation) of the document, what opens and closes it (banner, report period, footer), the frame
 * a view's element gets in the page layout, and the styles (fonts, colours, borders) of the parts a
 * view renders ("title", "tableHeader", "headerCell", "labelCell", "evenRow", "oddRow",
 * "boxHeader", "PropSheetRowTable"). PDFUtil uses one theme for a whole document.
 */
package com.adventnet.client.view.pdf;

import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface PDFTheme
{
    /** A new, not yet opened document for the request (its page size and orientation). */
    Document getDocument(HttpServletRequest request);

    /** A new, not yet opened document for the view's request. */
    Document getDocument(ViewContext viewContext);

    /** Adds what opens the document (banner, period, footer); the document opens with its first content. */
    void startPDFDoc(ServletContext sc, ViewContext viewContext, Document doc, PdfWriter pdfWriter);

    /** Adds what closes the document. */
    void endPDFDoc(ServletContext sc, ViewContext viewContext, Document doc, PdfWriter pdfWriter);

    /**
     * The cell that holds a view's element in the page layout (boxType: the view's box, or null).
     * The returned cell is the one to add; it need not be the one given.
     */
    PdfPCell renderCellToAddInLayout(ServletContext sc, ViewContext viewContext, Document doc, PdfWriter pdfWriter,
            PdfPCell cell, String boxType);

    /** Applies the style class to the element (a Chunk, PdfPCell or PdfPTable) and returns it. */
    Element updateThemeAttributes(ServletContext sc, ViewContext viewContext, Document doc, PdfWriter pdfWriter,
            Element element, String styleClass);
}
