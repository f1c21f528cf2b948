/*
 * Converts search hits into rows that hold every selected column plus the hit's index name and
 * document id. Only hit conversion is replaced; querying, paging and caching still come from
 * ClientTableESDataAdapter.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.es.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ela.server.common.client.datasource.FieldInfo;
import com.calvodex.ela.webclient.ember.servlet.data.table.es.constants.ClientDataAdapterConstants;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;

public class ClientTableESDataDetailedAdapter extends ClientTableESDataAdapter {

    public ClientTableESDataDetailedAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat) throws BaseStatusCode {
        super(tableIdentifier, locale, timeZone, dateFormat);
    }

    @Override
    public LinkedList<HashMap<FieldInfo<String>, Object>> getResultFromSearchResponse(SearchResponse response) {

        LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = new LinkedList<HashMap<FieldInfo<String>, Object>>();
        if (response != null) {
            // A null response gives an empty list.
            for (SearchHit searchHit : response.getHits()) {
                Map<String, Object> doc = searchHit.getSource();
                HashMap<FieldInfo<String>, Object> resultDoc = new HashMap<>();

                // Each selected field takes its source value when the key is present, even a null
                // one; otherwise it takes the hit's script field value, or "-". The fallback is
                // evaluated for every field.
                selectFields.forEach(field -> resultDoc.put(field, doc.getOrDefault(field.getFieldKey(), getFromScriptFields(field, searchHit))));
                // The index name and document id are stored under constant FieldInfo keys, so each
                // row can be traced back to its document.
                resultDoc.put(ClientDataAdapterConstants.ES_INDEX_NAME_FIELD, searchHit.getIndex());
                resultDoc.put(ClientDataAdapterConstants.ES_DOC_ID_FIELD, searchHit.getId());
                //Add index name and doc id values.
                resultFromIndex.add(resultDoc);

            }
        }
        return resultFromIndex;
    }

    // Value of the script field for this hit, or "-" when absent.
    private Object getFromScriptFields(FieldInfo<String> field, SearchHit searchHit) {
        // Looks up the script field under the same key that the source map uses.
        SearchHitField searchHitField = searchHit.getFields().get(field.getFieldKey());
        return searchHitField != null ? searchHitField.getValue() : "-";
    }
}
