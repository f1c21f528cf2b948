/*
 * Follows a customised text through its life cycle. modifyProperty records a new value for a key
 * of a bundle, and search with processResult finds it. The product's bundle then shows it, and
 * reset restores the shipped value. createBundle writes a one-locale properties file into a
 * temporary server.home and clears the I18N cache so bundles are read from there; restore brings
 * back the earlier home and clears again. The clears between steps make each bundle lookup reload
 * and see the latest change.
 */
package com.calvodex.ads.fw.i18n.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.ads.fw.common.i18n.I18N;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A customized text is found by search, shown by the product's bundles and can be reset.
 */
public class TranslationHandlerTest {

    private static String oldHome;

    @BeforeClass
    public static void createBundle() throws Exception {
        oldHome = System.getProperty("server.home");
        File home = Files.createTempDirectory("translation").toFile();
        // The name joins the bundle name used as PATH with the en_US suffix that matches
        // Locale.US.
        File file = new File(home, "resources/ApplicationResources_en_US.properties");
        file.getParentFile().mkdirs();
        Properties texts = new Properties();
        texts.setProperty("app.title", "Log Server");
        texts.setProperty("app.logout", "Sign out");
        try (OutputStream out = new FileOutputStream(file)) {
            // Properties.store writes escaped key=value lines; the null argument leaves out the
            // comment line.
            texts.store(out, null);
        }
        System.setProperty("server.home", home.getPath());
        // Clearing stops bundles already loaded from another home from being reused.
        I18N.clearCache();
    }

    @AfterClass
    public static void restore() {
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
        I18N.clearCache();
    }

    @Test
    public void modifiedTextIsSearchedShownAndReset() {
        Locale locale = Locale.US;
        JSONObject change = new JSONObject().put("KEY", "app.title").put("PATH", "ApplicationResources").put("VALUE", "Audit Server");
        assertTrue(TranslationHandler.modifyProperty(change, locale));
        // A copy is made through toString so the original change object stays unaltered; a key
        // missing from the bundle is refused and does not add to the count.
        assertFalse(TranslationHandler.modifyProperty(new JSONObject(change.toString()).put("KEY", "no.such.key"), locale));
        assertEquals(1, TranslationUtil.getModifiedCount(locale));

        // "audit" appears only in the new value, and only with a capital letter, so the single
        // match requires that search looks at modified values without regard to case.
        JSONObject query = new JSONObject().put("SEARCH_QUERY", "audit").put("LOCALE", locale);
        JSONArray rows = TranslationHandler.getInstance().processResult(TranslationHandler.getInstance().search(locale, query), query);
        assertEquals(1, rows.length());
        // VALUE keeps the shipped text while MODIFIED_VALUE carries the customised one.
        assertEquals("Log Server", rows.getJSONObject(0).getString("VALUE"));
        assertEquals("Audit Server", rows.getJSONObject(0).getString("MODIFIED_VALUE"));

        // Clearing forces getBundle to reload, so the bundle picks up the modification.
        I18N.clearCache();
        assertEquals("Audit Server", I18N.getInstance().getBundle(locale).getString("app.title"));
        // The parent value is the text from the shipped file, untouched by the modification.
        assertEquals("Log Server", TranslationUtil.getParentValueIfExist(locale, "app.title", "ApplicationResources"));

        assertTrue(TranslationHandler.reset("app.title", "ApplicationResources", 1L, locale));
        assertEquals(0, TranslationUtil.getModifiedCount(locale));
        // Cleared again so the reset is seen by the next bundle load.
        I18N.clearCache();
        assertEquals("Log Server", I18N.getInstance().getBundle(locale).getString("app.title"));
    }
}
