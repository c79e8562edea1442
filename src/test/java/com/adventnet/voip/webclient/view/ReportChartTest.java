package com.adventnet.voip.webclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;

import de.laures.cewolf.DatasetProducer;

import java.util.HashMap;

import javax.swing.table.TableModel;

import org.jfree.data.category.CategoryDataset;
import org.junit.BeforeClass;
import org.junit.Test;

/** The chart of a report page: GraphViewController over the report's table view. */
public class ReportChartTest
{
    @BeforeClass
    public static void calls() throws Exception
    {
        ReportFixture.importCalls();
    }

    private static CategoryDataset chart(HttpReqWrapper req) throws Exception
    {
        ViewContext ctx = ViewContext.getViewContext("Poor_Quality_Users", "Poor_Quality_Users", req);
        ctx.getViewController().updateViewModel(ctx);
        DatasetProducer producer = (DatasetProducer) req.getAttribute("categoryData");
        return (CategoryDataset) producer.produceDataset(new HashMap());
    }

    @Test
    public void barsAreTheValuesOfTheReportTable() throws Exception
    {
        String[] day = ReportFixture.today();
        HttpReqWrapper req = ReportFixture.request("starttime", day[0], "endtime", day[1], "limit", "10");
        CategoryDataset ds = chart(req);
        TableModel table = ((TableViewModel) req.getAttribute("SQL_Poor_Quality_Users_TVM")).getTableModel();
        assertTrue(table.getRowCount() >= 4);
        int seen = 0;
        for (int r = 0; r < table.getRowCount(); r++) {
            String phone = String.valueOf(table.getValueAt(r, 0));
            assertEquals(((Number) table.getValueAt(r, 1)).doubleValue(), ds.getValue(0, ds.getColumnIndex(phone)).doubleValue(), 1e-9);
            seen += phone.startsWith("600") ? 1 : 0;
        }
        assertEquals(4, seen);
        assertEquals(2.6, ds.getValue(0, ds.getColumnIndex("6002")).doubleValue(), 0.05);
        assertEquals(4.1, ds.getValue(0, ds.getColumnIndex("6003")).doubleValue(), 0.05);
        assertEquals("true", ViewContext.getViewContext("Poor_Quality_Users", req).getStateParameter("hasdata"));
    }

    @Test
    public void aPeriodWithoutCallsGivesAnEmptyChart() throws Exception
    {
        HttpReqWrapper req = ReportFixture.request("starttime", "946684800000", "endtime", "946771199999", "limit", "10");
        CategoryDataset ds = chart(req);
        assertEquals(0, ds.getColumnCount());
        assertEquals("false", ViewContext.getViewContext("Poor_Quality_Users", req).getStateParameter("hasdata"));
    }
}
