/*
 * Serves a blocked-user audit history as a JasperReports data source. A constructor pulls rows
 * from BlockedUsersHistoryAuditReportHandler into a list, and next() and getFieldValue() then walk
 * that list, one JSONObject per row. getReportParams() supplies the localized headers and the
 * generation time. The request-based constructor also loads the request's resource bundle and date
 * format, while the props-based one leaves them for getReportParams to fill from defaults.
 * dataAvailable is true only when the fetched list is non-empty.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.audit.BlockedUsersHistoryAuditReportHandler;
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

import org.json.JSONObject;

public class BlockedUsersHistoryAuditDataProvider extends ReportDataProvider
{

    private static final Logger LOGGER=Logger.getLogger(BlockedUsersHistoryAuditDataProvider.class.getName());
    /**
     * Rows as returned under RESULTLIST; stays null if the fetch fails or the key is absent.
     */
    private ArrayList list = null;
    /**
     * Cursor into list; starts before the first row so the first next() lands on index 0.
     */
    private int index = -1;
    ADSSPResourceBundle rb = null;
    SimpleDateFormat simpleDateFormat   = null;
    JSONObject customDateFormatMap      = new JSONObject();
    /**
     * Set only by the request constructor; getReportParams checks it to pick how the generation
     * time is formatted.
     */
    JSONObject requestObj=null;

    public BlockedUsersHistoryAuditDataProvider(JSONObject requestObject,HttpServletRequest request,boolean export) {
        dataAvailable=false;
        requestObj=requestObject;
        try {
            JSONObject json = BlockedUsersHistoryAuditReportHandler.getBlockedUserAuditData(requestObject,export);//method to fetch blocked user audit details
            // opt returns null when RESULTLIST is missing, which leaves dataAvailable false.
            list = (ArrayList) json.opt("RESULTLIST");
            if (list != null) {
                if (list.size() > 0) {
                    dataAvailable = true;
                }           
            }
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            customDateFormatMap=TimeZoneUtil.getCustomDateFormat(requestObject);
            simpleDateFormat    = (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
        } catch (Exception e) {
            // Any failure, including in bundle or date-format loading after rows were found,
            // resets dataAvailable so the report is treated as empty.
            dataAvailable=false;
            LOGGER.log(Level.SEVERE,"Exception while retrieving data in BlockedUsersHistoryAuditDataProvider constructor ",e);
        }
    }

    /**
     * Used without a servlet request, so rb, requestObj and the date format stay null here.
     */
    public BlockedUsersHistoryAuditDataProvider(JSONObject props) {
        dataAvailable=false;
        try {
            JSONObject json = BlockedUsersHistoryAuditReportHandler.getBlockedUserAuditData(props);//method to fetch blocked user audit details
            list = (ArrayList) json.opt("RESULTLIST");
            if (list != null) {
                if (list.size() > 0) {
                    dataAvailable=true;
                }            
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while retrieving data in BlockedUsersHistoryAuditDataProvider constructor ",e);
        }
    }

    @Override
    public JRDataSource getJRDataSource() {
        return this;
    }

    @Override
    public Map getReportParams() {
        try {
            // The props constructor never sets rb, so the default bundle is loaded here on first
            // use.
            if(rb==null)
                rb = ResourceBundleMgr.getInstance().getBundle();

            HashMap hm = new HashMap();
            // The title is stored under the lowercased key "title".
            hm.put("TITLE".toLowerCase(),((ADSSPResourceBundle)rb).getString("adssp.reports.enroll_rep.blocked_user_audit_history"));
            hm.put("reportDesc", ((ADSSPResourceBundle)rb).getString("adssp.xml.attributedetails.description"));
            // With a request object the time follows that request's custom format; otherwise the
            // format from getCustomDateFormat(1L) and the current bundle are used.
            hm.put("reportGenTimeValue",requestObj!=null?TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(),requestObj):TimeZoneUtil.getTimeInCustomFormat(System.currentTimeMillis(), TimeZoneUtil.getCustomDateFormat(1L), rb));
            hm.put("reportGenTimeLabel", ((ADSSPResourceBundle)rb).getString("adssp.reports.common.text.generated_at"));
            hm.put("reportGenTime", ((ADSSPResourceBundle)rb).getString("adssp.reports.common.text.generated_at"));
            hm.put("name",((ADSSPResourceBundle)rb).getString("adssp.reports.enroll_rep.blocked_user_audit.name"));
            hm.put("blockedTime",((ADSSPResourceBundle)rb).getString("adssp.reports.enroll_rep.blocked_user_audit.blocked_time"));
            hm.put("unblockTime",((ADSSPResourceBundle)rb).getString("adssp.reports.enroll_rep.blocked_user_audit.unblock_time"));
            hm.put("badAttemptsCount",((ADSSPResourceBundle)rb).getString("adssp.reports.enroll_rep.blocked_user_audit.bad_attempts_count"));
            hm.put("DOMAIN_NAME",((ADSSPResourceBundle)rb).getString("adssp.common.text.domain_name"));
            hm.put("POLICY_NAME",  ((ADSSPResourceBundle) rb).getString("adssp.admin.policies.policy_config.policy_name"));
            // "date" holds the same formatted generation time as reportGenTimeValue.
            hm.put("date", hm.get("reportGenTimeValue"));
            return hm;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception in getReportparams of blocked user audit ",e);
            // Any bundle or formatting error yields null in place of the whole parameter map.
            return null;
        }
    }

    @Override
    public String getDesignFileName() {
        return ReportHandler.getExportDesignFileName(String.valueOf(120));        
    }
    /**
     * Advances one row per call; with a two-row list it returns true, true, then false.
     */
    public boolean next() throws JRException {
            index++;
            return index < list.size();
    }
    public Object getFieldValue(JRField jrField) throws JRException
    {
        try {
            String fieldName = jrField.getName();
            // Reads the row that the last next() moved to.
            JSONObject hash = (JSONObject) list.get(index);
            Object value = hash.opt(fieldName);
            // Every value reaches the report as a string; a field missing from the row gives null
            // from opt, so toString throws and the catch returns null.
            value = value.toString();
                return value;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in get field value of blocked user audit ",e);
            return null;
        }
    }

    @Override
    public Object getList()
    {
            return list;
    }
}
