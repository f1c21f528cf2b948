/*
 * Lists agent log formats, each tied to the name string used both to look it up and to fetch its
 * numeric format ID. getFormat maps a name back to its constant. getFormatId resolves the ID
 * through a cache before falling back to ITSFFormatUtil.getReportID.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.settings.logsourceconfig.util.ITSFFormatUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public enum AgentLogFormats {
    MSSQL("MSSQL"),
    PRINTER("printerLogs"),
    IISCONFIGURATION("iis_w3cweb"),
    TERMINAL("Terminal"),
    ORACLE("Oracle"),
    PMP("PMP"),
    OPM("OPM"),
    SYSLOGAPP("SyslogApp"),
    ADAP("ADAP"),
    ERP("ERP"),
    SYSMON("Sysmon"),
    ADSSP("ADSSP"),
    ADMP("ADMP"),
    SNMP("SNMP Trap")
    ;
    
    private String formatName = null;
    private static final Logger LOGGER = Logger.getLogger(AgentLogFormats.class.getName());
    
     AgentLogFormats(String format) {
        formatName = format;
    }

    public static AgentLogFormats getFormat(String formatName) {
    	// Matching is exact and case-sensitive. An unknown name gives null, and a null name makes
    	// the string switch throw NullPointerException.
    	switch (formatName) {
    	case "MSSQL":
    		return MSSQL;
    	case "printerLogs":
    		return PRINTER;
    	case "Terminal":
    		return TERMINAL;
    	case "iis_w3cweb":
    		return IISCONFIGURATION;
    	case "Oracle":
    		return ORACLE;
    	case "PMP":
    		return PMP;
    	case "OPM":
    		return OPM;
    	case "SyslogApp":
    		return SYSLOGAPP;
    	case "ADAP":
    		return ADAP;
    	case "ERP":
    		return ERP;
    	case "ADSSP":
    		return ADSSP;
    	case "ADMP":
    		return ADMP;
    	case "Sysmon":
    		return SYSMON;
    	case "SNMP Trap":
    		return SNMP;
    	default:
    		return null;
    	}
    }

    public Long getFormatId() {
        // The cache is checked first under AGENTLOGFORMATSCACHE, and only a miss reaches the
        // report ID lookup.
        Long formatId = ITSFFormatUtil.collectFromCache(formatName, "AGENTLOGFORMATSCACHE");
        if (formatId == null) {
            try {
                formatId = ITSFFormatUtil.getReportID(formatName);
            } catch (DataAccessException ex) {
                // On a lookup failure -1 is stored and then cached, so later calls return -1
                // without querying again.
                formatId = -1L;
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
            ITSFFormatUtil.addToCache(formatName, formatId, "AGENTLOGFORMATSCACHE");
        }
        return formatId;
    }

    public String getFormatName() {
        return formatName;
    }
}
