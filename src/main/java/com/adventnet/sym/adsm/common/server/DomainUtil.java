package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * The older name of the domain utilities; it answers with the self-service part's utilities.
 */
public class DomainUtil extends com.calvodex.adssp.server.domain.DomainUtil {

    /** True when the attribute (matched in any case when ignoreCase) is a login attribute. */
    public static Boolean isLoginAttributePresent(String ldapName, boolean ignoreCase, boolean unused) {
        return isLoginAttributePresent(new Criteria(Column.getColumn("SSPLoginAttributes", "LDAP_NAME"), ldapName, QueryConstants.EQUAL, !ignoreCase));
    }
}
