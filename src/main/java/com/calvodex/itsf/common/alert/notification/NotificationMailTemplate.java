package com.calvodex.itsf.common.alert.notification;

import com.calvodex.itsf.common.alert.constant.AlertConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

/**
 * A mail body template with %NAME% placeholders. The HTML form is read from the named file, the
 * plain form from the file of the same name ending in .txt. Files are looked up in the given
 * folder, by default the alert mail folder under server.home, and then among the templates that
 * ship on the class path under conf/itsf/common/alerts.
 */
public class NotificationMailTemplate {

    private static final String CLASSPATH_FOLDER = "/conf/itsf/common/alerts/";

    private final String content;

    /**
     * @param fileName     template file, for example CorrAlertMailContent.html
     * @param folder       folder of the template, or null for the alert mail folder
     * @param isHTMLFormat false to read the plain text form
     */
    public NotificationMailTemplate(String fileName, String folder, boolean isHTMLFormat) throws IOException {
        String name = isHTMLFormat ? fileName : plainName(fileName);
        File file = new File(folder != null ? folder : AlertConstants.NotificationConstants.ALERT_MAIL_CONTENT_LOCATION, name);
        if (file.isFile()) {
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = NotificationMailTemplate.class.getResourceAsStream(CLASSPATH_FOLDER + name)) {
                if (in == null) {
                    throw new IOException("Mail template " + name + " not found"); //No I18N
                }
                content = IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        }
    }

    public String getContent() {
        return content;
    }

    private static String plainName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return (dot > 0 ? fileName.substring(0, dot) : fileName) + ".txt";
    }
}
