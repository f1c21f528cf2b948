package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.zoho.za.dae.deletion.DeleteFromES;
import com.zoho.za.dae.elastic.Node;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Archive and retention settings of the indices.
 */
public class ArchiveUtils {

    private static final Logger LOGGER = Logger.getLogger(ArchiveUtils.class.getName());

    private static final String INDEX_CONF_TABLE = "IndexConfigurations";

    /**
     * Days an index stays live before it is archived (IndexConfigurations, archiveTime), or null
     * when it is not set.
     */
    public static Long getIndexArchiveDays() {
        try {
            DataObject dataObject = DataAccess.get(INDEX_CONF_TABLE,
                    new Criteria(Column.getColumn(INDEX_CONF_TABLE, "CONF_NAME"), "archiveTime", QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return null;
            }
            return Long.parseLong(String.valueOf(dataObject.getFirstValue(INDEX_CONF_TABLE, "CONF_VALUE")).trim());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Index archive days not read: {0}", e.toString());
            return null;
        }
    }

    /**
     * Removes the records of the prefix's indices whose TIME is older than the given days:
     * indices wholly older are deleted, the others lose those records.
     */
    public static void deleteOldIndexData(int days, String prefix) {
        if (days <= 0) {
            return;
        }
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        Client client = Node.getClient();
        for (String index : ElasticUtils.getIndicesSet(client, prefix)) {
            if (!DAEUtils.isIndexInRange(index, cutoff / 1000, Long.MAX_VALUE / 1000)) {
                client.admin().indices().prepareDelete(index).get();
                LOGGER.log(Level.INFO, "Index {0} deleted by retention of {1} days", new Object[]{index, days});
            } else if (DAEUtils.isIndexInRange(index, 0, cutoff / 1000)) {
                new DeleteFromES().deleteByQuery(QueryBuilders.boolQuery()
                        .filter(QueryBuilders.termQuery("_index", index))
                        .filter(QueryBuilders.rangeQuery("TIME").lt(cutoff)));
            }
        }
    }
}
