package com.calvodex.idmf.fw.mfa;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This interface must be implemented by every module that uses the MFA module.
 * Modules can either implement this on a separate class or each module can also create a module specific
 * interface by extending this class and implement that as the provider.
 */
public interface MFADataProviderInterface {

    /**
     * This method is used send mail.
     *
     * @param mailParams - JSON object containing the email related data.
     *     Sample JSON object: <code>{"subject": "TestMail", "message":"This message is to test the email functionality."}</code>
     * @return boolean - returns true if the email is successfully sent.
     * @throws Exception should be handled.
     */
    boolean sendMail(JSONObject mailParams) throws Exception;

    /**
     * This method is used to format the date value based on the format defined in the product.
     * <li><b>Note: </b> Will be used to show the backup codes generated time in the email.
     *
     * @param timeInMillis - the date field in Long.
     * @param loginId - the Login ID
     * @return String - returns the formatted date based on the product's format.
     * @throws Exception should be handled.
     */
    String getFormattedDate(Long timeInMillis, Long loginId) throws Exception;

    /**
     * This method is used to check if the email configuration is done.
     *
     * @return boolean - returns true if the mail configuration is done.
     * @throws Exception should be handled.
     */
    boolean isMailSettingsConfigured() throws Exception;

    /**
     * This method is used to check if the Backup Verification Codes is enabled or not.
     * Sample Response: <code>{ "ACCOUNT_ENABLED": true, "BC_BACKUP_CODE_ENALBED":true, "BC_DOC_UP_AND_ENABLED":true, "IS_MAIL_CONFIGURED": true}</code>
     *
     * @param loginId - the Login ID.
     * @return boolean - returns true if the ACCOUNT_ENABLED, BC_BACKUP_CODE_ENALBED and BC_DOC_UP_AND_ENABLED is true and the < function.IS_MAIL_COFIGURED> value fetched in isMailConfigured function is true.
     * @throws Exception should be handled.
     */
    boolean isBackupVerificationCodeEnabled(Long loginId) throws Exception;

    /**
     * This method is used to get the number of characters that needs to be present in a backup verification code.
     *
     * @return int - the backup code length.
     * @throws Exception should be handled.
     */
    int getBackupVerificationCodeLength() throws Exception;

    /**
     * This method is used to return the content to be exported to the file.
     *
     * @param loginId - the Login ID
     * @param backupVerificationCodeJSON - The list of backup verification codes generated previously.
     *     Sample JSON array Object: <code>[{"BACKUP_VERIFICATION_CODE":"1509sh029i7","CREATED_TIME":"May 22 2023 07:29:46 PM"},{"BACKUP_VERIFICATION_CODE":"1509sh029i7","CREATED_TIME":"May 22 2023 07:29:46 PM"}]</code>
     * @param downloadedBy - the actual logged in (in case of impersonate) user's name/ full name.
     * @return String - returns the content in text format.
     * @throws Exception should be handled.
     */
    String getBackupVerificationCodeExportContent(Long loginId, JSONArray backupVerificationCodeJSON, String downloadedBy) throws Exception;

    /**
     * This method is used to return the content to be sent as email body.
     *
     * @param loginId - the Login ID
     * @param backupVerificationCodeJSON - The list of backup verification codes generated previously.
     *     Sample JSON array Object: <code>[{"BACKUP_VERIFICATION_CODE":"1509sh029i7","CREATED_TIME":"May 22 2023 07:29:46 PM"},{"BACKUP_VERIFICATION_CODE":"9ejask85461b","CREATED_TIME":"May 22 2023 07:29:46 PM"}]</code>
     * @param downloadedBy - the actual logged in (in case of impersonate) user's name/ full name.
     * @return String - returns the content in text format.
     * @throws Exception should be handled.
     */
    String getBackupVerificationCodeMailContent(Long loginId, JSONArray backupVerificationCodeJSON, String downloadedBy) throws Exception;

    /**
     * This method is used to return the content to be printed.
     *
     * @param loginId - the Login ID
     * @param backupVerificationCodeJSON - The list of backup verification codes generated previously.
     *     Sample JSON array Object: <code>[{"BACKUP_VERIFICATION_CODE":"1509sh029i7","CREATED_TIME":"May 22 2023 07:29:46 PM"},{"BACKUP_VERIFICATION_CODE":"1509xw029i7","CREATED_TIME":"May 22 2023 07:29:46 PM"}]</code>
     * @param downloadedBy - the actual logged in (in case of impersonate) user's name/ full name.
     * @return StringBuilder - returns the content in stringBuilder class object.
     * @throws Exception should be handled.
     */
    StringBuilder getBackupVerificationCodePrintContent(Long loginId, JSONArray backupVerificationCodeJSON, String downloadedBy) throws Exception;

    /**
     * This method is used to return the exported file name.
     *
     * @param loginId - the Login ID
     * @return String - backup verification code file name.
     * @throws Exception should be handled.
     */
    String getBackupCodeDownloadFileName(Long loginId) throws Exception;

    /**
     * This API can be used to call the audit implementation.
     *
     * @param operationDetails - the JSONObject contains the details about the action that was audited
     * @param loginId - the Login ID.
     * @param generatedCodes - the count of newly generated backup verification codes.
     * @throws Exception should be handled.
     */
    void auditBackupCodeGeneration(JSONObject operationDetails, Long loginId, int generatedCodes) throws Exception;

}
