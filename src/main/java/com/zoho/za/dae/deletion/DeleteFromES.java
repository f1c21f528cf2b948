package com.zoho.za.dae.deletion;

import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;

/**
 * Deletes the records that match a query from the indices of the data layer; the query names the
 * indices itself (e.g. a terms query on _index) where it should not reach all of them.
 */
public class DeleteFromES {

    private static final Logger LOGGER = Logger.getLogger(DeleteFromES.class.getName());

    public long deleteByQuery(QueryBuilder query) {
        DAEUtils.IndexType[] types = DAEUtils.IndexType.values();
        String[] patterns = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            patterns[i] = types[i].defaultPrefix() + "*";
        }
        BulkByScrollResponse response = DeleteByQueryAction.INSTANCE.newRequestBuilder(Node.getClient())
                .source(patterns).filter(query).refresh(true).get();
        LOGGER.log(Level.INFO, "Deleted {0} records", response.getDeleted());
        return response.getDeleted();
    }
}
