package com.adventnet.voip.webclient.view.pdf;

import com.adventnet.client.view.common.DefaultMultiViewPDFRenderer;
import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to start and end the PDF document of a multi view.
 */
public class MultiViewPDFRenderer extends DefaultMultiViewPDFRenderer
{
    public void initPDF(String[] viewNames, ServletContext sc, PdfWriter writer, Document doc, HttpServletRequest request) throws Exception
    {
    	// Only the first view's context is used, so viewNames must hold at least one name.
    	ViewContext vc = ViewContext.getViewContext(viewNames[0], request);
    	// time window of the first view: from now to about 8 hours later
    	vc.setStateParameter("starttime", String.valueOf(System.currentTimeMillis()));
    	// 30,000,000 ms is 30,000 s, about 8 hours 20 minutes. Both times are read separately, so
    	// the gap can differ by a few milliseconds.
    	vc.setStateParameter("endtime", String.valueOf(System.currentTimeMillis()+30000000));
    	VoIPPDFTheme vpdf = new VoIPPDFTheme();
    	vpdf.startPDFDoc(sc, vc, doc, writer);
    }

    public void endPDF(String[] viewNames, ServletContext sc, PdfWriter writer, Document doc, HttpServletRequest request) throws Exception
    {
        ViewContext vc = ViewContext.getViewContext(viewNames[0], request);
    	VoIPPDFTheme vpdf = new VoIPPDFTheme();
    	vpdf.endPDFDoc(sc, vc, doc, writer);
    }
}
