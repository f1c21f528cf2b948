/*
 * Holds one role's per-command permissions and a full-access flag. The constructor always calls
 * denyAllAccess, so a command is allowed only after enableFullAccess or after setAccess has stored
 * true for its id. Ids that were never set, or were set to false, are refused.
 */
package com.calvodex.dsp.framework.utils.commandline;

import java.util.HashMap;

public class Role {

    private String roleName;
    private Boolean isFullAccessEnabled = false;
    private Boolean isFullAccessDisbaled = false;
    private HashMap<String, Boolean> roleAccessMap;

    public Role(String roleName) {
        this.roleName = roleName;
        roleAccessMap = new HashMap();
        denyAllAccess();
    }

    public void enableFullAccess() {
        isFullAccessEnabled = true;
    }

    public void denyAllAccess() {
        isFullAccessDisbaled = true;
    }

    public void setAccess(String cmdId, Boolean access) {
        roleAccessMap.put(cmdId, access);
    }

    public boolean hasAccess(String cmdId) {
        if (isFullAccessEnabled) {
            return true;
        } else if (isFullAccessDisbaled) {
            if (roleAccessMap.containsKey(cmdId) && roleAccessMap.get(cmdId)) {
                return true;
            }
            return false;
        }
        return false;
    }
}
