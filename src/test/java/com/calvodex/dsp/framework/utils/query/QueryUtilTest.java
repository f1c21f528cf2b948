package com.calvodex.dsp.framework.utils.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.dsp.framework.utils.EscapeUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bulk loads and plain SQL against the PostgreSQL database of
 * ${server.home}/conf/database_params.conf.
 */
public class QueryUtilTest {

    private static final String TABLE = "QueryUtilTestEvents";
    private static File folder;

    @BeforeClass
    public static void createTable() throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
        RelationalAPI.getInstance().execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (ID BIGINT, NAME TEXT, NOTE TEXT)");
        folder = Files.createTempDirectory("queryutil").toFile();
    }

    @AfterClass
    public static void dropTable() throws Exception {
        RelationalAPI.getInstance().execute("DROP TABLE IF EXISTS " + TABLE);
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
    }

    @Before
    public void empty() throws Exception {
        RelationalAPI.getInstance().execute("DELETE FROM " + TABLE);
    }

    private static File write(String name, String content) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static ArrayList<HashMap<String, Object>> rows() throws Exception {
        return QueryUtil.getRows("SELECT ID, NAME, NOTE FROM " + TABLE + " ORDER BY ID", Arrays.asList("ID", "NAME", "NOTE"));
    }

    @Test
    public void agentEventFileLoadsIntoTheListedColumns() throws Exception {
        File events = write("audit.txt", "1\talice\t\n2\t\"share\tone\"\t\"said \"\"hi\"\"\"\n");
        assertEquals(2, QueryUtil.copyDataToDB(TABLE, "ID,NAME,NOTE", events.getPath()));
        ArrayList<HashMap<String, Object>> rows = rows();
        assertEquals("alice", rows.get(0).get("NAME"));
        assertNull(rows.get(0).get("NOTE"));
        assertEquals("share\tone", rows.get(1).get("NAME"));
        assertEquals("said \"hi\"", rows.get(1).get("NOTE"));
    }

    @Test
    public void recordWriterFileLoadsIntoAllColumns() throws Exception {
        File records = write("records.txt", "7\tDOM\\\\user\t\n");
        assertEquals(1, QueryUtil.copyDataToDB(TABLE, null, records.getPath()));
        HashMap<String, Object> row = rows().get(0);
        assertEquals("DOM\\user", row.get("NAME"));
        assertNull(row.get("NOTE"));
    }

    @Test
    public void backedUpTableRestoresFromItsFile() throws Exception {
        QueryUtil.copyDataToDB(TABLE, "ID,NAME,NOTE", write("in.txt", "1\ta, b\tx\n2\tc\t\n").getPath());
        File backup = new File(folder, "backup" + File.separator + TABLE + ".csv");
        QueryUtil.copyDataToFile(TABLE, backup.getPath(), false);
        ArrayList<HashMap<String, Object>> before = rows();

        QueryUtil.executeSingleQuery("empty", "DELETE FROM " + TABLE);
        assertEquals(2, QueryUtil.copyDataToDB(TABLE, " (ID,NAME,NOTE) ", backup.getPath(), false, false, true));
        assertEquals(before, rows());

        File export = new File(folder, "export.csv");
        QueryUtil.copyDataToFile("SELECT NAME FROM " + TABLE + " ORDER BY ID;", export.getPath(), true, true);
        assertEquals(Arrays.asList("name", "\"a, b\"", "c"), Files.readAllLines(export.toPath()));
    }

    @Test
    public void countsAndLikePatternsMatchLiterally() throws Exception {
        QueryUtil.copyDataToDB(TABLE, "ID,NAME,NOTE", write("names.txt", "1\t50%_o'k\t\n2\t500 ok\t\n3\t50xyo'k\t\n").getPath());
        assertEquals(3, QueryUtil.getRowsCount("SELECT COUNT(*) FROM " + TABLE));
        String pattern = EscapeUtil.escSplCharsAsSQLForLike("50%_o'k");
        assertEquals(1, QueryUtil.getRowsCount("SELECT COUNT(*) FROM " + TABLE + " WHERE NAME LIKE '%" + pattern + "%'"));
        assertEquals(2, QueryUtil.getRowsCount("SELECT COUNT(*) FROM " + TABLE + " WHERE NAME <> '" + EscapeUtil.escSplCharsAsSQL("50%_o'k") + "'"));

        SelectQuery sum = new SelectQueryImpl(Table.getTable(TABLE));
        sum.addSelectColumn(Column.getColumn(TABLE, "ID").summation());
        assertEquals(6, QueryUtil.getCount(sum));
    }
}
