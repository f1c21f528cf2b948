package com.calvodex.ela.server.common.database;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server functions that the PostgreSQL generator calls to read encrypted columns. Values stored
 * before the encryption key existed were encrypted with the key 'null', so the functions retry
 * with it, and give NULL for a value neither key opens.
 */
public class PGSQLServerFunctions {

    private static final Logger LOGGER = Logger.getLogger(PGSQLServerFunctions.class.getName());

    private static final String DECRYPT_CHAR = "CREATE OR REPLACE FUNCTION decryptschar(data bytea, secret text) RETURNS text AS $$ "
            + "BEGIN RETURN pgp_sym_decrypt(data, secret, 'cipher-algo=aes256'); "
            + "EXCEPTION WHEN OTHERS THEN "
            + "BEGIN RETURN pgp_sym_decrypt(data, 'null', 'cipher-algo=aes256'); EXCEPTION WHEN OTHERS THEN RETURN NULL; END; "
            + "END; $$ LANGUAGE plpgsql IMMUTABLE";

    private static final String DECRYPT_BLOB = "CREATE OR REPLACE FUNCTION decryptsblob(data bytea, secret text) RETURNS bytea AS $$ "
            + "BEGIN RETURN pgp_sym_decrypt_bytea(data, secret, 'cipher-algo=aes256'); "
            + "EXCEPTION WHEN OTHERS THEN "
            + "BEGIN RETURN pgp_sym_decrypt_bytea(data, 'null', 'cipher-algo=aes256'); EXCEPTION WHEN OTHERS THEN RETURN NULL; END; "
            + "END; $$ LANGUAGE plpgsql IMMUTABLE";

    private PGSQLServerFunctions() {
    }

    /**
     * Creates the pgcrypto extension when missing and (re)creates the decryption functions.
     */
    public static void createSQLFunctions() throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
            statement.execute(DECRYPT_CHAR);
            statement.execute(DECRYPT_BLOB);
        }
        LOGGER.log(Level.INFO, "Decryption functions created");
    }
}
