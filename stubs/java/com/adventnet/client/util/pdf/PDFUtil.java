/*
 * Stand-in for the vendor web framework's PDF export utility: renders one or more views (a comma
 * separated list of view names) into one PDF document with iText.
 *
 * generatePDF(viewNames, request, out):
 * - the theme (PDFTheme; the "pdfTheme" parameter of the first view in the view registry, else the
 *   system property client.pdf.theme, else the application's theme class below, else
 *   DefaultPDFTheme) gives the page (theme.getDocument(request)); the document written opens
 *   itself with its first content, so the theme's margins and footer hold from page one;
 * - the multi-view renderer (DefaultMultiViewPDFRenderer or the subclass named by "pdfRenderer" /
 *   client.pdf.renderer / the application's class below) starts the document (initPDF);
 * - each view, in order: its controller builds the model on its view context (updateViewModel,
 *   getTitle); a view whose registry parameter "childViews" lists other views is a layout: its
 *   children follow, each with this view as parent context (a child named as the layout itself
 *   stands for the layout's own element, drawn from its context); any other view is drawn by its
 *   PDF view (registry parameter "pdfView", a PDFView class; default TablePDFView). The element is
 *   framed by theme.renderCellToAddInLayout (box type: registry parameter "boxType") and added;
 *   a table of TablePDFView is added as it is so that it can run over pages. A view that fails
 *   is logged and replaced by a line saying so;
 * - the renderer ends the document (endPDF).
 * Views run with the request given (its parameters come first for the views' parameters, as on
 * the page), so the caller sets starttime, endtime, limit and the like as request parameters.
 */
package com.adventnet.client.util.pdf;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.common.DefaultMultiViewPDFRenderer;
import com.adventnet.client.view.pdf.DefaultPDFTheme;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.pdf.PDFView;
import com.adventnet.client.view.pdf.TablePDFView;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.swing.table.TableModel;

public final class PDFUtil
{
    private static final Logger LOGGER = Logger.getLogger(PDFUtil.class.getName());

    /** The application's theme and renderer, used when neither the registry nor a property names one. */
    public static final String APPLICATION_THEME = "com.adventnet.voip.webclient.view.pdf.VoIPPDFTheme";
    public static final String APPLICATION_RENDERER = "com.adventnet.voip.webclient.view.pdf.MultiViewPDFRenderer";

    /** View registry parameters read here. */
    public static final String PARAM_PDF_VIEW = "pdfView";
    public static final String PARAM_CHILD_VIEWS = "childViews";
    public static final String PARAM_BOX_TYPE = "boxType";
    public static final String PARAM_PDF_THEME = "pdfTheme";
    public static final String PARAM_PDF_RENDERER = "pdfRenderer";

    static {
        ChartLegendSupport.register();
    }

    private PDFUtil() { }

    // ---------------------------------------------------------------- the called API

    /** Writes the PDF of the views (names separated by commas) to out; out is not closed. */
    public static void generatePDF(String viewName, HttpServletRequest request, OutputStream out) throws Exception
    {
        String[] viewNames = splitViewNames(viewName);
        if (viewNames.length == 0) {
            throw new IllegalArgumentException("No view to render as PDF");
        }
        ServletContext sc = getServletContext(request);
        ViewContext first = ViewContext.getViewContext(viewNames[0], request);
        PDFTheme theme = newInstance(PDFTheme.class, pick(first, PARAM_PDF_THEME, "client.pdf.theme", APPLICATION_THEME),
                DefaultPDFTheme.class);
        DefaultMultiViewPDFRenderer renderer = newInstance(DefaultMultiViewPDFRenderer.class,
                pick(first, PARAM_PDF_RENDERER, "client.pdf.renderer", APPLICATION_RENDERER), DefaultMultiViewPDFRenderer.class);

        PDFDocument doc = new PDFDocument(theme.getDocument(request));
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        writer.setCloseStream(false);
        boolean done = false;
        try {
            // what initPDF sets on the first view's context (the period its banner shows) is the
            // banner's own: the views are drawn, and the screen goes on, with the state they had
            Map<Object, Object> state = new HashMap<Object, Object>(first.getState());
            renderer.initPDF(viewNames, sc, writer, doc, request);
            first.getState().clear();
            first.getState().putAll(state);
            for (String v : viewNames) {
                renderView(v, null, sc, request, doc, writer, theme, 0);
            }
            renderer.endPDF(viewNames, sc, writer, doc, request);
            if (!doc.hasContent()) {
                doc.add(new Paragraph(" "));
            }
            done = true;
        } finally {
            if (done) {
                doc.close();
            } else {
                try {
                    if (!doc.hasContent()) {
                        doc.add(new Paragraph(" "));
                    }
                    doc.close();
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Closing the failed document", e);
                }
            }
        }
    }

    /**
     * The file path of an image of the web application (path relative to its root, e.g.
     * "/common/images/reports_header.gif"): through the servlet context, else the request, else
     * ${server.dir}/webapps/ROOT.
     */
    public static String getRealPathOfImage(ServletContext sc, String imagePath, HttpServletRequest request)
    {
        String path = null;
        if (sc != null) {
            path = sc.getRealPath(imagePath);
        }
        if (path == null && request != null) {
            ServletContext rsc = getServletContext(request);
            if (rsc != null) {
                path = rsc.getRealPath(imagePath);
            }
        }
        if (path == null || !new File(path).exists()) {
            File root = new File(System.getProperty("server.dir", System.getProperty("server.home", "..")),
                    "webapps" + File.separator + "ROOT");
            File f = new File(root, imagePath.startsWith("/") ? imagePath.substring(1) : imagePath);
            if (path == null || f.exists()) {
                path = f.getAbsolutePath();
            }
        }
        return path;
    }

    // ---------------------------------------------------------------- helpers for the exporters

    /** The view names of a comma separated list, trimmed, empty ones left out. */
    public static String[] splitViewNames(String viewNames)
    {
        List<String> names = new ArrayList<String>();
        if (viewNames != null) {
            for (String s : viewNames.split(",")) {
                if (s.trim().length() > 0) {
                    names.add(s.trim());
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /** The servlet context the request belongs to, or null outside the web server. */
    public static ServletContext getServletContext(HttpServletRequest request)
    {
        ServletContext sc = WebClientUtil.getServletContext(request.getContextPath());
        if (sc == null) {
            try {
                sc = request.getServletContext();
            } catch (Throwable t) {
                sc = null;
            }
        }
        if (sc == null) {
            HttpSession session = request.getSession(false);
            sc = session == null ? null : session.getServletContext();
        }
        return sc;
    }

    /**
     * Runs the view's controller for the request: the view context (unique id = view name) gets
     * the parent context, the model (updateViewModel) and the title. Returns the context.
     */
    public static ViewContext prepareView(String viewName, ViewContext parent, HttpServletRequest request)
            throws Exception
    {
        ViewContext ctx = ViewContext.getViewContext(viewName, viewName, request);
        if (parent != null) {
            ctx.setParentContext(parent);
        }
        DefaultViewController controller = ctx.getViewController();
        controller.updateViewModel(ctx);
        String title = controller.getTitle(ctx);
        if (title != null) {
            ctx.setTitle(title);
        }
        return ctx;
    }

    /** The child views of a layout view (registry parameter "childViews"), empty for other views. */
    public static String[] getChildViews(ViewContext ctx)
    {
        return splitViewNames(getViewParameter(ctx, PARAM_CHILD_VIEWS));
    }

    /**
     * A parameter of the view: its AdditionalViewParams (registry and stored), matched ignoring
     * case; null when it has none.
     */
    public static String getViewParameter(ViewContext ctx, String name)
    {
        try {
            DataObject conf = ctx.getModel().getViewConfiguration();
            if (conf == null || !conf.containsTable("AdditionalViewParams")) {
                return null;
            }
            for (Iterator it = conf.getRows("AdditionalViewParams"); it.hasNext();) {
                Row r = (Row) it.next();
                if (name.equalsIgnoreCase(String.valueOf(r.get(2))) && r.get(4) != null) {
                    return String.valueOf(r.get(4));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No parameter " + name + " for view " + ctx, e);
        }
        return null;
    }

    /**
     * The table of a view model as text: a table view model's shown columns with headers and cells
     * as their transformers render them; a plain TableModel (the model itself, or what a model's
     * getTableModel() returns) with its column names and values as text. Null for other models.
     */
    public static TableData getTableData(Object viewModel)
    {
        if (viewModel instanceof TableViewModel) {
            final TableViewModel tvm = (TableViewModel) viewModel;
            if (tvm.getTableModel() == null) {
                return null;
            }
            final int cols = tvm.getColumns().size();
            return new TableData()
            {
                public int getColumnCount() { return cols; }
                public int getRowCount() { return tvm.getRowCount(); }
                public String getHeader(int col) { return tvm.renderHeader(col); }
                public String getText(int row, int col) { return tvm.getCellText(row, col); }
                public Object getValue(int row, int col)
                {
                    Object v = tvm.renderCell(row, col).get("VALUE");
                    return v instanceof Number ? v : tvm.getCellText(row, col);
                }
            };
        }
        final TableModel tm = getTableModel(viewModel);
        if (tm == null) {
            return null;
        }
        return new TableData()
        {
            public int getColumnCount() { return tm.getColumnCount(); }
            public int getRowCount() { return tm.getRowCount(); }
            public String getHeader(int col) { return tm.getColumnName(col); }
            public String getText(int row, int col) { return cellText(tm.getValueAt(row, col)); }
            public Object getValue(int row, int col) { return tm.getValueAt(row, col); }
        };
    }

    /** A table to export: its columns' headers and its cells as text (getValue: numbers as numbers). */
    public interface TableData
    {
        int getColumnCount();
        int getRowCount();
        String getHeader(int col);
        String getText(int row, int col);
        Object getValue(int row, int col);
    }

    /**
     * The TableModel of a view model: the model itself when it is one, else what its
     * getTableModel() returns; null for other models.
     */
    static TableModel getTableModel(Object viewModel)
    {
        if (viewModel == null) {
            return null;
        }
        if (viewModel instanceof TableModel) {
            return (TableModel) viewModel;
        }
        if (viewModel instanceof TableViewModel) {
            return ((TableViewModel) viewModel).getTableModel();
        }
        try {
            Method m = viewModel.getClass().getMethod("getTableModel");
            Object tm = m.invoke(viewModel);
            return tm instanceof TableModel ? (TableModel) tm : null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the table of the view model " + viewModel.getClass().getName(), e);
            return null;
        }
    }

    /** The text of a cell value: "" for null, dates as yyyy-MM-dd HH:mm:ss, others as their text. */
    public static String cellText(Object value)
    {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
            return String.valueOf(Math.round(d * 100.0) / 100.0);
        }
        return String.valueOf(value);
    }

    // ---------------------------------------------------------------- rendering

    private static void renderView(String viewName, ViewContext parent, ServletContext sc, HttpServletRequest request,
            Document doc, PdfWriter writer, PDFTheme theme, int depth) throws Exception
    {
        ViewContext ctx;
        try {
            ctx = prepareView(viewName, parent, request);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot build the view " + viewName + " for the PDF", e);
            addFailure(doc, viewName, e);
            return;
        }
        String[] children = getChildViews(ctx);
        if (children.length > 0 && depth < 8) {
            for (String child : children) {
                if (child.equals(viewName)) {
                    renderElement(ctx, parent, sc, doc, writer, theme);
                } else {
                    renderView(child, ctx, sc, request, doc, writer, theme, depth + 1);
                }
            }
            return;
        }
        renderElement(ctx, parent, sc, doc, writer, theme);
    }

    private static void renderElement(ViewContext ctx, ViewContext parent, ServletContext sc, Document doc,
            PdfWriter writer, PDFTheme theme) throws Exception
    {
        String viewName = ctx.getViewName();
        try {
            PDFView pdfView = pdfViewOf(ctx);
            String boxType = getViewParameter(ctx, PARAM_BOX_TYPE);
            Element el = pdfView.getView(sc, ctx, parent, doc, writer, theme, boxType);
            if (el == null) {
                return;
            }
            if (el instanceof PdfPTable && pdfView instanceof TablePDFView) {
                PdfPTable table = (PdfPTable) el;
                table.setSpacingBefore(4f);
                table.setSpacingAfter(8f);
                doc.add(table);
                return;
            }
            PdfPCell cell = theme.renderCellToAddInLayout(sc, ctx, doc, writer, toCell(el), boxType);
            PdfPTable holder = new PdfPTable(1);
            holder.setWidthPercentage(100f);
            holder.addCell(cell);
            doc.add(holder);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot render the view " + viewName + " as PDF", e);
            addFailure(doc, ctx.getTitle() != null ? ctx.getTitle() : viewName, e);
        }
    }

    private static PDFView pdfViewOf(ViewContext ctx) throws Exception
    {
        String cls = getViewParameter(ctx, PARAM_PDF_VIEW);
        if (cls == null) {
            return new TablePDFView();
        }
        return (PDFView) loadClass(cls).getDeclaredConstructor().newInstance();
    }

    private static PdfPCell toCell(Element el)
    {
        if (el instanceof PdfPCell) {
            return (PdfPCell) el;
        }
        if (el instanceof PdfPTable) {
            return new PdfPCell((PdfPTable) el);
        }
        if (el instanceof Image) {
            return new PdfPCell((Image) el, true);
        }
        if (el instanceof Phrase) {
            return new PdfPCell((Phrase) el);
        }
        if (el instanceof Chunk) {
            return new PdfPCell(new Phrase((Chunk) el));
        }
        PdfPCell cell = new PdfPCell();
        cell.addElement(el);
        return cell;
    }

    private static void addFailure(Document doc, String what, Exception e) throws Exception
    {
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        doc.add(new Paragraph(what + ": could not be rendered (" + msg + ")",
                FontFactory.getFont(FontFactory.HELVETICA, 9, Font.ITALIC)));
    }

    private static String pick(ViewContext first, String param, String property, String application)
    {
        String v = getViewParameter(first, param);
        if (v == null) {
            v = System.getProperty(property);
        }
        return v != null ? v : application;
    }

    private static <T> T newInstance(Class<T> type, String className, Class<? extends T> fallback) throws Exception
    {
        try {
            Class<?> c = loadClass(className);
            if (type.isAssignableFrom(c)) {
                return type.cast(c.getDeclaredConstructor().newInstance());
            }
            LOGGER.log(Level.WARNING, "{0} is not a {1}; using {2}", new Object[] {className, type.getName(), fallback.getName()});
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.FINE, "No class {0}; using {1}", new Object[] {className, fallback.getName()});
        }
        return fallback.getDeclaredConstructor().newInstance();
    }

    private static Class<?> loadClass(String className) throws ClassNotFoundException
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, true, cl != null ? cl : PDFUtil.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return Class.forName(className, true, PDFUtil.class.getClassLoader());
        }
    }
}
