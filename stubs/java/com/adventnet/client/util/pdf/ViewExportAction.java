/*
 * Part of the stand-in for the vendor web framework's export: the Struts action that answers an
 * export link of a page with the views as a file - viewName (one view or a comma separated list),
 * expType pdf (default), csv or xls, fileName (default: the first view's name). The request's other
 * parameters (starttime, endtime, limit, ...) reach the views as on the page; expType and fileName
 * tell the table controllers to export all their rows (up to pdfcsvExportLimit).
 */
package com.adventnet.client.util.pdf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewExportAction extends Action
{
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        String views = request.getParameter("viewName");
        String[] names = PDFUtil.splitViewNames(views);
        if (names.length == 0) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No viewName to export");
            return null;
        }
        String type = request.getParameter("expType");
        type = type == null ? "pdf" : type.trim().toLowerCase();
        if (!type.equals("pdf") && !type.equals("csv") && !type.equals("xls")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown expType " + type);
            return null;
        }
        String fileName = request.getParameter("fileName");
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = names[0];
        }
        fileName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (!fileName.toLowerCase().endsWith("." + type)) {
            fileName = fileName + "." + type;
        }
        // rendered first, so that a failure still gets an error page instead of half a file
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (type.equals("pdf")) {
            PDFUtil.generatePDF(views, request, buf);
            response.setContentType("application/pdf");
        } else if (type.equals("csv")) {
            ViewExportUtil.writeCSV(views, request, buf);
            response.setContentType("text/csv;charset=UTF-8");
        } else {
            ViewExportUtil.writeXLS(views, request, buf);
            response.setContentType("application/vnd.ms-excel");
        }
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        response.setContentLength(buf.size());
        OutputStream out = response.getOutputStream();
        buf.writeTo(out);
        out.flush();
        return null;
    }
}
