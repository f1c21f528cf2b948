package com.calvodex.idmf.fw.user;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A user of the identity manager, as its row in IDMFUsers holds it.
 */
public class IDMUser {

    private static final Logger LOGGER = Logger.getLogger(IDMUser.class.getName());

    private final Long userId;
    private final String loginName;
    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String role;
    private final String status;
    private final Long directoryId;

    private IDMUser(Row row) {
        userId = (Long) row.get("USER_ID");
        loginName = (String) row.get("LOGIN_NAME");
        firstName = (String) row.get("FIRST_NAME");
        lastName = (String) row.get("LAST_NAME");
        displayName = (String) row.get("DISPLAY_NAME");
        role = (String) row.get("ROLE");
        status = (String) row.get("STATUS");
        directoryId = row.get("DIRECTORY_ID") == null ? null : ((Number) row.get("DIRECTORY_ID")).longValue();
    }

    /** The user with the id; null when IDMFUsers has no such user. */
    public static IDMUser getUser(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            Row row = DBUtil.getRowFromTable("IDMFUsers", "USER_ID", userId);
            return row == null ? null : new IDMUser(row);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "User " + userId + " not read", e);
            return null;
        }
    }

    public Long getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The role in its stored form ("Super Admin", "Administrator", "User"); null for an unverified user. */
    public String getRole() {
        return role;
    }

    /** ACTIVE, or the state the user was put in. */
    public String getStatus() {
        return status;
    }

    public Long getDirectoryId() {
        return directoryId;
    }
}
