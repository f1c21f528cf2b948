/*
 * Loads one app's form and report entries from the DSPCreatorV2Details table and keeps them in two
 * maps keyed by their FORM_OR_REPORT_NAME. Most constructors query the table through
 * getCreatorDetails and processDO. The Row constructor builds the same objects from a single row
 * the caller already fetched. Each row's TYPE decides whether it becomes a CreatorForm or a
 * CreatorReport, and every child gets this app as its owner. Callers then fetch children by name
 * through getForm and getReport.
 */
package com.calvodex.dsp.framework.component.base.creator.app;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.base.creator.app.form.CreatorForm;
import com.calvodex.dsp.framework.component.base.creator.app.report.CreatorReport;
import com.calvodex.dsp.framework.component.base.creator.constants.DSPCreatorConstants;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreatorApp {

	private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());
	/**
	 * Set from the first matching row in processDO, or from the given row. It stays null when the
	 * query finds nothing.
	 */
	private String appLinkName;
	private String ownerName;
	/**
	 * Keyed by FORM_OR_REPORT_NAME. A second row with the same name replaces the earlier entry.
	 */
	private HashMap<String,CreatorForm> formMap;
	private HashMap<String,CreatorReport> reportMap;
	private String baseFormURL;
	private String baseReportURL;
	
	/**
	 * A null name means no name filter, so every row of the app is loaded. The cast picks the
	 * String overload over the Long one.
	 */
	public CreatorApp(String appLinkName) throws Exception {
		this(appLinkName, (String)null);
	}
	
	/**
	 * The id is first turned into a name. A null or negative id throws NullPointerException. An id
	 * with no row gives a null name, which then loads every row of the app rather than none.
	 */
	public CreatorApp(String appLinkName, Long formOrReportId) throws Exception {
		this(appLinkName, getFormOrReportName(formOrReportId));
	}
	
	/**
	 * The maps must exist before the load, because processDO puts into them.
	 */
	public CreatorApp(String appLinkName, String formOrReportName) throws Exception {
		this.formMap = new HashMap<String, CreatorForm>();
		this.reportMap = new HashMap<String, CreatorReport>();
		getCreatorDetails(appLinkName, formOrReportName);
	}
	
	/**
	 * Builds the app without a query. A TYPE that is neither form nor report leaves both maps
	 * empty. Unlike processDO, a failing child constructor is not caught here and ends
	 * construction.
	 */
	public CreatorApp(Row creatorDetails) throws Exception {
		this.appLinkName = creatorDetails.getString("APP_LINK_NAME");
		this.ownerName = creatorDetails.getString("OWNER_NAME");
		this.formMap = new HashMap<String, CreatorForm>();
		this.reportMap = new HashMap<String, CreatorReport>();
		
		String type = creatorDetails.getString("TYPE");
		String privateLink = creatorDetails.getString("PRIVATE_LINK");
		String formOrReportName = creatorDetails.getString("FORM_OR_REPORT_NAME");
		Long formOrReportId = creatorDetails.getLong("FORM_OR_REPORT_ID");
		// TYPE is matched case-insensitively against the form and report constants.
		if (type.equalsIgnoreCase(DSPCreatorConstants.FORM.getValue())) {
				CreatorForm form = new CreatorForm(this, formOrReportName, privateLink, formOrReportId);
				this.formMap.put(formOrReportName, form);
		} 
		else if (type.equalsIgnoreCase(DSPCreatorConstants.REPORT.getValue())) {
				CreatorReport report = new CreatorReport(this, formOrReportName, privateLink, formOrReportId);
				this.reportMap.put(formOrReportName, report);
		}
	}
	
	private void constructBaseURLs(){
		this.baseFormURL = generateBaseURL(DSPCreatorConstants.CREATOR_FORM_URL.getValue());
		this.baseReportURL = generateBaseURL(DSPCreatorConstants.CREATOR_REPORT_URL.getValue());
	}
	
	private String generateBaseURL(String creatorAPIURL){
		return MessageFormat.format(creatorAPIURL, this.ownerName, this.appLinkName);
	}
	
	/**
	 * Always filters on APP_LINK_NAME. The name filter is added only for a non-null, non-empty
	 * name, so an empty string behaves like null.
	 */
	private void getCreatorDetails(String appLinkName, String formOrReportName) throws Exception {
		Criteria criteria = new Criteria(new Column("DSPCreatorV2Details", "APP_LINK_NAME"), appLinkName, QueryConstants.EQUAL);
		if(formOrReportName != null && !formOrReportName.isEmpty() ){
			criteria = criteria.and(new Criteria(new Column("DSPCreatorV2Details", "FORM_OR_REPORT_NAME"), formOrReportName, QueryConstants.EQUAL));
		}
		DataObject dataObject = CommonUtil.getPersistence().get("DSPCreatorV2Details", criteria);
		processDO(dataObject);
	}
	
	private void getCreatorDetails(String appLinkName, Long formOrReportID) throws Exception {
		Criteria criteria = new Criteria(new Column("DSPCreatorV2Details", "APP_LINK_NAME"), appLinkName, QueryConstants.EQUAL);
		if(formOrReportID != null &&  formOrReportID != -1L){
			criteria=criteria.and(new Criteria(new Column("DSPCreatorV2Details", "FORM_OR_REPORT_ID"), formOrReportID, QueryConstants.EQUAL));
		}
		DataObject dataObject = CommonUtil.getPersistence().get("DSPCreatorV2Details", criteria);
		processDO(dataObject);
	}
	
	/**
	 * Fills the app's fields and maps from the query result.
	 */
	private void processDO(DataObject dataObject) throws Exception {
		// On no rows, the app keeps null appLinkName and ownerName and empty maps, so every
		// getForm or getReport call throws.
		if(dataObject.isEmpty()) {
			return;
		}
		// Owner and app link name come from the first row only. All rows share the app link name
		// through the query criteria.
		Row row = dataObject.getFirstRow("DSPCreatorV2Details");
		this.appLinkName = (String)row.get("APP_LINK_NAME");
		this.ownerName = (String)row.get("OWNER_NAME");
		
		Iterator<Row> iterator = dataObject.getRows("DSPCreatorV2Details");
		while(iterator.hasNext()) {
			row = (Row) iterator.next();
			// A null TYPE throws at equalsIgnoreCase, outside the try blocks, and ends the whole
			// load.
			String type = (String)row.get("TYPE");
			String privateLink = (String)row.get("PRIVATE_LINK");
			String formOrReportName = (String)row.get("FORM_OR_REPORT_NAME");
			Long formOrReportId = (Long)row.getLong("FORM_OR_REPORT_ID");
			// Rows whose TYPE is neither form nor report are skipped silently.
			if (type.equalsIgnoreCase(DSPCreatorConstants.FORM.getValue())) {
				try {
					CreatorForm form = new CreatorForm(this, formOrReportName, privateLink, formOrReportId);
					this.formMap.put(formOrReportName, form);
				} catch (Exception ex) {
					// Only the row details are logged, not the exception. The row is skipped and
					// the loop goes on with the next one.
					logger.log(java.util.logging.Level.SEVERE, "Exception while creating CreatorForm obj with details type: "+type+" ,privateLink: "+privateLink+" , formName: "+formOrReportName+" ,formId: "+formOrReportId);
				}
			} 
			else if (type.equalsIgnoreCase(DSPCreatorConstants.REPORT.getValue())) {
				 try {
				    CreatorReport report = new CreatorReport(this, formOrReportName, privateLink, formOrReportId);
					this.reportMap.put(formOrReportName, report);
				 } catch (Exception ex) {
					 logger.log(java.util.logging.Level.SEVERE, "Exception while creating CreatorReport obj with details type: "+type+" ,privateLink: "+privateLink+" , reportName: "+formOrReportName+" ,reportId: "+formOrReportId);
				 }
			}
		}
	}
	
	/**
	 * The lookup is an exact, case-sensitive HashMap key match. An absent name throws
	 * NoSuchElementException instead of returning null.
	 */
	public CreatorForm getForm(String formLinkName) throws NoSuchElementException {
		if(!this.formMap.containsKey(formLinkName))
		{
			throw new NoSuchElementException("Given Form not Found in the application config");
		}
		return this.formMap.get(formLinkName);
	}
	
	/**
	 * Declares Exception, but the only throw here is NoSuchElementException for an absent name.
	 */
	public CreatorReport getReport(String reportLinkName) throws Exception {
		if(!this.reportMap.containsKey(reportLinkName))
		{
			throw new NoSuchElementException("Given Report not Found in the application config");
		}
		return this.reportMap.get(reportLinkName);
	}
	
	/**
	 * Returns the same field as getBaseFormURL.
	 */
	public String getBaseFromURL() {
		return this.baseFormURL;
	}

	public String getBaseReportURL() {
		return this.baseReportURL;
	}
	
	/**
	 * Resolves an id to its name without knowing the app. When several rows share the id, the
	 * first row's name is used.
	 */
	public static String getFormOrReportName(Long id) throws DataAccessException {
		// Zero passes this check, and only negatives or null are rejected. The rejection throws
		// NullPointerException, not IllegalArgumentException.
		if (id == null || id < 0L) {
			throw new NullPointerException("Given id is null or Less than 0");
		}
		String name = null;
		Criteria criteria = new Criteria(new Column("DSPCreatorV2Details", "FORM_OR_REPORT_ID"), id, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("DSPCreatorV2Details", criteria);
		// No row gives null, which is logged at INFO and not thrown.
		if(!dataObject.isEmpty()){
			Row row = dataObject.getFirstRow("DSPCreatorV2Details");
			name = (String)row.getString("FORM_OR_REPORT_NAME");
		} else {
			logger.log(Level.INFO, "Report Or Form is not found in specific for ID: "+id);
		}
		return name;
	}

	public String getAppLinkName() {
		return appLinkName;
	}

	public String getOwnerName() {
		return ownerName;
	}
	
	/**
	 * Returns the live map, so changes made by a caller affect later getForm lookups.
	 */
	public HashMap<String, CreatorForm> getFormMap()
	{
		return formMap;
	}
	public HashMap<String, CreatorReport> getReportMap()
	{
		return reportMap;
	}
	public String getBaseFormURL() {
		return baseFormURL;
	}
}
