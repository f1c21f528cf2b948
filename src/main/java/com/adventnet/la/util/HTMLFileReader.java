package com.adventnet.la.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The HTML templates of alert mails (class path templates/), in which __Name__ stands for the
 * value Name of the mail.
 */
public class HTMLFileReader {

    private static final Logger LOGGER = Logger.getLogger(HTMLFileReader.class.getName());

    public static final int ALERT_MAIL_INDEX = 0;
    public static final int eAALERTNOTESINDEX = 1;

    private static final String[] TEMPLATES = {"AlertMail.html", "AlertNotes.html"};

    /**
     * The template with each __Name__ whose Name the values hold replaced by its value (a
     * replacement text, so callers quote $ and \ in it); other place holders stay.
     */
    public static String getMailContent(int index, Map values) {
        String content = readTemplate(TEMPLATES[index]);
        for (Object key : values.keySet()) {
            Object value = values.get(key);
            content = content.replaceAll(Pattern.quote("__" + key + "__"), value == null ? "" : value.toString());
        }
        return content;
    }

    private static String readTemplate(String name) {
        try (InputStream in = HTMLFileReader.class.getClassLoader().getResourceAsStream("templates/" + name)) {
            if (in == null) {
                LOGGER.log(Level.WARNING, "Mail template {0} not found", name);
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Mail template " + name + " could not be read", e);
            return "";
        }
    }
}
