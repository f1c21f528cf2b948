/*
 * Seeds a stored domain's module settings from the module catalogue and writes every change in one
 * update at the end. The domain's id is found by name through ADSDomainHandler. Each catalogue row
 * is then matched by MODULE_ID against the rows the domain already has, and missing ones are added
 * with the module's default. The domain must be stored first, or the method returns without
 * writing.
 */
package com.calvodex.ads.fw.discovery.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Which kinds of directory object (ADSDiscoveryModules: MODULE_ID, MODULE_NAME, IS_DEFAULT) are
 * discovered for each domain (ADSDomainDiscoveryModules: DOMAIN_ID, MODULE_ID, IS_ENABLED).
 */
public class ADDiscoveryModuleHandler {

    private static final Logger LOGGER = Logger.getLogger(ADDiscoveryModuleHandler.class.getName());

    private ADDiscoveryModuleHandler() {
    }

    /**
     * Gives the domain (DOMAIN_NAME) every module, enabled as the module's default; with
     * resetExisting the modules it already has are set back to their default too.
     */
    public static void updateDomainModules(Properties domainDetails, boolean resetExisting) throws Exception {
        // getDomainDetails gives an empty object for an unknown name, so optLong falls back to -1
        // and the next check returns silently.
        Long domainId = ADSDomainHandler.getDomainDetails(domainDetails.getProperty("DOMAIN_NAME")).optLong("DOMAIN_ID", -1L);
        if (domainId < 0) {
            return;
        }
        DataObject modules = DBHandler.getPersistenceObject().get("ADSDiscoveryModules", (Criteria) null);
        DataObject existing = DBHandler.getPersistenceObject().get("ADSDomainDiscoveryModules", new Criteria(Column.getColumn("ADSDomainDiscoveryModules", "DOMAIN_ID"), domainId, 0));
        for (Iterator<?> rows = modules.getRows("ADSDiscoveryModules"); rows.hasNext();) {
            Row module = (Row) rows.next();
            // A null or false IS_DEFAULT both give false, so a module without a default starts
            // disabled.
            Boolean enabled = Boolean.TRUE.equals(module.get("IS_DEFAULT"));
            // Searches the domain's rows already fetched above rather than querying again for each
            // module.
            Row current = existing.getRow("ADSDomainDiscoveryModules", new Criteria(Column.getColumn("ADSDomainDiscoveryModules", "MODULE_ID"), module.get("MODULE_ID"), 0));
            if (current == null) {
                Row row = new Row("ADSDomainDiscoveryModules");
                row.set("DOMAIN_ID", domainId);
                row.set("MODULE_ID", module.get("MODULE_ID"));
                row.set("IS_ENABLED", enabled);
                existing.addRow(row);
            } else if (resetExisting) {
                current.set("IS_ENABLED", enabled);
                existing.updateRow(current);
            }
        }
        // Added and changed rows reach the database only here, so an exception earlier in the
        // method writes nothing.
        DBHandler.getPersistenceObject().update(existing);
        LOGGER.info("Discovery modules set for domain " + domainId);
    }
}
