package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.persistence.DataObject;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Enrollment status of users; kept by the self-service part's ProfileBuilder.
 */
public class ProfileBuilder {

    /**
     * Marks in the user's SSPUserPropertyMap row (added to obj when missing) the methods enabled in
     * the policy that the user has enrolled in.
     */
    public static void updateEnrollStatusDO(DataObject obj, Long loginId, Long policyId) {
        List<Long> enabled = MFAConfigurationHandler.getConfiguredAuthDetails(policyId).get("ENABLED_AUTHS");
        com.calvodex.adssp.server.usermanagement.profile.ProfileBuilder.updateCSVEnrollment(obj, loginId, policyId, enabled == null ? new ArrayList<Long>() : enabled);
    }
}
