/*
 * Writes one column of the RMPESNodesDetails row whose NODE_NAME matches, in a single update
 * query. ESNodeDetails keeps its loaded copy of the rows until registerAllNodeObjects runs again.
 */
package com.calvodex.rmp.es.node;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;

public class NodeConfiguration {

    /**
     * Sets one column of the node's RMPESNodesDetails row; the value is given as text.
     */
    public static void updateColoumnByNodeName(String nodeName, String column, String value) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("RMPESNodesDetails");
        query.setCriteria(new Criteria(Column.getColumn("RMPESNodesDetails", "NODE_NAME"), nodeName, QueryConstants.EQUAL));
        // The value is passed as a String whatever the column's type; when no row has that name,
        // nothing is updated.
        query.setUpdateColumn(column, value);
        CommonUtil.getPersistence().update(query);
    }
}
