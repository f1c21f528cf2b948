package com.calvodex.ela.server.common.alerts.sigma.handler;

import com.adventnet.la.util.CommonUtil;
import com.calvodex.itsf.common.sigma.handler.SigmaAlertFileHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sigma rule files of alert profiles. An uploaded rule is kept under a random name in the temp
 * folder until its profile is saved; it then moves to the sigma folder as &lt;profile ID&gt;.yml.
 * File names are reduced to their last part, so a name never leaves its folder.
 */
public class SigmaAlertDataHandler implements SigmaAlertFileHandler {

    private static final Logger LOGGER = Logger.getLogger(SigmaAlertDataHandler.class.getName());
    private static final String EXTENSION = ".yml";

    private static File getTempDirectory() {
        return new File(System.getProperty("server.home"), "temp" + File.separator + "sigma");
    }

    private static File getRuleDirectory() {
        return new File(System.getProperty("server.home"), "conf" + File.separator + "sigma");
    }

    private static File getTempFile(String fileName) {
        return new File(getTempDirectory(), new File(fileName).getName());
    }

    @Override
    public String saveSigmaTempFile(String sigmaFileContent) {
        String fileName = UUID.randomUUID().toString() + EXTENSION;
        try {
            File directory = getTempDirectory();
            directory.mkdirs();
            Files.write(new File(directory, fileName).toPath(), sigmaFileContent.getBytes(StandardCharsets.UTF_8));
            return fileName;
        } catch (IOException exp) {
            LOGGER.log(Level.WARNING, "Unable to save the sigma rule", exp);
            return null;
        }
    }

    /**
     * Nothing is done for a profile without a sigma file.
     */
    @Override
    public void saveSigmaPermanentFile(String sigmaFileName, Long rowID) {
        if (sigmaFileName == null || sigmaFileName.isEmpty()) {
            return;
        }
        try {
            File directory = getRuleDirectory();
            directory.mkdirs();
            Files.move(getTempFile(sigmaFileName).toPath(), new File(directory, rowID + EXTENSION).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exp) {
            LOGGER.log(Level.WARNING, "Unable to save the sigma rule of profile " + rowID, exp);
        }
    }

    @Override
    public void deleteTempFile(String fileName) {
        if (fileName != null && !getTempFile(fileName).delete()) {
            LOGGER.log(Level.FINE, "Sigma temp file {0} not deleted", fileName);
        }
    }

    @Override
    public void deleteAllTempFiles() {
        File[] files = getTempDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    LOGGER.log(Level.FINE, "Sigma temp file {0} not deleted", file);
                }
            }
        }
    }

    /**
     * The content of the uploaded rule; null when there is no such file.
     */
    @Override
    public String readSigmaFile(String sigmaFileName) {
        if (sigmaFileName == null) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(getTempFile(sigmaFileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException exp) {
            LOGGER.log(Level.WARNING, "Unable to read the sigma rule " + sigmaFileName, exp);
            return null;
        }
    }

    /**
     * The threshold limit of alert profiles (THRESHOLD_LIMIT, 99 by default).
     */
    @Override
    public Integer getMaxThresholdEvent() {
        return Integer.valueOf(String.valueOf(CommonUtil.optSysConfiguration("THRESHOLD_LIMIT", "99")));
    }
}
