/*
 * Prepares one log entry for archiving by removing unwanted keys from the given JSON object in
 * place and recording which format it belongs to. The metadata map is cast to Log, which decides
 * between the application branch and the device branch. The application branch resolves a format
 * name from the cache and writes it back as FORMAT_NAME, while the device branch keeps the Log's
 * type as the format. TIME is converted to milliseconds at the end, and getJson returns the same
 * object that was passed in.
 */
package com.calvodex.ela.server.archive.store.record;

import com.adventnet.sa.server.lc.Log;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.formats.FormatDetailsCache;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveRecord {
    private JSONObject log;
    private String formatName;

    private static final java.util.logging.Logger LOGGER = Logger.getLogger(ArchiveRecord.class.getName());

    public ArchiveRecord(JSONObject log, boolean syslogFormat, Map logMap) {

        this.log = log;
        // logMap must really be a Log instance, or each of these casts throws ClassCastException.
        boolean appArchive = ((Log) logMap).isApp();
        // Device records keep this type as their format; the application branch below replaces it.
        this.formatName = ((Log) logMap).getType();

        JSONUtil.removeAllKeyValues(log, ArchiveConstants.COMMON_KEY_REMOVAL);

        if (appArchive) {
            String formatName = FormatDetailsCache.getInstance().getFormatName(CommonUtil.getLongObject(((Log) logMap).getFormatid()));
            // An unknown format id is replaced with the syslog format id and the name is looked up
            // again, so an entry whose id is not in the cache is archived as syslog.
            if (formatName == null) {
                LOGGER.info("Changing Format ID to syslog for : " + log.toString());
                try {
                    log.put("FORMATID", FormatDetailsCache.getInstance().getFormatID("syslog"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                formatName = FormatDetailsCache.getInstance().getFormatName(CommonUtil.getLongObject(log.opt("FORMATID")));
            }
            this.formatName = formatName;

            // If even the syslog lookup gives null, the JSON gets the label
            // UnFormattedApplications, but the formatName field and getFormat stay null.
            JSONUtil.putOpt(log, "FORMAT_NAME", formatName == null ? "UnFormattedApplications" : formatName);

            JSONUtil.removeAllKeyValues(log, ArchiveConstants.APP_KEY_REMOVAL);
            if (syslogFormat) {
                JSONUtil.removeAllKeyValues(log, ArchiveConstants.SYSLOG_APPMSG_KEY_REMOVAL);
            }
        } else {
            JSONUtil.removeAllKeyValues(log, ArchiveConstants.DEVICE_KEY_REMOVAL);
            if (syslogFormat) {
                JSONUtil.removeAllKeyValues(log, ArchiveConstants.SYSLOG_MSG_KEY_REMOVAL);
            }
        }

        // TIME is rewritten through ArchiveUtil.getLogTimeinMillis after all key removals,
        // whatever form it arrived in.
        JSONUtil.putOpt(log, "TIME", ArchiveUtil.getLogTimeinMillis(log.opt("TIME")));
    }

    public JSONObject getJson() {
        return this.log;
    }

    public String getFormat() {
        return this.formatName;
    }
}
