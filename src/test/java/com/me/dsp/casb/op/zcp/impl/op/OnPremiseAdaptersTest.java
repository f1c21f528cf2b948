package com.me.dsp.casb.op.zcp.impl.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.calvodex.dsp.framework.zcp.impl.ImplSwitcher;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterScheduleBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterServerUtilsBase;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.calvodex.dsp.framework.zcp.impl.op.AdapterScheduleOp;
import com.calvodex.dsp.framework.zcp.impl.op.AdapterThreatFeedsOp;
import com.calvodex.dsp.framework.zcp.utils.ZcpUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ImplSwitcher ends the JVM when one of its on-premise adapters fails to load, so every class it
 * names is loaded here first, each failure reported as a test failure.
 */
public class OnPremiseAdaptersTest {

    private static final String OP = "com.calvodex.dsp.framework.zcp.impl.op.";
    private static final String[] ADAPTERS = {
        "com.me.dsp.casb.op.zcp.impl.op.AdapterCpWgSyncUtilOp",
        OP + "AdapterI18NOp", OP + "AdapterServerUtilsOp", OP + "AdapterDbOp", OP + "AdapterIamOp",
        OP + "AdapterFileStoreOp", OP + "AdapterThreadJobOp", OP + "AdapterScheduleOp", OP + "AdapterThreatFeedsOp",
        OP + "AdapterPolicy2FileSyncOp", OP + "AdapterPolicy2DataManagerOp"};

    private static String savedHome;

    /** The server utilities adapter reads its settings from ${server.home}/conf when it loads. */
    @BeforeClass
    public static void serverHome() throws Exception {
        savedHome = System.getProperty("server.home");
        Path home = Files.createTempDirectory("dsp-home");
        Files.createDirectories(home.resolve("conf"));
        File conf = new File(savedHome == null ? "home" : savedHome, "conf");
        for (String name : new String[]{"database_params.conf", "product.conf", "cp.properties", "demo.conf"}) {
            if (new File(conf, name).isFile()) {
                Files.copy(new File(conf, name).toPath(), home.resolve("conf/" + name), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("server.home", home.toString());
    }

    @AfterClass
    public static void restoreHome() {
        if (savedHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", savedHome);
        }
    }

    /**
     * Fails on the first adapter that is missing or cannot be made, before ImplSwitcher would end
     * the JVM over it: each is found without running its initializer (the first one's starts
     * ImplSwitcher), then all are loaded.
     */
    public static void loadAdapters() {
        ClassLoader loader = OnPremiseAdaptersTest.class.getClassLoader();
        for (String adapter : ADAPTERS) {
            try {
                Class.forName(adapter, false, loader).getConstructor();
            } catch (Throwable e) {
                fail(adapter + " does not load: " + e);
            }
        }
        for (String adapter : ADAPTERS) {
            try {
                Class.forName(adapter);
            } catch (Throwable e) {
                fail(adapter + " does not load: " + e);
            }
        }
    }

    @Test
    public void everyAdapterLoadsAndIsSwitchedIn() throws Exception {
        loadAdapters();
        assertFalse("on-premise build", ZcpUtils.isZcp());
        assertEquals(AdapterScheduleOp.class, ImplSwitcher.getInstance(AdapterScheduleBase.class).getClass());
        assertEquals(AdapterThreatFeedsOp.class, ImplSwitcher.getInstance(AdapterThreatFeedsBase.class).getClass());
        assertEquals("false", ImplSwitcher.getInstance(AdapterServerUtilsBase.class).getProperty("demo.isDemo"));
    }
}
