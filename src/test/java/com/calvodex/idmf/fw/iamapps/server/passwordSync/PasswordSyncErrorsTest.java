/*
 * Checks that the SQL Server and PostgreSQL password-sync exceptions turn database error codes
 * into message keys. For a given code, the constructors and the static setErrorStatus methods give
 * the same key. SQL Server errors are passed in by number, and PostgreSQL ones by SQLSTATE
 * together with the server's message text.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync;

import static org.junit.Assert.assertEquals;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql.MsSQLDBException;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres.PostgreSQLDBException;

import org.json.JSONObject;
import org.junit.Test;

/** What the password-sync connectors report when the target application refuses. */
public class PasswordSyncErrorsTest {

    @Test
    public void databaseErrorsBecomeMessages() {
        assertEquals("idm.nonad.pwdsync.mssql.user_not_found", new MsSQLDBException(new JSONObject(), 15151).getMessage());
        assertEquals("idm.nonad.pwdsync.mssql.password_complexity_mismatch", MsSQLDBException.setErrorStatus(new JSONObject(), 15118));
        JSONObject recorded = new JSONObject().put("eSTATUS", "idm.nonad.pwdsync.mssql.not_trussted_ca");
        // When the code is 0, the message is the key already recorded under eSTATUS.
        assertEquals("idm.nonad.pwdsync.mssql.not_trussted_ca", new MsSQLDBException(recorded, 0).getMessage());

        assertEquals("idm.nonad.pwdsync.postgres.invalid_password", new PostgreSQLDBException(new JSONObject(), "28P01", "password authentication failed").getMessage());
        assertEquals("idm.nonad.pwdsync.postgres.host_file_entry", PostgreSQLDBException.setErrorStatus(new JSONObject(), "28000", "no pg_hba.conf entry for host"));
        // A null message text is accepted, and the SQLSTATE alone yields the key here.
        assertEquals("idm.nonad.pwdsync.postgres.server_down", PostgreSQLDBException.setErrorStatus(new JSONObject(), "08001", null));
    }
}
