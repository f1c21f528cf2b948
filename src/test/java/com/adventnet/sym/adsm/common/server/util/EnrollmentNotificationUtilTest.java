/*
 * Checks that recording enrollment delivery keeps one SSPEnrollDeliveryStatus row per user that
 * has an objectGUID, stored under the domain. Rows are written through the shared persistence and
 * selected by domain name. The same criteria let the cleanup delete them after each test.
 */
package com.adventnet.sym.adsm.common.server.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class EnrollmentNotificationUtilTest {

    private static final String DOMAIN = "enroll-test.local";

    /**
     * One criteria serves both the read in the test and the delete in cleanup, so both see the
     * same rows.
     */
    private static Criteria ofDomain() {
        return new Criteria(Column.getColumn("SSPEnrollDeliveryStatus", "DOMAIN_NAME"), DOMAIN, QueryConstants.EQUAL);
    }

    /**
     * Deletes this domain's rows after each test, so a rerun starts with none and the single-row
     * assertion holds.
     */
    @After
    public void removeRows() throws Exception {
        CommonUtil.getPersistence().delete(ofDomain());
    }

    @Test
    public void deliveredUsersAreRecordedByTheirObjectGuid() throws Exception {
        Properties user = new Properties();
        user.setProperty("objectGUID", "{00000000-0000-0000-0000-000000000001}");
        Properties mailOnly = new Properties();
        mailOnly.setProperty("mail", "someone@enroll-test.local");
        ArrayList users = new ArrayList();
        users.add(user);
        // The second user has only a mail attribute, so it should produce no row.
        users.add(mailOnly);

        EnrollmentNotificationUtil.addToEnrollDeliveryStatus(users, DOMAIN);

        DataObject recorded = CommonUtil.getPersistence().get("SSPEnrollDeliveryStatus", ofDomain());
        Iterator<?> rows = recorded.getRows("SSPEnrollDeliveryStatus");
        assertEquals("{00000000-0000-0000-0000-000000000001}", ((Row) rows.next()).get("OBJECT_GUID"));
        // Exactly one row: the mail-only user was skipped rather than stored with an empty GUID.
        assertEquals(false, rows.hasNext());
    }
}
