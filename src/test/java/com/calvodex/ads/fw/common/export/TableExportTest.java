/*
 * Runs a table export straight through ExportManager into memory and compares the CSV bytes.
 * RowsExport supplies the parts an export needs. It builds a database adapter over the fixture's
 * data table using the export's locale, time zone and date format. It then adds the columns and
 * sort columns that the table request handler derives from the table's settings. The fixture is
 * created before the class and dropped after it. ExportJobTest also names RowsExport as its
 * table's export handler.
 */
package com.calvodex.ads.fw.common.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.UITableFixture;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.export.table.ClientTableExportData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An export of a UI table writes the rows the table shows, all of them, in its sort order. */
public class TableExportTest {

    /** A table export as the products write one: the table's query, its columns and sort. */
    public static class RowsExport extends ClientTableExportData {
        /**
         * The query selects from the fixture's data table. Columns and sort are added later
         * through the two methods below.
         */
        @Override
        public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
            // The locale, time zone and date format come from the export itself, as set up by
            // init.
            ClientTableDBDataAdapter adapter = new ClientTableDBDataAdapter(tableRequestHandler.getTableIdentifier(), getLocale(), getTimeZone(), getDateFormat());
            adapter.setSelectQuery(new SelectQueryImpl(Table.getTable(UITableFixture.DATA_TABLE)));
            return adapter;
        }

        /**
         * The casts expect the database adapter and request handler; any other kind throws
         * ClassCastException.
         */
        @Override
        public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
            ((ClientTableDBDataAdapter) tableDataAdapter).addSelectColumn(((ClientTableDBRequestHandler) tableRequestHandler).getSQLColumnList());
        }

        /**
         * The sort columns come from the SORTBY, SORTBY_TABLE and SORTTYPE details.
         */
        @Override
        public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
            ((ClientTableDBDataAdapter) tableDataAdapter).addSortColumn(((ClientTableDBRequestHandler) tableRequestHandler).getSQLSortColumns());
        }
    }

    @BeforeClass
    public static void createTable() throws Exception {
        UITableFixture.create();
    }

    @AfterClass
    public static void dropTable() throws Exception {
        UITableFixture.drop();
    }

    @Test
    public void csvHoldsTheHeadersAndEveryRowInTheTablesOrder() throws Exception {
        // LIMIT is 2, yet all five rows are expected, so the export ignores the page size.
        JSONObject details = new JSONObject().put(TableUniqueIdentifier.TABLE_NAME, UITableFixture.UI_TABLE).put("EXPORT_TYPE", "CSV")
                .put("LIMIT", 2).put("SORTBY", "SCORE").put("SORTBY_TABLE", UITableFixture.DATA_TABLE).put("SORTTYPE", "1");
        RowsExport export = new RowsExport();
        // No client request handler is passed; only the details drive this export.
        export.init(null, details);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The CSV is written to memory instead of a file.
        export.setOutputStream(out);
        // export returns true when the rows were written.
        assertTrue(ExportManager.export(export));
        // The rows come out by ascending score, with a header row and CRLF line endings.
        assertEquals("Name,Score\r\nbeta,10\r\ndelta,20\r\nalpha,30\r\nalphabet,40\r\ngamma,50\r\n", new String(out.toByteArray(), StandardCharsets.UTF_8));
        // The total counts data rows only, not the header.
        assertEquals(5, export.getTotalEntries());
    }
}
