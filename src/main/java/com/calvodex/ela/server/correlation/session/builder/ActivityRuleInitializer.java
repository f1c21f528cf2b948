/*
 * Turns a stored activity provider row into a built ActivityProviderInfo. It finds the provider's
 * initiator, terminator and optional breaker rows in the supplied DataObject by PROVIDER_ID. It
 * resolves the breaker field pairs and the initiator-to-terminator linked fields from field IDs to
 * FIELD_INDEX_NAME values through the NoSqlIndexFields tables, and reads the store type from
 * CorrRuleInfo. Everything then goes to ActivityBuilder, whose build() registers the correlation.
 * Failures inside the try block are logged and turned into a null return, so callers must check
 * the result.
 */
package com.calvodex.ela.server.correlation.session.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.CorrelationStatus;
import com.calvodex.ela.server.correlation.core.data.DataStore;
import com.calvodex.ela.server.correlation.session.info.ActivityBreakerInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityInitiatorInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.info.ActivityTerminatorInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivityRuleInitializer {

    private static final Logger LOGGER = Logger.getLogger(ActivityRuleInitializer.class.getName());

    /**
     * ruleProvider supplies PROVIDER_ID, RULE_ID, STATUS and TYPE. activityDataObject must already
     * hold every related table read below, since only in-memory lookups are made on it.
     */
    public static ActivityProviderInfo initActivityProvider(Row ruleProvider, DataObject activityDataObject) throws BaseStatusCode {
        try {
            Long providerID, ruleID;
            CorrelationStatus providerStatus;

            providerID = (Long) ruleProvider.get("PROVIDER_ID");
            ruleID = (Long) ruleProvider.get("RULE_ID");

            providerStatus = CorrelationStatus.getStatus((Long) ruleProvider.get("STATUS"));


            Criteria criteria = new Criteria(Column.getColumn("ActivityInitiatorInfo", "PROVIDER_ID"), providerID, QueryConstants.EQUAL);
            Row initiatorInfo = activityDataObject.getRow("ActivityInitiatorInfo", criteria);
            // A provider with no initiator row, or with no terminator row below, is rejected with
            // status code 16385. Both are required for the initiator-to-terminator chain.
            if (initiatorInfo == null) {
                throw BaseStatusCode.getBaseStatusCode(16385);
            }

            criteria = new Criteria(Column.getColumn("ActivityTerminatorInfo", "PROVIDER_ID"), providerID, QueryConstants.EQUAL);
            Row terminatorInfo = activityDataObject.getRow("ActivityTerminatorInfo", criteria);
            if (terminatorInfo == null) {
                throw BaseStatusCode.getBaseStatusCode(16385);
            }

            criteria = new Criteria(Column.getColumn("ActivityBreakerInfo", "PROVIDER_ID"), providerID, QueryConstants.EQUAL);
            // The breaker row is optional, and a null breaker is passed on to the builder as is.
            Row breakerInfo = activityDataObject.getRow("ActivityBreakerInfo", criteria);

            ActivityInitiatorInfo activityInitiatorInfo = new ActivityInitiatorInfo((Long) initiatorInfo.get("INITIATOR_ID"), (Long) initiatorInfo.get("RULE_ID"), (Long) initiatorInfo.get("PRIMARY_ACTIONID"));
            ActivityTerminatorInfo activityTerminatorInfo = new ActivityTerminatorInfo((Long) terminatorInfo.get("TERMINATOR_ID"), (Long) terminatorInfo.get("RULE_ID"), (Long) terminatorInfo.get("PRIMARY_ACTIONID"));

            ActivityBreakerInfo activityBreakerInfo = null;
            if (breakerInfo != null) {
                activityBreakerInfo = new ActivityBreakerInfo((Long) breakerInfo.get("BREAKER_ID"), (Long) breakerInfo.get("RULE_ID"), (Long) breakerInfo.get("PRIMARY_ACTIONID"));
                criteria = new Criteria(Column.getColumn("ActivityBreakerFields", "BREAKER_ID"), breakerInfo.get("BREAKER_ID"), QueryConstants.EQUAL);
                Iterator fieldIterator = activityDataObject.getRows("ActivityBreakerFields", criteria);
                Row row;
                while (fieldIterator.hasNext()) {
                    row = (Row) fieldIterator.next();

                    // Each breaker field row gives an initiator field ID and a breaker field ID.
                    // Each is resolved to an index name, and the pair is added to the breaker. If
                    // a lookup row is absent, calling get on the null row throws
                    // NullPointerException, which the catch below turns into a null return.
                    criteria = new Criteria(Column.getColumn("NoSqlIndexFields_INIT_BREAK", "FIELD_ID"), row.get("INIT_FIELD_ID"), QueryConstants.EQUAL);
                    String initFieldName = (String) activityDataObject.getRow("NoSqlIndexFields_INIT_BREAK", criteria).get("FIELD_INDEX_NAME");

                    criteria = new Criteria(Column.getColumn("NoSqlIndexFields_BREAK", "FIELD_ID"), row.get("BREAKER_FIELD_ID"), QueryConstants.EQUAL);
                    String breakerFieldName = (String) activityDataObject.getRow("NoSqlIndexFields_BREAK", criteria).get("FIELD_INDEX_NAME");
                    activityBreakerInfo.addBreakerFields(initFieldName, breakerFieldName);
                }
            }


            Map<String, String> linkedFields = new HashMap<>();

            // Unboxing the cast means a null TYPE throws here and ends in the null return.
            int providerType = (Integer) ruleProvider.get("TYPE");

            criteria = new Criteria(Column.getColumn("ActivityRuleLinkedFields", "PROVIDER_ID"), providerID, QueryConstants.EQUAL);
            Iterator fieldIterator = activityDataObject.getRows("ActivityRuleLinkedFields", criteria);
            Row row;

            // Each linked-field row maps an initiator index name to a terminator index name. If
            // two rows share an initiator name, the later row's terminator name replaces the
            // earlier one.
            while (fieldIterator.hasNext()) {
                row = (Row) fieldIterator.next();
                criteria = new Criteria(Column.getColumn("NoSqlIndexFields_INIT", "FIELD_ID"), row.get("INIT_FIELD_ID"), QueryConstants.EQUAL);
                String initIndexName = (String) activityDataObject.getRow("NoSqlIndexFields_INIT", criteria).get("FIELD_INDEX_NAME");

                criteria = new Criteria(Column.getColumn("NoSqlIndexFields_TERN", "FIELD_ID"), row.get("TERM_FIELD_ID"), QueryConstants.EQUAL);
                String termIndexName = (String) activityDataObject.getRow("NoSqlIndexFields_TERN", criteria).get("FIELD_INDEX_NAME");

                linkedFields.put(initIndexName, termIndexName);
            }

            // Looks up the rule's STORE_TYPE by the provider row's RULE_ID, the same value held in
            // ruleID.
            criteria = new Criteria(Column.getColumn("CorrRuleInfo", "RULE_ID"), ruleProvider.get("RULE_ID"), QueryConstants.EQUAL);
            Integer storeTypeVal = (Integer) activityDataObject.getValue("CorrRuleInfo", "STORE_TYPE", criteria);


            // build() also deletes and reloads the correlation for ruleID. So by the time this
            // returns, the provider is live in the engine, not just constructed.
            return new ActivityBuilder(providerID, ruleID)
                    .initiator(activityInitiatorInfo)
                    .terminator(activityTerminatorInfo)
                    .breaker(activityBreakerInfo)
                    .addLinkedFields(linkedFields)
                    .setStatus(providerStatus)
                    .setType(providerType)
                    .setStoreType(DataStore.StoreType.getStoreType(storeTypeVal))
                    .setColdDataPeriod(CorrConfigInfo.getDefault_cold_period_for_generated_activity())
                    .build();
        } catch (Exception exp) {
            // Only the exception message is logged at WARNING. The full exception is logged at
            // FINE.
            LOGGER.log(Level.WARNING, "Error occurred during correlation activity initialization - activity profile preparation {0}", new Object[]{exp.getMessage()});
            LOGGER.log(Level.FINE, "Exception =  {0}", exp);
        }
        return null;
    }
}
