/*
 * Package-private lookups that run select queries through the shared persistence layer and flatten
 * the matched rows into string-keyed maps for the source classes. Each method filters on one ID
 * and returns an empty map when nothing matches. Otherwise it copies values under their column
 * names, so the keys that callers read must match the table column names exactly. Only the first
 * row per table is used, except domain controller rows, which are gathered into a list.
 */
package com.calvodex.dsp.framework.objects.source;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class DspSourceUtil {

    public static HashMap<String, Object> getDomainDetails(Long domainID) throws Exception {
        HashMap<String, Object> domainDetails = new HashMap<String, Object>();

        // The left join keeps the domain row even when it has no controller rows.
        Join join = new Join("DspDomainConfiguration", "DspDomainDCConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN);
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspDomainConfiguration"));
        selectQuery.addJoin(join);
        Column c = Column.getColumn(null, "*");
        selectQuery.addSelectColumn(c);

        Criteria criteria = new Criteria(Column.getColumn("DspDomainConfiguration", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

        // With no domain row the map stays empty, and DOMAIN_CONTROLLER_LIST is then absent rather
        // than an empty list.
        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspDomainConfiguration");

            List columns = row.getColumns();
            String column;
            // Copies every column of the domain row, so keys such as DOMAIN_NAME and
            // IS_DEFAULT_DOMAIN come straight from the table.
            for (int index = 0; index < columns.size(); index++) {
                column = (String) columns.get(index);
                domainDetails.put(column, row.get(column));
            }

            ArrayList<String> dcList = new ArrayList<String>();
            // Each matching controller row adds one name; with no controllers the list stays
            // empty.
            Iterator<Row> iter = dObj.getRows("DspDomainDCConfiguration");
            while (iter.hasNext()) {
                Row dcRow = iter.next();
                dcList.add((String) dcRow.get("DOMAIN_CONTROLLER_NAME"));
            }
            // Written after the column copy, so it replaces any column with the same name.
            domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList);
        }

        return domainDetails;
    }

    public static HashMap<String, Object> getCredentialDetails(Long sourceID) throws Exception {
        HashMap<String, Object> credDetail = new HashMap<String, Object>();

        Criteria criteria = new Criteria(Column.getColumn("DspCredentials", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspCredentials"));
        Column c;

        c = Column.getColumn(null, "*");
        selectQuery.addSelectColumn(c);
        selectQuery.setCriteria(criteria);

        DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspCredentials");

            // Only these five columns are copied, unlike the other lookups; if a source has
            // several credential rows, the first is used.
            credDetail.put("SOURCE_ID", row.get("SOURCE_ID"));
            credDetail.put("USER_NAME", row.get("USER_NAME"));
            credDetail.put("PASSWORD", row.get("PASSWORD"));
            credDetail.put("CREDENTIAL_ID", row.get("CREDENTIAL_ID"));
            credDetail.put("OTHER_INFO", row.get("OTHER_INFO"));
        }

        return credDetail;
    }

    public static HashMap<String, Object> getSourceDetail(Long sourceID) throws Exception {
        HashMap<String, Object> sourceDetail = new HashMap<String, Object>();

        // The inner join drops a source whose type ID has no matching type row, so such a source
        // yields an empty map.
        Join join = new Join("DspSources", "DspSourceTypes", new String[]{"SOURCE_TYPE_ID"}, new String[]{"SOURCE_TYPE_ID"}, Join.INNER_JOIN);
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspSources"));
        selectQuery.addJoin(join);
        Column c;

        c = Column.getColumn(null, "*");
        selectQuery.addSelectColumn(c);

        Criteria criteria = new Criteria(Column.getColumn("DspSources", "SOURCE_ID"), sourceID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspSources");

            List columns = row.getColumns();
            String column;
            for (int index = 0; index < columns.size(); index++) {
                column = (String) columns.get(index);
                sourceDetail.put(column, row.get(column));
            }

            // Type columns are copied second, so where the two tables share a column name the type
            // table's value replaces the source's; for SOURCE_TYPE_ID the join makes both values
            // equal.
            row = dObj.getRow("DspSourceTypes");

            columns = row.getColumns();
            for (int index = 0; index < columns.size(); index++) {
                column = (String) columns.get(index);
                sourceDetail.put(column, row.get(column));
            }
        }

        return sourceDetail;
    }

    public static HashMap<String, Object> getWorkgroupDetails(Long workgroupID) throws Exception {
        HashMap<String, Object> domainDetails = new HashMap<String, Object>();

        // There is no join here, so only the workgroup row's own columns are returned.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspWorkgroupConfiguration"));
        Column c = Column.getColumn(null, "*");
        selectQuery.addSelectColumn(c);

        Criteria criteria = new Criteria(Column.getColumn("DspWorkgroupConfiguration", "WORKGROUP_ID"), workgroupID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("DspWorkgroupConfiguration");

            List columns = row.getColumns();
            String column;
            for (int index = 0; index < columns.size(); index++) {
                column = (String) columns.get(index);
                domainDetails.put(column, row.get(column));
            }
        }

        return domainDetails;
    }
}
