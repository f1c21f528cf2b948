package com.calvodex.idmf.fw.user;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The identity manager's users of an installed product: the console's accounts (AaaUser) that
 * have a row in IDMFUsers. The current user is the signed-in account, the super admin the first
 * account given that role.
 */
public class IDMUserImpl extends IDMAbstractUserImpl {

    private static final Logger LOGGER = Logger.getLogger(IDMUserImpl.class.getName());

    @Override
    public IDMUser getCurrentUser() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : IDMUser.getUser(credential.getUserId());
    }

    @Override
    public IDMUser getSuperAdmin() {
        try {
            Criteria superAdmin = new Criteria(Column.getColumn("IDMFUsers", "ROLE"), IDMUserRole.getString(IDMUserRole.SUPER_ADMIN), QueryConstants.EQUAL, false);
            Row row = DBUtil.getFirstRow("IDMFUsers", superAdmin);
            return row == null ? null : IDMUser.getUser((Long) row.get("USER_ID"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Super admin not read", e);
            return null;
        }
    }
}
