package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.json.JSONObject;

/**
 * Files uploaded with a request, and the checks of their names.
 */
public class FileUtil {

    /**
     * The content of the file in the encoding (UTF-8 for null).
     */
    public static String getFileContent(File file, String encoding) throws Exception {
        Charset charset = encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    /**
     * The uploaded file of the part, kept in a temporary file, as FILE with its name as
     * FILE_NAME; FILE is null when the request has no such part.
     */
    public static JSONObject getFileFromRequest(HttpServletRequest request, String partName) throws BaseStatusCode, IOException {
        JSONObject fileJson = new JSONObject();
        Part part;
        try {
            part = request.getPart(partName);
        } catch (ServletException e) {
            // The request is no multipart request.
            BaseStatusCode status = BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED, e.getMessage());
            status.initCause(e);
            throw status;
        }
        if (part == null || part.getSize() == 0) {
            fileJson.put("FILE", JSONObject.NULL);
            return fileJson;
        }
        String fileName = new File(part.getSubmittedFileName() == null ? partName : part.getSubmittedFileName()).getName();
        File file = File.createTempFile("upload_", "_" + fileName);
        file.deleteOnExit();
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        fileJson.put("FILE", file);
        fileJson.put("FILE_NAME", fileName);
        return fileJson;
    }

    public static boolean validateFileExtension(String fileName, String fileType, String extension, long maxNameLength, String[] allowedExtensions) {
        return validateFileExtension(fileName, fileType, extension, maxNameLength, allowedExtensions, null, null);
    }

    /**
     * Whether the uploaded file's name is acceptable: not empty, at most maxNameLength long, with
     * one of the allowed extensions (or the expected one), none of the denied ones, and matching
     * the pattern when given.
     */
    public static boolean validateFileExtension(String fileName, String fileType, String extension, long maxNameLength,
            String[] allowedExtensions, String[] deniedExtensions, String namePattern) {
        if (fileName == null || fileName.trim().isEmpty() || fileName.length() > maxNameLength) {
            return false;
        }
        if (namePattern != null && !fileName.matches(namePattern)) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        String fileExtension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        if (deniedExtensions != null) {
            for (String denied : deniedExtensions) {
                if (fileExtension.equalsIgnoreCase(denied)) {
                    return false;
                }
            }
        }
        String[] allowed = allowedExtensions != null && allowedExtensions.length > 0 ? allowedExtensions : new String[] { extension };
        for (String allowedExtension : allowed) {
            if (allowedExtension != null && fileExtension.equalsIgnoreCase(allowedExtension)) {
                return true;
            }
        }
        return false;
    }
}
