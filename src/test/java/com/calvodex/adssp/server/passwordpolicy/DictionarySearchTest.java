/*
 * Writes a temporary dictionary and calls DictionarySearch.call directly, checking the word it
 * returns. With true, a case-insensitive containment counts, so MySUMMER!23 finds Summer. With
 * false, only an equal password matches, and Winter2024 matching winter2024 shows that equality
 * ignores case. No match returns an empty string.
 */
package com.calvodex.adssp.server.passwordpolicy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The dictionary rule of the password policy: a word the password contains, or equals. */
public class DictionarySearchTest {

    @Test
    public void containsOrEqualsAWord() throws Exception {
        File dictionary = File.createTempFile("dictionary", ".txt");
        dictionary.deleteOnExit();
        // The blank first line must not match every password, as autumn shows.
        Files.write(dictionary.toPath(), Arrays.asList("", "Summer", "winter2024"), StandardCharsets.UTF_8);
        String path = dictionary.getPath();
        assertEquals("Summer", new DictionarySearch(path, "true", "MySUMMER!23", "s1").call());
        assertEquals("", new DictionarySearch(path, "false", "MySUMMER!23", "s1").call());
        assertEquals("winter2024", new DictionarySearch(path, "false", "Winter2024", "s1").call());
        assertEquals("", new DictionarySearch(path, "true", "autumn", "s1").call());
    }
}
