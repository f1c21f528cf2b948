/*
 * Before the tests, creates the tables they need, but only those the metadata does not already
 * know. The ones it creates are dropped after the class, and the fixed-ID rows the host test
 * inserted are deleted. Each test starts from an empty PersistTestParent. The tests cover SaUtil
 * over joined host tables, DataAccess.add filling generated keys, select queries with criteria,
 * sort and range, row and query updates and deletes, rollback, and how an SQL error is wrapped.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sa.server.util.SaUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class DataAccessTest {

    /**
     * Tables are inserted at the front, so the drops run newest first. PersistTestChild, which
     * references PersistTestParent, is therefore dropped before it.
     */
    private static final List<String> CREATED = new ArrayList<String>();

    @BeforeClass
    public static void createTables() throws Exception {
        // When server.home is unset, the relative path "home" is used.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        create("PersistTestParent", "ID BIGSERIAL PRIMARY KEY, NAME VARCHAR(50) NOT NULL, SCORE INTEGER, ACTIVE BOOLEAN DEFAULT TRUE");
        create("PersistTestChild", "CHILD_ID BIGSERIAL PRIMARY KEY, ID BIGINT REFERENCES PersistTestParent (ID) ON DELETE CASCADE, LABEL VARCHAR(50)");
        create("HostGroup", "ID BIGINT PRIMARY KEY, NAME VARCHAR(50)");
        create("HostGroupMapping", "GROUPID BIGINT, HOSTID BIGINT, PRIMARY KEY (GROUPID, HOSTID)");
        create("Hosts", "HOST_ID BIGINT PRIMARY KEY, HOST_NAME VARCHAR(50)");
        create("HostDetails", "HOST_ID BIGINT PRIMARY KEY, TYPE VARCHAR(50)");
    }

    private static void create(String table, String columns) throws SQLException, Exception {
        // A table that already exists is neither created nor dropped, and only the test's own rows
        // are removed from it.
        if (MetaDataUtil.getTableDefinitionByName(table) == null) {
            RelationalAPI.getInstance().execute("CREATE TABLE " + table + " (" + columns + ")");
            CREATED.add(0, table);
        }
    }

    @AfterClass
    public static void dropTables() throws Exception {
        // These are the fixed IDs the host test inserts, deleted here because these tables may
        // predate the test and survive it.
        execute("DELETE FROM HostGroupMapping WHERE GROUPID IN (9101, 9102)");
        execute("DELETE FROM HostGroup WHERE ID IN (9101, 9102)");
        execute("DELETE FROM HostDetails WHERE HOST_ID IN (9201, 9202, 9203)");
        execute("DELETE FROM Hosts WHERE HOST_ID IN (9201, 9202, 9203)");
        for (String table : CREATED) {
            execute("DROP TABLE " + table);
        }
    }

    private static void execute(String sql) throws SQLException {
        RelationalAPI.getInstance().execute(sql);
    }

    @Before
    public void emptyTestTables() throws SQLException {
        // ON DELETE CASCADE removes the children of each deleted parent as well.
        execute("DELETE FROM PersistTestParent");
    }

    /**
     * ID is left unset, and the BIGSERIAL value is filled in when the row is added.
     */
    private static Row parent(DataObject dataObject, String name, int score) throws DataAccessException {
        Row row = new Row("PersistTestParent");
        row.set("NAME", name);
        row.set("SCORE", score);
        dataObject.addRow(row);
        return row;
    }

    @Test
    public void joinedRowsAreSplitPerTableAndFilteredInMemory() throws Exception {
        execute("INSERT INTO HostGroup (ID, NAME) VALUES (9101, 'g1'), (9102, 'g2')");
        execute("INSERT INTO Hosts (HOST_ID, HOST_NAME) VALUES (9201, 'h1'), (9202, 'h2'), (9203, 'h3')");
        execute("INSERT INTO HostDetails (HOST_ID, TYPE) VALUES (9201, 'linux'), (9202, 'windows'), (9203, 'linux')");
        execute("INSERT INTO HostGroupMapping (GROUPID, HOSTID) VALUES (9101, 9201), (9101, 9202), (9102, 9202), (9102, 9203)");

        // Group 9101 maps hosts 9201 and 9202. The list is sorted because its order is not
        // asserted.
        List hostIds = SaUtil.getHostIDs(9101L);
        assertEquals(Arrays.asList(9201L, 9202L), sorted(hostIds));

        DataObject hosts = SaUtil.fetchHostDetailsDO();
        int mine = 0;
        // The loop only counts rows. it.next() runs in the update clause.
        for (Iterator it = hosts.getRows("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_ID"), new Long[] {9201L, 9202L, 9203L}, QueryConstants.IN)); it.hasNext(); it.next()) {
            mine++;
        }
        // Host 9202 belongs to two groups, yet it appears once among the Hosts rows, so the three
        // test hosts give 3.
        assertEquals("host h2 is in two groups but one row", 3, mine);
        // With false as the last argument, "H2" matches the stored h2.
        Row h2 = hosts.getRow("Hosts", new Criteria(Column.getColumn("Hosts", "HOST_NAME"), "H2", QueryConstants.EQUAL, false));
        // getRow with a row finds the HostDetails row that joins to that host.
        assertEquals("windows", hosts.getRow("HostDetails", h2).get("TYPE"));
    }

    private static List<Object> sorted(List values) {
        List<Object> list = new ArrayList<Object>(values);
        list.sort(null);
        return list;
    }

    @Test
    public void addFillsGeneratedKeysIntoRowsThatReferToThem() throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row parent = parent(dataObject, "alpha", 5);
        Row child = new Row("PersistTestChild");
        // The child copies the parent's ID value before add. The assertion after add expects both
        // rows to hold the same generated key.
        child.set("ID", parent.get("ID"));
        child.set("LABEL", "first");
        dataObject.addRow(child);

        DataAccess.add(dataObject);

        Long id = (Long) parent.get("ID");
        assertNotNull(id);
        assertEquals(id, child.get("ID"));
        // The column default, TRUE, is read back into the row after the insert.
        assertEquals(Boolean.TRUE, parent.get("ACTIVE"));
        DataObject read = DataAccess.get("PersistTestChild", new Criteria(Column.getColumn("PersistTestChild", "ID"), id, QueryConstants.EQUAL));
        assertEquals("first", read.getFirstValue("PersistTestChild", "LABEL"));
    }

    @Test
    public void selectRunsCriteriaJoinSortAndRange() throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        for (String name : new String[] {"abc", "bcd", "cde", "xbz", "a_b"}) {
            parent(dataObject, name, name.length() + name.charAt(0));
        }
        DataAccess.add(dataObject);

        SelectQuery query = new SelectQueryImpl(Table.getTable("PersistTestParent"));
        query.addSelectColumn(Column.getColumn("PersistTestParent", "*"));
        // "*B*" with false matches names holding b or B, and the escaped "a\_b" then excludes a_b.
        // Sorted descending, that gives xbz, bcd, abc. Range(2, 2) starts at the second row, so it
        // returns bcd and abc.
        query.setCriteria(new Criteria(Column.getColumn("PersistTestParent", "NAME"), "*B*", QueryConstants.LIKE, false)
                .and(new Criteria(Column.getColumn("PersistTestParent", "NAME"), "a\\_b", QueryConstants.NOT_EQUAL)));
        query.addSortColumn(new SortColumn(Column.getColumn("PersistTestParent", "NAME"), false));
        query.setRange(new Range(2, 2));
        assertEquals(Arrays.asList("bcd", "abc"), names(DataAccess.get(query)));

        // The range is cleared, but the descending sort stays on the query.
        query.setRange(null);
        // CONTAINS takes the underscore literally, so only a_b matches.
        query.setCriteria(new Criteria(Column.getColumn("PersistTestParent", "NAME"), "_", QueryConstants.CONTAINS));
        assertEquals(Arrays.asList("a_b"), names(DataAccess.get(query)));
    }

    private static List<Object> names(DataObject dataObject) throws DataAccessException {
        List<Object> names = new ArrayList<Object>();
        for (Iterator it = dataObject.getRows("PersistTestParent"); it.hasNext();) {
            names.add(((Row) it.next()).get("NAME"));
        }
        return names;
    }

    @Test
    public void updatesAndDeletesReachTheDatabase() throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        parent(dataObject, "one", 1);
        parent(dataObject, "two", 2);
        DataAccess.add(dataObject);

        // After add, the rows can still be found in the in-memory DataObject.
        Row one = dataObject.getRow("PersistTestParent", new Criteria(Column.getColumn("PersistTestParent", "NAME"), "one", QueryConstants.EQUAL));
        one.set("SCORE", 10);
        dataObject.updateRow(one);
        dataObject.deleteRows("PersistTestParent", new Criteria(Column.getColumn("PersistTestParent", "NAME"), "two", QueryConstants.EQUAL));
        // One update call sends both the changed row and the deletion.
        DataAccess.update(dataObject);

        DataObject read = DataAccess.get("PersistTestParent", null);
        assertEquals(1, read.size("PersistTestParent"));
        assertEquals(10, read.getFirstValue("PersistTestParent", "SCORE"));

        UpdateQuery update = new UpdateQueryImpl("PersistTestParent");
        // The new value is passed as the string "11".
        update.setUpdateColumn("SCORE", "11");
        update.setCriteria(new Criteria(Column.getColumn("PersistTestParent", "SCORE"), 10, QueryConstants.GREATER_EQUAL));
        // update returns the number of rows changed.
        assertEquals(1, DataAccess.update(update));

        DeleteQuery delete = new DeleteQueryImpl("PersistTestParent");
        // A left join with CHILD_ID null picks the parents that have no child. Together with SCORE
        // 11, that leaves the row named one, so 1 row is deleted.
        delete.addJoin(new Join("PersistTestParent", "PersistTestChild", new String[] {"ID"}, new String[] {"ID"}, Join.LEFT_JOIN));
        delete.setCriteria(new Criteria(Column.getColumn("PersistTestChild", "CHILD_ID"), null, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PersistTestParent", "SCORE"), 11, QueryConstants.EQUAL)));
        assertEquals(1, DataAccess.delete(delete));
        assertTrue(DataAccess.get("PersistTestParent", null).isEmpty());
    }

    @Test
    public void rolledBackTransactionLeavesNoRows() throws Exception {
        // A get inside the transaction sees the row it added, and after the rollback that row is
        // gone.
        javax.transaction.TransactionManager tm = DataAccess.getTransactionManager();
        tm.begin();
        DataObject dataObject = DataAccess.constructDataObject();
        parent(dataObject, "gone", 1);
        DataAccess.add(dataObject);
        assertEquals(1, DataAccess.get("PersistTestParent", null).size("PersistTestParent"));
        tm.rollback();
        assertTrue(DataAccess.get("PersistTestParent", null).isEmpty());
    }

    @Test
    public void unknownColumnRaisesDataAccessException() throws Exception {
        try {
            // The unknown column fails in the database, and the SQLException arrives as the cause
            // of a DataAccessException that names the table.
            DataAccess.get("PersistTestParent", new Criteria(Column.getColumn("PersistTestParent", "NO_SUCH_COLUMN"), 1, QueryConstants.EQUAL));
            fail("an unknown column must fail");
        } catch (DataAccessException e) {
            assertTrue(e.getCause() instanceof SQLException);
            assertEquals("PersistTestParent", e.getTableName());
        }
    }
}
