package com.calvodex.itsf.common.sigma.handler;

/**
 * Manages sigma rule files for alert rules. Content is first written to a temporary file
 * identified by the returned name, then saved permanently under the alert rule row ID; temporary
 * files can be deleted individually or together.
 */
public interface SigmaAlertFileHandler {
    /**
     * This method allows to write the sigma file content to a temporary file and it returns the file name.
     * @param sigmaFileContent File content as String.
     * @return File name.
     */
    String saveSigmaTempFile(String sigmaFileContent);
    /**
     * This method allows to save the temporary sigma file with the alert id.
     * @param sigmaFileName The name of the file.
     * @param rowID Row ID of the alert rule.
     */
    void saveSigmaPermanentFile(String sigmaFileName, Long rowID);
    /**
     * This method allows to delete the sigma temporary file.
     * @param fileName The name of the file to be deleted.
     */
    void deleteTempFile(String fileName);
    /**
     * This method allows to delete all the temporary files.
     */
    void deleteAllTempFiles();
    /**
     * This method allows to read the sigma file and returns the file content
     *
     * @param sigmaFileName Sigma File name.
     * @return File content as String.
     */
    String readSigmaFile(String sigmaFileName);
    /**
     * This method returns the maximum threshold event count.
     *
     * @return Max threshold count.
     */
    Integer getMaxThresholdEvent();
}
