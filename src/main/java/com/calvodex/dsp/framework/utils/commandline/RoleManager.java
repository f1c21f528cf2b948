/*
 * Keeps one shared Role per RoleType in a static map. The admin role has full access, while the
 * operator and DSP roles start empty and gain grants only through setAccess, which
 * StemCommand.addChildCmd calls. Grants last for the life of the JVM and are keyed by command id
 * alone, so ids must be unique across the whole tree.
 */
package com.calvodex.dsp.framework.utils.commandline;

import java.util.HashMap;

public class RoleManager {

    private static HashMap<String, Role> roleMap = new HashMap();

    static {
        Role adminRole = new Role(RoleType.ADMIN.getName());
        adminRole.enableFullAccess();
        Role operatorRole = new Role(RoleType.OPERATOR.getName());

        Role defaultRole = new Role(RoleType.DSP.getName());
        // Add to list
        roleMap.put(RoleType.ADMIN.getName(), adminRole);
        roleMap.put(RoleType.OPERATOR.getName(), operatorRole);
        roleMap.put(RoleType.DSP.getName(), defaultRole);

    }

    public static Role getRole(String roleName) {
        return roleMap.get(roleName);
    }

    public static Role getEquivalentRole(String roleName) {

        // Lowercases the name and compares it with the ADMIN and OPERATOR names; any other name
        // falls back to the DSP role.
        String eqRoleName = RoleType.DSP.getName();
        if (roleName.toLowerCase().equals(RoleType.ADMIN.getName())) {
            eqRoleName = RoleType.ADMIN.getName();
        } else if (roleName.toLowerCase().equals(RoleType.OPERATOR.getName())) {
            eqRoleName = RoleType.OPERATOR.getName();
        } else {
            eqRoleName = RoleType.DSP.getName();
        }
        return roleMap.get(eqRoleName);
    }

    static void setAccess(String cmdId, RoleType[] roleNameList) throws Exception {

        if (cmdId == null) {
            throw new Exception("CMD ID is empty");
        }

        if (roleNameList == null) {
            throw new Exception("role name list is empty");
        }

        // Each role type is resolved by name, so a repeated type grants the same id again with no
        // further effect.
        for (RoleType roleType : roleNameList) {
            Role role = RoleManager.getEquivalentRole(roleType.getName());
            role.setAccess(cmdId, true);
        }
    }
}
