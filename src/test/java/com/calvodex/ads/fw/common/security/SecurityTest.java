/*
 * Runs a real shell command through ProcessBuilderWrapper and resolves paths through
 * SecurityFileUtil against a one-folder whitelist, all in fresh temporary directories.
 */
package com.calvodex.ads.fw.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Commands really run, and files outside the allowed folders are refused.
 */
public class SecurityTest {

    @Test
    public void commandRunsWithItsArgumentsAndOutput() throws Exception {
        File dir = Files.createTempDirectory("pbw").toFile();
        File out = new File(dir, "out.txt");
        // In sh -c, the word after the script ("sh") becomes $0 and "world" becomes $1. GREETING
        // comes from the environment map, dir is the working directory, and the last two arguments
        // send the output to out.txt.
        Process process = ProcessBuilderWrapper.executeCommand("sh", Arrays.asList("-c", "echo \"$GREETING\" $1", "sh", "world"),
                Collections.singletonMap("GREETING", "hello"), dir, true, out);
        // Waits for the exit code before reading the file, so the output is complete.
        assertEquals(0, process.waitFor());
        assertEquals("hello world", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void pathLeavingTheWhitelistedFolderIsRefused() throws Exception {
        File dir = Files.createTempDirectory("sfu").toFile();
        List<String> whitelist = Collections.singletonList(new File(dir, "reports").getPath());
        assertTrue(SecurityFileUtil.getFile(dir + "/reports/a.csv", whitelist).getPath().endsWith("a.csv"));
        try {
            // ".." climbs out of reports into conf, so the path is refused with code 7434 even
            // though its text starts with the whitelisted folder.
            SecurityFileUtil.getFile(dir + "/reports/../conf/secret.key", whitelist);
            fail("path outside the whitelist was allowed");
        } catch (BaseStatusCode expected) {
            assertEquals(7434, expected.getOrgStatusCode());
        }
        try {
            // reports2 shares the text prefix of reports but is a different folder, and it is
            // refused as well.
            SecurityFileUtil.getFile(dir + "/reports2/a.csv", whitelist);
            fail("sibling folder was allowed");
        } catch (BaseStatusCode expected) {
            assertEquals(7434, expected.getOrgStatusCode());
        }
    }
}
