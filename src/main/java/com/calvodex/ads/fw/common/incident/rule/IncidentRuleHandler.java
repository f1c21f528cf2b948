/*
 * Loads the enabled incident rules through the product's IncidentRuleAdapter, which may alter the
 * query and builds each rule instance, then replaces the whole rule list in one assignment.
 * process tests an object against the current list and creates an incident for each rule that both
 * matches and reaches its threshold.
 */
package com.calvodex.ads.fw.common.incident.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.adapter.IncidentRuleAdapter;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentBasicDataUpdater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the enabled incident rules (ADSIncidentRules with the product's criteria tables, read
 * through its {@link IncidentRuleAdapter}) and raises an incident for each rule whose criteria an
 * object meets once its threshold is reached.
 *
 * @param <T> the kind of object the rules test
 */
public class IncidentRuleHandler<T> {

    private static final Logger LOGGER = Logger.getLogger(IncidentRuleHandler.class.getName());

    /**
     * Replaced wholesale rather than modified, so a process call already iterating keeps the old
     * list while refreshes publish a new one through the volatile write.
     */
    private volatile ArrayList<IncidentRule> rules = new ArrayList<IncidentRule>();

    public IncidentRuleHandler() {
        try {
            // A failed first load is only logged; the handler then starts with no rules until a
            // later refresh succeeds.
            refreshAllIncidentRules();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Incident rules not loaded", e);
        }
    }

    public ArrayList<IncidentRule> getRules() {
        return rules;
    }

    /** Reads the enabled rules again. */
    public void refreshAllIncidentRules() throws DataAccessException {
        IncidentRuleAdapter adapter = IncidentAdapterFactory.getIncidentRuleAdapter();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentRules"));
        // The adapter gets the query before the select columns and IS_ENABLED criteria are added.
        adapter.modifyRuleSelectQuery(query);
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSIncidentRules", "IS_ENABLED"), Boolean.TRUE, 0));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        ArrayList<IncidentRule> loaded = new ArrayList<IncidentRule>();
        for (Iterator<?> rows = dataObject.getRows("ADSIncidentRules"); rows.hasNext();) {
            loaded.add(adapter.getIncidentRuleInstance((Row) rows.next(), dataObject));
        }
        // Filled in a local list first, so readers never see a half-built list, and a query
        // failure leaves the previous rules in place.
        rules = loaded;
        LOGGER.info(loaded.size() + " incident rules loaded");
    }

    /** Tests the object against every rule; the ids of the incidents raised. */
    @SuppressWarnings("unchecked")
    public ArrayList<Long> process(T objectToMatch) {
        ArrayList<Long> incidents = new ArrayList<Long>();
        for (IncidentRule rule : rules) {
            try {
                // The && means hasReachedThreshold, which counts matches, runs only for objects
                // that meet the rule's criteria.
                if (rule.check(objectToMatch) && rule.hasReachedThreshold(objectToMatch)) {
                    incidents.add(IncidentBasicDataUpdater.createIncidentFromRule(rule, objectToMatch, Locale.getDefault()));
                }
            } catch (Exception e) {
                // A failing rule is logged and skipped; later rules still run and incidents
                // already raised stay in the result.
                LOGGER.log(Level.WARNING, "Incident rule " + rule.getIncidentRuleId() + " failed", e);
            }
        }
        return incidents;
    }
}
