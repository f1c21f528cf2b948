/*
 * Command-line tool that switches an installation's branding between its standard and MSSP
 * variants. Given the server home and a flag, it swaps image files in the tray, web client and
 * help image folders by renaming suffixed copies into place. It then records the flag in
 * customer_mssp.conf and the product name in service.properties under conf. Nothing changes when
 * RebrandingManager reports the product as rebranded.
 */
package com.calvodex.ela.server.distributed;

import com.calvodex.ela.server.settings.client.RebrandingManager;
import com.calvodex.itsf.common.io.file.FileHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class MsspUtils {

    private static final Logger LOGGER = Logger.getLogger(MsspUtils.class.getName());

    public static void main(String[] args) {
        // With no arguments the tool does nothing. args[0] is the server home and args[1] the
        // flag; with only one argument, reading args[1] throws and the generic catch logs it.
        if (args.length > 0) {
            try {
                final String serverHome = args[0], value = args[1],
                        tray_img_dir = serverHome + File.separator + "images",
                        conf_dir = serverHome + File.separator + "conf",
                        client_img_dir = serverHome + File.separator + "webapps" + File.separator + "event" + File.separator + "images",
                        help_img_dir = serverHome + File.separator + "help" + File.separator + "images";
                final String[] trayIconDirFileNames = {"splash.png", "splash_ja_JP.png", "tray_status_top.png"},
                        clientDirFileNames = {"syslog_logo.png", "eventlog_login_logo.png", "alert_mail_logo.png", "about-banner.jpg", "product-logo-fs@2x.png", "product-logo-fs-nm@2x.png", "pdf.jpg", "tray_status_top.png", "ela_login_preview.png", "ela-logo.png", "ela-logo-w.png", "foot.jpg", "pdf_preview.gif", "pdf_foot_preview.gif", "top_band_preview.png", "top_band_preview1.png", "top_band_preview2.png", "tray_status_preview.png", "ela-logo-w@2x.png"},
                        helpDirFileNames = {"syslog_logo.png"};
                boolean statusCheck = RebrandingManager.isRebranded();
                if (!statusCheck) {
                    String product_name;
                    // Only the exact string "true" selects MSSP. Any other value, such as "TRUE"
                    // or "false", selects the standard images and name.
                    if (value.equals("true")) {
                        changeLogoForMSSP(tray_img_dir, trayIconDirFileNames, "_ela", "_mssp");
                        changeLogoForMSSP(client_img_dir, clientDirFileNames, "_ela", "_mssp");
                        changeLogoForMSSP(help_img_dir, helpDirFileNames, "_ela", "_mssp");
                        product_name = "Eventlog Analyzer MSSP";
                    } else {
                        changeLogoForMSSP(tray_img_dir, trayIconDirFileNames, "_mssp", "_ela");
                        changeLogoForMSSP(client_img_dir, clientDirFileNames, "_mssp", "_ela");
                        changeLogoForMSSP(help_img_dir, helpDirFileNames, "_mssp", "_ela");
                        product_name = "Eventlog Analyzer";
                    }
                    final HashMap<String, String> customerConfFile = new HashMap<>();
                    // The flag is stored exactly as given, so a value like "yes" is written to
                    // customer_mssp.conf even though it selected the standard branding.
                    customerConfFile.put("mssp", value);
                    final HashMap<String, String> servicePropFile = new HashMap<>();
                    servicePropFile.put("productName", product_name);
                    writeInConfFile(conf_dir, customerConfFile, "customer_mssp.conf");
                    writeInConfFile(conf_dir, servicePropFile, "service.properties");
                }
            } catch (NullPointerException e) {
                // customer_mssp.conf not available
                LOGGER.log(Level.WARNING, "customer_mssp.conf not exist", e);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Error occurred in MsspUtils.main method", ex);
            }
        }
    }

    /**
     * For each name, first moves the image now in use to the suffixTo name, then moves the
     * suffixFrom copy into the plain name. Example with suffixTo "_ela" and suffixFrom "_mssp":
     * ela-logo.png becomes ela-logo_ela.png, then ela-logo_mssp.png becomes ela-logo.png. The
     * plain name must be free before the second rename, so the order matters.
     */
    private static void changeLogoForMSSP(String filePath, String[] fileNames, String suffixTo, String suffixFrom) {
        for (String fileName : fileNames) {
            final String extension = FilenameUtils.getExtension(fileName);
            final String baseName = filePath + File.separator + FilenameUtils.getBaseName(fileName);
            // Adding _ela / _mssp to those images path variable
            changeNameOfLogo(baseName, baseName + suffixTo, extension);
            // Removing _mssp / _ela from the filename
            changeNameOfLogo(baseName + suffixFrom, baseName, extension);
        }
    }

    private static void changeNameOfLogo(String currentFileName, String newFileName, String extension) {
        try {
            File oldName = new File(currentFileName + "." + extension);
            File newName = new File(newFileName + "." + extension);
            // File.renameTo reports failure by returning false instead of throwing. A missing file
            // therefore leaves the names as they are, and the remaining files are still processed.
            oldName.renameTo(newName);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred in MsspUtils.changeNameOfLogo", e);
        }
    }

    /**
     * Reads the existing properties, overwrites only the given keys and writes the whole set back,
     * so the other keys in the file are kept.
     */
    private static void writeInConfFile(String conf_dir, HashMap<String, String> confFileValues, String confFileName) {
        final String confFilePath = conf_dir + File.separator + confFileName;
        final File confFile = new File(confFilePath);
        final Properties confFileProperties = FileHandler.fileToProperties(confFile);
        for (String key : confFileValues.keySet()) {
            confFileProperties.setProperty(key, confFileValues.get(key));
        }
        FileHandler.propertiesToFile(confFileProperties, confFile);
    }
}
