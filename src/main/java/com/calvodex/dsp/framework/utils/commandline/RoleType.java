package com.calvodex.dsp.framework.utils.commandline;

/**
 * The roles of the command console. The name is the lower-case role name that a technician's
 * role is compared with, ignoring case.
 */
public enum RoleType {
    ADMIN("admin"), OPERATOR("operator"), DSP("dsp");

    private final String name;

    RoleType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
