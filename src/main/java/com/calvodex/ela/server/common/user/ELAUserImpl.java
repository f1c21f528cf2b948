/*
 * Answers admin and guest questions for users by delegating to TechnicianUtil; the inherited
 * on-premises check is used only when the user ID passed to isAdmin is null.
 */
package com.calvodex.ela.server.common.user;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;

public class ELAUserImpl extends OnPremUserImpl {

    @Override
    public boolean isAdmin(Long userID) {
        // A null ID goes to the superclass check, and any non-null ID is decided only by
        // TechnicianUtil.isAdministrator.
        return userID == null ? super.isAdmin(userID) : TechnicianUtil.isAdministrator(userID);
    }

    public boolean isCurrentUserAdmin() throws Exception {
        Credential cred = AuthUtil.getUserCredential();
        // With no credential for the current caller the answer is false, and TechnicianUtil is not
        // consulted.
        if (cred == null) {
            return false;
        } else {
            return TechnicianUtil.isAdministrator(cred.getUserId());
        }
    }

    public boolean isGuest(Long userId) throws Exception {
        return TechnicianUtil.isGuest(userId);
    }
}
