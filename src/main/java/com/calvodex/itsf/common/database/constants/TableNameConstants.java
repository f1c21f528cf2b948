/*
 * Groups column name constants by table in nested classes, so a name used by several tables, such
 * as CREDENTIAL_ID, is always reached through its table.
 */
package com.calvodex.itsf.common.database.constants;

/**
 * Column names grouped by the table they belong to.
 */
public final class TableNameConstants {

    private TableNameConstants() {
    }

    public static final class HostDetails {
        public static final String CREDENTIAL_ID = "CREDENTIAL_ID";

        private HostDetails() {
        }
    }

    public static final class ELALogCollectors {
        public static final String CREDENTIAL_ID = "CREDENTIAL_ID";

        private ELALogCollectors() {
        }
    }
}
