/*
 * Sets up the database rows that a UI table request needs: a table definition naming RowsModel,
 * two visible columns over a five-row data table, and a user-to-role-to-action-to-table delegation
 * for USER_ID. create calls drop first, so repeated runs start clean. drop deletes the link rows
 * and table definition, then the data table. requestHandler supplies a request handler with its
 * user and locale already set.
 */
package com.calvodex.ads.fw.common.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;

import java.util.Locale;

/**
 * A UI table "FwTestUITable" over the rows of FwTestTableRows (NAME, SCORE), delegated to
 * USER_ID through a role and an action, in the PostgreSQL database of
 * ${server.home}/conf/database_params.conf.
 */
public class UITableFixture {

    public static final String UI_TABLE = "FwTestUITable";
    public static final String DATA_TABLE = "FwTestTableRows";
    public static final long USER_ID = 990001L;
    /**
     * One id serves as the table id, the role id and the action id.
     */
    private static final long ID = 990001L;

    /** The model the table names as its DATA_HANDLER_CLASS. */
    public static class RowsModel extends ClientTableDBModel {
        @Override
        public SelectQuery getDefaultSelectQuery() {
            return new SelectQueryImpl(Table.getTable(DATA_TABLE));
        }
    }

    public static void create() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        // The columns are added only if missing, so an existing schema is reused.
        execute("ALTER TABLE ADSUITableDetails ADD COLUMN IF NOT EXISTS DATA_HANDLER_CLASS TEXT");
        execute("ALTER TABLE ADSUITableDetails ADD COLUMN IF NOT EXISTS EXPORT_HANDLER_CLASS TEXT");
        execute("ALTER TABLE ADSUITableDetails ADD COLUMN IF NOT EXISTS DEFAULT_SEARCHTYPE INTEGER");
        drop();
        execute("CREATE TABLE " + DATA_TABLE + " (ID BIGINT PRIMARY KEY, NAME VARCHAR(50), SCORE INTEGER)");
        // DATA_HANDLER_CLASS holds RowsModel's binary class name, the nested form with '$'.
        execute("INSERT INTO ADSUITableDetails (TABLEID, NAME, DATA_HANDLER_CLASS) VALUES (" + ID + ", '" + UI_TABLE + "', '" + RowsModel.class.getName() + "')");
        // Two visible columns, at indexes 1 and 2, over NAME and SCORE.
        execute("INSERT INTO ADSUIColumnConfigurations (TABLEID, INDEX, COLUMN_DISPLAY_TYPE, ISINDICATOR, DISPLAY_KEY, COLUMN_TABLENAME, COLUMNNAME) VALUES ("
                + ID + ", 1, 'VISIBLE', 0, 'Name', '" + DATA_TABLE + "', 'NAME'), (" + ID + ", 2, 'VISIBLE', 0, 'Score', '" + DATA_TABLE + "', 'SCORE')");
        // Scores sorted high to low give gamma 50, alphabet 40, alpha 30, delta 20, beta 10; both
        // "alpha" and "alphabet" contain "alpha".
        execute("INSERT INTO " + DATA_TABLE + " VALUES (1, 'alpha', 30), (2, 'beta', 10), (3, 'gamma', 50), (4, 'delta', 20), (5, 'alphabet', 40)");
        // The delegation chain runs from user to role, role to action, and action to table, all
        // through ID.
        execute("INSERT INTO ADSTechnicianDelegatedRoles (USER_ID, ROLE_ID) VALUES (" + USER_ID + ", " + ID + ")");
        execute("INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) VALUES (" + ID + ", " + ID + ")");
        execute("INSERT INTO ADSActionVsEmberTable (ACTION_ID, TABLE_ID) VALUES (" + ID + ", " + ID + ")");
    }

    public static void drop() throws Exception {
        execute("DELETE FROM ADSActionVsEmberTable WHERE ACTION_ID = " + ID);
        execute("DELETE FROM ADSRoleVsActions WHERE ROLE_ID = " + ID);
        // Deletes by role, which also removes any other user's delegation to this role.
        execute("DELETE FROM ADSTechnicianDelegatedRoles WHERE ROLE_ID = " + ID);
        execute("DELETE FROM ADSUIColumnConfigurations WHERE TABLEID = " + ID);
        execute("DELETE FROM ADSUITableDetails WHERE TABLEID = " + ID);
        execute("DROP TABLE IF EXISTS " + DATA_TABLE);
    }

    /** The handler of a request of the user, in English. */
    public static ClientRequestHandler requestHandler(final long userId) {
        // Both constructor arguments are null; the instance initializer sets the inherited user id
        // and locale directly.
        return new ClientRequestHandler(null, null) {
            {
                this.userID = userId;
                this.locale = Locale.ENGLISH;
            }

            @Override
            public String getDateFormat() {
                // Returns no date format.
                return null;
            }
        };
    }

    private static void execute(String sql) throws Exception {
        RelationalAPI.getInstance().execute(sql);
    }
}
