package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the products' helpers over the relational API.
 */
public class RelationalAPIImpl implements RelationalAPIAdapter {

    private static final Logger LOGGER = Logger.getLogger(RelationalAPIImpl.class.getName());

    /**
     * Runs the SQL on the connection (a pooled one when none is given); null when it fails, which
     * is logged.
     */
    public DataSet executeQuery(String sql, Connection connection) {
        RelationalAPI rapi = DBHandler.getRelationalAPI();
        try {
            if (connection == null) {
                connection = rapi.getConnection();
            }
            return rapi.executeQuery(sql, connection);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while executing query : " + sql, exp);
        }
        return null;
    }
}
