/*
 * Part of the stand-in for the vendor web framework's table component: the CSV export of a table
 * view. A table page asked with expType=csv (and optionally fileName) answers with the rows of the
 * view's model as CSV - the shown columns, the headers and cells as their transformers render them
 * as text. How many rows the model holds is the controller's business (SQLViewController caps an
 * export at the system property pdfcsvExportLimit, at most 10000).
 */
package com.adventnet.client.components.table.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TableExportUtil
{
    private TableExportUtil() { }

    /** Whether the request asks for an export of the kind given ("csv"). */
    public static boolean isExport(HttpServletRequest request, String type)
    {
        String exp = request.getParameter("expType");
        return exp != null && exp.toLowerCase().contains(type);
    }

    /** Writes the model as CSV: a header line, then one line per row. */
    public static void writeCSV(TableViewModel model, Writer out) throws IOException
    {
        int cols = model.getColumns().size();
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < cols; c++) {
            sb.append(c > 0 ? "," : "").append(csv(model.renderHeader(c)));
        }
        out.write(sb.append("\r\n").toString());
        for (int r = 0; r < model.getRowCount(); r++) {
            sb.setLength(0);
            for (int c = 0; c < cols; c++) {
                sb.append(c > 0 ? "," : "").append(csv(model.getCellText(r, c)));
            }
            out.write(sb.append("\r\n").toString());
        }
        out.flush();
    }

    /** Answers the request with the model as a CSV file named by the parameter fileName (else the view name). */
    public static void sendCSV(TableViewModel model, HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String name = request.getParameter("fileName");
        if (name == null || name.trim().length() == 0) {
            name = model.getViewContext() == null ? "export" : model.getViewContext().getViewName();
        }
        name = name.replaceAll("[^A-Za-z0-9_.\\-]", "_");
        if (!name.toLowerCase().endsWith(".csv")) {
            name = name + ".csv";
        }
        response.resetBuffer();
        response.setContentType("text/csv;charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
        PrintWriter w = response.getWriter();
        writeCSV(model, w);
    }

    /** A CSV field: quoted when it holds a comma, quote or line break (quotes doubled). */
    public static String csv(String s)
    {
        if (s == null) {
            return "";
        }
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            return '"' + s.replace("\"", "\"\"") + '"';
        }
        return s;
    }
}
