/*
 * Decides from a file's MIME type and size whether it should be parsed. The limits, in megabytes,
 * are read once from ra-restricted-filetypes.properties in the conf folder under server.home and
 * scaled by the JVM heap size. The static block sets both before any check runs.
 */
package com.calvodex.dsp.riskanalysis.scan.validator;

import com.calvodex.fap.common.server.wrapper.DSPWrapperManager;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileScanValidator {

    private static final Logger LOGGER = Logger.getLogger("RiskAnalysisLogger");

    private static Properties properties;
    /**
     * Stays 1 if the heap size cannot be read; otherwise it is the max heap divided by 1000 with
     * integer division, e.g. 4096 gives 4, and anything below 1000 gives 0, which makes every
     * computed limit 0.
     */
    private static Integer heapSizeInGb = 1;
    private static final Long MEGA_BYTE = 1024L * 1024L;
    private static final String RESRICTEDFILEPATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "ra-restricted-filetypes.properties";
    private static final String MAX_FILE_SIZE_PROP = "max-file-size";

    static {
        properties = new Properties();
        try {
            heapSizeInGb = DSPWrapperManager.getMaxHeapSize().intValue() / 1000;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while gettig max Heap Size: ", ex.getMessage());
        }
        try (FileReader fileReader = new FileReader(RESRICTEDFILEPATH);) {
            properties.load(fileReader);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while loading configurations in FileScanValidator: ", e);
            e.printStackTrace();
        }
    }

    public static Boolean maxFileSizeCheck(Long fileSize) {
        Boolean isAllowed = true;
        // Example: max-file-size 50 and heap factor 4 give 50 × 1048576 × 4 = 209715200 bytes; the
        // Long constant makes the product a long. A missing property makes parseInt throw
        // NumberFormatException.
        long maxAllowedSize = Integer.parseInt(properties.getProperty(MAX_FILE_SIZE_PROP)) * MEGA_BYTE * heapSizeInGb;
        if (fileSize > maxAllowedSize) {
            isAllowed = false;
        }
        return isAllowed;
    }

    public static Boolean hasToParse(String mimeType, Long fileSize) {

        boolean needToParse = true;

        // A null MIME type or size is only logged, and the file is still parsed.
        if (mimeType == null) {
            LOGGER.log(Level.SEVERE, "MimeType is null");
        } else if (fileSize == null) {
            LOGGER.log(Level.SEVERE, "FileSize is null");
        } else if (mimeType.startsWith("audio/") || mimeType.startsWith("video/") || mimeType.startsWith("image/")) {
            needToParse = false;
        } else {
            // Per-type limits apply only to MIME types listed as keys in the properties; unlisted
            // types are parsed whatever their size.
            if (properties.getProperty(mimeType) != null) {
                long allowedSize = Integer.parseInt(properties.getProperty(mimeType)) * MEGA_BYTE * heapSizeInGb;
                if (fileSize > allowedSize) {
                    needToParse = false;
                }
            }

        }
        return needToParse;
    }

}
