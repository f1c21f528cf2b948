/*
 * Supplies security question enrollment rows to JasperReports. Either constructor sets up the
 * bundle and date format, then loads a list of JSONObject rows and marks data available when it is
 * non-empty. The engine then advances with next() and reads columns with getFieldValue(), which
 * return stored values unchanged. getReportParams() supplies title and generation-time labels, and
 * the design file is always that of report 109.
 */
package com.calvodex.adssp.server.reports.dataprovider;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.sqa.SecurityQAReportHandler;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.json.JSONObject;

public class SecurityQAReportDataProvider extends ReportDataProvider {

	/**
	 * Rows as JSONObject records; stays null if loading fails before assignment.
	 */
	private ArrayList list = null;
	/**
	 * Starts at -1 so the first next() lands on row 0.
	 */
	private int index = -1;
	ADSSPResourceBundle rb = null;
	SimpleDateFormat simpleDateFormat = null;
	JSONObject customDateFormatMap = new JSONObject();

	/**
	 * Request-driven path; bundle and date format are set before the data query, so they survive a
	 * query failure.
	 */
	public SecurityQAReportDataProvider(HttpServletRequest request,	JSONObject requestObj) {
		dataAvailable = false;
		try {

			// Locale comes from the servlet request here.
			rb = ResourceBundleMgr.getInstance().getBundle(request);
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(requestObj);
			simpleDateFormat = (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
			JSONObject resultData = SecurityQAReportHandler
					.getUsersSecurityQAData(request, requestObj, true);
			list = (ArrayList) resultData.opt("RESULTLIST");
			if (list != null && list.size() > 0) {
				dataAvailable = true;
			}
		} catch (Exception e) {
			dataAvailable = false;
			e.printStackTrace();
		}
	}

	/**
	 * Path without a request: default bundle, fixed date-format argument, and a user lookup driven
	 * by props.
	 */
	public SecurityQAReportDataProvider(JSONObject props) {
		dataAvailable=false;
		try
		{
			rb = ResourceBundleMgr.getInstance().getBundle();
					
			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(Long.valueOf(1L));
			simpleDateFormat = (SimpleDateFormat)customDateFormatMap.get("simpleDateFormat");
			
			JSONObject resultData = SecurityQAReportHandler
					.getUsers(props);
			list = (ArrayList) resultData.opt("RESULTLIST");
			if (list != null && list.size() > 0) {
				dataAvailable = true;
			}
		} catch (Exception e) {
			dataAvailable = false;
			e.printStackTrace();
		}
	}

	@Override
	public Map getReportParams() 
	{
		try
		{
			HashMap hm = new HashMap();
			hm.put("reportGenTimeLabel", rb.getString("adssp.reports.common.text.generated_at"));
			hm.put("title", rb.getString("adssp.reports.enroll_rep.sq_rep.heading"));
			hm.put("reportGenTime",rb.getString("adssp.reports.common.text.generated_at"));
			hm.put("reportDesc",rb.getString("adssp.reports.common.text.description"));
			// Timestamp is taken when parameters are requested, not when rows were loaded.
			hm.put("date", ((SimpleDateFormat)customDateFormatMap.get("simpleDateFormat")).format(new Date(System.currentTimeMillis())));
			return hm;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure makes the whole parameter map null.
			return null;
		}
	}

	@Override
	public JRDataSource getJRDataSource() {
		return this;
	}

	@Override
	public Object getFieldValue(JRField jRField) throws JRException {
		try {
			String fieldname = jRField.getName();
			JSONObject hash = (JSONObject) list.get(index);
			// JSONObject.get throws for a missing key, so an absent column ends up as null through
			// the catch below; values are not localized.
			Object value = hash.get(fieldname);
			return value;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean next() throws JRException {
		index++;
		// A list of 2 gives true for indexes 0 and 1, then false.
		return (index < list.size());
	}

	@Override
	public String getDesignFileName() {
		// The design is fixed to report 109 regardless of how the provider was built.
		return ReportHandler.getExportDesignFileName("109");
	}

	@Override
	public Object getList() {
		return list;
	}

}
