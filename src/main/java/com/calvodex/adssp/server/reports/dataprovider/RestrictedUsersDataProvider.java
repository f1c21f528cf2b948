/*
 * Feeds the restricted users report to a JasperReports export. The constructor reads the users
 * once, along with the request's resource bundle and date format. getReportParams fills the title,
 * the generation time and the column labels. The engine then walks the rows on this same object,
 * which is its own data source, through next and getFieldValue. getList gives the same rows as a
 * plain list.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.admin.RestrictUsersHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Export of the restricted (stale) users report, 306: the users that RestrictUsersHandler lists
 * for the request, each field of the design named by its column (RestrictUsersHandler.attrList).
 * The reason for the restriction is a resource key and is shown localized.
 */
public class RestrictedUsersDataProvider extends ReportDataProvider {

    private static final Logger LOGGER = Logger.getLogger(RestrictedUsersDataProvider.class.getName());

    private JSONArray users = new JSONArray();
    /**
     * Row cursor: it starts before the first user, so the first next() moves it to 0.
     * getFieldValue reads whichever row it points at, so next must be called first.
     */
    private int index = -1;
    private ADSSPResourceBundle rb = null;
    private JSONObject customDateFormat = new JSONObject();

    public RestrictedUsersDataProvider(JSONObject requestObj, HttpServletRequest request) {
        try {
            users = RestrictUsersHandler.getUsers(true, request, requestObj);
            // Export counts as available only when at least one user came back; a null array and
            // an empty one both leave it false.
            dataAvailable = users != null && users.length() > 0;
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            customDateFormat = TimeZoneUtil.getCustomDateFormat(requestObj);
        } catch (Exception e) {
            dataAvailable = false;
            LOGGER.log(Level.SEVERE, "Restricted users not read for export", e);
        }
    }

    @Override
    public JRDataSource getJRDataSource() {
        return this;
    }

    @Override
    public Map getReportParams() {
        HashMap params = new HashMap();
        params.put("TITLE", rb.getString("adssp.reports.restricted_users.heading"));
        params.put("reportGenTimeLabel", rb.getString("adssp.reports.common.text.generated_at"));
        // The generation time is added only when the request's format object is a
        // SimpleDateFormat; otherwise the parameter is left out.
        Object format = customDateFormat.opt("simpleDateFormat");
        if (format instanceof SimpleDateFormat) {
            params.put("reportGenTimeValue", ((SimpleDateFormat) format).format(new java.util.Date()));
        }
        // Each column name is passed as its own label, so the design's header for a column shows
        // the name itself.
        for (String column : RestrictUsersHandler.attrList) {
            params.put(column, column);
        }
        return params;
    }

    @Override
    public Object getList() {
        ArrayList list = new ArrayList();
        for (int i = 0; users != null && i < users.length(); i++) {
            list.add(users.getJSONObject(i));
        }
        return list;
    }

    @Override
    public boolean next() throws JRException {
        index++;
        return users != null && index < users.length();
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
        Object value = users.getJSONObject(index).opt(field.getName());
        // Only the reason column is translated, with its stored value used as the resource key. A
        // missing value in any column, this one included, becomes "-".
        if (value != null && "REASON_FOR_RESTRICTION".equals(field.getName())) {
            return rb.getString(value.toString());
        }
        return value == null ? "-" : value.toString();
    }

    @Override
    public String getDesignFileName() {
        return ReportHandler.getExportDesignFileName(String.valueOf(RestrictUsersHandler.RESTRICTED_USER_REP_ID));
    }
}
