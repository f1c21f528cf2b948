package com.calvodex.apminsight.server;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.util.logging.Level;

/**
 * What a data request is about: the resource it is scoped to, the sub resources (instance ids)
 * picked within it, and the time pair [start, end] in milliseconds.
 */
public class RequestInfo {

    private final ResourceType scope;
    private final long scopeId;
    private String subResourceParam;
    private final Long[] timePair;

    public RequestInfo(ResourceType scope, long scopeId, String subResourceParam, Long[] timePair) {
        this.scope = scope;
        this.scopeId = scopeId;
        this.subResourceParam = subResourceParam;
        this.timePair = timePair;
    }

    public ResourceType getScope() {
        return scope;
    }

    public long getScopeId() {
        return scopeId;
    }

    public Long[] getTimePair() {
        return timePair;
    }

    /**
     * The picked instance ids as a comma separated list. For an application request without a
     * pick, all instances of the application are taken.
     */
    public String checkAndGetSubResourceParam() {
        if (StringUtils.isEmptyString(subResourceParam) && ResourceType.APPLICATION.equals(scope)) {
            try {
                String query = SQLQueryAPI.getSQLString("get.instance.byapp", scopeId);
                subResourceParam = StringUtils.getAsCSV(SQLQueryAPI.getAsList(query, 1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()), false);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Unable to fetch the instances of application " + scopeId, e);
            }
        }
        return subResourceParam;
    }
}
