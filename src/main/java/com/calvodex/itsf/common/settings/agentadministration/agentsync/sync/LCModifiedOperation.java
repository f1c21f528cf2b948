/*
 * Lists the operations a modification can perform. getName yields the string sent as OPERATION,
 * which equals the constant name, and getOperation maps such a string back to its constant.
 */
package com.calvodex.itsf.common.settings.agentadministration.agentsync.sync;

public enum LCModifiedOperation {
    ADD, DELETE, DISABLE, ENABLE, SCAN_NOW, UPDATE, RESTART, MODIFY;

    /**
     * Matches case-sensitively by scanning every constant, so "ADD" gives ADD, while "add" or an
     * unknown string gives null. A null op throws NullPointerException from op.equals.
     */
    public static LCModifiedOperation getOperation(String op) {
        for (LCModifiedOperation lcModifiedOperation : LCModifiedOperation.class.getEnumConstants()) {
            if (op.equals(lcModifiedOperation.getName())) {
                return lcModifiedOperation;
            }
        }
        return null;
    }

    public String getName() {
        switch (this) {
            case ADD:
                return "ADD";
            case DELETE:
                return "DELETE";
            case ENABLE:
                return "ENABLE";
            case DISABLE:
                return "DISABLE";
            case SCAN_NOW:
                return "SCAN_NOW";
            case UPDATE:
                return "UPDATE";
            case RESTART:
                return "RESTART";
            case MODIFY:
                return "MODIFY";
        }
        // Reached only if a constant lacks a case above.
        return null;
    }
}
