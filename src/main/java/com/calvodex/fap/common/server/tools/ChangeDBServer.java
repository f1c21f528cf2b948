package com.calvodex.fap.common.server.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The database the server is configured for, from ${server.home}/conf/database_params.conf
 * (url, username, password).
 */
public final class ChangeDBServer {

    private static final Pattern HOST_PORT = Pattern.compile("^jdbc:\\w+://([^:/;?]+)(?::(\\d+))?");

    private ChangeDBServer() {
    }

    static Properties getDatabaseParams() throws Exception {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.conf");
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /**
     * The connection details of the configured database: HOST, PORT, DATABASE, INSTANCENAME,
     * USERNAME and PASSWORD (a value the url lacks is absent). The database type only names the
     * url's form: SQL Server urls carry databaseName and instanceName as ';' properties.
     */
    public static HashMap<String, String> getDBDetails(String dbType) throws Exception {
        Properties props = getDatabaseParams();
        String url = props.getProperty("url", "");
        HashMap<String, String> details = new HashMap<String, String>();
        Matcher matcher = HOST_PORT.matcher(url);
        if (matcher.find()) {
            details.put("HOST", matcher.group(1));
            if (matcher.group(2) != null) {
                details.put("PORT", matcher.group(2));
            }
        }
        if ("mssql".equalsIgnoreCase(dbType)) {
            String database = urlProperty(url, "databaseName");
            if (database != null) {
                details.put("DATABASE", database);
            }
            String instance = urlProperty(url, "instanceName");
            if (instance != null) {
                details.put("INSTANCENAME", instance);
            }
        } else {
            String path = url.replaceFirst("^jdbc:\\w+://[^/]*/?", "");
            int end = path.indexOf('?') >= 0 ? path.indexOf('?') : path.length();
            details.put("DATABASE", path.substring(0, end));
        }
        details.put("USERNAME", props.getProperty("username"));
        details.put("PASSWORD", props.getProperty("password"));
        return details;
    }

    private static String urlProperty(String url, String name) {
        for (String part : url.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** True when the SQL Server connection signs in with the Windows account (integratedSecurity=true). */
    public static boolean isWinAuthType() throws Exception {
        return "true".equalsIgnoreCase(urlProperty(getDatabaseParams().getProperty("url", ""), "integratedSecurity"));
    }
}
