package com.calvodex.ads.fw.common.export.adapter;

/**
 * The password a user's exports are protected with (a PDF's password, or the zip of a CSV).
 */
public interface ExportPasswordAdapter {

    void createOrUpdatePassword(long exportUserId, String password) throws Exception;

    void deletePassword(long exportUserId) throws Exception;

    /**
     * Null when the user's exports are not protected.
     */
    String getPassword(long exportUserId) throws Exception;
}
