package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Login and domain details for authentication.
 */
public class ADAuthHandler {

    private static final Logger LOGGER = Logger.getLogger(ADAuthHandler.class.getName());

    /** LOGIN_NAME and LOGIN_DOMAIN_NAME of the product login; empty when there is no such login. */
    public static Properties getLoginUserDetails(Long loginId) {
        Properties p = new Properties();
        try {
            DataObject dobj = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            if (!dobj.isEmpty()) {
                Row r = dobj.getFirstRow("AaaLogin");
                p.setProperty("LOGIN_NAME", (String) r.get("NAME"));
                if (r.get("DOMAINNAME") != null) {
                    p.setProperty("LOGIN_DOMAIN_NAME", (String) r.get("DOMAINNAME"));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Login " + loginId + " not read", e);
        }
        return p;
    }

    /** The configuration of the domain whose column has the value, without the logged-in user's account. */
    public static Properties getDomainDetails(String value, String columnName) throws Exception {
        return DomainHandler.getUnAuthenticatedDomainDetails(value, columnName);
    }
}
