/*
 * Holds the table names, column names and criteria field key that the incident rule adapter and
 * the device criteria handlers use to join, delete and save rule criteria rows, plus numeric codes
 * for an equals option and OR/AND logic.
 */
package com.calvodex.itsf.common.incident.constant;

public class ITSIncidentConstants {

	public final class IncidentRuleConstants{
		
		public static final int EQUALS_OPTION_ID = 1;
		public static final int LOGIC_OR = 100;
		public static final int LOGIC_AND = 111;
		public final class TableNameConstants{
			public static final String INCIDENT_RULE_VS_DEVICE = "IncidentRuleVsDevice";
			public static final String INCIDENT_RULE_VS_DEVICE_GROUP = "IncidentRuleVsDeviceGroup";
		}
		
		public final class ColumnNameConstants{
			public static final String MAPPING_ID = "MAPPING_ID";
			public static final String CONDITION = "CONDITION";
			public static final String ORDER = "ORDER";
			public static final String LOGIC = "LOGIC";
			public static final String DEVICE_ID = "DEVICE_ID";
			/**
			 * Both mapping tables tie each row to its rule through this column, which is joined to
			 * INCIDENT_RULE_ID of ADSIncidentRules.
			 */
			public static final String ADSF_INCIDENT_RULE_ID = "ADSF_INCIDENT_RULE_ID";
			public static final String DEVICE_GROUP_ID = "DEVICE_GROUP_ID";
		}
		
		public final class CriteriaFieldConstants{
			public static final String DEVICE_KEY = "HOSTID";
		}
	}
}
