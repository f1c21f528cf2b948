package com.calvodex.itsf.common.settings.fim.util;

import static org.junit.Assert.assertTrue;

import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Devices associated with a collector for file-integrity monitoring, through the product's log
 * collector handler. Runs against the PostgreSQL database of ${server.home}/conf/database_params.conf.
 */
public class FIMUtilTest {

    @BeforeClass
    public static void setHome() {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "home");
        }
    }

    @Test
    public void windowsDeviceWithoutLogCollectionIsAssociated() throws Exception {
        assertTrue(FIMUtil.associateWithAgent(new JSONObject().put("COLLECTOR_ID", 1L), 987654321L, FIMPlatforms.WINDOWS));
    }
}
