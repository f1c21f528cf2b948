package com.calvodex.itsf.common.logformats.adapter;

import com.calvodex.ads.fw.common.logtypefields.LogType;

import java.util.Collection;

/**
 * This interface contains methods that are specific to LogTypes (LogFormats and ADSLogTypes)
 * 
 *
 */
public interface LogFormatAdapter {

    /**
     * called when a format is added
     * 
     * @param logType LogType ADS Added Log Types
     * @param fieldsList A collection of ADS Fields Added
     * @throws Exception if an error occurs while adding the format to be Added
     */
    public void onFormatAdd(LogType logType, Collection<String> fieldsList) throws Exception;

    /**
     * called when a format is updated
     * 
     * @param fmtName String the format name to be updated
     */
    public void onFormatUpdate(String fmtName) throws Exception;

    /**
     * called when LogFormat is deleted
     * 
     * @param fmtName String the format name to be deleted
     * @throws Exception error while deleting the log format
     */
    public void onFormatDelete(String fmtName) throws Exception;

    /**
     * get the default adsFields for a LogType
     * 
     * @return default adsFields for a LogType
     */
    public Collection<String> getDefaultAdsFieldName();

    /**
     * get the syslog adsFields
     * 
     * @return syslog adsFields
     */
    public Collection<String> getSyslogAdsFields();

    /**
     * called when log format of device has been changed
     * 
     * @param hostId Long Host Id
     */
    public void onDeviceLogTypeChange(Long hostId);
    
    /**
     * get the log format name in a specified convention
     * 
     * @param formatName log format name
     * @return log format name based on convention
     */
    public String toLogFormatNameCaseConvention(String formatName);
}
