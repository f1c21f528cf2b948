/*
 * Answers compliance questions from the persistence layer. It checks whether a policy is
 * predefined, looks up policy and layout details, lists scheduled compliance exports, and counts
 * unable-to-verify results for security-posture policies. It also keeps per-compliance usage
 * counters in METrackerViewCompliance. The only shared state is the lazily filled list of
 * predefined policy names, which is loaded under a lock. updateRmap chains
 * getSecurityPosturePolicyID and getUnableToVerifyCount. meTrackerDataUpdate turns tracker call
 * names into addComplianceCount upserts.
 */
package com.calvodex.ela.server.compliance.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ela.server.adsreports.export.handler.ELAReportExportUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceUtil {

    /**
     * Cache of predefined policy names, filled on first use by loadPredefinedComplianceList; it
     * stays empty when no predefined policy exists, so the query is repeated on every check until
     * one appears.
     */
    private static ArrayList predefinedComplianceList = new ArrayList();
    /**
     * Serialises the emptiness check and the load, so that concurrent first callers do not each
     * append the same names to the cache.
     */
    private static final Lock LOCK = new ReentrantLock();
    private static Logger out = Logger.getLogger(ComplianceUtil.class.getName());


    public static boolean isPredefinedCompliance(String policyName) {
        LOCK.lock();
        try {
            if (predefinedComplianceList == null || predefinedComplianceList.isEmpty()) {
                loadPredefinedComplianceList();
            }
        } finally {
            LOCK.unlock();
        }
        return predefinedComplianceList.contains(policyName);
    }

    /**
     * Appends POLICY_NAME of every AuditPolicyNames row flagged predefined; a database failure is
     * printed and leaves the list as it was.
     */
    private static void loadPredefinedComplianceList() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AuditPolicyNames"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("AuditPolicyNames", "IS_PREDEFINED"), true, 0);
        selectQuery.setCriteria(criteria);
        Persistence persistence = PersistenceDBUtil.getPersistence();
        DataObject dataObject = null;
        try {
            dataObject = persistence.get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("AuditPolicyNames");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    predefinedComplianceList.add(row.get("POLICY_NAME"));
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the CompliancePolicy and ADSLayout rows matching criteriaTable.criteriaColumn equal
     * to criteriaValue and returns resultColumn of the first resultTable row as text. Example:
     * ("5", "CompliancePolicy", "POLICY_ID", "ADSLayout", "LAYOUT_NAME") yields the layout name of
     * policy 5, and a null column value yields "null".
     */
    public static String getPolicyDetail(String criteriaValue, String criteriaTable, String criteriaColumn, String resultTable, String resultColumn) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn(criteriaTable, criteriaColumn), criteriaValue, 0);
		DataObject dobj = PersistenceDBUtil.getPersistence().get(Arrays.asList(new String[]{"CompliancePolicy", "ADSLayout"}), criteria);
		Row row = dobj.getRow(resultTable);
		return String.valueOf(row.get(resultColumn));
	}

	/**
	 * Keys are tried in the order given, and the first one whose value is stored as a Long wins.
	 * Example: keys ("FROM", "START") on {"FROM":"x","START":5L} return 5. A key whose value is
	 * held as an Integer is skipped, and 0 is returned when no key qualifies.
	 */
	public static Long getUnixTimeFromDate(JSONObject date, String... timeKeys) throws JSONException
	{
		Long time = 0L;
		for(int i=0;timeKeys.length > i;i++)
		{
			if(date.has(timeKeys[i]) && date.get(timeKeys[i]) instanceof Long)
			{
				time = date.getLong(timeKeys[i]);
				break;
			}
		}
		return time;
	}
	
	    /**
	     * Gives one entry with COMPLIANCE_COUNT 1 for each export schedule whose ADDITIONAL_PARAMS
	     * names a predefined policy, so two schedules for the same policy give two entries. Names
	     * are localised with the US bundle.
	     */
	    public static Vector<Properties> getScheduledComplianceEntries() {
        Vector<Properties> complianceScheduleData = new Vector(); 
        try { 
            ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(Locale.US);
             DataObject exportDO = CommonUtil.getPersistence().get("ExportScheduleConfigurations", (Criteria) null);            
            if (exportDO != null && !exportDO.isEmpty()) {
                Iterator<Row> exportRows = exportDO.getRows("ExportScheduleConfigurations");
                // All policy and layout rows are loaded once and filtered in memory per schedule,
                // instead of running one query per export row.
                DataObject dataObject = PersistenceDBUtil.getPersistence().get(Arrays.asList(new String[]{"CompliancePolicy", "ADSLayout"}), (Criteria) null);
                while (exportRows.hasNext()) {
                    Row exportRow = exportRows.next();
                    if (exportRow != null) {
                        String additionalParams = (String) exportRow.get("ADDITIONAL_PARAMS");  
                        // A schedule whose ADDITIONAL_PARAMS is not valid JSON throws here, which
                        // ends the loop; the entries gathered so far are still returned.
                        JSONObject additionalParamsJSON = new JSONObject(additionalParams);                        
                        if (additionalParamsJSON.has("POLICY_ID")) {
                            Long policyId = additionalParamsJSON.getLong("POLICY_ID");
                            Criteria policyCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, 0);
                            policyCriteria = policyCriteria.and(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, 0);
                            Row compliancePolicyRow = dataObject.getRow("CompliancePolicy", policyCriteria);
                            if (compliancePolicyRow != null) {
                                Long layoutId = (Long) compliancePolicyRow.get("LAYOUT_ID");
                                if (layoutId != null) {
                                    Row layoutRow = dataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0));
                                    if (layoutRow != null) {
                                        String layoutName = (String) layoutRow.get("LAYOUT_NAME");
                                        if (layoutName != null && !layoutName.isEmpty()) {                                       
                                            layoutName = adsResourceBundle.getString(layoutName);
                                            Properties properties = new Properties();
                                            properties.put("COMPLIANCE_NAME", layoutName);
                                            properties.put("COMPLIANCE_COUNT", 1);
                                            complianceScheduleData.add(properties);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return complianceScheduleData;
    }
	    
	    /**
	     * Returns a policy ID only when a layout with this exact name belongs to a
	     * security-posture policy that also has category criteria rows; otherwise it returns null.
	     * If several policies match, the first CompliancePolicy row is taken.
	     */
	    public static Long getSecurityPosturePolicyID(String complianceName){
            Long policyId = null;
        try {
            List tableList = Arrays.asList(new String[]{"ADSLayout", "CompliancePolicy", "ComplianceCategoryCriteria"});
            DataObject dataObject = CommonUtil.getPersistence().get(tableList, new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), complianceName, 0).and(new Criteria(Column.getColumn("CompliancePolicy", "IS_SECURITY_POSTURE"), true, 0)));   
                if(dataObject.getRows("ADSLayout").hasNext() && dataObject.getRows("CompliancePolicy").hasNext() && dataObject.getRows("ComplianceCategoryCriteria").hasNext()){                                                                                            
                    Row policyRow = (Row) dataObject.getRows("CompliancePolicy").next();
                    policyId = (Long) policyRow.get("POLICY_ID");
                }
        } catch (Exception e) {
            out.log(Level.SEVERE, "exception while Fetching policy ID", e);
        }   
                return policyId;                                        
        }
	    
		/**
		 * Counts act/source pairs, not acts: an act reported unable-to-verify on three configured
		 * sources adds 3. If an exception occurs, the count reached so far is returned.
		 */
		public static Long getUnableToVerifyCount (Long policyID) {
		Long count = 0L;
		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(Locale.US);
			JSONArray sources = ComplianceDBUtil.getConfiguredSourceList(policyID);
			ComplianceData complianceData = new ComplianceData(policyID, false);
			complianceData.setSelectedSourceFilter(sources);
			JSONArray actList = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData, new ResponseBuilder(), resourceBundle, true, false, false);

			for (int i = 0; i < actList.length(); i++) {
				JSONObject act = actList.getJSONObject(i);
				for(int k = 0; k < sources.length(); k++) {
					String source = sources.getString(k);
					// STATUS_ID is looked up in each act's ACT_DATA under the source name, and a
					// missing STATUS_ID reads as 0.
					int status = act.optJSONObject("ACT_DATA").optJSONObject(source).optInt("STATUS_ID");
					if (ComplianceAnalyzerConstants.ResponseStatusCode.UNABLE_TO_VERIFY.equals(ComplianceAnalyzerConstants.ResponseStatusCode.getCode(status))) {
						count++;
					}

				}
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception in getting unable to verify count", e);
		}
		return count;
	}
            
                /**
                 * The policy lookup must run before COMPLIANCE_REPORT is overwritten below,
                 * because it matches on the unlocalised layout name that the property holds on
                 * entry.
                 */
                public static void updateRmap(Properties properties) {
        try {            
            String complianceKey = properties.getProperty("COMPLIANCE_REPORT");
            Long policyID = getSecurityPosturePolicyID(complianceKey);
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(java.util.Locale.US);
            properties.put("COMPLIANCE_REPORT", resourceBundle.getString(complianceKey));
            properties.put("COMPLIANCE_UNABLE_TO_VERIFY_COUNT", policyID == null ? 0L : getUnableToVerifyCount(policyID));
            // Without a policy this stores the text "{}"; with one it stores a JSONObject holding
            // SOURCE_COUNT.
            properties.put("COMPLIANCE_CONFIGURED_SOURCES", policyID == null ? new JSONObject().toString() : new JSONObject().put("SOURCE_COUNT", ComplianceDBUtil.getConfiguredSourceList(policyID).length()));
            } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in updating rmap", e);
        }
    }
	    
    		/**
    		 * Maps each tracker call name to a counter: rule-analysis results and run-analysis
    		 * bump COUNT or RUN_ANALYSIS_COUNT by policy ID, and the overview left pane bumps
    		 * COUNT by layout ID. Any other name does nothing, and a missing key is logged.
    		 */
    		public static void meTrackerDataUpdate(JSONObject details) {
		try {
			String mTCall = (String) details.get("mTCall");
			if ("getRuleAnalysisResults".equalsIgnoreCase(mTCall)) {
				Long policyID = (Long) details.get("POLICY_ID");
				addComplianceCount(policyID, false, "COUNT");
			} else if ("runAnalysis".equalsIgnoreCase(mTCall)) {
				Long policyID = (Long) details.get("POLICY_ID");
				addComplianceCount(policyID, false, "RUN_ANALYSIS_COUNT");
			} else if ("complianceOverviewLeftPane".equalsIgnoreCase(mTCall)) {
				Long layoutId = (Long) details.get("SELECTED_POLICY");
				addComplianceCount(layoutId, true, "COUNT");
			}
		} catch (JSONException jse) {
			out.log(Level.SEVERE, "Exception in ComplianceUsageTracker::updateDo - ", jse);
		}
	}


	/**
	 * Resolves the ID to the layout name of a predefined policy, then increments incrementColumn
	 * on the METrackerViewCompliance row keyed by that name. Example: a stored COUNT of 4 becomes
	 * 5, and an absent row is created with the column set to 1. A null ID, or an ID that is not a
	 * predefined policy, changes nothing.
	 */
	public static void addComplianceCount(Long id, boolean isLayoutId, String incrementColumn) {
		if(id == null) {
			return;
		}
		try {
			Criteria layoutIdCriteria;
			if(isLayoutId) {
			 	layoutIdCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), id, 0);
			} else {
				layoutIdCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), id, 0);
			}
			// The predefined filter is applied to both ID kinds, so usage of custom policies is
			// never counted.
			layoutIdCriteria = layoutIdCriteria.and(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, 0);

			DataObject dataObject = PersistenceDBUtil.getPersistence().get(Arrays.asList("CompliancePolicy", "ADSLayout"), layoutIdCriteria);

			if (dataObject.containsTable("ADSLayout")) {
				// Only the first layout row is used when the join returns several.
				Row layoutRow = dataObject.getRow("ADSLayout");

				String complianceName = (String) layoutRow.get("LAYOUT_NAME");

				Criteria criteria = new Criteria(Column.getColumn("METrackerViewCompliance", "COMPLIANCE_REPORT"), complianceName, 0);

				DataObject doo = CommonUtil.getPersistence().get("METrackerViewCompliance", criteria);

				Row r = doo.getRow("METrackerViewCompliance");
				if (r != null) {
					Long count = (Long) (r.get(incrementColumn));
					r.set(incrementColumn, (count != null) ? (count + 1) : 1);
					doo.updateRow(r);
				} else {
					r = new Row("METrackerViewCompliance");
					r.set("COMPLIANCE_REPORT", complianceName);
					r.set(incrementColumn, 1L);
					doo.addRow(r);
				}
				CommonUtil.getPersistence().update(doo);
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception in addComplianceCount - ", e);
		}
	}
        
	/**
	 * workingDayRange is set only when DAYS_OF_WEEK is present as an array; workingTimeRange is
	 * always set.
	 */
	public static JSONObject getTimeRangeFilters(JSONObject params) {
        JSONObject dateTimeFilter = new JSONObject();
        dateTimeFilter.put("workingTimeRange", ELAReportExportUtil.getWorkingTimeRange(params));
        JSONArray daysOfWeek = params.optJSONArray("DAYS_OF_WEEK");
        if (daysOfWeek != null) {
            dateTimeFilter.put("workingDayRange", JSONUtil.toStringArray(daysOfWeek));
        }
		return dateTimeFilter;
    }

}
