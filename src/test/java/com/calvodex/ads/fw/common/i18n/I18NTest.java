/*
 * Writes three property bundles into a temporary server.home and reads texts through I18N. The
 * framework, product and customer files each hold some of the keys, and the customer's app.title
 * overrides the product's. clearCache is called after server.home changes and again after it is
 * restored, so bundles are always loaded from the current home.
 */
package com.calvodex.ads.fw.common.i18n;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Texts come from ${server.home}/resources: the customer's texts over the product's over the
 * framework's; a missing key answers with the key itself.
 */
public class I18NTest {

    private static String oldHome;

    @BeforeClass
    public static void createBundles() throws IOException {
        // The old value is kept so restore can put it back, or remove the property if there was
        // none.
        oldHome = System.getProperty("server.home");
        File home = Files.createTempDirectory("i18n").toFile();
        File resources = new File(home, "resources");
        write(new File(resources, "ADSResources_en.properties"), "ads.common.ok", "OK");
        write(new File(resources, "ApplicationResources_en.properties"), "app.greeting", "Hello {0}", "app.title", "Log Server");
        write(new File(resources, "ApplicationResources_Customer_en.properties"), "app.title", "My Log Server");
        System.setProperty("server.home", home.getPath());
        // Without clearing, bundles cached from another home would still answer.
        I18N.clearCache();
    }

    @AfterClass
    public static void restore() {
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
        // Clearing again keeps later tests from using bundles from the temporary directory.
        I18N.clearCache();
    }

    static void write(File file, String... keyValues) throws IOException {
        file.getParentFile().mkdirs();
        Properties properties = new Properties();
        // The arguments alternate key and value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    @Test
    public void keysResolveThroughCustomerProductAndFrameworkTexts() {
        // Only _en files are written, so Locale.US is answered from them.
        ADSResourceBundle rb = I18N.getInstance().getBundle(Locale.US);
        assertEquals("My Log Server", rb.getString("app.title"));
        assertEquals("OK", rb.getString("ads.common.ok"));
        // The argument fills the {0} placeholder.
        assertEquals("Hello Ann", rb.handleGetObject("app.greeting", new String[] { "Ann" }));
    }

    @Test
    public void missingKeyAnswersWithTheKey() {
        // An unknown key is returned as the text instead of raising an error.
        assertEquals("ads.no.such.key", I18N.getInstance().getBundle(Locale.US).getString("ads.no.such.key"));
    }
}
