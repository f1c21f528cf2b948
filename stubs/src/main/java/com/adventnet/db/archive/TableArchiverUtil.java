/* Stand-in for the platform's table archiver; archived tables are ordinary tables of the same database here. */
package com.adventnet.db.archive;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

public class TableArchiverUtil {

    private static final Logger LOGGER = Logger.getLogger(TableArchiverUtil.class.getName());

    /** Runs the query over the archived tables it names. */
    public DataSet getArchiveData(SelectQuery query, Connection con) throws QueryConstructionException, SQLException {
        return RelationalAPI.getInstance().executeQuery(query, con);
    }

    public void deleteArchiveTable(List<String> tableNames) throws SQLException {
        for (String tableName : tableNames) {
            RelationalAPI.getInstance().execute("DROP TABLE IF EXISTS " + SQLGenerator.ident(tableName));
        }
    }

    /** Nothing is kept between runs, so there is nothing to reload. */
    public static void reinitialiseArchive() {
        LOGGER.fine("Archived tables are read directly from the database");
    }
}
