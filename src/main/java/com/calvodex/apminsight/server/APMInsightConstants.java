/*
 * Shared constants: trace directory paths, log-type strings, millisecond spans, CSV export file
 * names and enums of record field keys. Every field is implicitly public static final and is
 * computed once when the interface is initialized, so derived paths and the serverless
 * CollectionTime default are fixed at that moment. The path constants come in pairs: the DEFAULT_
 * forms always start from the literal base directory, while the others start from whatever base
 * the system property supplied.
 */
package com.calvodex.apminsight.server;

import java.io.File;
import java.text.SimpleDateFormat;

import org.json.simple.JSONArray;

public interface APMInsightConstants {
    /**
     * One formatter instance is shared by every user of this interface; it renders a four-digit
     * year, two-digit month and two-digit day joined by hyphens.
     */
    SimpleDateFormat TRACE_DIR_FMT = new SimpleDateFormat("yyyy-MM-dd");

    String TRANSACTION_LOG_TYPE = "s247metricsapmdata";
    String DEFAULT_TRACE_DIR_HOME = "apminsight";
    String DEFAULT_TRACE_HOME = DEFAULT_TRACE_DIR_HOME + File.separatorChar + "traces";
    /**
     * With a '/' separator this resolves to "apminsight/traces/I-", a prefix to which callers
     * append the rest of an instance directory name.
     */
    String DEFAULT_INS_TRACE_HOME_PREFIX = DEFAULT_TRACE_HOME + File.separatorChar + "I-";
    /**
     * The apminsight.tracesdir property is read only once, at interface initialization, so setting
     * it later has no effect on this value or on TRACE_HOME and INS_TRACE_HOME_PREFIX.
     */
    String TRACE_DIR_HOME = System.getProperty("apminsight.tracesdir", DEFAULT_TRACE_DIR_HOME);
    String TRACE_HOME = TRACE_DIR_HOME + File.separatorChar + "traces";
    String INS_TRACE_HOME_PREFIX = TRACE_HOME + File.separatorChar + "I-";
    /**
     * The L suffix makes the product long arithmetic, giving 3,600,000, and DAY_IN_MILLIS then
     * becomes 86,400,000.
     */
    long HOUR_IN_MILLIS = 60 * 60 * 1000L;
    long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;
    String EXCEPTION_LOG_TYPE = "s247apmexceptions";
    String TRACE_LOG_TYPE = "s247apmtraces";
    String LEAK_OBJECT_LOG_TYPE = "s247apmleakobjects";
    String LEAK_OBJECT_GROWTH_LOG_TYPE = "s247apmleakobjgrowth";
    String LEAK_SUMMARY_LOG_TYPE = "s247apmleaksummary";
    String LEAK_TRACE_LOG_TYPE = "s247apmleaktraces";
    String LEAK_EVENT_LOG_TYPE = "s247apmleakevents";
    String LEAK_DUMP_LOG_TYPE = "s247apmleakdump";
    String INVULNERABLE_INSTANCE="Invulnerable";
    String VULNERABLE_JARS_COUNT="vulnerable_jars_count";

    String SERVERLESS_LOG_TYPE = "s247metricstracedata";
    /**
     * This holds the same string as SERVERLESS_LOG_TYPE, so the two record kinds share one log
     * type and are told apart by the sub-type values below.
     */
    String OPENTELEMETRY_LOG_TYPE = "s247metricstracedata";
 
    String OT_LOG_SUB_TYPE = "Opentelemetry";
    String XRAY_LOG_SUB_TYPE = "x-ray";
  
    /**
     * Evaluates to "and service_name CONTAINS " with a trailing space so a caller can append the
     * value to match directly.
     */
    String SERVICE_NAME_CONDITION = "and "+OPENTELEMETRY_APPLOGS_KEYS.service_name.name()+" CONTAINS ";

    String INSTANCE_NAME_PATTERN = "Instance_";

    String APM_TRANSACTION_LIST_EXPORT_FILE_NAME = "APM_Transaction_List.csv";

    String APM_DBOPERATION_LIST_EXPORT_FILE_NAME = "APM_DBOperation_List.csv";

    String APM_TXN_RAW_DATA_EXPORT_FILE_NAME = "APM_Transaction_Raw_Data.csv";

    String APM_DBO_RAW_DATA_EXPORT_FILE_NAME = "APM_DBOperation_Raw_Data.csv";
	
    int APM_APPLOG_QUERY_RESOURCE_LIMIT = 200;

    /**
     * Only the constant names are defined here; adding new keys at the end keeps the ordinal() of
     * existing constants unchanged.
     */
    enum APM_APPLOG_KEYS {
        applicationid,
        applicationname,
        instanceid,
        instancename,
        collectiontime,
        datacollectiontime,
        exceptionid,
        exceptionname,
        transactionid,
        transactionname,
        ishttperror,
        exceptioncount,
        message,
        responsetime,
        iserrortrace,
        tracereason,
        cputime,
        externalcomponentcount,
        exceptions,
        sqltime,
        httpstatuscode,
        memoryallocated,
        internalcomponentcount,
        operations,
        parameters,
        bytesin,
        bytesout,
        blockid,
        _zl_timestamp,
        externalcomponents,
		failedcomponents,
        s247agentuid,
		methodcallscount,
		stacktrace,
		distributedtracecount,
		childtype,
		exacttransactionname,
		updatetime,
		sizeinbytes,
		errorinfo,
		errorparams,
		classcount,
		classsize,
		memoryleakid,
		summary,
		type,
		dumpfilename,
		tracecount,
		tracedata,
		iskey,
		sessionid,
		objectid,
		objecttype,
		classname,
		capturetime,
		description,
		ispotentialleak,
		elementscount,
		summaryparams,
		externalcomponentnames,
		failedcomponentnames,
		traceid,
        maxresponsetime,
		minresponsetime,
		requestcount,
		errorcount,
		apdex,
		satisfied,
		tolerating,
		frustrated,
		errorresponsetime,
		warning,
		fatal,
		minbytesin,
		maxbytesin,
		bytesincount,
		minbytesout,
		maxbytesout,
		bytesoutcount,
		entityname,
		entityid,
		entitytype,
		parententityname,
		parententityid,
		entitymethod,
		fourxxcount,
		fivexxcount,
		serverid
        
    
    }

    /**
     * For every constant, fieldName has the same spelling as name(); each constant also carries a
     * default value for its field.
     */
    enum SERVERLESS_APPLOGS_KEYS {

        /**
         * System.currentTimeMillis() runs once, when the enum is initialized, so this default is a
         * fixed timestamp and not the time of each call.
         */
        CollectionTime("CollectionTime", System.currentTimeMillis()),
        start_time("start_time", null),
        end_time("end_time", null),
        trace_id("trace_id", null),
        name("name", null),
        type("type", null),
        service_type("service_type", null),
        service_name("service_name", null),
        origin_name("origin_name", null),
        origin_type("origin_type", null),
        duration("duration", null),
        root("root", false),
        /**
         * Each JSONArray default is one instance created at initialization, and getDefaultValue
         * returns that same object on every call.
         */
        http ("http", new JSONArray()),
        cloud_info("cloud_info", new JSONArray()),
        fault("fault", false),
        error("error", false),
        throttle("throttle", false),
        user("user", null),
        resource_arn("resource_arn", null),
        cause("cause", null),
        url("url", "/"),
        resource_hash("resource_hash", null),
        origin_hash("origin_hash", null),
        span_id("span_id", null),
        parent_id("parent_id", null),
        log_sub_type("log_sub_type", XRAY_LOG_SUB_TYPE);

        private final String fieldName;
        /**
         * This field is not declared final, but the constructor is the only place that assigns it.
         */
        private Object defaultValue;

        private SERVERLESS_APPLOGS_KEYS(String fieldName, Object defaultValue){
            this.fieldName = fieldName;
            this.defaultValue = defaultValue;
        }

        public String getfieldName() {
            return this.fieldName;
        }

        public Object getDefaultValue() {
            return this.defaultValue;
        }
    }
    
    enum OPENTELEMETRY_APPLOGS_KEYS {
    	collectiontime,
        start_time,
        end_time,
        trace_id,
        name,
        type,
        service_type,
        service_name,
        origin_name,
        origin_type,
        duration,
        root,
        http,
        cloud_info,
        fault,
        error,
        throttle,
        user,
        resource_arn,
        cause,
        url,
        resource_hash,
        origin_hash,
        thread_id,
        thread_name,
        span_kind,
        http_status_code,
        http_method,
        instrumentation_name,
        instrumentation_version,
        custom_param,
        span_id,
        parent_id,
        instance_id,
        db_statement,
        host_ip,
        host_name,
        host_port,
        connection_string,
        db_name,
        exception_class,
        exception_message,
        stack_trace,
        application_id,
        server_monitor_id,
        log_sub_type,
        s247agentuid
    }

    enum THREAD_STATE{
        NEW,
        RUNNABLE,
        BLOCKED,
        WAITING,
        TIMED_WAITING,
        TERMINATED;
        
        /**
         * Matching ignores case, so "timed_waiting" returns TIMED_WAITING. The six names are the
         * same as those of java.lang.Thread.State, so the name() of such a state resolves here.
         */
        public static THREAD_STATE getThreadState(String stateName){
            for (THREAD_STATE state : THREAD_STATE.values()) {
            if (state.name().equalsIgnoreCase(stateName)) {
                return state;
                }
            }
            // Reached for unknown text and also for null, since equalsIgnoreCase(null) returns
            // false, so callers must handle a null result.
            return null;
        }
    }

}
