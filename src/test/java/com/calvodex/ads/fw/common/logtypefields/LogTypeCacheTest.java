/*
 * Adds log types to ADSLogTypes, either straight through persistence or through the cache adapter
 * from ClpDbUtil, and watches when LogtypeFieldUtil sees them. Direct writes stay unseen until
 * setLogTypeFieldDetails(null) clears the cache, while writes through the adapter show at once.
 * After each test the rows matching "cachetest*" are deleted and the cache is cleared, so no state
 * carries over.
 */
package com.calvodex.ads.fw.common.logtypefields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.itsf.common.settings.customparser.util.ClpDbUtil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Log type reads are kept by the configured log type cache until a write makes them read again. */
public class LogTypeCacheTest {

    /**
     * The LIKE pattern covers both test values, cachetest_a and cachetest_b.
     */
    private static final Criteria TEST_TYPES = new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), "cachetest*", QueryConstants.LIKE);

    @BeforeClass
    public static void setHome() {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
    }

    @After
    public void removeTypes() throws Exception {
        DBHandler.getPersistenceObject().delete(TEST_TYPES);
        ClpDbUtil.logTypeCacheAdapter().setLogTypeFieldDetails(null);
    }

    /**
     * Builds one unsaved ADSLogTypes row with NAME and SERVER_VALUE both set to the given value.
     */
    private static DataObject logType(String serverValue) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
        Row row = new Row("ADSLogTypes");
        row.set("NAME", serverValue);
        row.set("SERVER_VALUE", serverValue);
        dataObject.addRow(row);
        return dataObject;
    }

    @Test
    public void readsAreKeptUntilTheCacheIsCleared() throws Exception {
        assertNull(LogtypeFieldUtil.getLogType("cachetest_a"));
        DBHandler.getPersistenceObject().add(logType("cachetest_a"));
        // Still null after a direct database add: the lookup is answered from the cache filled by
        // the read above.
        assertNull(LogtypeFieldUtil.getLogType("cachetest_a"));

        // Setting the details to null clears the cache, so the next lookup reads the database
        // again.
        ClpDbUtil.logTypeCacheAdapter().setLogTypeFieldDetails(null);
        assertNotNull(LogtypeFieldUtil.getLogType("cachetest_a"));

        LogtypeFieldUtil.getLogtypesDO(true, "cachetest_a").deleteRows("ADSLogTypes", null);
        // Deleting rows from the returned DataObject does not change what the next call returns:
        // it still holds one row.
        assertEquals(1, LogtypeFieldUtil.getLogtypesDO(true, "cachetest_a").size("ADSLogTypes"));
    }

    @Test
    public void writesThroughTheCacheAreReadAtOnce() throws Exception {
        LogTypeCacheAdapter cache = ClpDbUtil.logTypeCacheAdapter();
        assertNull(LogtypeFieldUtil.getLogType("cachetest_b"));
        // update writes the row and the cache together, so the next lookup finds it without a
        // clear.
        cache.update(logType("cachetest_b"));
        assertNotNull(LogtypeFieldUtil.getLogType("cachetest_b"));

        // Deleting through the adapter by exact SERVER_VALUE removes the entry from the cache as
        // well.
        cache.delete(new Criteria(Column.getColumn("ADSLogTypes", "SERVER_VALUE"), "cachetest_b", QueryConstants.EQUAL));
        assertNull(LogtypeFieldUtil.getLogType("cachetest_b"));
    }
}
