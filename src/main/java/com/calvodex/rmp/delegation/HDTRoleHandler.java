package com.calvodex.rmp.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

public class HDTRoleHandler {

    /**
     * The name of the technician role (ADSRoles); the id as text when there is no such role.
     */
    public static String getRoleName(Long roleId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? String.valueOf(roleId) : String.valueOf(dataObject.getFirstRow("ADSRoles").get("ROLE_NAME"));
    }
}
