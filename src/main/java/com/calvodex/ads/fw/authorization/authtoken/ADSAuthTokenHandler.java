package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The REST API's auth tokens (ADSAuthTokens: TOKEN_ID, USER_ID, PRODUCT_ID, IS_MOBILE, ...) and
 * the audit of their use (ADSAuthTokenAudit: TOKEN_ID, ACCESS_TIME, ...).
 */
public class ADSAuthTokenHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSAuthTokenHandler.class.getName());

    private ADSAuthTokenHandler() {
    }

    /** Deletes the audit entries older than the retention period in days. */
    public static void deleteOldAuditsDetails(long retentionDays) {
        long before = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
        try {
            int deleted = DBHandler.getPersistenceObject().delete(new Criteria(Column.getColumn("ADSAuthTokenAudit", "ACCESS_TIME"), before, QueryConstants.LESS_THAN));
            LOGGER.log(Level.INFO, "{0} token audit entries removed", deleted);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to remove old token audit entries", e);
        }
    }

    /**
     * Revokes the users' tokens in the product; mobile tokens are revoked too only when
     * includeMobileTokens is set.
     */
    public static void removeAllTokens(boolean includeMobileTokens, Long productId, Long[] userIds) {
        if (userIds == null || userIds.length == 0) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthTokens", "USER_ID"), userIds, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ADSAuthTokens", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        if (!includeMobileTokens) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSAuthTokens", "IS_MOBILE"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        try {
            DBHandler.getPersistenceObject().delete(criteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to revoke the tokens", e);
        }
    }
}
