/*
 * Checks the SevenZipUtils calls used for password-protected archives. An export zip built from an
 * include list must be encrypted and open only with its password, and a backup zip must take an
 * extra key file by appending and give that one entry back on restore. A return value of 0 means
 * success, and unZip returns -1 for a wrong password instead of throwing.
 */
package com.calvodex.dsp.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.framework.utils.archive.ZipUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive calls the program makes: ZipUtility's password-protected export, and the backup
 * handlers that append the key file to a backup zip and restore that entry alone.
 */
public class PasswordZipTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void exportZipOpensOnlyWithItsPassword() throws Exception {
        File folder = temp.newFolder("export");
        File csv = write(new File(folder, "report.csv"), "name,size\na.txt,10\n");
        // The include list names the CSV by its full path, and the exclude list is empty.
        List<String> include = new ArrayList<>(Collections.singletonList(csv.getPath()));
        assertEquals(0, SevenZipUtils.zip(folder, "report", folder, false, false, include, new ArrayList<>(), "Exp0rt!", null));
        File zip = new File(folder, "report.zip");
        assertTrue(ZipUtils.isZipFileEncrypted(zip.getPath()));

        File wrong = temp.newFolder("wrong");
        // A wrong password is reported through the return value, -1, rather than by an exception.
        assertEquals(-1, SevenZipUtils.unZip(zip, wrong, null, null, "guess"));
        File out = temp.newFolder("out");
        assertEquals(0, SevenZipUtils.unZip(zip, out, null, null, "Exp0rt!"));
        assertEquals("name,size\na.txt,10\n", read(new File(out, "report.csv")));
    }

    @Test
    public void backupKeyIsAppendedAndRestoredAlone() throws Exception {
        File backupFolder = temp.newFolder("backup");
        write(new File(backupFolder, "db.dump"), "COPY t FROM stdin;\n");
        // The include and exclude lists are null here, and every file in the folder goes into
        // backup.zip.
        assertEquals(0, SevenZipUtils.zip(backupFolder, "backup", backupFolder, false, false, null, null, "B4ckup", null));
        File key = write(new File(temp.newFolder("conf"), "ela_key.key"), "key-material");
        String zip = new File(backupFolder, "backup.zip").getPath();
        // The key file is appended under the same password as the existing entries, so one
        // password restores both.
        assertEquals(0, SevenZipUtils.appendInZip(zip, Collections.singletonList(key.getPath()), "B4ckup", null));

        File restoredConf = temp.newFolder("restored");
        // The entry list limits extraction to ela_key.key, which is why db.dump must be absent
        // afterwards.
        assertEquals(0, SevenZipUtils.unZip(new File(zip), restoredConf, Collections.singletonList("ela_key.key"), null, "B4ckup"));
        assertEquals("key-material", read(new File(restoredConf, "ela_key.key")));
        assertFalse(new File(restoredConf, "db.dump").exists());
    }

    private static File write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
