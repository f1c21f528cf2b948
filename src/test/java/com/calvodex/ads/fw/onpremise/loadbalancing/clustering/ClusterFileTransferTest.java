/*
 * Checks two ways a cluster node handles what its peers send. ClusterManager.writeFiles writes a
 * map of relative paths to bytes under the directory named by the server.dir system property.
 * SerializationUtil round-trips a message map but refuses classes other than plain values. The
 * first test points server.dir at a fresh temporary folder, and the value captured at the start is
 * put back after each test.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Files and messages a cluster node receives from the other nodes. */
public class ClusterFileTransferTest {

    /**
     * Read when the instance is made, before any test changes the property, so tearDown can
     * restore it; JUnit makes a new instance for each test method.
     */
    private final String serverDir = System.getProperty("server.dir");

    @After
    public void tearDown() {
        if (serverDir == null) {
            System.clearProperty("server.dir");
        } else {
            System.setProperty("server.dir", serverDir);
        }
    }

    @Test
    public void pushedFilesAreWrittenOnlyInsideTheServerDirectory() throws Exception {
        File root = Files.createTempDirectory("node").toFile();
        File serverDirectory = new File(root, "server");
        serverDirectory.mkdirs();
        System.setProperty("server.dir", serverDirectory.getAbsolutePath());
        Map<String, byte[]> files = new HashMap<>();
        files.put("conf" + File.separator + "settings.conf", "a=1".getBytes("UTF-8"));
        // This entry climbs one level out of server into root, which is where the assertion below
        // looks for a stray file.
        files.put(".." + File.separator + "outside.conf", "b=2".getBytes("UTF-8"));

        ClusterManager.writeFiles(files);

        assertArrayEquals("a=1".getBytes("UTF-8"), Files.readAllBytes(new File(serverDirectory, "conf" + File.separator + "settings.conf").toPath()));
        assertFalse(new File(root, "outside.conf").exists());
    }

    @Test
    public void messagesCarryOnlyPlainJavaValues() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("OPERATION", "UPDATE_FILES");
        assertEquals("UPDATE_FILES", SerializationUtil.deserailize(SerializationUtil.serialize(data)).get("OPERATION"));

        // java.io.File is Serializable but is not a plain value, so reading the message back must
        // end in an IOException.
        data.put("FILE", new File("x"));
        try {
            SerializationUtil.deserailize(SerializationUtil.serialize(data));
            fail("an object of another class was read");
        } catch (IOException expected) {
            // refused
        }
    }
}
