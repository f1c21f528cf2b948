/*
 * Holds the correlation engine's tuning settings as static state that is filled once, when the
 * class is initialised, and afterwards only read through static getters. The static block asks
 * CommonUtil.getSysConfigurations for a fixed list of configuration names. For each setting it
 * takes the returned string, parses it, and falls back to a built-in default when the entry is
 * absent or does not parse. Several thread-count defaults follow the JVM's available processor
 * count. Because the values are cached at load time, these getters do not see later configuration
 * changes, except getRetentionPeriod, which reads its value again on every call.
 */
package com.calvodex.ela.server.correlation.core.config;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;

import java.io.File;
import java.util.Map;

public final class CorrConfigInfo {

    /**
     * Directory paths join the server.dir system property with fixed folder names and end with a
     * separator, so callers can append a file name directly; the backup directory sits inside the
     * live data directory.
     */
    public static final String LIVE_FILE_PATH = System.getProperty("server.dir") + File.separator + "server" + File.separator + "correlation" + File.separator + "data" + File.separator;
    public static final String ACTIVITY_STORE_PATH = System.getProperty("server.dir") + File.separator + "server" + File.separator + "correlation" + File.separator + "activity" + File.separator;
    public static final String BACKUP_FILE_PATH = System.getProperty("server.dir") + File.separator + "server" + File.separator + "correlation" + File.separator + "data" + File.separator + "backup" + File.separator;
    /**
     * IS_BACKUP_NEEDED_FORCORRUPTION, CORRELATION_EXECUTOR_HANDLER_CLASS and CORRELATION_ID are
     * compile-time constants, so Java copies their values into the code that reads them, and
     * reading them does not run the static block below.
     */
    public static final boolean IS_BACKUP_NEEDED_FORCORRUPTION = true;
    /**
     * Scroll time and size come from the ES_SCROLLTIME and ES_SCROLLSIZE JVM system properties,
     * with defaults 300000 and 1000. Unlike the settings in the static block there is no fallback
     * here: a non-numeric property makes parsing throw during class initialisation, and the class
     * then fails to load.
     */
    public static final long ES_SCROLL_TIME = Long.parseLong(System.getProperty("ES_SCROLLTIME", "300000"));
    public static final int ES_SCROLL_SIZE = Integer.parseInt(System.getProperty("ES_SCROLLSIZE", "1000"));
    public static final String CORRELATION_EXECUTOR_HANDLER_CLASS = "CORRELATION_EXECUTION_HANDLER";
    public static final String CORRELATION_ID = "CORRELATION_ID";
    /**
     * new String creates an instance distinct from the interned literal, so an identity comparison
     * with == can tell this marker apart from an equal string. DEFAULT_SET_VALUE is likewise a
     * unique plain Object whose equals is identity.
     */
    public static final transient String DEFAULT_FIELD = new String("ela_default_field");
    public static final transient String DEFAULT_FIELD_VALUE = new String("ela_default_field_value");
    public static final transient Object DEFAULT_SET_VALUE = new Object();

    /**
     * These fields are written only by the static block and read only through the getters, so each
     * holds one value for the life of the loaded class.
     */
    private static long default_mapdb_compact_limit;
    private static long default_mapdb_compact_min_entries;
    private static long default_mapdb_compact_timeperiod;
    private static long default_mapdb_force_compact_timeperiod;
    private static int default_mapdb_compact_threads;
    private static int default_mapdb_final_commit_threads;
    private static long default_doccold_period;
    private static long colddoc_processing_period;
    private static long corr_action_listener_processing_period;
    private static long corr_processorBsyrequest_prsperiod;
    private static long corr_analyzer_iterator_limit;
    private static long corr_analyzer_execution_timeout;
    private static boolean corr_executor_timeout_flag;
    private static boolean corr_diagnostics_flag;
    private static boolean corr_action_listener_flag;

    private static int result_dispatcher_row_maxcache_size;
    private static int result_dispatcher_max_queuesize;
    private static int result_dispatcher_max_processors;
    private static long result_dispatcher_cold_processing_period;
    private static int default_max_action_processors;
    private static int default_max_rule_processors;
    private static long default_max_rule_processor_timeout;
    private static int default_action_processor_queuesize;
    private static long default_scheduled_docidresolver_delay;
    private static long correlationDocIdResolverTimeOut;
    private static long default_activity_history_cache_entry_count;
    private static long default_cold_period_for_system_generated_activity;
    private static long activity_duplicate_session_cache_expiry_time;

    static {

        // The names are requested together in a single call, and each block below looks its
        // setting up by name in the map that call returns.
        String[] confNames = new String[]{
            "CORR_ENGINE_DEFAULT_DOCCOLD_PERIOD",
            "CORR_ENGINE_DEFAULT_COLDDOC_PROCESSING_PERIOD",
            "DEFAULT_ENGINE_CORRDOC_RESOLVER_PROCESSING_PERIOD",
            "DEFAULT_CORR_PROCESSORBSYREQUEST_PRSPERIOD",
            "DEFAULT_CORR_RESULTDISPATCHER_MAXCACHE_SIZE",
            "DEFAULT_CORR_RESULTDISPATCHER_COLD_PROCESSING_PERIOD",
            "DEFAULT_CORR_RESULT_DISPATCHER_MAX_QUEUESIZE",
            "DEFAULT_CORR_AUDITRECORD_MAXDOCID_PERCALL",
            "DEFAULT_CORR_MAX_ACTION_PROCESSORS",
            "DEFAULT_CORR_MAX_ACTION_PROCESSOR_QUEUESIZE",
            "DEFAULT_CORR_MAX_RULE_PROCESSORS",
            "DEFAULT_CORR_RESULT_DISPATCHER_MAX_PROCESSORS",
            "DEFAULT_CORR_DEFAULT_TEMP_DATAOBJECT_MAXSIZE",
            "DEFAULT_CORR_RULE_PROCESSOR_TIMEOUT_T",
            "DEFAULT_MAPDB_COMPACT_FILE_SIZE_LIMIT",
            "DEFAULT_MAPDB_FILE_COMPACT_TIMEPERIOD",
            "DEFAULT_MAPDB_COMPACT_MAX_THREADS",
            "DEFAULT_MAPDB_FINAL_COMMIT_MAX_THREADS",
            "DEFAULT_MAPDB_FILE_FORCE_COMPACT_TIMEPERIOD",
            "DEFAULT_MAPDB_COMPACT_MIN_REMOVED_ENTRIES",
            "DEFAULT_ACTIVITY_HISTORY_CACHE_ENTRY_COUNT",
            "PREDEFINED_ACTIVITY_DEFAULT_DOCCOLD_PERIOD",
            "SCHEDULED_DOCID_RESOLVER_DELAY",
            "ACTIVITY_DUPLICATE_SESSION_CACHE_EXPIRY_TIME",
            "CORR_ACTION_LISTENER_PERIOD",
            "CORRELATION_ACTION_LISTENER_FLAG",
            "CORRELATION_ANALYZER_ITERATOR_LIMIT",
            "CORRELATION_EXECUTOR_TIMEOUT",
            "CORRELATION_EXECUTOR_TIMEOUT_FLAG",
            "CORRELATION_DIAGNOSTICS_FLAG"

        };

        Map<String, String> customParams = CommonUtil.getSysConfigurations(confNames);

        // The processor count is read once here and is the default for the five thread-count
        // settings. For example, a host reporting 8 processors gets 8 result dispatcher, action,
        // rule, compaction and final-commit processors unless those are configured.
        int noofProcessors = Runtime.getRuntime().availableProcessors();

        // Each setting below follows the same pattern: a missing entry and a string that fails to
        // parse both give the same default, while any parsable number, including zero or a
        // negative value, is kept without a range check. For example, 7200000 is used as is, but
        // 7200000ms or a value with a leading space throws inside valueOf and falls back. Here the
        // default is 14400000 ms, four hours.
        String defaultColdPeriod = customParams.get("CORR_ENGINE_DEFAULT_DOCCOLD_PERIOD");
        if (defaultColdPeriod != null) {
            try {
                default_doccold_period = Long.valueOf(defaultColdPeriod);
            } catch (Exception exp) {
                default_doccold_period = 14400000;
            }
        } else {
            default_doccold_period = 14400000;
        }

        String defaultcoldlogProcessingPeriod = customParams.get("CORR_ENGINE_DEFAULT_COLDDOC_PROCESSING_PERIOD");
        if (defaultcoldlogProcessingPeriod != null) {
            try {
                colddoc_processing_period = Long.valueOf(defaultcoldlogProcessingPeriod);
            } catch (Exception exp) {
                colddoc_processing_period = 1800000;//half hour
            }
        } else {
            colddoc_processing_period = 1800000;
        }
        
        // The action listener period defaults to the same 1800000 ms as the cold document
        // processing period above, but it is configured independently under its own key.
        String default_corr_action_Listener_period = customParams.get("CORR_ACTION_LISTENER_PERIOD");
        if (default_corr_action_Listener_period != null) {
            try {
                corr_action_listener_processing_period = Long.valueOf(default_corr_action_Listener_period);
            } catch (Exception exp) {
                corr_action_listener_processing_period = 1800000;
            }
        } else {
            corr_action_listener_processing_period = 1800000;
        }
        

// Parsed as a long, so a value beyond the long range, such as 99999999999999999999, fails to parse
// and also gets the default of 10000.
String defaultCorrAnalyzerIteratorLimit = customParams.get("CORRELATION_ANALYZER_ITERATOR_LIMIT");

        if (defaultCorrAnalyzerIteratorLimit != null) {
            try {
                corr_analyzer_iterator_limit = Long.valueOf(defaultCorrAnalyzerIteratorLimit);
            } catch (Exception exp) {
                corr_analyzer_iterator_limit = 10000L;
            }
        } else {
            corr_analyzer_iterator_limit = 10000L;
        }


        // A missing or unparseable value gives 5000.
        String defaultprocessorBsyRequestperiod = customParams.get("DEFAULT_CORR_PROCESSORBSYREQUEST_PRSPERIOD");
        if (defaultprocessorBsyRequestperiod != null) {
            try {
                corr_processorBsyrequest_prsperiod = Long.valueOf(defaultprocessorBsyRequestperiod);
            } catch (Exception exp) {
                corr_processorBsyrequest_prsperiod = 5000;//5 sec
            }
        } else {
            corr_processorBsyrequest_prsperiod = 5000;
        }

        // Integer settings use Integer.valueOf, so a number that fits a long but not an int, such
        // as 3000000000, throws and falls back to 1000 rather than being truncated.
        String resultDispaycherMaxSize = customParams.get("DEFAULT_CORR_RESULTDISPATCHER_MAXCACHE_SIZE");
        if (resultDispaycherMaxSize != null) {
            try {
                result_dispatcher_row_maxcache_size = Integer.valueOf(resultDispaycherMaxSize);
            } catch (Exception exp) {
                result_dispatcher_row_maxcache_size = 1000;
            }
        } else {
            result_dispatcher_row_maxcache_size = 1000;
        }

        // A missing or unparseable value gives 3000 ms, three seconds.
        String resultDispatcherProcessingInterval = customParams.get("DEFAULT_CORR_RESULTDISPATCHER_COLD_PROCESSING_PERIOD");
        if (resultDispatcherProcessingInterval != null) {
            try {
                result_dispatcher_cold_processing_period = Long.valueOf(resultDispatcherProcessingInterval);
            } catch (Exception exp) {
                result_dispatcher_cold_processing_period = 3000;
            }
        } else {
            result_dispatcher_cold_processing_period = 3000;
        }

        String resultDispatchermaxQueueSize = customParams.get("DEFAULT_CORR_RESULT_DISPATCHER_MAX_QUEUESIZE");
        if (resultDispatchermaxQueueSize != null) {
            try {
                result_dispatcher_max_queuesize = Integer.valueOf(resultDispatchermaxQueueSize);
            } catch (Exception exp) {
                result_dispatcher_max_queuesize = 1000;
            }
        } else {
            result_dispatcher_max_queuesize = 1000;
        }

        // Falling back to the processor count makes this default scale with the host, unlike the
        // fixed queue sizes around it.
        String resultDispatchermaxProcessors = customParams.get("DEFAULT_CORR_RESULT_DISPATCHER_MAX_PROCESSORS");
        if (resultDispatchermaxProcessors != null) {
            try {
                result_dispatcher_max_processors = Integer.valueOf(resultDispatchermaxProcessors);
            } catch (Exception exp) {
                result_dispatcher_max_processors = noofProcessors;
            }
        } else {
            result_dispatcher_max_processors = noofProcessors;
        }

        String maxActionProcessor = customParams.get("DEFAULT_CORR_MAX_ACTION_PROCESSORS");
        if (maxActionProcessor != null) {
            try {
                default_max_action_processors = Integer.valueOf(maxActionProcessor);
            } catch (Exception exp) {
                default_max_action_processors = noofProcessors;
            }
        } else {
            default_max_action_processors = noofProcessors;
        }

        // The action processor queue size defaults to 1000, the same as the result dispatcher
        // queue and cache sizes.
        String maxActionProcessorQueueSize = customParams.get("DEFAULT_CORR_MAX_ACTION_PROCESSOR_QUEUESIZE");
        if (maxActionProcessorQueueSize != null) {
            try {
                default_action_processor_queuesize = Integer.valueOf(maxActionProcessorQueueSize);
            } catch (Exception exp) {
                default_action_processor_queuesize = 1000;
            }
        } else {
            default_action_processor_queuesize = 1000;
        }

        String maxRuleProcessor = customParams.get("DEFAULT_CORR_MAX_RULE_PROCESSORS");
        if (maxRuleProcessor != null) {
            try {
                default_max_rule_processors = Integer.valueOf(maxRuleProcessor);
            } catch (Exception exp) {
                default_max_rule_processors = noofProcessors;
            }
        } else {
            default_max_rule_processors = noofProcessors;
        }

        String processorTimeOut = customParams.get("DEFAULT_CORR_RULE_PROCESSOR_TIMEOUT_T");
        if (processorTimeOut != null) {
            try {
                default_max_rule_processor_timeout = Long.valueOf(processorTimeOut);
            } catch (Exception exp) {
                default_max_rule_processor_timeout = 600000;//10min
            }
        } else {
            default_max_rule_processor_timeout = 600000;
        }

        String mapDBCompactLimit = customParams.get("DEFAULT_MAPDB_COMPACT_FILE_SIZE_LIMIT");
        if (mapDBCompactLimit != null) {
            try {
                default_mapdb_compact_limit = Long.valueOf(mapDBCompactLimit);
            } catch (Exception exp) {
                // 30 * 1024 * 1024 is evaluated in int as 31457280, thirty mebibytes, which fits
                // in an int before it is widened to long.
                default_mapdb_compact_limit = 30 * 1024 * 1024;
            }
        } else {
            default_mapdb_compact_limit = 30 * 1024 * 1024;
        }

        String mapDBCompactMinRemovedEntries = customParams.get("DEFAULT_MAPDB_COMPACT_MIN_REMOVED_ENTRIES");
        if (mapDBCompactMinRemovedEntries != null) {
            try {
                default_mapdb_compact_min_entries = Long.valueOf(mapDBCompactMinRemovedEntries);
            } catch (Exception exp) {
                default_mapdb_compact_min_entries = 1000;
            }
        } else {
            default_mapdb_compact_min_entries = 1000;
        }

        String mapDBCompacttimeLimit = customParams.get("DEFAULT_MAPDB_FILE_COMPACT_TIMEPERIOD");
        if (mapDBCompacttimeLimit != null) {
            try {
                default_mapdb_compact_timeperiod = Long.valueOf(mapDBCompacttimeLimit);
            } catch (Exception exp) {
                // 1000 * 60 * 60 * 4 is 14400000 ms, four hours, and stays inside int range before
                // widening.
                default_mapdb_compact_timeperiod = 1000 * 60 * 60 * 4;
            }
        } else {
            default_mapdb_compact_timeperiod = 1000 * 60 * 60 * 4;
        }

        String mapDBforceCompacttimeLimit = customParams.get("DEFAULT_MAPDB_FILE_FORCE_COMPACT_TIMEPERIOD");
        if (mapDBforceCompacttimeLimit != null) {
            try {
                default_mapdb_force_compact_timeperiod = Long.valueOf(mapDBforceCompacttimeLimit);
            } catch (Exception exp) {
                // 1000 * 60 * 60 * 24 is 86400000 ms, one day, computed in int. The int limit of
                // 2147483647 is reached at about 24.8 days, so a period longer than 24 days needs
                // a long operand in this product.
                default_mapdb_force_compact_timeperiod = 1000 * 60 * 60 * 24;
            }
        } else {
            default_mapdb_force_compact_timeperiod = 1000 * 60 * 60 * 24;
        }

        String mapDBCompactthreads = customParams.get("DEFAULT_MAPDB_COMPACT_MAX_THREADS");
        if (mapDBCompactthreads != null) {
            try {
                default_mapdb_compact_threads = Integer.valueOf(mapDBCompactthreads);
            } catch (Exception exp) {
                default_mapdb_compact_threads = noofProcessors;
            }
        } else {
            default_mapdb_compact_threads = noofProcessors;
        }

        String mapdbCommitThreads = customParams.get("DEFAULT_MAPDB_FINAL_COMMIT_MAX_THREADS");
        if (mapdbCommitThreads != null) {
            try {
                default_mapdb_final_commit_threads = Integer.valueOf(mapdbCommitThreads);
            } catch (Exception exp) {
                default_mapdb_final_commit_threads = noofProcessors;
            }
        } else {
            default_mapdb_final_commit_threads = noofProcessors;
        }

        // Long.parseLong yields a primitive directly; a missing or unparseable count falls back to
        // 40.
        String activityCacheCount = customParams.get("DEFAULT_ACTIVITY_HISTORY_CACHE_ENTRY_COUNT");
        if (activityCacheCount != null) {
            try {
                default_activity_history_cache_entry_count = Long.parseLong(activityCacheCount);
            } catch (Exception exp) {
                default_activity_history_cache_entry_count = 40L;
            }
        } else {
            default_activity_history_cache_entry_count = 40L;
        }

        String activityColdPeriod = customParams.get("PREDEFINED_ACTIVITY_DEFAULT_DOCCOLD_PERIOD");

        if (activityColdPeriod != null) {
            try {
                default_cold_period_for_system_generated_activity = Long.parseLong(activityColdPeriod);
            } catch (Exception exp) {
                // Evaluated left to right, 24 * 60 * 1000 * 60 is 86400000 in int, and only the
                // final multiply by 10L switches to long, giving 864000000 ms, ten days.
                default_cold_period_for_system_generated_activity = 24 * 60 * 1000 * 60 * 10L;
            }
        } else {
            default_cold_period_for_system_generated_activity = 24 * 60 * 1000 * 60 * 10L;
        }

        String scheduleDocIdResolveDelay = customParams.get("SCHEDULED_DOCID_RESOLVER_DELAY");

        if (scheduleDocIdResolveDelay != null) {
            try {
                default_scheduled_docidresolver_delay = Long.parseLong(scheduleDocIdResolveDelay);
            } catch (Exception exp) {
                default_scheduled_docidresolver_delay = 5000L;
            }
        } else {
            default_scheduled_docidresolver_delay = 5000L;
        }

        // A missing or unparseable value gives 230000 ms, 230 seconds.
        String docIdResolverTimeOut = customParams.get("CORR_DOC_ID_RESOLVER_TIMEOUT");

        if (docIdResolverTimeOut != null) {
            try {
                correlationDocIdResolverTimeOut = Long.parseLong(docIdResolverTimeOut);
            } catch (Exception exp) {
                correlationDocIdResolverTimeOut = 230 * 1000L;
            }
        } else {
            correlationDocIdResolverTimeOut = 230 * 1000L;
        }

        // 30 * 60 * 1000L is 1800000 ms, thirty minutes.
        String sessionCacheExpiryTime = customParams.get("ACTIVITY_DUPLICATE_SESSION_CACHE_EXPIRY_TIME");
        if (sessionCacheExpiryTime != null) {
            try {
                activity_duplicate_session_cache_expiry_time = Long.parseLong(sessionCacheExpiryTime);
            } catch (Exception exp) {
                activity_duplicate_session_cache_expiry_time = 30 * 60 * 1000L;
            }
        } else {
            activity_duplicate_session_cache_expiry_time = 30 * 60 * 1000L;
        }

        // The value read under CORRELATION_EXECUTOR_TIMEOUT is stored in
        // corr_analyzer_execution_timeout and returned by getCorrelationExecutorTimeout; its
        // default is 300000 ms, five minutes.
        String defaultCorrelationExecutorTimeout = customParams.get("CORRELATION_EXECUTOR_TIMEOUT");
        if (defaultCorrelationExecutorTimeout != null) {
            try {
                corr_analyzer_execution_timeout = Long.parseLong(defaultCorrelationExecutorTimeout);
            } catch (Exception exp) {
                corr_analyzer_execution_timeout = 5 * 60 * 1000L;
            }
        } else {
            corr_analyzer_execution_timeout = 5 * 60 * 1000L;
        }
        
        // Boolean.parseBoolean returns true only for the text true in any letter case and false
        // for everything else. Any other present value, such as yes or 1, therefore turns the flag
        // off, and it is also false when absent.
        Object correlationExecutorFlag = customParams.get("CORRELATION_EXECUTOR_TIMEOUT_FLAG");
        if (correlationExecutorFlag != null) {
            try {
                corr_executor_timeout_flag = Boolean.parseBoolean(correlationExecutorFlag.toString());
            } catch (Exception exp) {
                corr_executor_timeout_flag = false;
            }
        } else {
            corr_executor_timeout_flag = false;
        }
        
        // Unlike the other two flags, this one defaults to true when absent. A present value other
        // than true, such as yes, turns it off, so an absent entry and a misspelled one give
        // opposite results.
        Object correlationDiagnosticsFlag = customParams.get("CORRELATION_DIAGNOSTICS_FLAG");
        if (correlationDiagnosticsFlag != null) {
            try {
                corr_diagnostics_flag = Boolean.parseBoolean(correlationDiagnosticsFlag.toString());
            } catch (Exception e) {
                corr_diagnostics_flag = true;
            }
        } else {
            corr_diagnostics_flag = true;
        }
        
        // Defaults to false when absent, like the executor timeout flag.
        Object correlationActionListenerFlag = customParams.get("CORRELATION_ACTION_LISTENER_FLAG");
        if (correlationActionListenerFlag != null) {
            try {
                corr_action_listener_flag = Boolean.parseBoolean(correlationActionListenerFlag.toString());
            } catch (Exception e) {
                corr_action_listener_flag = false;
            }
        } else {
            corr_action_listener_flag = false;
        }
    }

    /**
     * Reads CORRELATION_RETENTION_PERIOD from the SystemConfigurations table on every call instead
     * of caching it, and returns it as an int. It returns -1 both when the entry is missing and
     * when it does not parse: for example, 30 gives 30, while 30d prints a stack trace and gives
     * -1. Callers cannot tell these two -1 cases apart.
     */
    public static int getRetentionPeriod() {
        Object timePeriod = ITSFCommonUtil.getConfValueFromConfTable("SystemConfigurations", "CORRELATION_RETENTION_PERIOD");
        try {
            if (timePeriod == null) {
                return -1;
            }
            return Integer.parseInt(timePeriod.toString());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Returns the value fixed when the class was initialised. The getters that follow likewise
     * return cached values and never re-read configuration.
     */
    public static boolean getCorrelationDiagnosticsFlag() {
        return corr_diagnostics_flag;
    }
    
    public static boolean getCorrelationActionListenerFlag() {
        return corr_action_listener_flag;
    }

    public static boolean getCorrelationExecutorTimeoutFlag() {
        return corr_executor_timeout_flag;
    }
    

    public static long getDefaultColdPeriod() {
        return default_doccold_period;
    }

    public static long getDefaultColdLogProcessingPeriod() {
        return colddoc_processing_period;
    }

    /**
     * Backed by CORR_ACTION_LISTENER_PERIOD, default 1800000.
     */
    public static long getCorr_Action_listener_processing_period(){
        return corr_action_listener_processing_period;
    }

    /**
     * Backed by DEFAULT_CORR_PROCESSORBSYREQUEST_PRSPERIOD, default 5000.
     */
    public static long getDefaultProcessorBsyRequestPrsPeriod() {
        return corr_processorBsyrequest_prsperiod;
    }

    public static int getResult_dispatcher_row_maxcache_size() {
        return result_dispatcher_row_maxcache_size;
    }

    public static long getResult_dispatcher_cold_processing_period() {
        return result_dispatcher_cold_processing_period;
    }

    public static int getResult_dispatcher_max_queuesize() {
        return result_dispatcher_max_queuesize;
    }

    /**
     * Backed by DEFAULT_CORR_MAX_ACTION_PROCESSORS, defaulting to the processor count.
     */
    public static int getDefault_max_action_processors() {
        return default_max_action_processors;
    }

    public static int getDefault_max_rule_processors() {
        return default_max_rule_processors;
    }

    public static int getDefault_action_processor_queuesize() {
        return default_action_processor_queuesize;
    }

    public static int getResult_dispatcher_max_processors() {
        return result_dispatcher_max_processors;
    }

    /**
     * Returns the value read under DEFAULT_CORR_RULE_PROCESSOR_TIMEOUT_T, default 600000; the
     * getter name differs from the name of the field it reads.
     */
    public static long getRule_processor_timeout() {
        return default_max_rule_processor_timeout;
    }

    /**
     * Size threshold from DEFAULT_MAPDB_COMPACT_FILE_SIZE_LIMIT, default 31457280.
     */
    public static long getDefault_mapdb_compact_limit() {
        return default_mapdb_compact_limit;
    }

    /**
     * Backed by DEFAULT_MAPDB_COMPACT_MIN_REMOVED_ENTRIES, default 1000.
     */
    public static long getDefault_mapdb_compact_min_entries() {
        return default_mapdb_compact_min_entries;
    }

    public static long getDefault_mapdb_compact_timeperiod() {
        return default_mapdb_compact_timeperiod;
    }

    public static long getDefault_mapdb_force_compact_timeperiod() {
        return default_mapdb_force_compact_timeperiod;
    }

    /**
     * Both MapDB thread counts default to the processor count read once in the static block.
     */
    public static int getDefault_mapdb_compact_threads() {
        return default_mapdb_compact_threads;
    }

    public static int getDefault_mapdb_final_commit_threads() {
        return default_mapdb_final_commit_threads;
    }

    /**
     * Backed by SCHEDULED_DOCID_RESOLVER_DELAY, default 5000.
     */
    public static long getDefault_scheduled_docidresolver_delay() {
        return default_scheduled_docidresolver_delay;
    }

    public static long getDefault_activity_history_cache_entry_count() {
        return default_activity_history_cache_entry_count;
    }

    /**
     * Returns the value from PREDEFINED_ACTIVITY_DEFAULT_DOCCOLD_PERIOD, default 864000000; the
     * getter name differs from the field name.
     */
    public static long getDefault_cold_period_for_generated_activity() {
        return default_cold_period_for_system_generated_activity;
    }

    public static long getCorrelationExecutorTimeout() {
        return corr_analyzer_execution_timeout;
    }
    
    /**
     * Backed by CORRELATION_ANALYZER_ITERATOR_LIMIT, default 10000.
     */
    public static long getCorr_analyzer_iterator_limit(){
        return corr_analyzer_iterator_limit;
    }

    /**
     * Backed by CORR_DOC_ID_RESOLVER_TIMEOUT, default 230000.
     */
    public static long getCorrelationDocIdResolverTimeOut() {
        return correlationDocIdResolverTimeOut;
    }

    /**
     * Backed by ACTIVITY_DUPLICATE_SESSION_CACHE_EXPIRY_TIME, default 1800000.
     */
    public static long getActivity_duplicate_session_cache_expiry_time() {
        return activity_duplicate_session_cache_expiry_time;
    }
}
