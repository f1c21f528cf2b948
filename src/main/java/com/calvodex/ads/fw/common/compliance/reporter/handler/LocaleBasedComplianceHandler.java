/*
 * Reads the policy ids mapped to a country and switches all of those policies on with a single
 * update on CompliancePolicy. It only ever sets IS_ENABLED to true, so policies of other countries
 * are left as they are. Failures are logged rather than thrown.
 */
package com.calvodex.ads.fw.common.compliance.reporter.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enables the compliance policies of the country the product is installed in: those that
 * CompliancePolicyCountries (POLICY_ID, COUNTRY) names for it.
 */
public class LocaleBasedComplianceHandler {

    private static final Logger LOGGER = Logger.getLogger(LocaleBasedComplianceHandler.class.getName());

    private LocaleBasedComplianceHandler() {
    }

    /**
     * Enables the policies of the country; a null country (none chosen) changes nothing.
     */
    public static void localeBasedComplianceChanges(String countryName) {
        if (countryName == null) {
            return;
        }
        try {
            DataObject countryDO = DBHandler.getPersistenceObject().get("CompliancePolicyCountries",
                    new Criteria(Column.getColumn("CompliancePolicyCountries", "COUNTRY"), countryName, QueryConstants.EQUAL, false));
            List<Object> policyIds = new ArrayList<Object>();
            for (Iterator<?> rows = countryDO.getRows("CompliancePolicyCountries"); rows.hasNext();) {
                policyIds.add(((Row) rows.next()).get("POLICY_ID"));
            }
            // No mapped policy means no update, which keeps an IN criteria with an empty value
            // list from being built.
            if (policyIds.isEmpty()) {
                return;
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("CompliancePolicy");
            // For example, rows naming policies 3 and 7 give one update that sets IS_ENABLED true
            // where POLICY_ID is 3 or 7.
            updateQuery.setCriteria(new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyIds.toArray(), QueryConstants.IN));
            updateQuery.setUpdateColumn("IS_ENABLED", true);
            DBHandler.getPersistenceObject().update(updateQuery);
            LOGGER.log(Level.INFO, "Compliance policies {0} enabled for {1}", new Object[] { policyIds, countryName });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Compliance policies of " + countryName + " could not be enabled", e);
        }
    }
}
