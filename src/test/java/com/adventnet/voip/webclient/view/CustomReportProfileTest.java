/*
 * Saves two Call List report profiles through ReportProfileAction, using requests built by
 * ReportFixture, over the calls ReportFixture imports once for the class. The first test lists one
 * profile's table view for today and expects the single call that meets both of its rules. It then
 * runs CustomReportsTask under the history schedule's id and checks that profile's daily count and
 * its COMPLETE status row. The second test reopens a profile through the VIEW operation and reads
 * a rule value back from the view model. Both tests need the calls stored before any profile is
 * saved or listed.
 */
package com.adventnet.voip.webclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.taskengine.TaskContext;

import org.junit.BeforeClass;
import org.junit.Test;

/** A custom report profile "calls from phone 6001 with its MOS at most 3": its call list and daily counts. */
public class CustomReportProfileTest
{
    /**
     * Runs once for this class; importCalls returns at once if another test class has already
     * imported in this JVM.
     */
    @BeforeClass
    public static void calls() throws Exception
    {
        ReportFixture.importCalls();
    }

    /** Saves a Call List profile of today matching all of its two rules, as the profile form posts it. */
    private static void addCallListProfile(String name, String... rules) throws Exception
    {
        // thresIDsUsed names rule indexes 1 and 2, so every rule field the caller passes must end
        // in _1 or _2 to be read.
        String[] common = {"OPERATION", "ADD", "reportProfileName", name, "profileBasedOn", "Call List", "durationValue", "Today",
                "matchType", "all", "thresIDsUsed", "1,2"};
        // The rule pairs go after the common pairs, keeping the name, value, name, value order
        // that request reads two at a time.
        String[] params = java.util.Arrays.copyOf(common, common.length + rules.length);
        System.arraycopy(rules, 0, params, common.length, rules.length);
        HttpReqWrapper add = ReportFixture.request(params);
        new ReportProfileAction().processEvent(ViewContext.getViewContext("ReportProfile", add), add, null, "save");
        // The status message is the assertion's text, so a refused save shows its reason.
        assertEquals(String.valueOf(add.getAttribute(WebClientUtil.STATUS_MESSAGE)), Boolean.TRUE, add.getAttribute(WebClientUtil.STATUS_SUCCESS));
    }

    @Test
    public void profileListsExactlyItsCallsAndItsTaskCountsThem() throws Exception
    {
        // Of the three fixture calls only 9102 passes both rules: in 9101 the initiator 6001 has
        // MOS 4.1, above 3, and in 9103 the initiator is 6004.
        addCallListProfile("LowMOSFrom6001",
                "columnName_1", "URL", "columnName1_1", "initiator", "relationOper_1", "equals", "thereshValue_1", "6001@10.6.0.1",
                "columnName_2", "MOS", "columnName1_2", "initiator", "mosrelationOper_2", "<=", "thereshValue_2", "3");

        String[] day = ReportFixture.today();
        HttpReqWrapper show = ReportFixture.request("starttime", day[0], "endtime", day[1]);
        // The profile's list view is its name plus _CustomReports; updateViewModel runs its query
        // over the starttime and endtime on the request.
        ViewContext list = ViewContext.getViewContext("LowMOSFrom6001_CustomReports", show);
        list.getViewController().updateViewModel(list);
        TableViewModel model = (TableViewModel) list.getViewModel();
        assertEquals(1, model.getRowCount());
        StringBuilder row = new StringBuilder();
        for (int c = 0; c < model.getColumns().size(); c++) {
            row.append(model.getCellText(0, c)).append('|');
        }
        assertTrue(row.toString(), row.indexOf("6001@10.6.0.1") >= 0 && row.indexOf("6003@10.6.0.2") >= 0);

        long history = ReportFixture.count("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?",
                CustomReportsTask.CRHISTORYSCHEDULENAME);
        // The task is given the id of the history schedule, read above by its name.
        new CustomReportsTask().executeTask(new TaskContext(history, System.currentTimeMillis(), null));
        String report = "(SELECT REPORTID FROM CustomReports WHERE REPORTNAME = ?)";
        // The counts stored since today's midnight must add up to one, the same call the list
        // shows.
        assertEquals(1, ReportFixture.count("SELECT SUM(CALLCOUNT) FROM CustomReportsCallsCount WHERE REPORTID = " + report
                + " AND STATTIME >= ?", "LowMOSFrom6001", Long.parseLong(day[0])));
        assertEquals(1, ReportFixture.count("SELECT COUNT(*) FROM CRHistorySheduleStatus WHERE STATUS = 'COMPLETE' AND REPORTID = "
                + report, "LowMOSFrom6001"));
    }

    @Test
    public void profileWhoseFirstRuleIsACallStatusOpensWithItsRules() throws Exception
    {
        addCallListProfile("SuccessfulTo6003",
                "columnName_1", "Call Status", "columnName1_1", "initiator", "statusrelationOper_1", "like", "statusCodeCombo_1", "Successful",
                "columnName_2", "URL", "columnName1_2", "participant", "relationOper_2", "contains", "thereshValue_2", "6003");

        HttpReqWrapper view = ReportFixture.request("OPERATION", "VIEW", "reportProfileName", "SuccessfulTo6003");
        ViewContext profile = ViewContext.getViewContext("ReportProfile", view);
        new ReportProfileAction().updateViewModel(profile);
        // The URL rule was posted as thereshValue_2, behind a Call Status rule whose value went in
        // statusCodeCombo_1; the reopened model must still hold 6003 under thereshValue_1.
        assertEquals("6003", ((java.util.Map<?, ?>) profile.getViewModel()).get("thereshValue_1"));
    }
}
