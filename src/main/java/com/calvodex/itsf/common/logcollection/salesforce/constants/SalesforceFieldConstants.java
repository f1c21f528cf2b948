/*
 * Names the uppercase keys that the Salesforce event log collector writes into each normalized
 * record, plus one fallback value. Each constant's value is the same as its name, except
 * UNRESOLVED. Changing a value here changes only the keys written through that constant. The
 * collector writes several matching keys, such as STATUS, LOCATION and TOTAL_SIZE, as string
 * literals, so those would not follow.
 */
package com.calvodex.itsf.common.logcollection.salesforce.constants;

public class SalesforceFieldConstants {
	public static final String SOURCE_IP = "SOURCE_IP";
	public static final String STATUS = "STATUS";
	public static final String LOGGED_IN_USERNAME = "LOGGED_IN_USERNAME";
	public static final String REPORT_PROFILE = "REPORT_PROFILE";
	public static final String REPORTNAME = "REPORTNAME";
	public static final String OBJECTNAME = "OBJECTNAME";
	public static final String STATUS_OF_OPERATION = "STATUS_OF_OPERATION";
	public static final String COUNT_I = "COUNT_I";
	public static final String EVENT_COUNT_I = "EVENT_COUNT_I";
	public static final String CONTENT_TYPE = "CONTENT_TYPE";
	public static final String LOCATION = "LOCATION";
	/**
	 * The collector uses DOCID as the output key for the incoming DOCUMENT_ID value. It also reads
	 * a separate incoming field that happens to be spelled DOCID.
	 */
	public static final String DOCID = "DOCID";
	public static final String FILETYPE = "FILETYPE";
	public static final String TRANSACTION = "TRANSACTION";
	public static final String OBJECT = "OBJECT";
	public static final String QUERY = "QUERY";
	public static final String PREFIX = "PREFIX";
	public static final String RULE_ID = "RULE_ID";
	public static final String RANK = "RANK";
	public static final String CONNECT_URI = "CONNECT_URI";
	public static final String PROFILE = "PROFILE";
	public static final String DESCRIPTION = "DESCRIPTION";

	public static final String RECORDNAME = "RECORDNAME";
	public static final String MATCH_COUNT_I = "MATCH_COUNT_I";
	public static final String CATEGORY = "CATEGORY";

	public static final String VULNSTATUS = "VULNSTATUS";
	/**
	 * UNRESOLVED is a field value, not a key. The collector stores it under USERNAME and CALLER
	 * when a user id's 15-character prefix has no entry in the id-to-name map.
	 */
	public static final String UNRESOLVED = "Unresolved";

	public static final String MASTER_REPORT_ID = "MASTER_REPORT_ID";
	public static final String RELATED_ENTITY_ID = "RELATED_ENTITY_ID";
	public static final String DOCNAME = "DOCNAME";
	public static final String USER_ID_DERIVED = "USER_ID_DERIVED";
	public static final String USER_NAME = "USER_NAME";
	public static final String ENTITYNAME = "ENTITYNAME";

	public static final String TOTAL_SIZE = "TOTAL_SIZE";
}
