package com.calvodex.dsp.casb.component.embertable.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.dsp.casb.constants.CasbCloudappConstants;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Static transformers, one pair per column kind. Each ember* method writes display keys into
 * emberColumnFormatValue and returns true. Each export* method returns the CSV cell text.
 */
public class CasbTableColumnDataTransformer {

	/**
	 * Transform column data to suit in Ember component
	 *
	 * @param columnHeading
	 *            - Column Heading Details.
	 * @param value
	 *            - Data Object.
	 * @param emberColumnFormatValue
	 *            - Ember Configuration.
	 * @return a boolean value.
	 * @throws Exception
	 */
	public static boolean emberDomainCategory(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws Exception {
		emberColumnFormatValue.put("is_data", Boolean.TRUE);
		Object columnValue = emberColumnFormatValue.get("column_value");

		if (columnValue != null) {
			// The stored value is a comma-separated list of category IDs. Each piece goes to the
			// lookup as-is, without trimming.
			String[] categoryIDs = columnValue.toString().split(",");
			JSONArray category = ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getCategoriesForCategoryIDs(categoryIDs);
			// A null or empty lookup result shows "-" rather than an empty cell.
			columnValue = (category != null && category.length() != 0) ? CasbCommonUtils.convertJSONArrayToCommaString(category) : "-";
			emberColumnFormatValue.put("column_value", columnValue);
		} else {
			// "DEFAULT_TEXT".toLowerCase() gives "default_text", so the heading map must hold that
			// lowercase key for the fallback to show anything.
			emberColumnFormatValue.put("column_value", columnHeading.get(((String) "DEFAULT_TEXT").toLowerCase()));
		}
		return Boolean.TRUE;
	}
	/**
	 * Transform column data to suit the table header in CSV
	 * 
	 * @param columnName
	 * @param columnValue
	 * @return String
	 * @throws Exception 
	 */
	public static String exportDomainCategory(String columnName, String columnValue) throws Exception {
		if (columnValue != null) {
			String[] categoryIDs = columnValue.toString().split(",");
			JSONArray category = ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getCategoriesForCategoryIDs(categoryIDs);
			columnValue = (category != null && category.length() != 0) ? CasbCommonUtils.convertJSONArrayToCommaString(category) : "-";
		} else {
			// A null CSV cell is written as "-".
			columnValue = "-";
		}
		return columnValue;
	}

	/**
	 * Returns the original value when it parses to 0..100 inclusive, and "-" otherwise. Null and
	 * "" also give "-". A non-numeric string makes parseInt throw NumberFormatException. Examples:
	 * "87" gives "87", "101" gives "-", "-5" gives "-".
	 */
	private static Object assignDomainReputation(Object value) {
		if (value != null && !value.equals("")) {
			Integer reputation = Integer.parseInt(value.toString());
			if (reputation < 0 || 100 < reputation) {
				value = "-";
			}
		} else {
			value = "-";
		}
		return value;
	}

	/**
	 * Transform column data to suit in Ember component
	 *
	 * @param columnHeading
	 *            - Column Heading Details.
	 * @param value
	 *            - Data Object.
	 * @param emberColumnFormatValue
	 *            - Ember Configuration.
	 * @return a boolean value.
	 * @throws Exception
	 */
	public static boolean emberDomainReputaion(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws Exception {
		emberColumnFormatValue.put("is_data", Boolean.TRUE);
		Object columnValue = emberColumnFormatValue.get("column_value");
		emberColumnFormatValue.put("column_value", assignDomainReputation(columnValue));

		return Boolean.TRUE;
	}
	/**
	 * Transform column data to suit the table header in CSV
	 * 
	 * @param columnName
	 * @param columnValue
	 * @return String
	 * @throws Exception 
	 */
	public static String exportDomainReputaion(String columnName, String columnValue) throws Exception {

		// The helper never returns null, so toString() here cannot fail.
		columnValue = assignDomainReputation(columnValue).toString();
		return columnValue;
	}

	/**
	 * Keeps only the comma-separated entries that contain the block tag, and cuts their first 18
	 * characters. This assumes the tag starts the entry. Example: "_cppolicy_cpblock_Social,other"
	 * gives "Social".
	 */
	private static String getPolicyNameForUI(String taggedPolicyName) {
		String   policyNameUI = "";
		if (taggedPolicyName != null) {
			String[] policyNameArr = taggedPolicyName.toString().split(",");
			for (String policy : policyNameArr) {
				if (policy.contains("_cppolicy_cpblock_")) {
					// strip the 18-character tag prefix
					policyNameUI = policyNameUI + "," + policy.substring(18);
				}
			}
		}
		// Drops the leading comma added by the first append. The result is "" when the input is
		// null or no entry matched.
		return policyNameUI.isEmpty() ? policyNameUI : policyNameUI.substring(1);
	}

	/**
	 * transform column data to show single policy name even for multiple policy
	 * tagged for a particular row
	 *
	 * @param columnHeading
	 * @param value
	 * @param emberColumnFormatValue
	 * @return result
	 * @throws Exception
	 */
	public static boolean emberPolicyName(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws Exception {
		emberColumnFormatValue.put("is_data", Boolean.TRUE);
		Object columnValue = emberColumnFormatValue.get("column_value");

		// column_value must be non-null here, because it is dereferenced before the helper's own
		// null check.
		emberColumnFormatValue.put("column_value", getPolicyNameForUI(columnValue.toString()));
		return Boolean.TRUE;
	}
	/**
	 * Transform column data to suit the table header in CSV
	 * 
	 * @param columnName
	 * @param columnValue
	 * @return String
	 * @throws Exception 
	 */
	public static String exportPolicyName(String columnName, String columnValue) throws Exception {
		if (columnValue != null) {
			columnValue = getPolicyNameForUI(columnValue);
		}
		// A null cell stays null in the export.
		return columnValue;
	}


	/**
	 * Transform column data to display the domain reputation value with severity in table column
	 *
	 * @param columnHeading
	 * @param value
	 * @param emberColumnFormatValue
	 * @return result
	 * @throws Exception
	 */
	public static boolean emberReputationSeverity(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws Exception {
		emberColumnFormatValue.put("reputation_with_severity", Boolean.TRUE);
		Object columnValue = emberColumnFormatValue.get("column_value");
		// After this call the value is either "-" or a number in 0..100.
		columnValue = assignDomainReputation(columnValue);

		String transformed_column_value =  columnValue.toString();
		emberColumnFormatValue.put("column_value", transformed_column_value);

		if(transformed_column_value != "-") {
			int width = Integer.parseInt(transformed_column_value);
			// Bands: 0..40 danger, 41..64 warning, 65..100 success.
			if (width <= 40) {
				emberColumnFormatValue.put((CasbCloudappConstants.danger).toString(), true);
			}
			else if (width >= 65) {
				emberColumnFormatValue.put((CasbCloudappConstants.success).toString(), true);
			}
			else {
				emberColumnFormatValue.put((CasbCloudappConstants.warning).toString(), true);
			}
			// Inline CSS for the bar. For example, 72 gives "width: 72%;".
			emberColumnFormatValue.put("width", "width: " + transformed_column_value +"%;");
		}
		return Boolean.TRUE;
	}

	/**
	 * Status codes are 0 banned, 1 sanctioned and 2 shadow. Banned is checked first, so a service
	 * listed in both tables shows as banned. The second query runs only when the first finds
	 * nothing, so each row costs one or two persistence reads. UNIQUE_VALUE must be present in the
	 * row.
	 */
	private static void getOccurence(HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws DataAccessException {
		String domain = value.get("UNIQUE_VALUE").toString();
		ArrayList<String> domainsList = CasbCommonUtils.getTrimedDomainsList(domain);

		Criteria banCrit = new Criteria(Column.getColumn("CASBBannedServices", "SERVICE_NAME"), domainsList.toArray(), 8);
		DataObject dob = DBUtils.getPersistence().get("CASBBannedServices", banCrit);

		if (!dob.isEmpty()) {
			emberColumnFormatValue.put("statusCode", 0);
			emberColumnFormatValue.put("statusValue", "dsp.webgateway.cloudapp.banned");
			return;
		}

		Criteria authCrit = new Criteria(Column.getColumn("CASBAuthorizedServices", "SERVICE_NAME"), domainsList.toArray(), 8);
		dob = DBUtils.getPersistence().get("CASBAuthorizedServices", authCrit);
		if (!dob.isEmpty()) {
			emberColumnFormatValue.put("statusCode", 1);
			emberColumnFormatValue.put("statusValue", "dsp.webgateway.cloudapp.sanctioned");
			return;
		}
		emberColumnFormatValue.put("statusCode", 2);
		emberColumnFormatValue.put("statusValue", "dsp.webgateway.cloudapp.shadow");

	}

	/**
	 * Transform column data to display the CASB action dropdown along with the service status
	 *
	 * @param columnHeading
	 * @param value
	 * @param emberColumnFormatValue
	 * @return result
	 * @throws DataAccessException
	 */
	public static boolean emberCasbDropdownAction(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws DataAccessException {
		emberColumnFormatValue.put("is_actions", Boolean.TRUE);
		emberColumnFormatValue.put((CasbCloudappConstants.casb_dropdown).toString(), Boolean.TRUE);
		getOccurence(value, emberColumnFormatValue);
		return Boolean.TRUE;
	}
	/**
	 * Transform column data to suit the table header in CSV
	 * 
	 * @param columnName
	 * @param columnValue
	 * @return always true
	 */
	public static boolean exportCasbDropdownAction(String columnName, String columnValue) {
		return Boolean.TRUE;
	}
	/**
	 * Same codes and precedence as getOccurence, but taken from row flags instead of DB lookups. A
	 * flag counts only when it equals 1. Both flags are unboxed, so they must be non-null.
	 */
	private static void setStatus(HashMap<String, Object> emberColumnFormatValue, Integer isAuth, Integer isBan) {
		if (isBan == 1) {
			emberColumnFormatValue.put("statusCode", 0);
			emberColumnFormatValue.put("statusValue", "dsp.webgateway.cloudapp.banned");
			return;
		}
		if (isAuth == 1) {
			emberColumnFormatValue.put("statusCode", 1);
			emberColumnFormatValue.put("statusValue", "dsp.webgateway.cloudapp.sanctioned");
			return;
		}
		emberColumnFormatValue.put("statusCode", 2);
		emberColumnFormatValue.put("statusValue", "dsp.webgateway.cloudapp.shadow");
	}
	/**
	 * Transform column data to display the initial or final CASB status of the service
	 *
	 * @param columnHeading
	 * @param value
	 * @param emberColumnFormatValue
	 * @return result
	 */
	public static boolean emberCasbStatus(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
		// The column name picks the INITIAL_* or FINAL_* flags. Any other column leaves both flags
		// at 0, which shows as shadow.
		String columnName= emberColumnFormatValue.get("table_column_name").toString();
		Integer isAuth = 0;
		Integer isBan = 0;
		if (columnName.equals("CASB_INITIAL_STATUS")){
			isAuth = (Integer) value.get("INITIAL_IS_AUTHORIZED");
			isBan = (Integer) value.get("INITIAL_IS_BANNED");
		}
		else if (columnName.equals("CASB_FINAL_STATUS")) {
			isAuth = (Integer) value.get("FINAL_IS_AUTHORIZED");
			isBan = (Integer) value.get("FINAL_IS_BANNED");
		}
		emberColumnFormatValue.put((CasbCloudappConstants.casb_status).toString(), Boolean.TRUE);
		setStatus(emberColumnFormatValue, isAuth, isBan);
		return Boolean.TRUE;
	}
	/**
	 * Transform column data to suit the table header in CSV
	 * 
	 * @param columnName
	 * @param columnValue
	 * @return always true
	 */
	public static boolean exportCasbStatus(String columnName, String columnValue) {
		return Boolean.TRUE;
	}
	/**
	 * Transform column data to display the domain along with its primary category
	 *
	 * @param columnHeading
	 * @param value
	 * @param emberColumnFormatValue
	 * @return result
	 */
	public static boolean emberDomainWithCategory(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) {
		emberColumnFormatValue.put((CasbCloudappConstants.domain_with_category).toString(), Boolean.TRUE);

		String category = null;
		if (value.get("PRIMARY_CATEGORY") != null) {
			// The category is kept unless the column is CLOUD_APP or VENDOR and the row's vendor
			// is Others. For those two columns VENDOR must be present in the row.
			if ((!emberColumnFormatValue.get("table_column_name").toString().equals("CLOUD_APP") && !emberColumnFormatValue.get("table_column_name").toString().equals("VENDOR")) || (!value.get("VENDOR").toString().equals(CasbCloudappConstants.Others.toString()))) {
				category = String.valueOf(value.get("PRIMARY_CATEGORY"));
			}
		}
		// The lookup is called even when category is null.
		category = ((AdapterThreatFeedsBase) ImplSwitcher.getInstance(AdapterThreatFeedsBase.class)).getStringForCategoryID(category);
		emberColumnFormatValue.put("category", category);
		return Boolean.TRUE;
	}
	/**
	 * Transform column data to suit the table header in CSV
	 * 
	 * @param columnName
	 * @param columnValue
	 * @return always true
	 */
	public static boolean exportDomainWithCategory(String columnName, String columnValue) {
		return Boolean.TRUE;
	}
	
	/**
	 * Transform column data to display the domain reputation range
	 * 
	 * @param columnHeading
	 * @param value
	 * @param emberColumnFormatValue
	 * @return boolean of true
	 * @throws Exception 
	 */
	public static boolean emberReputationRange(HashMap<String, Object> columnHeading, HashMap<String, Object> value, HashMap<String, Object> emberColumnFormatValue) throws Exception {
		
		AdapterI18NBase rb = I18NUtils.getInstance();
		emberColumnFormatValue.put("reputation_range", Boolean.TRUE);
		emberColumnFormatValue.put("reputation_range_string", Boolean.TRUE);
		// Each bound becomes "-" when it is missing or outside 0..100.
		Object minReputation = assignDomainReputation(value.get("MIN_REPUTATION"));
		Object maxReputation = assignDomainReputation(value.get("MAX_REPUTATION"));
		if(!minReputation.toString().equals("-"))
		{
			emberColumnFormatValue.put("value1", minReputation);
			emberColumnFormatValue.put("value2", maxReputation);
			emberColumnFormatValue.put("toolTip", rb.getString("dsp.webgateway.cloudapp.tooltip.reputation_range") + " : " + minReputation + " " + rb.getString("dsp.webgateway.cloudapp.to")+ " " + maxReputation);
			emberColumnFormatValue.put("column_value", minReputation + " " + rb.getString("dsp.webgateway.cloudapp.to")+ " " + maxReputation);
			// Example: min 20, max 70 gives the text "20 <to> 70" and the style "width: 50%;
			// margin-left: 20%;", so the bar spans 20%..70%.
			int min = Integer.parseInt(minReputation.toString());
			int max = Integer.parseInt(maxReputation.toString());
			// Equal bounds show one number instead of a range.
			if(min==max) {
				emberColumnFormatValue.put("column_value", minReputation);	
			}
			emberColumnFormatValue.put("style", "width: "+(max-min)+"%; margin-left: "+min+"%;");
		}
		else {
			emberColumnFormatValue.put("column_value", "-");
		}
		return Boolean.TRUE;
	}
}
