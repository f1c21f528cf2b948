/* Stand-in for the platform's schema creator: runs a module's CREATE statements from a schema file. */
package com.adventnet.db.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/** A schema file holds SQL statements separated by ';', with "--" comments. */
public class CreateSchema {

    private static final Logger LOGGER = Logger.getLogger(CreateSchema.class.getName());

    private final DataSource dataSource;
    private final List<String> statements = new ArrayList<String>();
    private boolean continueOnError;

    public CreateSchema(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Reads the statements; with replace, statements read before are dropped first. */
    public void createSchemas(boolean replace, boolean continueOnError, InputStream schema) throws IOException {
        if (replace) {
            statements.clear();
        }
        this.continueOnError = continueOnError;
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(schema, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int comment = line.indexOf("--");
                text.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
            }
        } finally {
            reader.close();
        }
        for (String sql : text.toString().split(";")) {
            if (!sql.trim().isEmpty()) {
                statements.add(sql.trim());
            }
        }
    }

    /** Runs the statements read; a failing statement stops the run unless errors were to be passed over. */
    public void createTables(String moduleName) throws SQLException {
        Connection con = dataSource.getConnection();
        try {
            Statement stmt = con.createStatement();
            try {
                for (String sql : statements) {
                    try {
                        stmt.execute(sql);
                    } catch (SQLException e) {
                        if (!continueOnError) {
                            throw e;
                        }
                        LOGGER.log(Level.INFO, "Schema statement of module {0} failed: {1}", new Object[] {moduleName, e.getMessage()});
                    }
                }
            } finally {
                stmt.close();
            }
        } finally {
            con.close();
        }
    }
}
