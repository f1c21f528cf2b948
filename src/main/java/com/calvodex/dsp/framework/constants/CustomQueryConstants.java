/*
 * Names the placeholder tokens that query text uses in ${...} form, plus a few plain keys without
 * braces. Each constant's string, not its field name, is what a template must contain, and the
 * match is case-sensitive. For example, BUSINESS_HOUR_CRITERIA is the exact text ${businesHour},
 * while LIMIT_CRITERIA is the upper-case ${LIMIT}.
 */
package com.calvodex.dsp.framework.constants;

public class CustomQueryConstants {

	public static final String ACTION_CRITERIA = "${actionCriteria}";
	public static final String TABLE_FILTER_CRITERIA = "${tableFilterCriteria}";
	public static final String SHARE_CRITERIA = "${shareCriteria}";
	public static final String USER_CRITERIA = "${userCriteria}";
	public static final String SEARCH_CRITERIA = "${searchCriteria}";
	public static final String BUSINESS_HOUR_CRITERIA = "${businesHour}";
	public static final String FILE_SYSTEM_CRITERIA = "${fileSystemCriteria}";
	/**
	 * LIMIT and INNERLIMIT are two distinct tokens, so text holding both can be given a different
	 * value for each.
	 */
	public static final String LIMIT_CRITERIA = "${LIMIT}";
	public static final String INNERLIMIT_CRITERIA = "${INNERLIMIT}";
	public static final String COLUMNS_CRITERIA = "${COLUMNS}";
	public static final String GROUPBY_CRITERIA = "${GROUP_BY}";
	public static final String ORDERBY_CRITERIA = "${ORDER_BY}";
	public static final String TIMEGENERATED_CRITERIA = "${TIME_GENERATED}";
	public static final String SELECT_COLUMN = "${SELECT_COLUMN}";
	public static final String CUSTOM_CRITERIA = "${CUSTOM_CRITERIA}";
	/**
	 * These are bare words rather than ${...} tokens, unlike most constants around them.
	 */
	public static final String DAYS_VALUE = "days";
	public static final String SIZE_VALUE = "size";
	public static final String GENERATION_ID_CRITERIA = "${GENERATION_ID_CRITERIA}";
	public static final String DAY_CRITERIA = "${DAY_CRITERIA}";
	public static final String OLD_FILE_USAGE_CRITERIA = "${OLD_FILE_USAGE_CRITERIA}";
	public static final String IS_SHARE_CRITERIA = "${IS_SHARE_CRITERIA}";
	/**
	 * Has no braces, and its text equals its name.
	 */
	public static final String HAS_SUM_ASSOCIATION = "HAS_SUM_ASSOCIATION";
	/**
	 * The SQL and UNION aggregated-column tokens are distinct, so one template can hold both.
	 */
	public static final String SQL_AGGREGATED_COLUMN = "${SQL_AGGREGATED_COLUMN}";
	public static final String UNION_AGGREGATED_COLUMN = "${UNION_AGGREGATED_COLUMN}";
	public static final String FILTER_CRITERIA = "${filterCriteria}";
	public static final String FILETYPE_CRITERIA = "${fileTypeCriteria}";
	public static final String TUID_CRITERIA = "${tuidCriteria}";
	public static final String ALERT_CRITERIA = "${alertCriteria}";
	public static final String TECHINICIAN_CRITERIA = "${technicianCriteria}";
	public static final String DRIVE_LETTER_CRITERIA = "${DRIVE_LETTER}";
	public static final String SECURITY_ID_CRITERIA = "${SECURITY_ID}";
	public static final String SECURITY_UNIQUE_KEY_CRITERIA = "${securityUniqueKeyCriteria}";
	public static final String ENDPOINT_ID_CRITERIA = "${ENDPOINT_ID}";
	public static final String OBJECT_GUID_CRITERIA = "${OBJECT_GUID}";
	public static final String SECURITY_STRING_CRITERIA = "${SECURITY_STRING_CRITERIA}";
	public static final String EXCESSIVE_PERMISSION_CRITERIA = "${EXCESSIVE_PERMISSION_CRITERIA}";
	public static final String INHERITANCE_BLOCKED_CRITERIA = "${INHERITANCE_BLOCKED_CRITERIA}";
	/**
	 * serverId, sourceId and groupId tokens are camelCase, unlike the upper-case ENDPOINT_ID or
	 * SECURITY_ID above, so the exact casing must be used.
	 */
	public static final String SERVER_ID_CRITERIA = "${serverIdCriteria}";
	public static final String SOURCE_ID_CRITERIA = "${sourceIdCriteria}";
	public static final String GROUP_ID_CRITERIA = "${groupIdCriteria}";
	public static final String REPORT_FILTER_CRITERIA = "${reportFilterCriteria}";
	public static final String REPORT_VIEW_CRITERIA = "${reportViewCriteria}";
	/**
	 * From here through NODE_UNIQUE_KEY_CRITERIA the values are plain upper-case words without
	 * ${}. FILE_PATH_CRITERIA has the same text as DSPConstants.FILE_PATH, so both name one map
	 * key.
	 */
	public static final String PARENT_ID_CRITERIA = "PARENT_ID";
	public static final String NODE_INDEX_CRITERIA = "NODE_INDEX";
	public static final String FILE_PATH_CRITERIA = "FILE_PATH";
	public static final String CUSTOM_CRITERIA_LIST = "CUSTOM_CRITERIA_LIST";
	public static final String SUBLEVEL_CRITERIA = "SUBLEVEL_CRITERIA";
	public static final String NODE_UNIQUE_KEY_CRITERIA = "NODE_UNIQUE_KEY_CRITERIA";
	/**
	 * The field is CP_TAG_FILTER, but the token is ${tagFilter}, so search templates for the
	 * value, not the field name.
	 */
	public static final String CP_TAG_FILTER = "${tagFilter}";
	public static final String EQUALITY_FILTER_CRITERIA = "${equalityFilterCriteria}";
	public static final String SUM_REPLACE_CRITERIA = "${SUM_REPLACE_CRITERIA}";
	public static final String STAT_COL_CRITERIA = "${STAT_COL_CRITERIA}";

}
