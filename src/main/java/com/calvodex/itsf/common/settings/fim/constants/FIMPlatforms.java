/*
 * Maps the two FIM platforms to their rows in the FIM_Platforms table and to device categories.
 * Database lookups turn a numeric platform ID into a name, which is resolved through getPlatform,
 * or turn a name into its ID. Any failure in these lookups is logged and returned as null.
 * getPlatform is the single name parser and falls back to WINDOWS for unknown names. The category
 * and criteria helpers likewise treat anything that is not their one matched case as the other
 * platform.
 */
package com.calvodex.itsf.common.settings.fim.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum FIMPlatforms {

    WINDOWS ("windows"),
    LINUX ("linux");
    
    /**
     * Holds the lower-case name that getPlatformId() matches against the NAME column of
     * FIM_Platforms.
     */
    private String platFormName = null;

    private static final Logger LOGGER = Logger.getLogger(FIMPlatforms.class.getName());
        
        FIMPlatforms(String platformName){
            this.platFormName = platformName;
        }

        public static FIMPlatforms getFIMPlatform(final Long platformId){
            try{
                String platformName = null;
                // Only the first matching row is used. An empty result, a missing row or any
                // exception gives null.
                DataObject doo = PersistenceHandler.getPersistence().get("FIM_Platforms",new Criteria(Column.getColumn("FIM_Platforms", FIMConstants.COLUMN_ID), platformId, 0));
                if(doo.isEmpty()){
                    return null;
                }
                Row fimPlatformRow = doo.getRow("FIM_Platforms",(Row) null);
                if(fimPlatformRow == null){
                    return null;
                }
                platformName = (String)fimPlatformRow.get(FIMConstants.COLUMN_NAME);
                // The stored name passes through getPlatform, so any name other than windows or
                // linux (in any case) yields WINDOWS rather than null.
                return FIMPlatforms.getPlatform(platformName);
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            return null;
        }
        /**
         * Queries by this constant's lower-case name. Returns null when FIM_Platforms has no such
         * row or the query fails.
         */
        public Long getPlatformId(){
            Long platformId = null;
            try{
                DataObject doo = PersistenceHandler.getPersistence().get("FIM_Platforms",new Criteria(Column.getColumn("FIM_Platforms", FIMConstants.COLUMN_NAME), this.platFormName, 0));
                if(!doo.isEmpty()){
                    Row fimPlatformRow = doo.getRow("FIM_Platforms", (Row) null);
                    if(fimPlatformRow != null){
                        platformId = (Long) fimPlatformRow.get(FIMConstants.COLUMN_ID);
                    }
                }
            }
            catch(Exception e){
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            return platformId;
        }
        
        /**
         * The getPlatform check rejects only a null name, because unknown names resolve to
         * WINDOWS. The query then uses platformName exactly as given, not the constant's name. For
         * example, "LINUX" passes the check but is looked up as "LINUX".
         */
        public static Long getPlatformId(final String platformName){
            Long platformId = null;
            try{
                FIMPlatforms platform = FIMPlatforms.getPlatform(platformName);
                if(platform== null){
                    return null;
                }
                DataObject doo = PersistenceHandler.getPersistence().get("FIM_Platforms",new Criteria(Column.getColumn("FIM_Platforms", FIMConstants.COLUMN_NAME), platformName, 0));
                if(!doo.isEmpty()){
                    Row fimPlatformRow = doo.getRow("FIM_Platforms", (Row) null);
                    if(fimPlatformRow != null){
                        platformId = (Long) fimPlatformRow.get(FIMConstants.COLUMN_ID);
                    }
                }
            }
            catch(Exception e){
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            return platformId;
        }
    
        public static FIMPlatforms getPlatform(final String platformName){
            if(platformName == null){
                return null;
            }
            // Matching ignores case, so "Linux" gives LINUX and "solaris" gives WINDOWS; only a
            // null name gives null.
            switch(platformName.toLowerCase()){
                case "windows":
                    return FIMPlatforms.WINDOWS;
                case "linux":
                    return FIMPlatforms.LINUX;
                default:
                    return FIMPlatforms.WINDOWS;
            }
        }

        /**
         * Both constants have a case, so null is returned only if a constant is added without one.
         */
        public String getDefOS() {
            switch(this){
                case WINDOWS:
                    return "Windows";
                case LINUX:
                    return "Linux";
            }
            return null;
        }
        public String getPlatFormName() {
            return this.platFormName;
        }
        
        /**
         * A null platform throws NullPointerException at the switch. LINUX selects
         * extended-application syslog hosts or hosts matching DeviceUtil's syslog criteria; every
         * other platform limits HostDetails.TYPE to the Windows category.
         */
        public static Criteria getDefaultDeviceCriteria(final FIMPlatforms platform){
            switch(platform){
                case LINUX:
                    return new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.EXTENDED_APPL_SYSLOG.getCategoryName(), 0).or(DeviceUtil.getSyslogCriteria());
                default:
                    return new Criteria(Column.getColumn("HostDetails", "TYPE"), DeviceCategory.WINDOWS.getCategoryName(), 0);
            }
        }

        public DeviceCategory getDeviceCategory() {
            if(this == FIMPlatforms.WINDOWS){
                return DeviceCategory.WINDOWS;
            }
            return DeviceCategory.UNIX;
        }
        
        /**
         * A null category throws from equals. Every category other than WINDOWS, UNIX included,
         * maps to LINUX, so getFIMPlatform(getDeviceCategory()) gives back the same constant for
         * both values.
         */
        public static FIMPlatforms getFIMPlatform(final DeviceCategory category){
            if(category.equals(DeviceCategory.WINDOWS)){
                return FIMPlatforms.WINDOWS;
            }
            return FIMPlatforms.LINUX;
        }
    
}
