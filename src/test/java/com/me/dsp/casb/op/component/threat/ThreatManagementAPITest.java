/*
 * Setup writes a MapDB file under a temporary server.home with a reputation map and a category
 * map, both keyed by the MD5 hex of a bare host name. getThreatDataFor reduces a URL to its host
 * and looks it up there. Teardown closes the API's store, then restores the property.
 */
package com.me.dsp.casb.op.component.threat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.dsp.casb.constants.enumeration.ThreatAnlyticsEnum;
import com.calvodex.dsp.casb.constants.threat.MapDBMapName;
import com.calvodex.dsp.casb.constants.threat.ThreatConstants;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/**
 * Domains are looked up in the threat store by the hash of their host name, whatever the URL
 * around it.
 */
public class ThreatManagementAPITest {

    /**
     * Null means server.home was unset, and restore then clears it instead of setting it.
     */
    private static String savedHome;

    @BeforeClass
    public static void store() throws Exception {
        savedHome = System.getProperty("server.home");
        // Set before getThreatStorePath is called, so a path built from server.home falls in the
        // temporary directory.
        System.setProperty("server.home", Files.createTempDirectory("threat-home").toString());
        File storeFile = new File(ThreatConstants.getThreatStorePath());
        storeFile.getParentFile().mkdirs();
        DB db = DBMaker.fileDB(storeFile).make();
        // Keys are the MD5 hex of "example.com". Reputation is an integer and categories a
        // comma-separated string.
        db.hashMap(MapDBMapName.URLHASH_REPUTATION.name(), Serializer.STRING, Serializer.INTEGER).createOrOpen().put(DigestUtils.md5Hex("example.com"), 42);
        db.hashMap(MapDBMapName.URLHASH_CATEGORY_IDS.name(), Serializer.STRING, Serializer.STRING).createOrOpen().put(DigestUtils.md5Hex("example.com"), "7,12");
        // Closing writes the file and releases it before the API opens it.
        db.close();
    }

    @AfterClass
    public static void restore() {
        ThreatManagementAPI.closeStore();
        if (savedHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", savedHome);
        }
    }

    @Test
    public void domainsAreFoundByTheirHostName() {
        JSONObject known = ThreatManagementAPI.getThreatDataFor("https://user@WWW.Example.com:8443/login?next=/");
        assertEquals("example.com", known.getString(ThreatAnlyticsEnum.TRIMMED_URL.name()));
        assertTrue(known.getBoolean(ThreatAnlyticsEnum.IS_FOUND_DATA.name()));
        assertEquals(42, known.getInt(ThreatAnlyticsEnum.REPUTATION.name()));
        assertEquals(7, known.getInt(ThreatAnlyticsEnum.PRIMARY_CATEGORY.name()));
        assertEquals("7,12", known.getString(ThreatAnlyticsEnum.CATEGORIES.name()));

        // An unknown host reports not found, with -1 for both reputation and primary category.
        JSONObject unknown = ThreatManagementAPI.getThreatDataFor("unknown.example.org");
        assertFalse(unknown.getBoolean(ThreatAnlyticsEnum.IS_FOUND_DATA.name()));
        assertEquals(-1, unknown.getInt(ThreatAnlyticsEnum.REPUTATION.name()));
        assertEquals(-1, unknown.getInt(ThreatAnlyticsEnum.PRIMARY_CATEGORY.name()));
    }
}
