/*
 * Represents one device platform row from IDMFConditionalAccessDevicePlatforms, with its regular
 * expressions compiled once in the constructor and used to classify a device either by its type
 * and OS strings or by its user agent. The two static factories load every row, sorted ascending
 * by DISPLAY_PRIORITY or MATCHING_PRIORITY, so callers iterating the list see platforms in that
 * priority order. Matching uses find, so a pattern hits anywhere in the input unless it anchors
 * itself.
 */
package com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers;

import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

class DevicePlatform {
    private String platformType;
    private String platformDisplayName;
    private Pattern platformTypePattern;
    private Pattern osTypePattern;
    private Pattern userAgentPattern;

    private static Logger logger = Logger.getLogger(DevicePlatform.class.getName());

    /**
     * Null pattern columns leave the matching field null, which the match methods treat as
     * described below; an invalid regex throws PatternSyntaxException here.
     */
    DevicePlatform(String platformType, String platformDisplayName, String platformTypePattern, String osTypePattern, String userAgentPattern) {
        this.platformType = platformType;
        this.platformDisplayName = platformDisplayName;
        if(platformTypePattern != null) {
            this.platformTypePattern = Pattern.compile(platformTypePattern);
        }
        if(osTypePattern != null) {
            this.osTypePattern = Pattern.compile(osTypePattern);
        }
        if(userAgentPattern != null) {
            this.userAgentPattern = Pattern.compile(userAgentPattern);
        }
    }

    public boolean isPlatformMatches(String deviceType, String osType) {
        // The platform type pattern is required, while a null OS pattern accepts any OS type.
        return (this.platformTypePattern != null) && this.platformTypePattern.matcher(deviceType).find() && (this.osTypePattern == null || this.osTypePattern.matcher(osType).find());
    }

    public boolean isUserAgentMatches(String userAgent) {
        // A platform without a user agent pattern never matches by user agent.
        return (this.userAgentPattern != null) && this.userAgentPattern.matcher(userAgent).find();
    }

    public String getPlatformType() {
        return this.platformType;
    }

    public String getPlatformDisplayName() {
        return this.platformDisplayName;
    }

    public static List<DevicePlatform> getDevicePlatformsForDisplay() {
        return getDevicePlatforms("DISPLAY_PRIORITY");
    }

    public static List<DevicePlatform> getDevicePlatformsForMatching() {
        return getDevicePlatforms("MATCHING_PRIORITY");
    }

    private static List<DevicePlatform> getDevicePlatforms(String sortColumnName) {
        List<DevicePlatform> devicePlatforms = new ArrayList<>();
        try {
            DataObject dataObject = DBUtil.getDataObject("IDMFConditionalAccessDevicePlatforms", null, null);
            // Sorts in memory in ascending order, so the list order follows the chosen priority
            // column.
            dataObject.sortRows("IDMFConditionalAccessDevicePlatforms", new SortColumn[]{new SortColumn("IDMFConditionalAccessDevicePlatforms", sortColumnName, true)});
            Iterator platformsIterator = dataObject.getRows("IDMFConditionalAccessDevicePlatforms");
            while (platformsIterator.hasNext()) {
                Row platformRow = (Row) platformsIterator.next();
                String platformType = (String) platformRow.get("PLATFORM_TYPE");
                String platformDisplayName = (String) platformRow.get("PLATFORM_DISPLAY_NAME");
                String platformTypePattern = (String) platformRow.get("PLATFORM_TYPE_PATTERN");
                String osTypePattern = (String) platformRow.get("OS_TYPE_PATTERN");
                String userAgentPattern = (String) platformRow.get("CUSTOM_UA_PATTERN");
                DevicePlatform platform = new DevicePlatform(platformType, platformDisplayName, platformTypePattern, osTypePattern, userAgentPattern);
                devicePlatforms.add(platform);
            }
        } catch (Exception e) {
            // Any failure, such as a database error or a bad pattern in one row, stops the loop;
            // the platforms built so far are still returned, which may be an empty list.
            logger.log(Level.SEVERE, "Error in getting device platforms", e);
        }
        return devicePlatforms;
    }
}
