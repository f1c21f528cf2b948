/*
 * Checks two special alert conditions against one log record given as a map, and returns true only
 * when the condition holds. validateActiveSessions counts active VPN sessions in Elasticsearch for
 * the log's provider, adds the current log's own session and compares the total with a numeric
 * threshold. It relies on getProviderIdFromHostType to turn the log's host type into a provider ID
 * from the database. validateBlacklistedVpnSource compares the log's source country with a
 * comma-separated list of countries. Both validators return false for condition codes they do not
 * handle.
 */
package com.calvodex.ela.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ela.server.common.alerts.util.AlertUtil;
import com.calvodex.ela.server.correlation.session.constants.ActivityConstants;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class SpecialAlertsValidator {

    private static final Logger LOGGER = Logger.getLogger(SpecialAlertsValidator.class.getName());

    /**
     * value is the threshold as decimal text and condition selects the comparison. Any exception,
     * such as a non-numeric value or a failed search or lookup, is logged and turns into false.
     */
    public static boolean validateActiveSessions(Map log, String value , int condition) {
        try {
            // Only the three VPN logon event names qualify; a missing IENAME becomes an empty
            // string and so returns false.
            String eventName = log.getOrDefault("IENAME", "").toString().toLowerCase();
            if (!(eventName.equalsIgnoreCase("VPN user Connected") || eventName.equalsIgnoreCase("Successful VPN Logon") 
            || eventName.equalsIgnoreCase("Successful VPN-Firewall Logon"))) {
                return false;
            }
            // A provider ID of 0 means the host type matched no provider row.
            long providerId = getProviderIdFromHostType(log.getOrDefault("HOSTTYPE", "").toString());
            Long specifiedCount = Long.parseLong(value);
            Client client = Node.getClient();
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().
                                            must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory")).
                                            must(QueryBuilders.matchQuery("STATUS" , ActivityConstants.SEARCH_STATUS_ACTIVE));
            if(providerId != 0) {
                queryBuilder = queryBuilder.must(QueryBuilders.matchQuery("PROVIDER_ID" , providerId));
            } else {
                // With no specific provider, sessions are counted across every provider ID
                // returned for type 4.
                queryBuilder = queryBuilder.must(QueryBuilders.termsQuery("PROVIDER_ID" , ActivityUtil.getProviderIDsForType(4)));
            }
            
            // Searches the indices returned for the "corr_" prefix; a size of 0 asks Elasticsearch
            // for the hit total only, with no documents.
            HashSet<String> corrIndicesSet = ElasticUtils.getIndicesSet(client, "corr_");
            SearchResponse response = client.
            prepareSearch(corrIndicesSet.toArray(new String[corrIndicesSet.size()]))
            .setQuery(queryBuilder).setSize(0).get();
            Long count = response.getHits().totalHits;
            // include the session of the current log
            count += 1;
            // Condition 1 needs the count to equal the threshold, and condition 12 needs it to
            // exceed the threshold. With 2 active sessions and value "3", the count becomes 3, so
            // it passes condition 1 and fails condition 12.
            switch (condition) {
                case 1:{
                    return count.compareTo(specifiedCount) == 0;
                }
                case 12:{
                    return count.compareTo(specifiedCount) > 0;
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage());
            return false;
        }
    }

    /**
     * Returns false when the log gives no usable country: null, empty or "-". The list is
     * upper-cased and split on commas without trimming, so "IN, US" yields "IN" and " US". The
     * country itself is not upper-cased and must match an entry exactly.
     */
    public static boolean validateBlacklistedVpnSource(Map log, String value , int condition) {
        String country = AlertUtil.getIPCountryFromLog(log);
        if(country == null || country.isEmpty() || country.equals("-")){
            return false;
        }
        switch (condition) {
            case 1:{
                // Condition 1 passes when the country is in the list, and condition 2 when it is
                // not. With value "in,us" and country "US", condition 1 passes and condition 2
                // fails.
                return new ArrayList<>(Arrays.asList(value.toUpperCase().split(","))).contains(country);
            }
            case 2:{
                return !new ArrayList<>(Arrays.asList(value.toUpperCase().split(","))).contains(country);
            }
        }
        return false;
    }

    /**
     * Takes the first space-separated word of hostType in lower case and places it between the
     * fixed prefix and suffix with no separator. It returns the PROVIDER_ID of the first
     * ActivityRuleProviders row with that DISPLAY_NAME, or 0 when no row matches. For example,
     * "Abc Firewall" gives "ela.correlation.activity.provider.abcvpnsession.display.name".
     */
    public static long getProviderIdFromHostType(String hostType) throws DataAccessException {
        final String startName = "ela.correlation.activity.provider.";
        final String endName = "vpnsession.display.name";
        final String uniqueName = startName + hostType.split(" ")[0].toLowerCase() + endName;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ActivityRuleProviders"));
        selectQuery.addSelectColumn(Column.getColumn("ActivityRuleProviders", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ActivityRuleProviders", "DISPLAY_NAME"), uniqueName, 0));
        DataObject dataObject = PersistenceDBUtil.getPersistence().get(selectQuery);
        if (!dataObject.isEmpty()) {
            // The ID is read through its string form and parsed, so it is returned as a long
            // whatever numeric type the row holds.
            String value = dataObject.getFirstRow("ActivityRuleProviders").get("PROVIDER_ID").toString();
            return Long.parseLong(value);
        }
        return 0;
    }
    
}
