package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Uploads the server's logs to the support team's upload server, whose URL is the service
 * property ads.support.upload_url; the answer is the link to the uploaded logs. The build whose
 * logs were uploaded last is kept as the product parameter LOGS_UPLOADED_BUILD_NO.
 */
public class BonitasUpload {

    private static final String UPLOADED_BUILD_PARAM = "LOGS_UPLOADED_BUILD_NO";

    public static boolean isLogsUploaded(Long buildNumber) {
        return buildNumber != null && String.valueOf(buildNumber).equals(CommonUtil.getProductParamValue(UPLOADED_BUILD_PARAM));
    }

    /**
     * Uploads the file with the sender, recipient and message and returns the link to it.
     */
    public static String uploadFilesToBonitas(String fromAddress, String toAddress, String filePath, String message, Boolean informCustomer,
            String ticketId, String productName) throws Exception {
        String uploadUrl = ObjectFactory.getServiceProperty("ads.support.upload_url", null);
        if (uploadUrl == null || uploadUrl.trim().isEmpty()) {
            throw new IllegalStateException("No support upload server is configured");
        }
        MultipartEntityBuilder form = MultipartEntityBuilder.create()
                .addTextBody("from", fromAddress == null ? "" : fromAddress)
                .addTextBody("to", toAddress == null ? "" : toAddress)
                .addTextBody("message", message == null ? "" : message)
                .addTextBody("informCustomer", String.valueOf(Boolean.TRUE.equals(informCustomer)))
                .addTextBody("ticketId", ticketId == null ? "" : ticketId)
                .addTextBody("product", productName == null ? String.valueOf(CommonUtil.getProductName()) : productName);
        if (filePath != null) {
            form.addBinaryBody("file", new File(filePath));
        }
        HttpPost post = new HttpPost(uploadUrl.trim());
        post.setEntity(form.build());
        HttpUtil.HttpResult result = HttpUtil.getHttpResponse(post);
        if (!result.isSuccess()) {
            throw new IllegalStateException("Upload failed with status " + result.getStatus());
        }
        return result.getContent() == null ? "" : result.getContent().trim();
    }

    public static String uploadFilesToBonitas(String fromAddress, String toAddress, String filePath, String message, boolean informCustomer) throws Exception {
        return uploadFilesToBonitas(fromAddress, toAddress, filePath, message, informCustomer, null, null);
    }

    /**
     * Zips the logs, uploads them for the build and returns the link.
     */
    public static String uploadAndGetBonitasURL(String fromAddress, String toAddress, String message, Boolean informCustomer, String buildNumber) throws Exception {
        String home = System.getProperty("server.home", ".");
        String zipDir = home + File.separator + "Tmp";
        String zipName = CompressLogFiles.compress(home, zipDir);
        String link = uploadFilesToBonitas(fromAddress, toAddress, zipDir + File.separator + zipName, message, informCustomer, null, null);
        if (CommonUtil.getProductId() != null) {
            CommonUtil.setProductParamValue(UPLOADED_BUILD_PARAM, buildNumber);
        }
        return link;
    }
}
