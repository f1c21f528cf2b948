/*
 * Checks that OnPremFileImpl.buildFilePath puts a user's relative path under the root directory,
 * inside a folder named after the user id. It also checks that a path climbing out of that folder
 * with ".." is refused with IllegalArgumentException.
 */
package com.calvodex.ads.fw.onpremise.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

/** Where the files of users and of the installation are kept. */
public class OnPremFileImplTest {

    @Test
    public void relativePathsStayInTheirFolder() {
        File root = OnPremFileImpl.getRootDirectory().getAbsoluteFile();
        // For user 5 the expected result is root/5/DirectReports/a.pdf in normalised form,
        // compared as a string.
        assertEquals(new File(new File(root, "5"), "DirectReports" + File.separator + "a.pdf").toPath().normalize().toString(),
                OnPremFileImpl.buildFilePath(5L, "DirectReports" + File.separator + "a.pdf"));
        try {
            // "../6/a.pdf" would resolve into user 6's folder, so it must throw.
            OnPremFileImpl.buildFilePath(5L, ".." + File.separator + "6" + File.separator + "a.pdf");
            fail("a path into another user's folder was built");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
