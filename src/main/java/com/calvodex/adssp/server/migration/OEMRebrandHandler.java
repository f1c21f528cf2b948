package com.calvodex.adssp.server.migration;

import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class OEMRebrandHandler {

    public static Logger logger = Logger.getLogger(OEMRebrandHandler.class.getName());

    /**
     * Relative to the product home; the brand's images, resources and .conf files are read from a
     * subfolder of this directory.
     */
    public static final String OEM_FILES_DIRECTORY_PATH = "conf" + File.separator + "OEMRebrand";

    /**
     * Image names copied from the brand's images folder to webapps/adssp/images under the same
     * relative name. Entries with a leading separator name files in a subfolder, here logos.
     */
    public static final String[] SSP_OEM_IMAGES = {"adssp-logo.gif", "adssp-logo.png", "adssp-logo-b.png", "me-adssp-logo-b.png", "ssp-logo-b@2x.png", "ssp-logo-w@2x.png", "integration-products.png", "integration-products@2x.png", File.separator + "logos" + File.separator + "adssp-gina-logo.png"};

    /**
     * Image names copied from the brand's webclient/images folder to
     * webapps/adssp/webclient/images. The configuration entries sit in a subfolder on both sides.
     */
    public static final String[] SSP_WEBCLIENT_IMAGES = {"me-ssp-logo-b.png", "me-ssp-logo-w.png", "ssp-login-logo.png", "ssp-logo-b@2x.png", "ssp-logo-w.png", "ssp-logo-w@2x.png", "adap-logo-login.svg", "admp-logo-login.svg", "erp-logo-login.svg", "o365-logo-login.svg", "ssp-workflow.png", File.separator + "configuration" + File.separator + "cached-credentials-update.png", File.separator + "configuration" + File.separator + "gina-manual-installation.png", File.separator + "configuration" + File.separator + "gina-manual-installation1.png"};


    /**
     * args[0] must be the product home; every source and destination path below is built by string
     * concatenation under it. No other argument is read.
     */
    public static void main(String[] args) {
        String oem_img_src_dir = args[0] + File.separator + OEM_FILES_DIRECTORY_PATH + File.separator + "Zmonit" + File.separator + "images";
        String oem_img_dest_dir = args[0] + File.separator + "webapps" + File.separator + "adssp" + File.separator + "images";
        String webclient_img_src_dir = args[0] + File.separator + OEM_FILES_DIRECTORY_PATH + File.separator + "Zmonit" + File.separator + "webclient" + File.separator + "images";
        String webclient_img_dest_dir = args[0] + File.separator + "webapps" + File.separator + "adssp" + File.separator + "webclient" + File.separator + "images";
        try {
            logger.log(Level.INFO, "ZMONIT ADSSP Rebrand Action Started ... :: ");
            Properties productProps = getProductSettingsProperties(args[0]);
            Properties sspRebrandProps = getSSPRebrandProperties(args[0]);
            // The flag is parsed with a default of false, so a missing key, or an empty Properties
            // returned after a read error, counts as not enabled. Then the flag and name are
            // written, and a second run leaves product.conf untouched.
            if (Boolean.parseBoolean(productProps.getProperty("product.rebranding_enabled", "false"))) {
                logger.info("ZMONIT ADSSP Rebranding is already enabled");
            } else {

                productProps.setProperty("product.rebranding_enabled", "true");
                productProps.setProperty("product.rebranding_name", sspRebrandProps.getProperty("productname"));

                storeProductSettingsProperties(productProps, args[0]);
            }
            // The image copies run on every call, whether or not rebranding was already enabled,
            // so a rerun copies the brand images again.
            for (String sspOemImage : SSP_OEM_IMAGES) {
                Path sourcePath = Paths.get(oem_img_src_dir + File.separator + sspOemImage);
                Path destinationPath = Paths.get(oem_img_dest_dir + File.separator + sspOemImage);
                FileUtil.replaceFile(sourcePath, destinationPath, false);
                logger.info("Image replaced :: " + sspOemImage);
            }
            for (String sspWebclientImage : SSP_WEBCLIENT_IMAGES) {
                Path sourcePath = Paths.get(webclient_img_src_dir + File.separator + sspWebclientImage);
                Path destinationPath = Paths.get(webclient_img_dest_dir + File.separator + sspWebclientImage);
                FileUtil.replaceFile(sourcePath, destinationPath, false);
                logger.info("Image replaced :: " + sspWebclientImage);
            }

            // The brand's white 2x web client logo is also installed as logos/customLogo.png. This
            // is the path that the System-Utility.xml edit below points the utility logo to, so
            // both steps belong together.
            Path srcPath = Paths.get(webclient_img_src_dir + File.separator + "ssp-logo-w@2x.png");
            Path destPath = Paths.get(oem_img_dest_dir + File.separator + "logos" + File.separator + "customLogo.png");
            FileUtil.replaceFile(srcPath, destPath, false);

            Path splashSrcPath = Paths.get(oem_img_src_dir + File.separator + "splash.png");
            // The splash screen goes to the images folder at the product home, not under webapps.
            Path splashDestPath = Paths.get(args[0] + File.separator + "images" + File.separator + "splash.png");
            FileUtil.replaceFile(splashSrcPath, splashDestPath, false);

            File resources = new File(args[0] + File.separator + "resources" + File.separator + "adssp");

            // This order matters: the generic name and link substitution runs first over every
            // .properties file, and the explicit per-key overrides run after it. The override
            // values are therefore written as given and are not rewritten by the substitutions.
            modifyKeysInPropertyFiles(resources, sspRebrandProps);
            replaceKeysInPropertyFiles(args[0], resources);

            findAndReplaceTextInFile(args[0], "conf" + File.separator + "adssp" + File.separator + "System-Utility.xml", "images/me-adssp-logo-b.png", "images/logos/customLogo.png");
            // Inserts a MOBILE_LOGO attribute right after the unique id of the mobile settings
            // element. The search text is kept at the start of the replacement, so the element
            // still matches its id.
            findAndReplaceTextInFile(args[0], "conf" + File.separator + "adssp" + File.separator + "SSPMobileSettings.xml", "UNIQUE_ID=\"SSPMobileAppSettings:UNIQUE_ID:1\"", "UNIQUE_ID=\"SSPMobileAppSettings:UNIQUE_ID:1\" MOBILE_LOGO=\"images/adssp-logo.png\" ");

            // The longer vendor-prefixed phrase is swapped before the bare product name in
            // wrapper.conf. This way the whole phrase becomes displayname instead of leaving the
            // vendor word in front of it.
            findAndReplaceTextInFile(args[0], "conf" + File.separator + "wrapper.conf", "CalvoDex ADSelfService Plus", sspRebrandProps.getProperty("displayname"));
            findAndReplaceTextInFile(args[0], "conf" + File.separator + "wrapper.conf", "ADSelfServicePlus", sspRebrandProps.getProperty("displayname"));
            findAndReplaceTextInFile(args[0], "conf" + File.separator + "startupmsgs.txt", "CalvoDex ADSelfService Plus", sspRebrandProps.getProperty("displayname"));
            findAndReplaceTextInFile(args[0], "conf" + File.separator + "TrayIconInfo.xml", "CalvoDex ADSelfService Plus", sspRebrandProps.getProperty("displayname"));
            // Same ordering for the tray icon file: the full phrase first, then any remaining
            // short product name.
            findAndReplaceTextInFile(args[0], "conf" + File.separator + "TrayIconInfo.xml", "ADSelfService Plus", sspRebrandProps.getProperty("displayname"));
            findAndReplaceTextInFile(args[0], "bin" + File.separator + "ADSelfService_Enroll" + ".hta", "ADSelfService Plus", sspRebrandProps.getProperty("displayname"));
            // The surrounding spaces, and the leading quote in the next call, limit the match to
            // the name standing as separate words. The padding is put back around displayname so
            // the script text keeps its spacing.
            findAndReplaceTextInFile(args[0], "resources" + File.separator + "Dependencies" + File.separator + "NPSExtension" + File.separator +
                    "setupNpsExtension.ps1", " ADSelfService Plus ", " " + sspRebrandProps.getProperty("displayname") + " ");
            findAndReplaceTextInFile(args[0], "resources" + File.separator + "Dependencies" + File.separator + "NPSExtension" + File.separator +
                    "setupNpsExtension.ps1", "\"ADSelfService Plus ", "\"" + sspRebrandProps.getProperty("displayname") + " ");
            findAndReplaceTextInFile(args[0], "resources" + File.separator + "Dependencies" + File.separator + "IISMFAModule" + File.separator +
                    "setupIISMFAModule.ps1", " ADSelfService Plus ", " " + sspRebrandProps.getProperty("displayname") + " ");
        } catch (Exception e) {
            // Only exceptions thrown directly in main land here. Helper failures are already
            // logged inside the helpers and do not reach this block.
            logger.log(Level.SEVERE, "Error in ZMONIT ADSSP Rebrand Action :: " + e.getMessage(), e);

        }
        logger.log(Level.INFO, "ZMONIT ADSSP Rebrand Action Ended ... :: ");
    }


    /**
     * Does a plain literal replacement of every occurrence on each line, with no regex, then
     * writes the file back. Files.write joins lines with the platform line separator and ends the
     * file with one, so the original line endings are not kept. A missing file or read error is
     * logged and the file is left as it was.
     */
    private static void findAndReplaceTextInFile(String home, String fileName, String searchText, String modifyText) {
        String filePath = home + File.separator + fileName;
        try {
            Path path = Paths.get(filePath);
            List<String> lines = Files.readAllLines(path);
            List<String> modifiedLines = lines.stream().map(line -> line.replace(searchText, modifyText)).collect(Collectors.toList());
            Files.write(path, modifiedLines);
            logger.info("Rebranding Text replaced successfully:: ");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in findAndReplaceTextInFile method :: " + e.getMessage(), e);
        }
    }


    /**
     * Returns an empty Properties when reading fails, so callers always get a non-null object.
     */
    private static Properties getProductSettingsProperties(String home) {
        Properties productSettings = new Properties();
        try {
            productSettings = PropertiesFileUtil.getPropertiesFromFile(home + File.separator + "conf" + File.separator + "product.conf");
            logger.info("properties " + productSettings);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getProductSettingsProperties method :: " + e.getMessage(), e);
        }
        return productSettings;
    }

    private static Properties getSSPRebrandProperties(String home) {
        Properties props = new Properties();
        try {
            props = PropertiesFileUtil.getPropertiesFromFile(home + File.separator + "conf" + File.separator + "OEMRebrand" + File.separator + "Zmonit" + File.separator + "copyright.conf");
            props.putAll(PropertiesFileUtil.getPropertiesFromFile(home + File.separator + "conf" + File.separator + "OEMRebrand" + File.separator + "Zmonit" + File.separator + "rebrandProps.conf"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getSSPRebrandProperties method :: " + e.getMessage(), e);
        }
        return props;
    }

    private static void storeProductSettingsProperties(Properties props, String home) {
        try {
            String productSettingsFile = home + File.separator + "conf" + File.separator + "product.conf";
            PropertiesFileUtil.updatePropertiesFile(props, productSettingsFile);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in storeProductSettingsProperties method :: " + e.getMessage(), e);
        }
    }

    /**
     * For each file in the brand's resources folder, the file of the same name under
     * destinationResource is loaded, and keys from the brand file are copied over. For example,
     * brand {a=X, b=Y} on destination {a=1, c=2} gives {a=X, c=2}; b is dropped because the
     * destination lacks it. A missing or unreadable source folder makes listFiles return null, and
     * nothing is done.
     */
    private static void replaceKeysInPropertyFiles(String home, File destinationResource) {
        FileOutputStream out = null;
        try {
            File sourceResource = new File(home + File.separator + "conf" + File.separator + "OEMRebrand" + File.separator + "Zmonit" + File.separator + "resources");
            File[] fileList = sourceResource.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    String destinationPath = destinationResource.getAbsolutePath() + File.separator + file.getName();
                    Properties destinationProps = PropertiesFileUtil.getPropertiesFromFile(destinationPath);
                    Properties keysToBeReplaced = PropertiesFileUtil.getPropertiesFromFile(file.getAbsolutePath());
                    // Only keys already present in the destination file are overwritten
                    for (Map.Entry<Object, Object> entry : keysToBeReplaced.entrySet()) {
                        String key = String.valueOf(entry.getKey());
                        if (destinationProps.containsKey(key)) {
                            destinationProps.setProperty(key, keysToBeReplaced.getProperty(key));
                        }
                    }
                    // Properties.store writes a timestamp comment line and escapes values. The
                    // file's original comments and key order are not kept.
                    out = new FileOutputStream(destinationPath);
                    destinationProps.store(out, null);
                    out.close();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in replaceKeysInPropertyFiles method :: " + e.getMessage(), e);
        } finally {
            try {
                // Closes out again, in case an exception left the stream of the last file open.
                CommonUtil.closeResources(out);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in closeResources method :: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Walks directories recursively and rewrites only files whose extension after the last dot is
     * properties, compared ignoring case. For example, Msg.fr.PROPERTIES gives extension
     * PROPERTIES and is processed, while README with no dot gives an empty extension and is
     * skipped. Keys are kept; only values change.
     */
    private static void modifyKeysInPropertyFiles(File file, Properties rebrandingProps) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (File f : fileList) {
                    modifyKeysInPropertyFiles(f, rebrandingProps);
                }
            } else {
                String fileName = file.getName();
                int dotIndex = fileName.lastIndexOf('.');
                String extension = dotIndex == -1 ? "" : fileName.substring(dotIndex + 1);
                if (extension.equalsIgnoreCase("properties")) {
                    in = new FileInputStream(file);
                    Properties props = new Properties();
                    // The stream is closed right after loading, so the same file can then be
                    // reopened for writing below.
                    props.load(in);
                    in.close();
                    Properties newProps = new Properties();
                    // Swap vendor names, links and mail ids in every value for the rebranded ones
                    for (Map.Entry<Object, Object> entry : props.entrySet()) {
                        // Every pattern uses the case-insensitive flag (?i) and is a regex, not a
                        // literal. Replacements run in the order written, each on the output of
                        // the previous ones.
                        String value = String.valueOf(entry.getValue());
                        value = value.replaceAll("(?i)support@product.example", rebrandingProps.getProperty("supportmailid"));
                        value = value.replaceAll("(?i)www.product.example", rebrandingProps.getProperty("prodUrl"));
                        // The vendor-prefixed product phrase is replaced before the bare product
                        // name, and the bare name before the single-word forms. Each longer form
                        // thus maps to one displayname, instead of its pieces being replaced
                        // separately.
                        value = value.replaceAll("(?i)CalvoDex ADSelfService Plus", rebrandingProps.getProperty("displayname"));
                        value = value.replaceAll("(?i)ADSelfService Plus", rebrandingProps.getProperty("displayname"));
                        value = value.replaceAll("(?i)ADSelfServicePlus ", rebrandingProps.getProperty("displayname") + " ");
                        value = value.replaceAll("(?i)ADSelfService ", rebrandingProps.getProperty("displayname") + " ");
                        value = value.replaceAll("(?i)ADSelfService_Plus_", rebrandingProps.getProperty("displayname"));
                        // Patterns ending in a space only match the name followed by a space. The
                        // space is added back after the substituted name.
                        value = value.replaceAll("(?i)ADSSP ", rebrandingProps.getProperty("displayname") + " ");
                        value = value.replaceAll("(?i)ADManager Plus", rebrandingProps.getProperty("admp_displayname"));
                        value = value.replaceAll("(?i)ServiceDesk Plus", rebrandingProps.getProperty("sdp_displayname"));
                        // The vendor word followed by a space becomes company_name, so vendor
                        // mentions left over after the product name swaps are still rebranded.
                        value = value.replaceAll("(?i)CalvoDex ", rebrandingProps.getProperty("company_name") + " ");
                        value = value.replaceAll("(?i)ZOHO Corp", rebrandingProps.getProperty("company_name"));
                        value = value.replaceAll("(?i)Zoho Corp", rebrandingProps.getProperty("company_name"));
                        value = value.replaceAll("(?i)ZOHO Corp Inc", rebrandingProps.getProperty("company_name"));
                        value = value.replaceAll("(?i)ZohoCorp", rebrandingProps.getProperty("company_name"));
                        value = value.replaceAll("(?i)zohocorp", rebrandingProps.getProperty("company_name"));
                        value = value.replaceAll("(?i)zoho", rebrandingProps.getProperty("company_name"));
                        value = value.replaceAll("(?i)https\\://store.vendor.example/self-service-password/index.html", rebrandingProps.getProperty("contacturl"));
                        value = value.replaceAll("(?i)mes@partner.example", rebrandingProps.getProperty("supportmailid"));
                        value = value.replaceAll("(?i)noreply@product.example", rebrandingProps.getProperty("supportmailid"));
                        // newProps starts empty and gets every key from props, so the rewritten
                        // file has the same key set as the one loaded.
                        newProps.setProperty(String.valueOf(entry.getKey()), value);
                    }
                    // Opening a FileOutputStream truncates the file before newProps is written.
                    // The whole file is replaced by the stored properties.
                    out = new FileOutputStream(file);
                    newProps.store(out, null);
                    out.close();
                    logger.info("Completed replacing file:" + file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in modifyKeysInPropertyFiles method :: " + e.getMessage(), e);
        } finally {
            try {
                // Also closes both streams when an exception skipped the explicit close calls
                // above. Closing errors are only logged.
                CommonUtil.closeResources(in, out);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in closeResources method :: " + e.getMessage(), e);
            }
        }
    }
}
