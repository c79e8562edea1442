/*
 * Stand-in for the vendor web framework's multi-view PDF renderer: what PDFUtil calls once before
 * the views of a document (initPDF) and once after them (endPDF). By default it lets the theme open
 * and close the document for the first view's context; applications subclass it.
 */
package com.adventnet.client.view.common;

import com.adventnet.client.view.pdf.DefaultPDFTheme;
import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class DefaultMultiViewPDFRenderer
{
    public void initPDF(String[] viewNames, ServletContext sc, PdfWriter writer, Document doc, HttpServletRequest request)
            throws Exception
    {
        ViewContext vc = ViewContext.getViewContext(viewNames[0], request);
        new DefaultPDFTheme().startPDFDoc(sc, vc, doc, writer);
    }

    public void endPDF(String[] viewNames, ServletContext sc, PdfWriter writer, Document doc, HttpServletRequest request)
            throws Exception
    {
        ViewContext vc = ViewContext.getViewContext(viewNames[0], request);
        new DefaultPDFTheme().endPDFDoc(sc, vc, doc, writer);
    }
}
