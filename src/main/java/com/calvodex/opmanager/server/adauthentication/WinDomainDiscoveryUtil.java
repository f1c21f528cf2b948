/*
 * Lists the DNS names of the domains whose ADSSSOConfig row has IS_ENABLED true, through one
 * shared instance.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Windows domains users log in from. Automatic login (Windows single sign-on) is on for the
 * domains whose ADSSSOConfig row is enabled.
 */
public class WinDomainDiscoveryUtil {

    /**
     * The instance is created eagerly with the class, so getInstance returns the same object every
     * time without locking.
     */
    private static final WinDomainDiscoveryUtil INSTANCE = new WinDomainDiscoveryUtil();

    public static WinDomainDiscoveryUtil getInstance() {
        return INSTANCE;
    }

    public List<String> getAutoLoginEnabledDomains() throws DataAccessException {
        List<String> domains = new ArrayList<String>();
        Criteria enabled = new Criteria(Column.getColumn("ADSSSOConfig", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL);
        // Only matching rows are fetched. With none, the list is empty, not null; otherwise each
        // row adds its DOMAIN_DNS_NAME in the order returned, duplicates included.
        Iterator<?> rows = DataAccess.get("ADSSSOConfig", enabled).getRows("ADSSSOConfig");
        while (rows.hasNext()) {
            domains.add((String) ((Row) rows.next()).get("DOMAIN_DNS_NAME"));
        }
        return domains;
    }
}
