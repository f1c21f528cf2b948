/*
 * Maps the two IIS site types, FTP and HTTP, to parser log formats and resolves each format's
 * locale mapping ID. Each constant's constructor queries the database when the enum is first
 * loaded. The query requests the format, mapping and locale tables, filtered by format name and
 * the en_US locale, and takes LOCALEMAP_ID from the mapping row.
 */
package com.calvodex.ela.server.common.schedule.application.webserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Arrays;

public enum IISFormats {
    FTP("iis_w3cftp", "FTP"),
    HTTP("iis_w3cweb", "HTTP");
    String formatName;
    Long formatId;
    String siteType;

    public Long getFormatId() {
        return formatId;
    }

    public String getFormatName() {
        return formatName;
    }

    IISFormats (String formatName, String siteType) {
        try {
            this.formatName = formatName;
            this.siteType = siteType;
            Criteria criteriaForFormat = new Criteria(Column.getColumn("Parser_LogFormats", "FORMAT_NAME"), formatName, 0);
            Criteria criteriaForLocale = new Criteria(Column.getColumn("Parser_Locale", "LOCALE"), "en_US", 0);
            DataObject dataObj = PersistenceDBUtil.getPersistence().get(Arrays.asList("Parser_LogFormats", "Parser_Locale2FormatMapping", "Parser_Locale"), criteriaForFormat.and(criteriaForLocale));
            Row row = dataObj.getRow("Parser_Locale2FormatMapping", criteriaForFormat);
            // If the query throws DataAccessException, the catch below leaves formatId null and
            // the constant still loads, so getFormatId can return null.
            this.formatId = (Long) row.get("LOCALEMAP_ID");
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Compares siteType exactly and case-sensitively, so only FTP or HTTP succeed. Anything else,
     * including null, ends in IllegalArgumentException.
     */
    public static IISFormats getLogFormat(String siteType) throws IllegalArgumentException {
        for (IISFormats iisFormats : IISFormats.class.getEnumConstants()) {
            if (iisFormats.siteType.equals(siteType)) {
                return iisFormats;
            }
        }
        throw new IllegalArgumentException("Invalid Site Type");
    }
}
