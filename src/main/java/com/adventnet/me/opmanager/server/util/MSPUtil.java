/*
 * Holds in memory the probe server of each customer of a managed-service installation.
 * loadCustomerVsProbeName rebuilds customerVsProbeMap from the customer table, and other code
 * reads the public map directly.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The customers of a managed-service installation and the probe server of each
 * (CustomerDetails: CUSTOMER_ID, PROBE_NAME).
 */
public class MSPUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPUtil.class.getName());
    private static final MSPUtil INSTANCE = new MSPUtil();

    public final Map<Long, String> customerVsProbeMap = new ConcurrentHashMap<Long, String>();

    public static MSPUtil getInstance() {
        return INSTANCE;
    }

    public void loadCustomerVsProbeName() {
        try {
            Iterator<?> rows = PersistenceDBUtil.getPersistence().get("CustomerDetails", (Criteria) null).getRows("CustomerDetails");
            // The map is cleared only after the query returned, so a failed query keeps the
            // previous contents.
            customerVsProbeMap.clear();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Customers without a probe name are skipped, because ConcurrentHashMap rejects
                // null values.
                if (row.get("PROBE_NAME") != null) {
                    customerVsProbeMap.put((Long) row.get("CUSTOMER_ID"), (String) row.get("PROBE_NAME"));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Customers could not be read", e);
        }
    }
}
