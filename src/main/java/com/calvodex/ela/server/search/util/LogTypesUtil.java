package com.calvodex.ela.server.search.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * The search log types, and the filter that leaves out application, file integrity and
 * security-app logs.
 */
public class LogTypesUtil {

    private static final Logger LOGGER = Logger.getLogger(LogTypesUtil.class.getName());

    /**
     * Host types of the log sources that are not devices (file integrity monitoring, security and
     * vulnerability apps, virtualisation).
     */
    public static final List<String> APP_FIM_SECURITY_HOST_TYPES = Collections.unmodifiableList(Arrays.asList(
            "FIM", "FIREEYE", "VCENTER", "SYMANTEC", "SYMANTEC_DLP", "VULNERABILITY"));

    private static volatile LinkedHashMap<String, String> logTypes = null;

    /**
     * Log type name to its server value (ADSLogTypes), in priority order. Read once and cached
     * until {@link #clearCache()}; empty when the table cannot be read.
     */
    public static Map<String, String> getLogTypes() {
        LinkedHashMap<String, String> types = logTypes;
        if (types == null) {
            types = readLogTypes();
            logTypes = types;
        }
        return types;
    }

    public static void clearCache() {
        logTypes = null;
    }

    private static LinkedHashMap<String, String> readLogTypes() {
        LinkedHashMap<String, String> types = new LinkedHashMap<>();
        try {
            DataObject dobj = LogtypeFieldUtil.getLogtypesDO(false, null);
            List<Row> rows = new ArrayList<>();
            Iterator<?> iterator = dobj.getRows(LogtypeFieldUtil.LOGTYPES);
            while (iterator.hasNext()) {
                rows.add((Row) iterator.next());
            }
            rows.sort((a, b) -> Long.compare(priority(a), priority(b)));
            for (Row row : rows) {
                String name = (String) row.get("NAME");
                if (name != null) {
                    Object value = row.get("SERVER_VALUE");
                    types.put(name, value == null ? name : value.toString());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read log types", e);
        }
        return types;
    }

    private static long priority(Row row) {
        Object p = row.get("PRIORITY");
        return p instanceof Number ? ((Number) p).longValue() : Long.MAX_VALUE;
    }

    /**
     * A bool query that matches only device logs: no application log (one with an APPID) and no
     * log of the {@link #APP_FIM_SECURITY_HOST_TYPES}. Callers may add should clauses to it.
     */
    public static BoolQueryBuilder getAppFimSecLogsExcludedQuery() {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        query.mustNot(QueryBuilders.existsQuery("APPID"));
        for (String hostType : APP_FIM_SECURITY_HOST_TYPES) {
            query.mustNot(QueryBuilders.matchQuery("HOSTTYPE", hostType));
        }
        return query;
    }
}
