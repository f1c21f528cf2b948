package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the condition a saved report (ReportConfig) selects its logs with: the hosts it is
 * bound to (Hosts2ReportConfig) and the filters it includes (ReportConfigToFilters).
 */
public class SQLGenerator {

    private final Long reportID;
    private final Map result;

    /**
     * @param result receives the condition as SQL and the host ids and filter names as HOSTS
     *               and FILTERS
     */
    public SQLGenerator(Long reportID, Map result) {
        this.reportID = reportID;
        this.result = result;
    }

    public String generate() throws Exception {
        List<Object> hosts = values("Hosts2ReportConfig", "HOST_ID");
        List<Object> filters = values("ReportConfigToFilters", "FILTERNAME");
        StringBuilder sql = new StringBuilder();
        if (!hosts.isEmpty()) {
            sql.append("HOSTID IN (");
            for (int i = 0; i < hosts.size(); i++) {
                sql.append(i > 0 ? "," : "").append(((Number) hosts.get(i)).longValue());
            }
            sql.append(")");
        }
        result.put("HOSTS", hosts);
        result.put("FILTERS", filters);
        result.put("SQL", sql.toString());
        return sql.toString();
    }

    private List<Object> values(String table, String column) throws Exception {
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(table,
                new Criteria(Column.getColumn(table, "REPORTID"), reportID, QueryConstants.EQUAL));
        List<Object> values = new ArrayList<Object>();
        Iterator<?> rows = dataObject.getRows(table);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(column));
        }
        return values;
    }
}
