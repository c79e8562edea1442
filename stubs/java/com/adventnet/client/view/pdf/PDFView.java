/*
 * Stand-in for the vendor web framework's PDF view: renders one view (whose controller has already
 * built its model on the view context) as an iText element that PDFUtil places in the document
 * through the theme's layout cell. A view names its PDF view class in the view registry (parameter
 * "pdfView"); views without one get TablePDFView (table and property models).
 */
package com.adventnet.client.view.pdf;

import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfWriter;

import javax.servlet.ServletContext;

public abstract class PDFView
{
    /**
     * The element that shows the view: a PdfPTable, PdfPCell, Phrase, Paragraph, Image or any other
     * element iText can put in a cell. parent is the context of the view this one is shown in (null
     * for a top view); boxType the box of the view in its parent's layout, or null.
     */
    public abstract Element getView(ServletContext sc, ViewContext viewContext, Object parent, Document doc,
            PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception;
}
