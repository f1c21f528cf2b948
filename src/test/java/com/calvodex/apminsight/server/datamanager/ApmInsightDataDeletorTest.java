/*
 * Checks both ways of building ApmInsightDataDeletor. Given instance ids and application ids, it
 * removes only the instance and its JVM info. Given application ids alone, it removes the
 * application, its instances, web transactions, JVM info, partition rows and the partition tables
 * themselves. setUp inserts one row of each kind for application 9301 and instance 9302, and
 * tearDown removes them again whatever the test left.
 */
package com.calvodex.apminsight.server.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.apminsight.APMTestHost;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf. */
public class ApmInsightDataDeletorTest {

    private static final long APP = 9301L;
    private static final long INSTANCE = 9302L;

    @Before
    public void setUp() throws Exception {
        APMTestHost.install();
        APMTestHost.removeApplication(APP);
        RelationalAPI api = RelationalAPI.getInstance();
        api.execute("INSERT INTO APM_APPLICATIONS (APPLICATIONID, APPLICATIONNAME) VALUES (" + APP + ", 'billing')");
        api.execute("INSERT INTO APM_INSTANCES (INSTANCEID, APPLICATIONID, INSTANCENAME) VALUES (" + INSTANCE + ", " + APP + ", 'billing-1')");
        api.execute("INSERT INTO APM_WEBTRANSACTIONS (APPLICATIONID, NAME, TYPE) VALUES (" + APP + ", 'pay', 'HTTP')");
        api.execute("INSERT INTO APM_JVMINFO (INSTANCEID, APPLICATIONID) VALUES (" + INSTANCE + ", " + APP + ")");
    }

    @After
    public void tearDown() throws Exception {
        APMTestHost.removeApplication(APP);
        // The JVM info row is also cleared by instance id, so no row keyed to 9302 survives into
        // the next test's setUp insert.
        RelationalAPI.getInstance().execute("DELETE FROM APM_JVMINFO WHERE INSTANCEID = " + INSTANCE);
    }

    @Test
    public void deletingAnInstanceKeepsItsApplication() throws Exception {
        // The first array holds instance ids and the second holds application ids.
        new ApmInsightDataDeletor(new Long[] {INSTANCE}, new Long[] {APP}).delete();

        assertEquals(0L, count("SELECT COUNT(*) FROM APM_INSTANCES WHERE INSTANCEID = ?", INSTANCE));
        assertEquals(0L, count("SELECT COUNT(*) FROM APM_JVMINFO WHERE INSTANCEID = ?", INSTANCE));
        // The application row must survive when only the instance is deleted.
        assertEquals(1L, count("SELECT COUNT(*) FROM APM_APPLICATIONS WHERE APPLICATIONID = ?", APP));
    }

    @Test
    public void deletingAnApplicationDropsItsItemsAndPartitions() throws Exception {
        // The table name is captured before deletion because the partition info that maps the
        // application to this table is removed along with the application.
        String table = DefaultPartitionHandler.getCurrentPartitionTable(APMDataTableType.WT_APDEX_DATA, DataType.RAW, APP);
        assertNotNull(table);

        new ApmInsightDataDeletor(new Long[] {APP}).delete();

        assertEquals(0L, count("SELECT COUNT(*) FROM APM_APPLICATIONS WHERE APPLICATIONID = ?", APP));
        assertEquals(0L, count("SELECT COUNT(*) FROM APM_INSTANCES WHERE APPLICATIONID = ?", APP));
        assertEquals(0L, count("SELECT COUNT(*) FROM APM_WEBTRANSACTIONS WHERE APPLICATIONID = ?", APP));
        assertEquals(0L, count("SELECT COUNT(*) FROM APM_JVMINFO WHERE INSTANCEID = ?", INSTANCE));
        assertEquals(0L, count("SELECT COUNT(*) FROM APM_PARTITIONINFO WHERE APPLICATIONID = ?", APP));
        // In PostgreSQL, to_regclass yields null when no relation of that name exists, so this
        // asserts that the partition table was actually dropped and not merely unregistered.
        assertNull(SQLQueryAPI.executeQuery("SELECT to_regclass(?)", RelationalAPI.getInstance().getDataSource(), table).get(0)[0]);
    }

    /**
     * Runs a COUNT query with one bound id and reads the first cell of the first row, going
     * through Number so that whatever integral type the driver returns for COUNT compares as a
     * long.
     */
    private static long count(String sql, long id) throws Exception {
        return ((Number) SQLQueryAPI.executeQuery(sql, RelationalAPI.getInstance().getDataSource(), id).get(0)[0]).longValue();
    }
}
