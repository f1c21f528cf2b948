package com.zoho.za.dae.elastic;

/**
 * Errors of the search node and the text keys that describe them.
 */
public class ESErrorCodes {

    public enum ErrorCode {
        DATA_PATH_NON_ACCESSIBLE("ela.notification_center.es_data_folder_non_accessible");

        private final String messageKey;

        ErrorCode(String messageKey) {
            this.messageKey = messageKey;
        }
    }

    public static String getErrorMessage(ErrorCode code) {
        return code.messageKey;
    }
}
