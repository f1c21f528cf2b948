/* Stand-in for the platform's persistence helpers. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Join;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PersistenceUtil {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PersistenceUtil() {
    }

    /**
     * Adds the row after setting its columns that refer to the latest row of a related table
     * already in the data object (the nearest such table, latest added first).
     */
    public static void addChildRowIntoDO(DataObject dataObject, Row child) throws DataAccessException {
        List tables = dataObject.getTableNames();
        for (int i = tables.size() - 1; i >= 0; i--) {
            String parentTable = (String) tables.get(i);
            if (parentTable.equalsIgnoreCase(child.getTableName())) {
                continue;
            }
            Join join = QueryConstructor.getJoin(parentTable, child.getTableName(), Join.INNER_JOIN);
            if (join == null) {
                continue;
            }
            Row parent = null;
            for (Iterator it = dataObject.getRows(parentTable); it.hasNext();) {
                parent = (Row) it.next();
            }
            for (int c = 0; c < join.getBaseTableColumns().length; c++) {
                child.set(join.getReferencedTableColumns()[c], parent.get(join.getBaseTableColumns()[c]));
            }
            break;
        }
        dataObject.addRow(child);
    }

    public static String generateRandomValue(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    public static boolean isPortFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Replaces the password line of the database settings file, keeping the other lines. */
    public static void updatePasswordInDBConf(String password) throws IOException {
        File file = new File(PersistenceInitializer.getDBParamsFilePath());
        List<String> lines = new ArrayList<String>();
        boolean replaced = false;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().startsWith("password=") || line.trim().startsWith("password ")) {
                lines.add("password=" + password);
                replaced = true;
            } else {
                lines.add(line);
            }
        }
        if (!replaced) {
            lines.add("password=" + password);
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }
}
