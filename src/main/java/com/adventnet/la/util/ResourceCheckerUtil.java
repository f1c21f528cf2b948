package com.adventnet.la.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads the database connection a product is set up with.
 */
public class ResourceCheckerUtil {

    /**
     * The connection of a database_params.conf (url, username, password) as DBUrl, DBUser and
     * DBPass.
     *
     * @param productName the product whose database it is; one file serves one product
     */
    public static HashMap getConstraints(String dbParamsFile, String productName) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dbParamsFile))) {
            props.load(in);
        }
        HashMap<String, String> constraints = new HashMap<String, String>();
        constraints.put("DBUrl", props.getProperty("url"));
        constraints.put("DBUser", props.getProperty("username"));
        constraints.put("DBPass", props.getProperty("password"));
        constraints.put("DBDriver", props.getProperty("drivername"));
        return constraints;
    }
}
