/*
 * Narrows an IIS parent format by applying the rules of the IIS_FormatIdentifier format to header
 * lines. It starts where parent detection stopped and continues until a line yields a FORMAT
 * value.
 */
package com.calvodex.itsf.common.log.parser.format.subformat;

import com.calvodex.itsf.common.log.parser.extractor.LogFieldExtractor;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IISSubFormatIdentifier extends BaseSubFormatIdentifier {

    private static final Logger LOGGER = Logger.getLogger(IISSubFormatIdentifier.class.getName());
    private static final Long MAX_CHECK_LINE = 5l;
    private static IISSubFormatIdentifier iisSubFormatIdentifier = null;

    /**
     * Lazily creates and caches the shared instance.
     */
    public static IISSubFormatIdentifier getInstance() {
        if (iisSubFormatIdentifier == null)
            iisSubFormatIdentifier = new IISSubFormatIdentifier();
        return iisSubFormatIdentifier;
    }

    @Override
    public String getChildFormatName(Integer lineIndex, Long parentFormatID,ArrayList<String> headerLines) {
        try {
            String line = null;
            Map<String, Object> dataObject = new Hashtable<>();
            LogFieldExtractor fieldExtractor = new LogFieldExtractor(ITSFFormatUtil.getFormatId("IIS_FormatIdentifier", true), null);

            do {
                line = headerLines.get(lineIndex);
                dataObject = new Hashtable<>();
                fieldExtractor.extractFields(dataObject, line);
                lineIndex++;
            } while (lineIndex < MAX_CHECK_LINE && !dataObject.containsKey("FORMAT"));
            return (String) dataObject.get("FORMAT");
        } catch (Exception e) {
            // Any failure, such as an index past the list end, is logged and reported as null, so
            // the caller keeps the parent format.
            LOGGER.log(Level.SEVERE, "Exception while finding format for IIS : ", e);
        }
        return null;
    }
}
