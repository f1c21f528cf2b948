/*
 * Turns a REST search request into SearchQueryParams for the internal search and into an
 * Elasticsearch query. getQueryParams converts the REST JSON with the inherited
 * convertRestQueryToInternalQuery, marks it as GET_TABLE_DATA and lets SearchRequest fill the
 * params. getQuery then forms the query string from those filled params and wraps it.
 * getQueryParams must therefore run before getQuery.
 */
package com.calvodex.ela.webclient.rest.commons;

import com.adventnet.la.LaUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.calvodex.ela.server.rest.utils.RestSearchUtils;
import com.calvodex.ela.server.search.util.SearchQueryBuilder;
import com.calvodex.ela.webclient.ember.servlet.search.SearchRequest;
import com.calvodex.itsf.common.rest.commons.RestSearchRequestUtils;
import com.calvodex.itsf.common.rest.exceptions.ParamMissingException;

import java.text.ParseException;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.json.JSONObject;

public class OPRestSearchRequestUtils extends RestSearchRequestUtils {

    private static final String SQUARE_BRACKETS = "[\\[\\]]";
    private static final Logger LOGGER = Logger.getLogger(RestSearchUtils.class.getName());

    public static SearchQueryParams getQueryParams(JSONObject request) throws Exception {
        LOGGER.info("REQUEST IS:: " + request);

        // convertRestQueryToInternalQuery is inherited from RestSearchRequestUtils; OPERATION is
        // set after the conversion, so it overwrites any value the conversion produced.
        JSONObject elaSearchAPIRequestJSON = convertRestQueryToInternalQuery(request);
        elaSearchAPIRequestJSON.put("OPERATION", "GET_TABLE_DATA");

        LOGGER.info("CONVERTED INTERNAL QUERY IS: "+elaSearchAPIRequestJSON);

        SearchQueryParams queryParams = new SearchQueryParams();
        // The access map and session ID are fixed values rather than taken from a caller, and the
        // date range is read in the server's default time zone.
        Map accessMap = LaUtil.getAccessMap(1L);
        queryParams.setAccessMap(accessMap);
        queryParams.setCriteriaMap(null);
        queryParams.setSessionID("0");
        queryParams.setDate(elaSearchAPIRequestJSON.optJSONObject("DATE"), TimeZone.getDefault());
        try {
            // fills queryParams from the internal request
            new SearchRequest(elaSearchAPIRequestJSON, queryParams);
        }
        catch (ParamMissingException | ParseException | DataAccessException | ExecutionException e){
            // Checked exceptions that callers can handle by type are rethrown unchanged; anything
            // else, including runtime exceptions from SearchRequest, is wrapped in
            // ExecutionException.
            throw e;
        }
        catch (Exception e){
            throw new ExecutionException(e);
        }
        return queryParams;
    }

    public static QueryBuilder getQuery(SearchQueryParams queryParams) {
        String searchQuery = SearchQueryBuilder.getFormedQuery(queryParams.getCriteria(), queryParams);
        LOGGER.info("FORMED QUERY:: " + searchQuery);
        // WrapperQueryBuilder embeds the already-formed query string as it is, so no parsing or
        // checking happens here.
        return new WrapperQueryBuilder(searchQuery);
    }
}
