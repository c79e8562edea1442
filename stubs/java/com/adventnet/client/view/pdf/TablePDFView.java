/*
 * Part of the stand-in for the vendor web framework's PDF export: the PDF view of views that name
 * none of their own. A table (a TableViewModel's shown columns, headers and cells as their
 * transformers render them as text; or a plain TableModel) becomes a table with a title row, a
 * header row repeated on every page and rows styled "evenRow"/"oddRow"; a Map model becomes a two-column property sheet;
 * any other model shows the title and the model's text. Styles come from the theme.
 */
package com.adventnet.client.view.pdf;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.ViewContext;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

public class TablePDFView extends PDFView
{
    public Element getView(ServletContext sc, ViewContext viewContext, Object parent, Document doc, PdfWriter pdfWriter,
            PDFTheme theme, String boxType) throws Exception
    {
        Object model = viewContext.getViewModel();
        String title = viewContext.getTitle();
        PDFUtil.TableData tm = PDFUtil.getTableData(model);
        if (tm != null) {
            return tableOf(sc, viewContext, doc, pdfWriter, theme, title, tm);
        }
        if (model instanceof Map) {
            return propertySheet(sc, viewContext, doc, pdfWriter, theme, title, (Map) model);
        }
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100f);
        table.addCell(styled(sc, viewContext, doc, pdfWriter, theme, title == null ? "" : title, "title"));
        if (model != null) {
            table.addCell(styled(sc, viewContext, doc, pdfWriter, theme, String.valueOf(model), "evenRow"));
        }
        return table;
    }

    /** The table of a table model: title row, header row (both repeated on each page), data rows. */
    protected PdfPTable tableOf(ServletContext sc, ViewContext vc, Document doc, PdfWriter writer, PDFTheme theme,
            String title, PDFUtil.TableData tm)
    {
        int cols = Math.max(1, tm.getColumnCount());
        PdfPTable table = new PdfPTable(cols);
        table.setWidthPercentage(100f);
        table.setSplitLate(false);
        int headerRows = 0;
        if (title != null && title.trim().length() > 0) {
            PdfPCell t = styled(sc, vc, doc, writer, theme, title, "title");
            t.setColspan(cols);
            table.addCell(t);
            headerRows++;
        }
        for (int c = 0; c < tm.getColumnCount(); c++) {
            table.addCell(styled(sc, vc, doc, writer, theme, tm.getHeader(c), "tableHeader"));
        }
        if (tm.getColumnCount() > 0) {
            headerRows++;
        }
        table.setHeaderRows(headerRows);
        int rows = tm.getRowCount();
        for (int r = 0; r < rows; r++) {
            String style = r % 2 == 0 ? "evenRow" : "oddRow";
            for (int c = 0; c < tm.getColumnCount(); c++) {
                table.addCell(styled(sc, vc, doc, writer, theme, tm.getText(r, c), style));
            }
        }
        if (rows == 0) {
            PdfPCell none = styled(sc, vc, doc, writer, theme, "-", "evenRow");
            none.setColspan(cols);
            table.addCell(none);
        }
        return table;
    }

    /** A two-column table of the map's entries. */
    protected PdfPTable propertySheet(ServletContext sc, ViewContext vc, Document doc, PdfWriter writer, PDFTheme theme,
            String title, Map model)
    {
        PdfPTable table = new PdfPTable(2);
        theme.updateThemeAttributes(sc, vc, doc, writer, table, "PropSheetRowTable");
        if (title != null && title.trim().length() > 0) {
            PdfPCell t = styled(sc, vc, doc, writer, theme, title, "title");
            t.setColspan(2);
            table.addCell(t);
            table.setHeaderRows(1);
        }
        for (Iterator it = model.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            table.addCell(styled(sc, vc, doc, writer, theme, String.valueOf(e.getKey()), "labelCell"));
            table.addCell(styled(sc, vc, doc, writer, theme, PDFUtil.cellText(e.getValue()), "evenRow"));
        }
        return table;
    }

    /** A cell holding the text, its chunk and the cell both styled with the style class. */
    protected PdfPCell styled(ServletContext sc, ViewContext vc, Document doc, PdfWriter writer, PDFTheme theme,
            String text, String styleClass)
    {
        Chunk chunk = new Chunk(text == null ? "" : text);
        theme.updateThemeAttributes(sc, vc, doc, writer, chunk, styleClass);
        PdfPCell cell = new PdfPCell(new Phrase(chunk));
        theme.updateThemeAttributes(sc, vc, doc, writer, cell, styleClass);
        return cell;
    }
}
