/*
 * Adds the default rows for a custom report to a DataObject the caller passes in. These are
 * table-field rows taken from the comma-separated DEFAULT_TABLE_FIELDS property, plus a "Top
 * Devices" summary view over HOSTID. Rows are only added to dObj here.
 */
package com.calvodex.ela.server.adsreports;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.reports.util.ViewsUtil;

public class CustomReportDefaults
{
    private static String[] defaultTableFields;

    static
    {
    	try
        {
            // Read once when the class loads. If reading fails, the exception is printed. The
            // default "" splits into one empty element.
            defaultTableFields = ReportsUtil.getPropertyValue("DEFAULT_TABLE_FIELDS","").toString().split(",");
    	}
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setDefaultADSTableFields(DataObject dObj, Object reportId) throws DataAccessException
    {
        // PRIORITY is the field's 1-based position in the property: "A,B" gives A priority 1 and B
        // priority 2.
        for(int i=0;i<defaultTableFields.length;i++)
        {
            Row row = new Row("FwReportsVsADSFields");
            row.set("REPORT_ID", reportId);
            row.set("FIELD_ID", ReportsUtil.getFieldId(defaultTableFields[i]));
            row.set("PRIORITY", i+1);
            dObj.addRow(row);
        }
    }

    public static void setDefaultView(DataObject dObj, Object reportId, long userId) throws Exception
    {
        ADSResourceBundle i18n = I18N.getInstance().getBundle(userId);

        Row viewRow = new Row("FwReportsViews");
        viewRow.set("REPORT_ID", reportId);
        viewRow.set("VIEW_NAME", "Top Devices");
        viewRow.set("DISPLAY_NAME", i18n.getString("its.view.top.HOSTID"));
        viewRow.set("VIEW_TYPE_ID", ViewsUtil.getViewTypeId("SUMMARY"));
        viewRow.set("IS_PREDEFINED", false);
        dObj.addRow(viewRow);

        Row row = new Row("FwReportsViewsRows");
        // Links this row to the view row added above through that row's VIEW_ID, so the view row
        // is built first.
        row.set("VIEW_ID", viewRow.get("VIEW_ID"));
        row.set("FIELD_ID", ReportsUtil.getFieldId("HOSTID"));
        row.set("PRIORITY", 1);
        dObj.addRow(row);
    }
}
