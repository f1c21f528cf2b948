/*
 * Performs file work on the server: storing one multipart upload under the temp upload folder with
 * a unique name, moving, deleting and downloading files, extracting zips, and checking digests.
 * The methods are independent static helpers; only the upload methods share getUploadDirectory,
 * which is based on the server.home system property or else the working directory. Methods that
 * write create missing target folders first and replace existing files.
 */
package com.calvodex.ads.fw.onpremise.util;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

/**
 * Files of an on-premise server: uploads, moves, zips and downloads.
 */
public class FileUtil {

    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

    static File getUploadDirectory() {
        // Resolved on every call, so uploads follow the current value of server.home.
        return new File(System.getProperty("server.home", "."), "temp" + File.separator + "uploads");
    }

    /**
     * The uploaded file of the field among the parsed multipart items, stored under
     * ${server.home}/temp/uploads: {FILE, FILE_NAME (the name without folders)}. Empty when the
     * field carries no file.
     */
    public static JSONObject getFileFromMultipartRequest(List items, String fieldName) throws IOException {
        JSONObject fileJson = new JSONObject();
        if (items == null) {
            return fileJson;
        }
        for (Object object : items) {
            if (!(object instanceof FileItem)) {
                continue;
            }
            FileItem item = (FileItem) object;
            // Returns on the first file item of this field that has content; form fields, other
            // fields and zero-byte files are passed over, so an empty file field gives an empty
            // object.
            if (item.isFormField() || !fieldName.equals(item.getFieldName()) || item.getSize() == 0) {
                continue;
            }
            // A client path such as "C:\\docs\\a b.txt" becomes "a b.txt": backslashes turn into
            // '/' before getName keeps the last element. Without a name, the field name is used
            // instead.
            String name = item.getName() == null ? fieldName : new File(item.getName().replace('\\', '/')).getName();
            File directory = getUploadDirectory();
            directory.mkdirs();
            // The stored name is a random UUID plus the name with every character other than
            // letters, digits, dot, underscore and hyphen replaced by '_', so "a b.txt" becomes
            // "<uuid>_a_b.txt". FILE_NAME keeps the unreplaced name.
            File file = new File(directory, UUID.randomUUID().toString() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
            try (InputStream in = item.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // deleteOnExit removes the file only when the JVM exits; a caller that keeps the file
            // must move it elsewhere.
            file.deleteOnExit();
            fileJson.put("FILE", file);
            fileJson.put("FILE_NAME", name);
            return fileJson;
        }
        return fileJson;
    }

    /**
     * As getFileFromMultipartRequest, parsing the request; empty for a request that is not
     * multipart.
     */
    public static JSONObject getFileFromRequest(HttpServletRequest request, String fieldName) throws IOException, BaseStatusCode {
        if (!ServletFileUpload.isMultipartContent(request)) {
            return new JSONObject();
        }
        List<FileItem> items;
        try {
            // A parse failure becomes a FAILED BaseStatusCode that carries the upload exception as
            // its cause.
            items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
        } catch (FileUploadException e) {
            BaseStatusCode status = BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED, e.getMessage());
            status.initCause(e);
            throw status;
        }
        return getFileFromMultipartRequest(items, fieldName);
    }

    /**
     * Moves the file, replacing the target; the target's folder is made when missing.
     */
    public static void moveFile(String source, String target) throws IOException {
        File targetFile = new File(target);
        // A bare file name has no parent, so no folder is created for it.
        if (targetFile.getParentFile() != null) {
            targetFile.getParentFile().mkdirs();
        }
        Files.move(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Extracts the zip into the folder. An entry that would land outside the folder is refused.
     */
    public static void unZip(String zipFile, String destination) throws IOException {
        // Each entry name is resolved against the normalized absolute destination and normalized
        // again, so a name like "../x" ends up outside and fails the element-wise startsWith
        // check. That stops the whole extraction and leaves already written entries in place.
        Path target = new File(destination).getAbsoluteFile().toPath().normalize();
        Files.createDirectories(target);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path path = target.resolve(entry.getName()).normalize();
                if (!path.startsWith(target)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    // Parent folders are created for each file because its directory entries may
                    // come later or not at all.
                    Files.createDirectories(path.getParent());
                    // Copies only the current entry, because the zip stream reports end of data at
                    // the end of each entry.
                    Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Deletes the file, or the folder with its content; true when nothing is left.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // A path that does not exist counts as deleted.
        if (!file.exists()) {
            return true;
        }
        try {
            if (file.isDirectory()) {
                // Commons IO removes the folder and its content recursively.
                org.apache.commons.io.FileUtils.deleteDirectory(file);
            } else {
                Files.delete(file.toPath());
            }
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not delete " + path, e);
            return false;
        }
    }

    /**
     * Downloads the URL into the file.
     */
    public static void downloadFile(String url, String target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take up to one minute and each read up to two minutes; there is no limit
        // on the download as a whole.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(120000);
        try {
            // Any status other than 200 is an error, and no target file is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download of " + url + " answered " + connection.getResponseCode());
            }
            File targetFile = new File(target);
            if (targetFile.getParentFile() != null) {
                targetFile.getParentFile().mkdirs();
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Disconnecting in finally releases the connection on the error paths as well.
            connection.disconnect();
        }
    }

    /**
     * Whether the file's digest (SHA-256, ...) equals the hex checksum.
     */
    public static boolean isValidChecksum(String path, String checksum, String algorithm) {
        // A null checksum never matches, and the file is not opened.
        if (checksum == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // Reads the file in 64 KiB chunks, so its size does not bound memory use.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lower-case hex digits; the comparison ignores case and
                // whitespace around the expected value.
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(checksum.trim());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Checksum of " + path + " not computed", e);
            return false;
        }
    }
}
