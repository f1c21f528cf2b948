/*
 * Supplies notification-audit rows to JasperReports as a data source, together with localized
 * labels and a design file name. A constructor loads every row up front into a list of JSONObject
 * records, either from the last-run password-expiry report or from the audit query, and sets
 * dataAvailable. The report engine then calls next() to step an index through that list and
 * getFieldValue() to read the current row. The bundle and date format that getReportParams() and
 * getFieldValue() use are set only when the constructor gets that far without an exception.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.adssp.server.configuration.SoonToExpireHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.AuditReportHandler;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.HtmlUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONObject;

public class NotifyAuditReportDataProvider extends ReportDataProvider
{
	private static Logger logger = Logger.getLogger(NotifyAuditReportDataProvider.class.getName());
    /**
     * Rows as JSONObject records; stays null if loading fails before assignment.
     */
    private ArrayList list = null;
    /**
     * Cursor into list; starts at -1 so the first next() moves it to row 0.
     */
    private int index = -1;
    private String reportId = "";
    ADSSPResourceBundle rb = null;
	SimpleDateFormat simpleDateFormat = null;
	JSONObject customDateFormatMap = new JSONObject();
	/**
	 * Chooses between the last-run title key and the fixed "110" design file.
	 */
	boolean isLastRunReport = false;
	
	/**
	 * Builds from a request; the presence of IS_LAST_RUN_REPORT alone picks the source, whatever
	 * its value.
	 */
	public NotifyAuditReportDataProvider(JSONObject requestObject, HttpServletRequest request)
	{
		dataAvailable=false;
		try
		{
			reportId = (String) (requestObject.optString("REPORT_ID",null));
			
			if(requestObject.has("IS_LAST_RUN_REPORT")){
				isLastRunReport = true;
				String uuId = requestObject.optString("UNIQUE_GENERATION_ID");
				// NAVIGATION_DETAILS arrives as a JSON string and is parsed, then tagged with
				// REPORT_TYPE before the lookup.
				JSONObject navigationDetails = new JSONObject(requestObject.optString("NAVIGATION_DETAILS"));
				navigationDetails.put("REPORT_TYPE", requestObject.get("REPORT_TYPE"));
				Long loginId = AuthUtil.getUserCredential().getLoginId();
		        // Restricts the expiry-report rows to domains the logged-in user is allowed to
		        // see.
		        List<String> authorizedDomains = DomainHandler.getAllowedDomainList(loginId); 
				JSONObject json = (JSONObject)SoonToExpireHandler.getPasswordExpReportDetails(uuId, navigationDetails, "SSPSTEMailAudit", authorizedDomains);
				list = (ArrayList) json.opt("REPORT_DETAILS");
				isLastRunReport = true;
			}else{
				isLastRunReport = false;
				JSONObject json=(JSONObject)AuditReportHandler.getAuditData(requestObject, true);
				list = (ArrayList)json.opt("RESULTLIST");
				if( list != null && list.size() > 0 ) {
					for(int i=0;i<list.size();i++) {
						JSONObject resultRow = (JSONObject) list.get(i);
						// Unescapes HTML entities in NAME before re-storing it.
						String userName = HtmlUtil.htmlUnescape(resultRow.optString("NAME",null));
						String tempUserName = "";
						// Walks the name in 40-character steps and joins the pieces with no
						// separator, so the stored value equals the unescaped name; for 90
						// characters the pieces are 0-40, 40-80 and 80-90.
						for(int index=0; index <= userName.length() ;index = index + 40) {
							tempUserName = tempUserName + userName.substring(index, Math.min(index + 40,userName.length()) )+ "" ;
						}
						resultRow.put("NAME", tempUserName);
					}
				}
				isLastRunReport = false;
			}
			
			// Decided once for both branches; an empty or missing list leaves dataAvailable false.
			if( list != null && list.size() > 0 ) {
				dataAvailable = true;
			}
			rb = ResourceBundleMgr.getInstance().getBundle(request);
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(requestObject);
			simpleDateFormat = (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
		}
		catch(Exception e)
		{
			// Any failure, including in bundle or date-format setup, marks the report empty
			// instead of propagating.
			dataAvailable=false;
			logger.log(Level.SEVERE, " Exception in NotifyAuditReportDataProvider", e);
		}
	}

	/**
	 * Builds without a servlet request, using the default bundle and a fixed date-format argument.
	 */
	public NotifyAuditReportDataProvider(String repId, JSONObject props)
	{
		dataAvailable=false;
		try
		{
			reportId = repId;
			JSONObject json=(JSONObject)AuditReportHandler.getAuditData(reportId, props);
			list = (ArrayList)json.opt("RESULTLIST");
			if( list != null && list.size() > 0 ) {
				dataAvailable = true;
			}
			rb = ResourceBundleMgr.getInstance().getBundle();
			
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1L));
			simpleDateFormat = (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
		}
		catch(Exception e)
		{
			dataAvailable=false;
			logger.log(Level.SEVERE, " Exception in NotifyAuditReportDataProvider", e);
		}
	}
	
    @Override
    public JRDataSource getJRDataSource()
    {
		// The provider is its own JRDataSource, so iteration state lives in this instance.
		return this;
    }

	@Override
    public Object getFieldValue(JRField jRField) throws JRException
    {
		try
		{
			String fieldname = jRField.getName();
			// Reads the row at the position last set by next().
			JSONObject hash=(JSONObject)list.get(index);
			Object value = hash.opt(fieldname);
			if(value==null) {
				return null;
			}
			// Every non-null value is passed through the resource bundle by its string form rather
			// than returned raw.
			return rb.handleGetObject(value.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
    }
    
	@Override
	public boolean next() throws JRException
	{
		index++;
		// Returns false once the cursor passes the last row; a list of 3 yields true for indexes
		// 0, 1 and 2.
		return ( index < list.size() );
	}

	@Override
    public String getDesignFileName()
    {
		// Only report "110" on the last-run path uses the fixed design; all others come from
		// ReportHandler.
		if(reportId.equals(String.valueOf(110)) && isLastRunReport){
			return "NotifyAuditReport";
		}
	    return ReportHandler.getExportDesignFileName(reportId);
    }

	@Override
    public Map getReportParams()
    {
		try {
			HashMap hm = new HashMap();
			hm.put("reportGenTimeLabel", rb.getString("adssp.reports.common.text.generated_at"));
			hm.put("reportGenTimeValue", ((SimpleDateFormat)customDateFormatMap.get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
			hm.put("name", rb.getString("adssp.reports.common.text.user_name"));
			hm.put("action_name", rb.getString("adssp.reports.audit_rep.column.action_name"));
			hm.put("time", rb.getString("adssp.reports.common.text.audit_sent_on"));
			hm.put("domain_Name", rb.getString("adssp.common.text.domain_name"));
			hm.put("errorMessage", rb.getString("adssp.common.text.notification_delivery_status"));
			hm.put("notificationType", rb.getString("adssp.reports.audit_rep.column.notify_type"));
			hm.put("notificationSentTo", rb.getString("adssp.reports.audit_rep.column.notification_sent_to"));
			hm.put("reportGenTime",rb.getString("adssp.reports.common.text.generated_at"));
			hm.put("reportDesc",rb.getString("adssp.reports.common.text.description"));
			// Reuses the generation time computed above so both parameters show the same instant.
			hm.put("date", hm.get("reportGenTimeValue"));
			// Report "119" gets the account-expiry title; otherwise the key is upper-case TITLE on
			// the last-run path and lower-case title elsewhere, to match the differing designs.
			if(reportId.equals("119")){
				hm.put("TITLE".toLowerCase(), rb.getString("adssp.reports.audit_rep.pwd_acc_exp_notify_audit.title"));
			}else{
				hm.put(isLastRunReport ? "TITLE" : "TITLE".toLowerCase(), rb.getString("adssp.reports.audit_rep.notify_audit.title"));
			}
			hm.put("reportDesc", rb.getString("adssp.reports.common.text.description"));
			hm.put("schedulerName",rb.getString("adssp.common.text.scheduler_name"));
			hm.put("scheduleName",rb.getString("adssp.common.text.scheduler_name"));
			hm.put("notificationCategory", rb.getString("adssp.reports.audit_rep.column.category_name"));
			return hm;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, " Exception in getReportParams", e);
			// A missing bundle or format makes this return null instead of a partial map.
			return null;
		}
    }

	@Override
    public Object getList()
    {
	    return list;
    }
}
