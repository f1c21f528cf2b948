package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.adssp.server.reports.license.LicenseReportHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Users that take licences.
 */
public class LicensedUsersHandler {

    /** Domain users that hold a self-service licence: the enrolled users. */
    public static int getUsedSSPRLicenseCount() {
        return getEnrolledUsersCount();
    }

    public static int getEnrolledUsersCount() {
        return LicenseReportHandler.getEnrolledUsersCount();
    }

    /** Domain users with a product login (AaaLogin rows of a domain). */
    public static int getUserCountFromAAALoginTable() throws Exception {
        DataObject dobj = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.NOT_EQUAL));
        int count = 0;
        for (Iterator it = dobj.getRows("AaaLogin"); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    /** The technician-not-allowed key when the user is a technician of the product, else null. */
    public static String isTechnicanUser(String samAccountName, String domainName, ArrayList groupGuids) {
        return LicenseReportHandler.isTechnicanUser(samAccountName, domainName);
    }
}
