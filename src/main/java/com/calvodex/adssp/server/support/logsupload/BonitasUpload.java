package com.calvodex.adssp.server.support.logsupload;

import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uploads a support archive to the support team's upload service, whose address is the product
 * setting SUPPORT_UPLOAD_URL. Without that setting, or when the service does not answer, no upload
 * is tried and the archive stays for the admin to send.
 */
public class BonitasUpload {

    private static final Logger LOGGER = Logger.getLogger(BonitasUpload.class.getName());
    private static final int TIMEOUT_MILLIS = 30000;

    /** The help page that tells how support archives are sent. */
    public static final String readMeUrl = "help/support/upload_support_files.html";

    private static String getUploadURL() {
        String url = ADSSPPersUtil.getSyMParameter("SUPPORT_UPLOAD_URL");
        return url == null || url.trim().isEmpty() ? null : url.trim();
    }

    /** True when the upload service is configured and answers. */
    public static boolean checkUploadAccess() {
        String url = getUploadURL();
        if (url == null) {
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return connection.getResponseCode() < 500;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Support upload service not reachable: " + e);
            return false;
        }
    }

    /**
     * Posts the file (a zip archive or another file) with the sender, recipient, message and
     * ticket as a multipart form; gives
     * the service's answer, or null when the upload failed.
     */
    public static String uploadFilesToBonitas(String fromAddress, String toAddress, String filePath, String content, String ticketId, boolean isZipFile) {
        String url = getUploadURL();
        File file = new File(filePath);
        if (url == null || !file.isFile()) {
            return null;
        }
        String boundary = "----" + UUID.randomUUID();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS * 10);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream();
                 PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true)) {
                String[][] fields = {{"from", fromAddress}, {"to", toAddress}, {"content", content}, {"ticketId", ticketId}};
                for (String[] field : fields) {
                    if (field[1] != null) {
                        writer.append("--").append(boundary).append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n");
                        writer.append(field[1]).append("\r\n").flush();
                    }
                }
                writer.append("--").append(boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n");
                writer.append("Content-Type: ").append(isZipFile ? "application/zip" : "application/octet-stream").append("\r\n\r\n").flush();
                Files.copy(file.toPath(), out);
                out.flush();
                writer.append("\r\n--").append(boundary).append("--\r\n").flush();
            }
            if (connection.getResponseCode() / 100 != 2) {
                LOGGER.log(Level.INFO, "Support upload refused: {0}", connection.getResponseCode());
                return null;
            }
            String answer;
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                answer = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
            return answer;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Support upload failed", e);
            return null;
        }
    }
}
