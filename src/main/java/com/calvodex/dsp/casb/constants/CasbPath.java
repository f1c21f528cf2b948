/*
 * Resolves the server.home system property once, when the class is initialized, and derives from
 * it public static path strings that other code reads. Most of these paths lie under the
 * Tmp/casb_temp tree and are created on disk here. Each directory path except the three threat
 * feed paths ends with the platform separator, so a file name can be appended directly. The fields
 * are mutable statics with no setters, so their values are whatever this block left.
 */
package com.calvodex.dsp.casb.constants;

import com.calvodex.dsp.casb.utils.CasbCommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbPath {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    public static String serverHome;
    public static String serverTemp;
    public static String casbTemp;
    public static String casbProcessed, casbErrDumpProcessedData;
    public static String rawData, processedData, errDumpProcessedData, invalidData, invalidRequest;
    public static String threatFeedsPath, threatFeedsTempPath, threatStorePath;
    public static String keyStore, certificate, certificateTemp, certificateOld, keyStoreOld, keyStoreTemp, certTemp, appServicesMapDb, retreivePath;
    public static String fapFolder, agentDownloadFolder;
    public static String ck_ks, ck_ks_temp;
    /**
     * These two names are set in their declarations, which run before the static block below
     * because static initializers execute in source order.
     */
    public static String pc_name = "cp-policy-customer.xml";
    public static String pc;
    public static String pc_temp, ck_ks_name = "cacerts", ck_cert_temp, jre_cacerts, jreCert;

    static {

        try {
            // server.home must be set before this class is first used: a null property makes the
            // File constructor throw NullPointerException, which the catch below does not handle,
            // so class initialization fails.
            File home = new File(System.getProperty("server.home"));
            // The trailing separator lets every later path be built by plain concatenation; for
            // example a home of /opt/srv yields /opt/srv/ and then a serverTemp of /opt/srv/Tmp/.
            serverHome = home.getCanonicalPath() + File.separator;
            serverTemp = serverHome + "Tmp" + File.separator;
            // casbTemp and the two paths built on it are relative fragments; their absolute
            // versions come from prefixing serverTemp, as processedData does.
            casbTemp = "casb_temp" + File.separator;
            casbProcessed = casbTemp + "processed" + File.separator;
            casbErrDumpProcessedData = casbTemp + "errDumpProcessed" + File.separator;
            invalidData = serverTemp + casbTemp + "invalidData" + File.separator;
            invalidRequest = serverTemp + casbTemp + "invalidRequest" + File.separator;
            rawData = serverTemp + casbTemp + "raw" + File.separator;
            processedData = serverTemp + casbProcessed;
            errDumpProcessedData = serverTemp + casbErrDumpProcessedData;
            // mkdirs also creates missing parents such as Tmp and casb_temp, and its result is
            // ignored, so an existing directory and a failed creation both pass silently.
            new File(rawData).mkdirs();
            new File(processedData).mkdirs();
            new File(invalidData).mkdirs();
            new File(invalidRequest).mkdirs();
            threatFeedsPath = serverTemp + casbTemp + "threat-feeds";
            threatFeedsTempPath = threatFeedsPath + File.separator + "temp";
            threatStorePath = threatFeedsPath + File.separator + "mapDb";
            // Only the threat-feeds folder itself is created; the temp and mapDb paths under it
            // stay plain strings with no trailing separator.
            new File(threatFeedsPath).mkdirs();

            keyStore = serverTemp + casbTemp + "keyStore" + File.separator;
            keyStoreOld = serverTemp + casbTemp + "keystore_old" + File.separator;
            keyStoreTemp = serverTemp + casbTemp + "keyStore_temp" + File.separator;
            certificate = serverTemp + casbTemp + "certificate" + File.separator;
            certificateOld = serverTemp + casbTemp + "certificate_old" + File.separator;
            certificateTemp = serverTemp + casbTemp + "certificate_temp" + File.separator;
            certTemp = serverTemp + casbTemp + "cert_temp" + File.separator;
            new File(keyStore).mkdirs();
            new File(keyStoreOld).mkdirs();
            new File(keyStoreTemp).mkdirs();
            new File(certificate).mkdirs();
            new File(certificateOld).mkdirs();
            new File(certificateTemp).mkdirs();
            new File(certTemp).mkdirs();

            ck_ks = serverTemp + casbTemp + "clientKeystore" + File.separator;
            ck_ks_temp = serverTemp + casbTemp + "ck_temp" + File.separator;
            ck_cert_temp = serverTemp + casbTemp + "ck_cert_temp" + File.separator;
            jre_cacerts = jreCert = "lib" + File.separator + "security" + File.separator + "cacerts";
            new File(ck_ks).mkdirs();
            new File(ck_ks_temp).mkdirs();
            new File(ck_cert_temp).mkdirs();

            pc = serverTemp + casbTemp + "policyConfig" + File.separator;
            pc_temp = serverTemp + casbTemp + "pc_temp" + File.separator;
            new File(pc).mkdirs();
            new File(pc_temp).mkdirs();

            appServicesMapDb = serverTemp + casbTemp + "mapdb" + File.separator;
            new File(appServicesMapDb).mkdirs();

            fapFolder = serverHome + File.separator + "webapps" + File.separator + "fap" + File.separator;
            new File(fapFolder).mkdirs();
            agentDownloadFolder = fapFolder + "agent" + File.separator;
            new File(agentDownloadFolder).mkdirs();

            retreivePath = serverTemp + casbTemp + "retreivePath" + File.separator;
            new File(retreivePath).mkdirs();
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }
}
