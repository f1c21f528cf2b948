/*
 * Handles three jobs. It mails a zip of the server's log files to the support address. It posts
 * the web form's parameters, merged with the product fields, to one of two configured URLs. It
 * reads and writes a per-user settings row that decides whether the feedback prompt is shown.
 * Every setting is read per call through FeedbackUtil.getFeedbackParams. A missing setting leads
 * to an eSTATUS answer before any mail or connection is attempted. Exceptions from the mail step,
 * the database or the URL parsing propagate to the caller instead of becoming an eSTATUS.
 */
package com.calvodex.ads.fw.feedback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.mail.MailAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Sends the user's feedback and support requests to the product's support (the URLs and address
 * of {@link FeedbackUtil#getFeedbackParams(String[])}) and keeps whether a user is still asked for
 * feedback (ADSFeedbackSettings: USER_ID, SHOW_FEEDBACK, IS_SUBMITTED, LAST_UPDATED_TIME).
 * Answers carry sSTATUS on success or eSTATUS with the reason.
 */
public class FeedbackHandler {

    private static final Logger LOGGER = Logger.getLogger(FeedbackHandler.class.getName());
    /**
     * The one table name used for the lookup criteria, for reading the first row and for creating
     * a new row, so all three stay on the same table.
     */
    private static final String SETTINGS = "ADSFeedbackSettings";

    /**
     * Mails the server's logs, zipped, to SUPPORT_MAIL_ADDRESS with the user's text
     * (MAIL_CONTENT) and address (FROM_ADDRESS).
     */
    public static JSONObject attachLogs(JSONObject feedbackParams) throws Exception {
        // getFeedbackParams leaves out unset settings and returns an empty object when the read
        // fails, so either case gives null here and the error answer.
        String supportAddress = FeedbackUtil.getFeedbackParams(new String[] {"SUPPORT_MAIL_ADDRESS"}).optString("SUPPORT_MAIL_ADDRESS", null);
        if (supportAddress == null) {
            return new JSONObject().put("eSTATUS", "ads.feedback.support_mail_not_configured");
        }
        // The temporary zip is built before the mail is assembled, because its name and directory
        // go into the mail.
        File zip = zipLogs();
        JSONObject mail = new JSONObject();
        mail.put("TO_ADDRESSES", supportAddress);
        // The sender is copied on the mail; without FROM_ADDRESS an empty string is passed.
        mail.put("CC_ADDRESS", feedbackParams.optString("FROM_ADDRESS", ""));
        mail.put("SUBJECT", "Logs from " + FeedbackUtil.getCustomFields().optString("PRODUCT_NAME") + " (" + feedbackParams.optString("FROM_ADDRESS", "") + ")");
        mail.put("MESSAGE", feedbackParams.optString("MAIL_CONTENT", ""));
        mail.put("FILE_NAME", zip.getName());
        mail.put("DIRECTORY_PATH", zip.getParent());
        try {
            MailAction.sendMail(mail);
        } finally {
            // Runs whether or not sendMail throws, so no temporary zip is left behind; an
            // exception still reaches the caller.
            Files.deleteIfExists(zip.toPath());
        }
        return new JSONObject().put("sSTATUS", "ads.feedback.logs_sent");
    }

    /**
     * Whether the user (USER_ID, else the logged-in user) is asked for feedback: SHOW_FEEDBACK
     * (true until the user turns it off or submits), IS_SUBMITTED, LAST_UPDATED_TIME.
     */
    public static JSONObject getFeedbackStatus(JSONObject feedbackParams) throws Exception {
        DataObject dataObject = getSettingsRow(getUserId(feedbackParams));
        // An empty result means the user has never saved settings; the defaults below then apply.
        Row row = dataObject.isEmpty() ? null : dataObject.getFirstRow(SETTINGS);
        JSONObject status = new JSONObject();
        // Only an explicit FALSE hides the prompt, so a missing row or a null column both give
        // true.
        status.put("SHOW_FEEDBACK", row == null || !Boolean.FALSE.equals(row.get("SHOW_FEEDBACK")));
        // Only an explicit TRUE counts as submitted; a missing row or null gives false.
        status.put("IS_SUBMITTED", row != null && Boolean.TRUE.equals(row.get("IS_SUBMITTED")));
        // Zero stands for a time that was never recorded.
        status.put("LAST_UPDATED_TIME", row == null || row.get("LAST_UPDATED_TIME") == null ? 0L : row.get("LAST_UPDATED_TIME"));
        return status;
    }

    /**
     * Stores SHOW_FEEDBACK and IS_SUBMITTED of the params for the user.
     */
    public static JSONObject updateFeedbackSettings(JSONObject feedbackParams) throws Exception {
        Long userId = getUserId(feedbackParams);
        Persistence persistence = DBHandler.getPersistenceObject();
        DataObject dataObject = getSettingsRow(userId);
        // Decides between insert and update: a user with no row gets a new one, otherwise the
        // first existing row is changed.
        boolean isNew = dataObject.isEmpty();
        Row row = isNew ? new Row(SETTINGS) : dataObject.getFirstRow(SETTINGS);
        row.set("USER_ID", userId);
        // Only flags present in the params are changed; on a new row an absent flag stays unset,
        // which getFeedbackStatus reads as show true and submitted false.
        if (feedbackParams.has("SHOW_FEEDBACK")) {
            row.set("SHOW_FEEDBACK", feedbackParams.getBoolean("SHOW_FEEDBACK"));
        }
        if (feedbackParams.has("IS_SUBMITTED")) {
            row.set("IS_SUBMITTED", feedbackParams.getBoolean("IS_SUBMITTED"));
        }
        // Refreshed on every call, even when neither flag was given.
        row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
        if (isNew) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
        return new JSONObject().put("sSTATUS", "ads.feedback.settings_updated");
    }

    /**
     * Posts the form's fields with the product details to SUPPORT_FORM_URL.
     */
    public static JSONObject submitForm(HttpServletRequest request) throws Exception {
        return post("SUPPORT_FORM_URL", request);
    }

    /**
     * Posts the talk-back form's fields with the product details to TALKBACK_FORM_URL.
     */
    public static JSONObject submitTalkback(HttpServletRequest request) throws Exception {
        return post("TALKBACK_FORM_URL", request);
    }

    private static JSONObject post(String urlParam, HttpServletRequest request) throws Exception {
        // An unset URL gives the connectivity error without opening any connection.
        String site = FeedbackUtil.getFeedbackParams(new String[] {urlParam}).optString(urlParam, null);
        if (site == null) {
            return new JSONObject().put("eSTATUS", "ads.feedback.site_connectivity_unavailable");
        }
        StringBuilder body = new StringBuilder();
        JSONObject fields = FeedbackUtil.getCustomFields();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            // Request parameters are put after the product fields, so a parameter named, for
            // example, PRODUCT_NAME replaces the product's value; getParameter keeps only the
            // first value of a repeated parameter.
            String name = names.nextElement();
            fields.put(name, request.getParameter(name));
        }
        for (String name : fields.keySet()) {
            // Joins URL-encoded name=value pairs with '&', adding the separator only once the body
            // is non-empty; for example, fields {A: "x y", B: "1"} give "A=x+y&B=1", in the key
            // set's order.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(fields.get(name)), "UTF-8"));
        }
        // Sits outside the try, so a malformed URL throws to the caller instead of returning an
        // eSTATUS.
        HttpURLConnection connection = (HttpURLConnection) new URL(site).openConnection();
        try {
            connection.setConnectTimeout(FeedbackUtil.TIMEOUT_MILLIS);
            connection.setReadTimeout(FeedbackUtil.TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status below 400 counts as submitted, so 302 succeeds, while 500 gives
            // submit_failed with STATUS_CODE 500.
            return code < 400 ? new JSONObject().put("sSTATUS", "ads.feedback.submitted")
                    : new JSONObject().put("eSTATUS", "ads.feedback.submit_failed").put("STATUS_CODE", code);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Feedback could not be posted to " + site, e);
            // A timeout or I/O failure gives the same answer as an unset URL.
            return new JSONObject().put("eSTATUS", "ads.feedback.site_connectivity_unavailable");
        } finally {
            connection.disconnect();
        }
    }

    private static Long getUserId(JSONObject feedbackParams) {
        // An explicit USER_ID wins over the logged-in user; getLong also accepts a numeric string.
        return feedbackParams.has("USER_ID") ? feedbackParams.getLong("USER_ID") : UserHandler.getUserId();
    }

    /**
     * Both the status read and the update look the user up through this query and use only its
     * first row.
     */
    private static DataObject getSettingsRow(Long userId) throws Exception {
        return DBHandler.getPersistenceObject().get(SETTINGS, new Criteria(Column.getColumn(SETTINGS, "USER_ID"), userId, 0));
    }

    private static File zipLogs() throws Exception {
        // Looks for the logs directory under the server.home system property, or under the working
        // directory when that property is unset.
        File logs = new File(System.getProperty("server.home", "."), "logs");
        File zip = File.createTempFile("logs", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // listFiles gives null when the directory is missing or unreadable; the loop then adds
            // nothing and an empty zip is mailed.
            File[] files = logs.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                // Only plain files are added; subdirectories are skipped, so the zip is flat.
                if (files[i].isFile()) {
                    out.putNextEntry(new ZipEntry(files[i].getName()));
                    try (InputStream in = Files.newInputStream(files[i].toPath())) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                    out.closeEntry();
                }
            }
        }
        return zip;
    }
}
