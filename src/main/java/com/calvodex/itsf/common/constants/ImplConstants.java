/*
 * Holds string keys, one per public static final field, loosely grouped, with two marker comments
 * for correlation and cloud-source entries. The class has no methods or state; it only pairs each
 * Java constant name with a literal value. Because every initializer is a string literal, each
 * field is a compile-time constant that javac copies into any class that refers to it, so a
 * changed value takes effect in callers only after they are recompiled. No two fields share a
 * value, and new keys should keep it that way.
 */
package com.calvodex.itsf.common.constants;

/**
 * Nothing here needs an instance; no constructor is declared, so the default public one remains.
 */
public class ImplConstants {
    
    /**
     * Most values drop the _CLASS suffix of the field name, so SCHEDULE_IMPL_CLASS holds
     * SCHEDULE_IMPL; code comparing these keys sees only the value, never the field name.
     */
    public static final String SCHEDULE_IMPL_CLASS="SCHEDULE_IMPL";
    public static final String DISCOVERY_IMPL_CLASS="DISCOVERY_IMPL";
    public static final String LSCONFIG_IMPL_CLASS="LSCONFIG_IMPL";
    public static final String LCUPDATE_IMPL_CLASS="LCUPDATE_IMPL";
    public static final String MONITOR_IMPL_CLASS="MONITOR_IMPL";
    public static final String POSTACTIONS_IMPL_CLASS="POSTACTIONS_IMPL";
    public static final String HOSTDB_IMPL_CLASS="HOSTDB_IMPL";
    public static final String AS400_IMPL_CLASS="AS400_IMPL";
    public static final String LCUPLOAD_IMPL_CLASS="LCUPLOAD_IMPL";
    public static final String AUDIT_IMPL_CLASS="AUDIT_IMPL";
    public static final String FIM_IMPL_CLASS="FIM_IMPL";
    public static final String FIM_EVENTS_OVERVIEW_IMPL="FIM_EVENTS_OVERVIEW_IMPL";
    /**
     * Distinct from LOG_COLLECTOR_IMPL_CLASS further down, whose value is just LOG_COLLECTOR; the
     * two keys must not be swapped.
     */
    public static final String LOG_COLLECTOR_HANDLER_CLASS = "LOG_COLLECTOR_HANDLER_IMPL";
    public static final String DBPROV_IMPL_CLASS="DBPROV_IMPL";
    public static final String UTIL_IMPL_CLASS="UTIL_IMPL";
    public static final String PRODUCTBUNDLE_IMPL_CLASS="PRODUCTBUNDLE_IMPL";
    public static final String DBUTIL_IMPL_CLASS = "DBUTIL_IMPL";
    public static final String INHERITEDHOST_IMPL_CLASS ="INHERITEDHOST_IMPL";
    public static final String LOGFORMATS_IMPL_CLASS="LOGFORMATS_IMPL";
    public static final String CREDENTIAL_IMPL_CLASS="CREDENTIAL_IMPL";
    public static final String DEVCATEGORY_IMPL_CLASS="DEVCATEGORY_IMPL";
    public static final String SNMP_HANDLER_IMPL_CLASS="SNMP_HANDLER_IMPL";
    public static final String SNMP_DISCOVERY_IMPL_CLASS="SNMP_DISCOVERY_IMPL";
    /**
     * Unlike most entries, this value keeps the _CLASS suffix, as do the XMLIMPORT, DATEFORMAT,
     * APPLICATION_AGENT and LSEVENTS_OVERVIEW keys and four of the correlation keys.
     */
    public static final String EXTENDEDGROUPACTION_IMPL_CLASS = "EXTENDEDGROUPACTION_IMPL_CLASS";
    /**
     * The value adds a DEVICE_ prefix that the field name lacks, so searching for
     * NOTIFICATION_IMPL will not find it.
     */
    public static final String NOTIFICATION_IMPL_CLASS="DEVICE_NOTIFICATION_IMPL";
    /**
     * From here several values insert underscores the field names lack, e.g. USERACCESS_IMPL_CLASS
     * holds USER_ACCESS_IMPL.
     */
    public static final String USERACCESS_IMPL_CLASS="USER_ACCESS_IMPL";
    public static final String AGENT_TABLEDATA_IMPL_CLASS="AGENT_TABLE_DATA_IMPL";
    public static final String DEVICE_TABLEDATA_IMPL_CLASS="DEVICE_TABLE_DATA_IMPL";
    public static final String DOMAINCONFIG_TABLEDATA_IMPL_CLASS="DOMAINCONFIG_TABLE_DATA_IMPL";
    public static final String GROUP_TABLEDATA_IMPL_CLASS="GROUP_TABLE_DATA_IMPL";
    /**
     * The value spells out NETWORK where the field name uses NW.
     */
    public static final String NWNODEINFO_IMPL_CLASS="NETWORK_NODEINFO_IMPL";
    public static final String AGENTUTIL_IMPL_CLASS="AGENT_UTIL_IMPL";
    public static final String DOMAINUTIL_IMPL_CLASS="DOMAIN_UTIL_IMPL";
    public static final String PORTCONFIG_IMPL_CLASS="PORTCONFIG_IMPL";
    public static final String DELEGATION_IMPL_CLASS="DELEGATION_IMPL";
    public static final String DYNAMIC_RESOURCE_IMPL_CLASS="DYNAMIC_RESOURCE_IMPL";
    /**
     * The value ends in ADAPTER_CLASS rather than IMPL and shares only the FILTER stem with the
     * field name.
     */
    public static final String FILTER_IMPL_CLASS="FILTER_ADAPTER_CLASS";
    public static final String DISCOVERY_CHANGES_IMPL_CLASS="DISCOVERY_CHANGES_IMPL";
    public static final String XMLIMPORT_IMPL_CLASS="XMLIMPORT_IMPL_CLASS";
    /**
     * These field names carry no _CLASS suffix and equal their values exactly.
     */
    public static final String LOG_CLASS_IMPL = "LOG_CLASS_IMPL";
    public static final String EMAIL_NOTIFICATION_IMPL="EMAIL_NOTIFICATION_IMPL";
    public static final String DATEFORMAT_IMPL_CLASS = "DATEFORMAT_IMPL_CLASS";
    public static final String APPLICATION_AGENT_IMPL_CLASS = "APPLICATION_AGENT_IMPL_CLASS";
    public static final String LSEVENTS_OVERVIEW_IMPL_CLASS = "LSEVENTS_OVERVIEW_IMPL_CLASS";
    // Correlation
    public static final String CORRELATION_DATASTORE_IMPL_CLASS="CORRELATION_DATASTORE_IMPL";
    public static final String CORRELATION_ACTION_IMPL_CLASS="CORRELATION_ACTION_IMPL";
    public static final String CORRELATION_STATUS_HANDLER_IMPL_CLASS="CORRELATION_STATUS_HANDLER_IMPL_CLASS";
    public static final String CORRELATION_FIELD_DATA_CONTAINER_IMPL_CLASS="CORRELATION_FIELD_DATA_CONTAINER_IMPL_CLASS";
    public static final String CORRELATION_SORTED_CONTAINER_IMPL_CLASS="CORRELATION_SORTED_CONTAINER_IMPL_CLASS";
    public static final String CORRELATION_REQUEST_VALIDATOR_IMPL_CLASS="CORRELATION_REQUEST_VALIDATOR_IMPL_CLASS";
    /**
     * The value drops both IMPL and CLASS, keeping only AGENT_CONFIGURATION_UPDATE.
     */
    public static final String AGENT_CONFIGURATION_UPDATE_IMPL_CLASS="AGENT_CONFIGURATION_UPDATE";
    public static final String LOGME_IMPL="LOGME_IMPL";
    public static final String SYSLOG_PORTS_HANDLER_IMPL="SYSLOG_PORTS_HANDLER_IMPL";
    public static final String PRODUCT_SETTINGS_IMPL="PRODUCT_SETTINGS_IMPL";
    public static final String GPO_CHANGES_IMPL="GPO_CHANGES_IMPL";
    
    // Cloud Sources 
    public static final String LOG_COLLECTOR_IMPL_CLASS = "LOG_COLLECTOR";
    /**
     * Cloud-source values mostly carry no _IMPL suffix, e.g. CS_CT_PROCESSOR_IMPL_CLASS holds
     * CS_CT_PROCESSOR; CLOUDSOURCES_IMPL_CLASS is the exception.
     */
    public static final String CS_CT_PROCESSOR_IMPL_CLASS = "CS_CT_PROCESSOR";
    public static final String CLOUDSOURCES_IMPL_CLASS = "CLOUDSOURCES_IMPL";
    public static final String CS_CT_LOG_STORE_HANDLER_CLASS="CS_CT_LOG_STORE_HANDLER";
    public static final String CS_S3_LOG_STORE_HANDLER_CLASS="CS_S3_LOG_STORE_HANDLER";
    /**
     * The four access log collector keys use the same text for field name and value.
     */
    public static final String CS_ELB_ACCESS_LOG_COLLECTOR = "CS_ELB_ACCESS_LOG_COLLECTOR";
    public static final String CS_ALB_ACCESS_LOG_COLLECTOR = "CS_ALB_ACCESS_LOG_COLLECTOR";
    public static final String CS_NLB_ACCESS_LOG_COLLECTOR = "CS_NLB_ACCESS_LOG_COLLECTOR";
    public static final String CS_S3_ACCESS_LOG_COLLECTOR = "CS_S3_ACCESS_LOG_COLLECTOR";
    /**
     * Only this entry in the group strips _CLASS from its value; the fields below equal their
     * values.
     */
    public static final String SEVERITY_CONVERTER_CLASS="SEVERITY_CONVERTER";
    public static final String AWS_CONFIG_HANDLER = "AWS_CONFIG_HANDLER";
    public static final String LOG_PROCESSOR   ="LOG_PROCESSOR";
    public static final String SQS_LOG_PROCESSOR="SQS_LOG_PROCESSOR";
    public static final String SALESFORCE_CONFIG_HANDLER = "SALESFORCE_CONFIG_HANDLER";
}
