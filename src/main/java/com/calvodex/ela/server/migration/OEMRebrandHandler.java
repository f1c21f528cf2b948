/*
 * Applies an OEM rebrand to an installed product tree whose home folder is passed as the first
 * program argument. main loads product.conf and three OEM property files, and marks product.conf
 * as rebranded on the first run only. It then copies replacement images into place and rewrites
 * each .properties file under lib/resources and each file under webapps/event/html with the OEM
 * display name, company name and URLs. Finally it moves the OEM error page into place and patches
 * fixed strings in config, batch and XML files. Further static methods update database rows and
 * product images for other callers. Most helpers catch and print their own exceptions, so one bad
 * file usually leaves the later steps running.
 */
package com.calvodex.ela.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ela.server.settings.client.RebrandingManager;
import com.calvodex.itsf.common.io.file.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

public class OEMRebrandHandler {
    public static Logger logger = Logger.getLogger(OEMRebrandHandler.class.getName());
    /**
     * Target names in the client images folder. Entry i is overwritten from REBRAND_IMAGES[i], so
     * both arrays must keep the same length and order. Most names match, but a few differ by
     * extension: index 1 copies about-banner.png onto about-banner.jpg, and index 8 copies
     * pdf_preview.png onto pdf_preview.gif.
     */
    public static final String[] OEM_IMAGES = { "alert_mail_logo.png",
                "about-banner.jpg",
                "product-logo-fs@2x.png",
                "product-logo-fs-nm@2x.png",
                "ela_login_preview.png",
                "ela-logo.png",
                "ela-logo-w.png",
                "foot.jpg",
                "pdf_preview.gif",
                "pdf_foot_preview.gif",
                "top_band_preview.png",
                "top_band_preview1.png",
                "top_band_preview2.png",
                "ela-logo-w@2x.png",
                "threat-analytics.png",
                "ee-architecture.gif" };
        
    /**
     * Source names in the OEM images folder. main loops over this array's length and indexes
     * OEM_IMAGES with the same counter, so OEM_IMAGES must be at least as long.
     */
    public static final String[] REBRAND_IMAGES = { "alert_mail_logo.png",
                "about-banner.png",
                "product-logo-fs@2x.png",
                "product-logo-fs-nm@2x.png",
                "ela_login_preview.png",
                "ela-logo.png",
                "ela-logo-w.png",
                "foot.jpg",
                "pdf_preview.png",
                "pdf_foot_preview.gif",
                "top_band_preview.png",
                "top_band_preview1.png",
                "top_band_preview2.png",
                "ela-logo-w@2x.png",
                "threat-analytics.png",
                "ee-architecture.gif" };
                
/**
 * Copied from the OEM images folder into the home images folder under the same names, with no
 * renaming.
 */
public static final String[] WRAPPER_IMAGES = { "splash.png","tray_status_top.png"};

/**
 * Target names for replaceOEMRebrandImages, paired by index with PRODUCT_OEM_REBRAND_IMAGES. For
 * example, index 2 overwrites pdf.jpg with pdf.png.
 */
public static final String[] PRODUCT_REBRAND_IMAGES = { "eventlog_login_logo.png", "syslog_logo.png", "pdf.jpg","tray_status_top.png" };

public static final String[] PRODUCT_OEM_REBRAND_IMAGES = { "eventlog_login_logo.png", "syslog_logo.png", "pdf.png","tray_status_top.png" };

/**
 * args[0] must be the installation home, because every path is built from it. A missing argument
 * throws before the try block and leaves main uncaught.
 */
public static void main(String [] args) throws Exception{
        // All image copies read from this OEM folder. The client and wrapper folders built next
        // are the copy targets.
        String help_img_dir = args[0] + File.separator + "conf" + File.separator +"OEMRebrand" + File.separator + "Zmonit" + File.separator + "images";
        String client_img_dir = args[0] + File.separator +"webapps"+ File.separator +"event"+ File.separator +"images";
        String wrapper_img_dir = args[0] + File.separator +"images";

        try{
            Properties productProps = getProductSettingsProperties(args[0]);
            logger.info("Properties read");
            
            // The merged OEM set supplies productname, displayname, company_name, company_url and
            // url to the steps below. replacei18nKeys also uses it whole as a key-to-value map.
            Properties props = getOEMproperties(args[0]);
            
            // Only the first run sets the flag and records the OEM product name. Later runs leave
            // product.conf alone but still repeat every file step below.
            if(Boolean.parseBoolean(productProps.getProperty("isOEMRebrandingEnabled","false")))
                logger.info("OEMRebranding is already enabled");
            else{
                productProps.setProperty("isOEMRebrandingEnabled","true");
                // productname must be present in the OEM files. Properties rejects a null value,
                // which would throw here and end the run in the catch below.
                productProps.setProperty("OEMRebrandedProduct",props.getProperty("productname"));
                storeProductSettingsProperties(productProps,args[0]);
            }
            // Each pass hands copyFile REBRAND_IMAGES[i] as the image name and OEM_IMAGES[i] as
            // the image to be replaced, from the OEM folder into the client images folder.
            for(int i = 0; i < REBRAND_IMAGES.length ; i++){
                String imageToBeReplaced = OEM_IMAGES[i];
                String imageName  = REBRAND_IMAGES[i];
                RebrandingManager.copyFile(help_img_dir, client_img_dir, imageName,imageToBeReplaced);
                logger.info("Image copied "+imageName);
                }
            for(int i = 0; i < WRAPPER_IMAGES.length ; i++){
                    String imageName  = WRAPPER_IMAGES[i];
                    RebrandingManager.copyFile(help_img_dir, wrapper_img_dir, imageName,imageName);
                    logger.info("Wrapper Image copied --- "+imageName);
                }
            // i18nChange runs first and rewrites brand words inside every value.
            // replaceAllHelpKeys and replacei18nKeys then overwrite whole values, so their results
            // are kept as given and never go through the brand-word regexes.
            File resources = new File(args[0]+File.separator+"lib"+File.separator+"resources");
            i18nChange(resources,props);
            replaceAllHelpKeys(resources);
            replacei18nKeys(props,resources);
            
            // The same variable is reused for the HTML folder. replaceTemplate rewrites every file
            // there regardless of extension.
            resources = new File(args[0]+File.separator+"webapps"+File.separator+"event"+File.separator+"html");
            replaceTemplate(resources,props);
            // This is a move, not a copy, so after the first successful run the OEM source file no
            // longer exists and later runs only log a failure.
            replaceCustomErrorFile(args[0],"customerror.html");
            
            // Each replaceKeywordInFile call swaps one exact literal. A file without that text is
            // still read and rewritten, with its lines rejoined by the platform separator.
            String servicePropertyFile = args[0] + File.separator +"conf"+File.separator+"service.properties";
            replaceKeywordInFile(servicePropertyFile, "productName=Eventlog Analyzer", "productName=NORTHWIND ELA");
            replaceKeywordInFile(servicePropertyFile, "https://www.youtube.com/watch?v=DU7SvRhJ_i4&feature=youtu.be", "http://www.northwind.example/contact.html");
            
            // The product name in the wrapper config, startup message, tray tooltip and mail
            // footer is replaced with fixed literals written here, not with values read from the
            // OEM properties.
            String wrapperFile = args[0] + File.separator + "server" + File.separator + "conf"+File.separator+"wrapper.conf";
            replaceKeywordInFile(wrapperFile, "wrapper.displayname=CalvoDex EventLog Analyzer", "wrapper.displayname=NORTHWIND ELA");

            String startUpMsgFile = args[0] + File.separator + "server" + File.separator + "conf"+File.separator+"startupmsgs.txt";
            replaceKeywordInFile(startUpMsgFile, "Starting CalvoDex EventLog Analyzer", "Starting NORTHWIND ELA");

            String trayIconFile = args[0] + File.separator + "server" + File.separator + "conf"+File.separator+"TrayIconInfo.xml";
            replaceKeywordInFile(trayIconFile, "ToolTipText=\"CalvoDex EventLog Analyzer\"", "ToolTipText=\"NORTHWIND ELA\"");
            replaceKeywordInFile(trayIconFile, "ParamValue=\"CalvoDex EventLog Analyzer\"", "ParamValue=\"NORTHWIND ELA\"");

            String alertMailNotif = args[0] + File.separator + "server" + File.separator + "conf"+File.separator+"ELAMailCoverPlain.txt";
            replaceKeywordInFile(alertMailNotif, "--CalvoDex EventLog Analyzer", "--NORTHWIND ELA");

            String runSECBat = args[0] + File.separator + "bin"+File.separator+"runSEC.bat";
            // The replacement no longer contains the literal -ELAhome, so running the handler
            // again leaves both scripts unchanged.
            replaceKeywordInFile(runSECBat, "-ELAhome", "-NORTHWINDELAhome");
            String stopSECBat = args[0] + File.separator + "bin"+File.separator+"stopSEC.bat";
            replaceKeywordInFile(stopSECBat, "-ELAhome", "-NORTHWINDELAhome");

            // Points the dashboard help tooltip at the OEM contact page instead of the bundled
            // help path.
            String apacheOverviewXml = args[0] + File.separator + "conf"+File.separator+"EventLogAnalyzer"+File.separator+"dashboard"+File.separator+"template"+File.separator+"ApacheOverview.xml";
            replaceKeywordInFile(apacheOverviewXml, "HELP_TOOLTIP_REDIRECT=\"/help/StandaloneManagedServer-UserGuide/Add-devices/AddingApplicationSources/analyzing-application-logs.html\"", "HELP_TOOLTIP_REDIRECT=\"http://www.northwind.example/contact.html\"");

            
        }catch(Exception e){
            // Any exception that reaches here skips every remaining step, but files already
            // written stay changed.
            e.printStackTrace();
        }
    }

    /**
     * Reads the file as lines, replaces the keyword literally on each line (not as a regex),
     * rejoins the lines with System.lineSeparator and writes the whole text back. As a result a
     * trailing newline is dropped. A missing file raises NoSuchFileException, an IOException,
     * which is printed, and the run goes on.
     */
    public static void replaceKeywordInFile(String filePath,String keyword,String newValue) {
    
        Path path = Paths.get(filePath);

        // The whole content is collected into one string inside try-with-resources before
        // Files.write opens the same path, so reading and writing do not overlap.
        try (Stream<String> lines = Files.lines(path)) {
        
            String updatedContent = lines
                    .map(line -> line.replace(keyword, newValue))
                    .collect(Collectors.joining(System.lineSeparator()));

            Files.write(path, updatedContent.getBytes());

            logger.info("File updated successfully " + filePath);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void replaceAllHelpKeys(File file){
        FileInputStream in = null;
        FileOutputStream out = null;
        String companyUrl = "http://www.northwind.example/contact.html";        
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (File f : fileList) {
                replaceAllHelpKeys(f);
            }
        } else {
            try {
                String fileName = file.getName();
                int dotIndex = fileName.lastIndexOf('.');
                // The extension is the text after the last dot, compared case-insensitively. For
                // example, a.b.PROPERTIES yields PROPERTIES and is processed, while a name with no
                // dot yields an empty extension and is skipped.
                String exten = (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
                if (exten.equalsIgnoreCase("properties")) {
                    in = new FileInputStream(file);
                    Properties props = new Properties();
                    props.load(in);
                    // The input is closed as soon as loading finishes so the same file can be
                    // reopened for writing. The finally block closes it again, which does nothing
                    // on a closed stream.
                    in.close();
                    for(String key:props.stringPropertyNames()){
                         String value = props.getProperty(key);
                         if(value.contains("/help/Standalone") || value.contains("www.calvodex")){
                            props.setProperty(key,companyUrl);
                            logger.info("key : "+key+" , value : "+companyUrl);
                         }
                    }
                            
                    // Properties.store(OutputStream) writes a timestamp comment line first and
                    // escapes characters outside ISO 8859-1 as unicode escapes.
                    out = new FileOutputStream(file);
                    props.store(out, null);
                    out.close();
                    logger.info("Saved ... " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * In each .properties file under the tree, every key that also appears in the given set takes
     * that set's value. Keys found only in the given set are not added. For example, a bundle line
     * k=old becomes k=new when properties holds k=new.
     */
    public static void replacei18nKeys(Properties properties, File file){
        FileInputStream in = null;
        FileOutputStream out = null;
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (File f : fileList) {
                replacei18nKeys(properties, f);
            }
        } else {
            try {
                String fileName = file.getName();
                int dotIndex = fileName.lastIndexOf('.');
                String exten = (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
                if (exten.equalsIgnoreCase("properties")) {
                    in = new FileInputStream(file);
                    Properties props = new Properties();
                    props.load(in);
                    in.close();
                    for(String key:props.stringPropertyNames()){
                        if(properties.containsKey(key)){
                            props.setProperty(key,properties.getProperty(key));
                            logger.info("key : "+key+" , value : "+properties.getProperty(key));
                        }
                    }
                    out = new FileOutputStream(file);
                    props.store(out, null);
                    out.close();
                    logger.info("Saved ... " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
    }
    /**
     * Sets PRIORITY to -1 on the ADSActions rows whose ACTION_NAME matches one of the three names
     * in omitList, using the comparator code passed to Criteria. Failures are printed and logged
     * but not rethrown.
     */
    public static void removeTabs(){
        String []  omitList = {"LOGME","SUPPORT","SUPPORT_FOR_GUEST"} ;
        try {

            UpdateQuery updateQuery=new  UpdateQueryImpl("ADSActions");
            Criteria crit=new Criteria(Column.getColumn("ADSActions","ACTION_NAME"),omitList,8);

            updateQuery.setUpdateColumn("PRIORITY",-1);
            updateQuery.setCriteria(crit);

            DataAccess.update(updateQuery);
            logger.info("Removed Logme and Support Tab");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("Exception in removing the tabs") ;
        }

    }

    /**
     * Unlike removeTabs, this update sets no criteria, so the new sender address is not limited to
     * particular rows. Failures are printed, logged and swallowed.
     */
    public static void changeMailSetting(){
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSMailSettings");
            
            updateQuery.setUpdateColumn("FROM_MAIL_ID","noreply@northwind.example");

            DataAccess.update(updateQuery);
            logger.info("Mail settings Updated");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("Exception in updating mail settings") ;
        }


    }

    /**
     * Reads all columns of ADSCreatorV2Details into a DataObject, calls deleteRows on it with a
     * null Criteria, and passes the changed DataObject to DataAccess.update. Errors are printed
     * and logged without being rethrown.
     */
    public static void removeAdsCreatorEntry(){
        try {        
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSCreatorV2Details"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCreatorV2Details", "*"));
        DataObject dataObject = DataAccess.get(selectQuery);
        dataObject.deleteRows("ADSCreatorV2Details",(Criteria) null);
        DataAccess.update(dataObject);
        logger.info("AdsV2Creator Entry Removed");
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("Exception in removeAdsCreatorEntry") ;

        }
    }

    /**
     * Takes the home folder from the server.home system property rather than an argument. If that
     * property is unset, string concatenation makes both paths start with the text null. It pairs
     * names by index the same way main does, copying PRODUCT_OEM_REBRAND_IMAGES[i] onto
     * PRODUCT_REBRAND_IMAGES[i].
     */
    public static void replaceOEMRebrandImages(){
        String oem_img_dir = System.getProperty("server.home") + File.separator + "conf" + File.separator +"OEMRebrand" + File.separator + "Zmonit" + File.separator + "images";
        String client_img_dir = System.getProperty("server.home") + File.separator +"webapps"+ File.separator +"event"+ File.separator + "images";
        //Replace ELA Images in client images folder
        for(int i = 0; i < PRODUCT_REBRAND_IMAGES.length ; i++){
            String imageToBeReplaced = PRODUCT_REBRAND_IMAGES[i];
            String imageName  = PRODUCT_OEM_REBRAND_IMAGES[i];
            RebrandingManager.copyFile(oem_img_dir, client_img_dir, imageName,imageToBeReplaced);
            logger.info("Image copied "+imageName);

            } 
    }
    public static Properties getOEMproperties(String home){
        Properties  oemDetails = FileHandler.fileToProperties(new File (home+File.separator+"conf"+File.separator+"OEMRebrand"+File.separator+"Zmonit"+File.separator+"copyright.conf"));
        oemDetails.putAll(FileHandler.fileToProperties(new File (home+File.separator+"conf"+File.separator+"OEMRebrand"+File.separator+"Zmonit"+File.separator+"rebrandProps.conf")));
        oemDetails.putAll(FileHandler.fileToProperties(new File (home+File.separator+"conf"+File.separator+"OEMRebrand"+File.separator+"Zmonit"+File.separator+"resources"+File.separator+"MessageResources_OEM_keys.properties")));
        return oemDetails;
    }
    /**
     * Loads product.conf and logs all its entries. main may change it and write it back through
     * storeProductSettingsProperties.
     */
    public static Properties getProductSettingsProperties(String home) {
        Properties productSettings = FileHandler.fileToProperties(new File (home+File.separator+"conf"+File.separator+"product.conf"));
        logger.info("properties "+productSettings);
        return productSettings;
        
    }
    /**
     * In each .properties file under the tree, every value goes through a chain of
     * case-insensitive regex replacements of product and company wording, and the result is stored
     * as a new set. Longer phrases run before their parts, so a full company-plus-product phrase
     * becomes displayname in one step and no company word is left in front. displayname and
     * company_name act as replacement strings, so a $ or \ in them is read as replacement syntax.
     * Each call has its own try block, so one failing file does not stop its siblings.
     */
    private static void i18nChange(File file, Properties copy){
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (File f : fileList) {
                    i18nChange(f,copy);
                }
            } else {
                String fileName = file.getName();
                int dotIndex = fileName.lastIndexOf('.');
            String exten = (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
            
            if (exten.equalsIgnoreCase("properties")) {
                in = new FileInputStream(file);            
                Properties props = new Properties();
                props.load(in);
                in.close();
                Properties newProps = new Properties();
                // Values are rebuilt into a fresh Properties. Keys are copied unchanged through
                // String.valueOf.
                for (Map.Entry mape:props.entrySet()){
                        String value =String.valueOf(mape.getValue());
                        String companyUrl = copy.getProperty("company_url");
                        companyUrl = companyUrl.replace("http://","");
                        companyUrl = companyUrl.replace("https://","");
                        value=value.replaceAll("(?i)CalvoDex Eventlog Analyzer",copy.getProperty("displayname"));
                        value=value.replaceAll("(?i)EventLog Analyzer", copy.getProperty("displayname"));
                        value=value.replaceAll("(?i)EvenLog Analyzer", copy.getProperty("displayname"));
                        value=value.replaceAll("(?i)EventLogAnalyzer", copy.getProperty("displayname"));
                        value=value.replaceAll("(?i)eventlog-analyzer", copy.getProperty("displayname"));
                        value=value.replaceAll("(?i)ZOHO Corp", copy.getProperty("company_name"));
                        value=value.replaceAll("(?i)Zoho Corp", copy.getProperty("company_name"));
                        value=value.replaceAll("(?i)ZohoCorp", copy.getProperty("company_name"));
                        value=value.replaceAll("(?i)zohocorp", copy.getProperty("company_name"));
                        value=value.replaceAll("(?i)zoho", copy.getProperty("company_name"));
                        value=value.replaceAll("(?i)ServiceDesk Plus", "SDP");
                        value=value.replaceAll("(?)ManageEngine", copy.getProperty("displayname"));
                        newProps.setProperty(String.valueOf(mape.getKey()), value);
                        }

                out = new FileOutputStream(file);
                newProps.store(out, null);
                
                out.close();
                logger.info("Completed replacing file:" + file.getAbsolutePath());
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    }
    public static void replaceTemplate(File file,Properties copy) throws IOException{
        FileInputStream fis = null;
        FileOutputStream fos = null;
        String value = null;
        
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (File f : fileList) {
                replaceTemplate(f,copy);
            }
        } else {
        try {
           fis = new FileInputStream(file);
           value = IOUtils.toString(fis, Charset.defaultCharset());
           String companyUrl = copy.getProperty("company_url");
           companyUrl = companyUrl.replace("http://","");
           companyUrl = companyUrl.replace("https://","");

           value=value.replaceAll("(?i)www.calvodex.com", companyUrl );
           value=value.replaceAll("(?i)EventLog Analyzer", copy.getProperty("displayname"));
            value=value.replaceAll("(?i)EventLogAnalyzer", copy.getProperty("displayname"));
            value=value.replaceAll("(?i)eventlog-analyzer", copy.getProperty("displayname"));
            value=value.replaceAll("(?i)Zoho Corp", copy.getProperty("company_name"));
            value=value.replaceAll("(?i)ZohoCorp", copy.getProperty("company_name"));
            value=value.replaceAll("(?i)zohocorp", copy.getProperty("company_name"));
            value=value.replaceAll("(?i)zoho", copy.getProperty("company_name"));
            value=value.replaceAll("(?i)ServiceDesk Plus", "SDP");
            value=value.replaceAll("(?i)zohocorp.com", copy.getProperty("url"));
            value=value.replaceAll("(?i)calvodex.com", copy.getProperty("url"));
            value=value.replaceAll("(?i)eventloganalyzer.com", copy.getProperty("url"));
    
    
            // Runs after the host-name patterns, so names such as calvodex.com are first replaced
            // as a whole by url before the bare word is replaced here.
            value=value.replaceAll("(?i)CalvoDex", copy.getProperty("displayname"));
    
           fos = new FileOutputStream(file);
           IOUtils.write(value,fos,Charset.defaultCharset());
           // Streams are closed here and again in finally. A second close on these streams has no
           // effect.
           fis.close();
           fos.close();
           logger.info("Completed replacing file:" + file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {              
               fis.close();
               fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }       
}
/**
 * Writes the settings to conf/product.conf through PropertiesFileUtil. Any failure propagates to
 * main's catch and ends the run.
 */
private static void storeProductSettingsProperties(Properties p,String home) throws Exception {
    String productSettingsFile = home + File.separator + "conf" + File.separator + "product.conf";
    PropertiesFileUtil.updatePropertiesFile(p, productSettingsFile);
    logger.info("Stored product settings :"+p);
}
/**
 * Moves the OEM copy of fileName over the webapp html copy, with REPLACE_EXISTING allowing the
 * existing file to be overwritten. The OEM source is gone after a success, so a repeat run fails
 * here and only logs the failure.
 */
public static void replaceCustomErrorFile(String home,String fileName) {
    String customeErrorFile = home + File.separator + "webapps" + File.separator + "event" + File.separator + "html" + File.separator + fileName;
    String OEMerrorFile = home + File.separator + "conf" + File.separator + "OEMRebrand" + File.separator + "Zmonit" + File.separator + fileName;
    Path oldFilePath = Paths.get(customeErrorFile);
    Path newFilePath = Paths.get(OEMerrorFile);
    
    try {
        Files.move(newFilePath, oldFilePath, StandardCopyOption.REPLACE_EXISTING);
        logger.info("File replaced successfully " + fileName);
    } catch(IOException e) {
        logger.info("File replacement failed "+fileName);
        e.printStackTrace();
    }
}
}
