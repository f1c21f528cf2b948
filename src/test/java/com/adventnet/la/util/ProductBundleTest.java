/*
 * Checks that ProductBundle resolves text keys from the product bundle for a locale, and that a
 * Rebranding.txt under server.home overrides brand texts after refreshString. The second test
 * points server.home at a temporary folder and restores the old value and the bundle's state
 * afterwards.
 */
package com.adventnet.la.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductBundleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keysResolveFromTheProductBundleAndUnknownKeysShowThemselves() {
        ProductBundle bundle = ProductBundle.getInstance();
        assertEquals("Log Server", bundle.getString(Locale.ENGLISH, "BrandName"));
        assertEquals("UTF-8", bundle.getBundle(Locale.GERMAN).getString("csv.encoding"));
        // An unknown key is returned unchanged instead of failing.
        assertEquals("no.such.key", bundle.getString(Locale.ENGLISH, "no.such.key"));
    }

    @Test
    public void rebrandingFileOverridesTheBrandTexts() throws Exception {
        String home = System.getProperty("server.home");
        // The override file is looked for at <server.home>/server/conf/Rebranding.txt.
        File conf = new File(folder.getRoot(), "server" + File.separator + "conf");
        conf.mkdirs();
        // Written as ISO-8859-1, the encoding of Java properties files.
        Files.write(new File(conf, "Rebranding.txt").toPath(), "BrandName=Acme Logs\n".getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("server.home", folder.getRoot().getPath());
        try {
            // The file is read only on refresh, so this call must follow the change of
            // server.home.
            ProductBundle.getInstance().refreshString();
            assertEquals("Acme Logs", ProductBundle.getInstance().getRebrandingString("BrandName"));
            // A key the file does not set falls back to its default value.
            assertEquals("support@localhost", ProductBundle.getInstance().getRebrandingString("SupportEMail"));
        } finally {
            // Restores the old value, or removes it when there was none, and refreshes again so
            // later tests see the default brand texts.
            if (home == null) {
                System.clearProperty("server.home");
            } else {
                System.setProperty("server.home", home);
            }
            ProductBundle.getInstance().refreshString();
        }
    }
}
