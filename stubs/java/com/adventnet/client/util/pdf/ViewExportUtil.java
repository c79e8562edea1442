/*
 * Part of the stand-in for the vendor web framework's export: the tables of one or more views (a
 * comma separated list; layout views give their children, as in PDFUtil, but for the layout's own
 * element; cells as PDFUtil.TableData
 * gives them) written as CSV (RFC 4180,
 * UTF-8, a title line and a header line per table, a blank line between tables) or as an Excel
 * 2003 XML workbook (one worksheet per table, the .xls the scheduled reports send).
 */
package com.adventnet.client.util.pdf;

import com.adventnet.client.view.web.ViewContext;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class ViewExportUtil
{
    private static final Logger LOGGER = Logger.getLogger(ViewExportUtil.class.getName());

    private ViewExportUtil() { }

    /** One exported table: the view's title and its table. */
    public static final class ViewTable
    {
        public final String title;
        public final PDFUtil.TableData table;

        ViewTable(String title, PDFUtil.TableData table)
        {
            this.title = title;
            this.table = table;
        }
    }

    /**
     * The tables of the views, in order (views without a table are left out). A view that fails is
     * logged and left out; when no table is left, the first failure is thrown.
     */
    public static List<ViewTable> collectTables(String viewNames, HttpServletRequest request) throws Exception
    {
        List<ViewTable> out = new ArrayList<ViewTable>();
        List<Exception> failures = new ArrayList<Exception>();
        for (String v : PDFUtil.splitViewNames(viewNames)) {
            collect(v, null, request, out, failures, 0);
        }
        if (out.isEmpty() && !failures.isEmpty()) {
            throw failures.get(0);
        }
        return out;
    }

    private static void collect(String viewName, ViewContext parent, HttpServletRequest request, List<ViewTable> out,
            List<Exception> failures, int depth)
    {
        ViewContext ctx;
        try {
            ctx = PDFUtil.prepareView(viewName, parent, request);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot build the view " + viewName + " for the export", e);
            failures.add(e);
            return;
        }
        String[] children = PDFUtil.getChildViews(ctx);
        if (children.length > 0 && depth < 8) {
            for (String c : children) {
                if (c.equals(viewName)) {
                    // the layout's own element (a chart) has no table
                    continue;
                }
                collect(c, ctx, request, out, failures, depth + 1);
            }
            return;
        }
        PDFUtil.TableData tm = PDFUtil.getTableData(ctx.getViewModel());
        if (tm != null) {
            out.add(new ViewTable(ctx.getTitle() != null ? ctx.getTitle() : viewName, tm));
        } else {
            LOGGER.log(Level.FINE, "View {0} has no table to export", viewName);
        }
    }

    /** Writes the views' tables as CSV; out is flushed, not closed. */
    public static void writeCSV(String viewNames, HttpServletRequest request, OutputStream out) throws Exception
    {
        PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        boolean first = true;
        for (ViewTable vt : collectTables(viewNames, request)) {
            if (!first) {
                w.print("\r\n");
            }
            first = false;
            w.print(csv(vt.title));
            w.print("\r\n");
            PDFUtil.TableData tm = vt.table;
            for (int c = 0; c < tm.getColumnCount(); c++) {
                w.print((c > 0 ? "," : "") + csv(tm.getHeader(c)));
            }
            w.print("\r\n");
            for (int r = 0; r < tm.getRowCount(); r++) {
                for (int c = 0; c < tm.getColumnCount(); c++) {
                    w.print((c > 0 ? "," : "") + csv(tm.getText(r, c)));
                }
                w.print("\r\n");
            }
        }
        w.flush();
    }

    /** Writes the views' tables as an Excel 2003 XML workbook; out is flushed, not closed. */
    public static void writeXLS(String viewNames, HttpServletRequest request, OutputStream out) throws Exception
    {
        PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        w.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n");
        w.print("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n");
        w.print(" <Styles><Style ss:ID=\"h\"><Font ss:Bold=\"1\"/></Style></Styles>\n");
        Set<String> used = new HashSet<String>();
        List<ViewTable> tables = collectTables(viewNames, request);
        if (tables.isEmpty()) {
            w.print(" <Worksheet ss:Name=\"Report\"><Table/></Worksheet>\n");
        }
        for (ViewTable vt : tables) {
            w.print(" <Worksheet ss:Name=\"" + xml(sheetName(vt.title, used)) + "\">\n  <Table>\n");
            PDFUtil.TableData tm = vt.table;
            w.print("   <Row>");
            for (int c = 0; c < tm.getColumnCount(); c++) {
                w.print("<Cell ss:StyleID=\"h\"><Data ss:Type=\"String\">" + xml(tm.getHeader(c)) + "</Data></Cell>");
            }
            w.print("</Row>\n");
            for (int r = 0; r < tm.getRowCount(); r++) {
                w.print("   <Row>");
                for (int c = 0; c < tm.getColumnCount(); c++) {
                    Object v = tm.getValue(r, c);
                    boolean num = v instanceof Number && !Double.isNaN(((Number) v).doubleValue())
                            && !Double.isInfinite(((Number) v).doubleValue());
                    w.print("<Cell><Data ss:Type=\"" + (num ? "Number" : "String") + "\">" + xml(num ? String.valueOf(v) : tm.getText(r, c))
                            + "</Data></Cell>");
                }
                w.print("</Row>\n");
            }
            w.print("  </Table>\n </Worksheet>\n");
        }
        w.print("</Workbook>\n");
        w.flush();
    }

    private static String csv(String s)
    {
        if (s == null) {
            return "";
        }
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    private static String xml(String s)
    {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default:
                    if (ch >= 0x20 || ch == '\t' || ch == '\n' || ch == '\r') {
                        b.append(ch);
                    }
            }
        }
        return b.toString();
    }

    /** A worksheet name: at most 31 characters, none of []:*?/\, unique in the workbook. */
    private static String sheetName(String title, Set<String> used)
    {
        String base = (title == null || title.trim().length() == 0 ? "Report" : title.trim()).replaceAll("[\\[\\]:*?/\\\\]", "_");
        if (base.length() > 31) {
            base = base.substring(0, 31);
        }
        String name = base;
        for (int i = 2; used.contains(name.toLowerCase()); i++) {
            String suffix = " (" + i + ")";
            name = (base.length() + suffix.length() > 31 ? base.substring(0, 31 - suffix.length()) : base) + suffix;
        }
        used.add(name.toLowerCase());
        return name;
    }
}
