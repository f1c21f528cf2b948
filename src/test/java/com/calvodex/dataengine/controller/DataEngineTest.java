/*
 * Starts the data engine once per class over the test search node, with the product's plugin
 * classes. It creates the DETestEvents repository with four fields and loads four tab-separated
 * rows from a temporary dump file, of which one is refused. The two tests then query the three
 * stored rows (alice 10 at time 100, bob 5 at time 200, alice 20 at time 300) through the query
 * console and the report views. Because both tests share this data and their order is not fixed,
 * the console test re-adds the bob row it deletes.
 */
package com.calvodex.dataengine.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calvodex.dataengine.commons.datarepository.DRQueryType;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.framework.objects.dataengine.DspDEAdminActions;
import com.calvodex.dsp.framework.objects.dataengine.DspDRGeneralQueryParser;
import com.calvodex.dsp.framework.objects.dataengine.elastic.ElasticCtlrDataRepositoryActions;
import com.calvodex.dsp.framework.objects.dataengine.elastic.ElasticQueryConsoleViewActions;
import com.calvodex.dsp.framework.objects.dataengine.elastic.ElasticReportViewActions;
import com.calvodex.dsp.framework.objects.dataengine.xnode.XNodeCtlrDataRepositoryActions;
import com.calvodex.dsp.framework.objects.dataengine.xnode.XNodeQueryConsoleViewActions;
import com.calvodex.dsp.framework.objects.dataengine.xnode.XNodeReportViewActions;
import com.zoho.za.dae.elastic.TestNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data engine as the product starts it (the plugins of DataEngineService), over the search
 * node of the tests: rows go in from the dump files, come out through the query console and the
 * report views, and are deleted by query.
 */
public class DataEngineTest {

    private static final String REPO = "DETestEvents";
    /**
     * The repository created in startEngine and passed to addData by both the setup and the
     * console test.
     */
    private static CtlrDataRepository repository;

    @BeforeClass
    public static void startEngine() throws Exception {
        // server.home is read before TestNode.start, because afterwards it names the node's home;
        // the copy loop below takes its source files from this saved folder.
        File savedConf = new File(System.getProperty("server.home", "home"), "conf");
        TestNode.start();
        // the node's home gets the server's settings that the product's classes read on the way
        File conf = new File(System.getProperty("server.home"), "conf");
        // Only files that exist in the saved folder are copied, and any copy already in the node's
        // folder is overwritten.
        for (String name : new String[]{"database_params.conf", "server.xml", "product.conf", "cp.properties", "demo.conf"}) {
            if (new File(savedConf, name).isFile()) {
                Files.copy(new File(savedConf, name).toPath(), new File(conf, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        DE.initialize();
        // The plugin classes are assigned after initialize and before build, so the built engine
        // and the controller started from it use them.
        DE.plugins.deAdminActions = DspDEAdminActions.class;
        DE.plugins.xnodeCtlrDataRepositoryActions = XNodeCtlrDataRepositoryActions.class;
        DE.plugins.elasticCtlrDataRepositoryActions = ElasticCtlrDataRepositoryActions.class;
        DE.plugins.xnodeReportViewActions = XNodeReportViewActions.class;
        DE.plugins.elasticReportViewActions = ElasticReportViewActions.class;
        DE.plugins.xnodeQueryConsoleViewActions = XNodeQueryConsoleViewActions.class;
        DE.plugins.elasticQueryConsoleViewActions = ElasticQueryConsoleViewActions.class;
        DE.plugins.drGeneralQueryParser = DspDRGeneralQueryParser.class;
        DE.build();
        DE.controller().start();
        // Removes any repository left by an earlier run so that createDataRepository starts from
        // an empty one.
        DE.DR().deleteDataRepository(REPO);
        JSONArray fields = new JSONArray();
        for (String[] field : new String[][]{{"EVENT_ID", "long"}, {"USER_NAME", "keyword"}, {"FILE_SIZE", "long"}, {"TIME_GENERATED", "long"}}) {
            fields.put(new JSONObject().put("name", field[0]).put("type", field[1]));
        }
        repository = DE.DR().createDataRepository(new JSONObject().put("dr_name", REPO).put("fields", fields));
        File dump = File.createTempFile("de-test", ".csv");
        // Columns are EVENT_ID, USER_NAME, FILE_SIZE and TIME_GENERATED. Row 4 puts text in the
        // long FILE_SIZE field, which is why error_count is 1 and carol never appears below.
        Files.write(dump.toPath(), ("1\talice\t10\t100\n2\tbob\t5\t200\n3\talice\t20\t300\n4\tcarol\tnot-a-size\t400\n").getBytes(StandardCharsets.UTF_8));
        JSONObject added = DE.DR().nodeActions().addData(repository, dump.getPath());
        dump.delete();
        assertEquals("the row with a text size is refused", 1, added.getInt("error_count"));
    }

    @AfterClass
    public static void stopEngine() throws Exception {
        DE.DR().deleteDataRepository(REPO);
        DE.controller().stop();
        TestNode.stop();
    }

    /**
     * Runs a console request given as JSON text and returns its dataArray. Each row is an array of
     * cells whose value sits under "val".
     */
    private static JSONArray rows(String query) throws Exception {
        return DE.queryConsoleViewActions().executeQuery(query).getJSONArray("dataArray");
    }

    @Test
    public void consoleSearchesGroupsAndDeletes() throws Exception {
        assertEquals("GREEN", DE.controller().refreshState());
        // Alice has sizes 10 and 20, so FILE_SIZE:>15 keeps only event 3, and the first cell of
        // the row is EVENT_ID because it is the first select field.
        JSONArray alice = rows(new JSONObject().put("action", "dr:/dr_search").put("dr_name_list", new JSONArray().put(REPO))
                .put("query", "USER_NAME:alice AND FILE_SIZE:>15").put("select_fields", new JSONArray().put("EVENT_ID").put("FILE_SIZE")).toString());
        assertEquals(1, alice.length());
        assertEquals(3, alice.getJSONArray(0).getJSONObject(0).getInt("val"));

        // The request groups by USER_NAME and sums FILE_SIZE. Each group row is [name, count,
        // sum]: alice gives 2 rows and 10 + 20 = 30, bob gives 1 row and 5, and the refused carol
        // row makes no third group.
        JSONArray sums = rows(new JSONObject().put("action", "dr:/dr_search").put("dr_name_list", new JSONArray().put(REPO)).put("query", "*:*")
                .put("aggr", new JSONObject().put("terms_stats", new JSONObject().put("fields", new JSONArray().put("USER_NAME"))
                        .put("stats_field", "FILE_SIZE").put("stats_type", "sum"))).toString());
        assertEquals(2, sums.length());
        assertEquals("alice", sums.getJSONArray(0).getJSONObject(0).getString("val"));
        assertEquals(2, sums.getJSONArray(0).getJSONObject(1).getInt("val"));
        assertEquals(30, sums.getJSONArray(0).getJSONObject(2).getInt("val"));

        // Deletes by query; the search that follows confirms that no bob row remains.
        DE.queryConsoleViewActions().executeQuery(new JSONObject().put("action", "dr:/dr_data_delete").put("dr_name", REPO).put("query", "USER_NAME:bob").toString());
        assertEquals(0, rows(new JSONObject().put("action", "dr:/dr_search").put("dr_name_list", new JSONArray().put(REPO)).put("query", "USER_NAME:bob").toString()).length());
        // Puts bob's row back, as a JSONArray of string values, so the report test finds the same
        // three rows whichever test runs first.
        DE.DR().nodeActions().addData(repository, new JSONArray().put(new JSONArray().put("2").put("bob").put("5").put("200")));
    }

    @Test
    public void reportViewsFillTheirTokensAndGroup() throws Exception {
        DEParams params = new DEParams();
        // The window 150..350 fills the {{:TIME_GENERATED:}} token. It covers times 200 (bob) and
        // 300 (alice, event 3) and excludes 100, which gives a TotalCount of 2 and, under EVENT_ID
        // DESC, event 3 before bob's event 2.
        params.viw.from_time = 150L;
        params.viw.to_time = 350L;
        params.viw.query.obj = DRQuery.build("{{:TIME_GENERATED:}} AND USER_NAME:*", null, REPO);
        params.viw.query.sort_col_list.add("EVENT_ID");
        params.viw.query.sort_col_order.add("DESC");
        HashMap<String, Object> result = DE.reportViewActions().getQueryResult(params, columns("EVENT_ID", "USER_NAME"));
        assertEquals(2, result.get("TotalCount"));
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("reportList");
        assertEquals(3, list.get(0).get("EVENT_ID"));
        assertEquals("bob", list.get(1).get("USER_NAME"));
        // A searchAfter value comes back with the page of results.
        assertNotNull(result.get("searchAfter"));

        DEParams groups = new DEParams();
        // The largest FILE_SIZE per user, under the alias BIGGEST, is 20 for alice and 5 for bob,
        // so sorting ascending puts bob first and alice's 20 second.
        groups.viw.query.obj = DRQuery.build("*:*", "GROUP (USER_NAME) MAX(FILE_SIZE) STATS_COL_ALIAS(BIGGEST)", REPO);
        assertEquals(DRQueryType.AGGR_TERMS_STATS, groups.viw.query.obj.getQueryType());
        groups.viw.query.sort_col_list.add("BIGGEST");
        groups.viw.query.sort_col_order.add("ASC");
        HashMap<String, Object> grouped = DE.reportViewActions().getQueryResult(groups, columns("USER_NAME", "COUNT", "BIGGEST"));
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, Object>> groupList = (ArrayList<HashMap<String, Object>>) grouped.get("reportList");
        assertEquals(2, groupList.size());
        assertEquals("bob", groupList.get(0).get("USER_NAME"));
        assertEquals(20, groupList.get(1).get("BIGGEST"));
        assertNull(DE.DR().getDataRepositoryIfExists("NoSuchRepository"));
    }

    /**
     * Each column map carries only COLUMNALIAS, and the rows in reportList are keyed by those
     * aliases.
     */
    private static ArrayList<HashMap<String, Object>> columns(String... aliases) {
        ArrayList<HashMap<String, Object>> columns = new ArrayList<HashMap<String, Object>>();
        for (String alias : aliases) {
            HashMap<String, Object> column = new HashMap<String, Object>();
            column.put("COLUMNALIAS", alias);
            columns.add(column);
        }
        return columns;
    }
}
