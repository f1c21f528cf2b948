/*
 * Reads the host's serial number, model and manufacturer by running a local command through
 * CommonUtil.executeLocalCommand. It uses WMIC when the os.name property contains "Windows" and
 * dmidecode otherwise. Each getter returns an empty string when anything throws.
 */
package com.calvodex.ela.server.logsource.device.util;

import com.adventnet.sa.server.util.CommonUtil;

public abstract class HardwareInfoUtil {

	public static final String getBiosSerial() {

		try {

			if ( System.getProperty("os.name").contains("Windows") ) {
				// WMIC prints the column name above the value, so the header word is removed and
				// trim drops the leftover whitespace and line breaks.
				return CommonUtil.executeLocalCommand("WMIC", "BIOS", "GET", "SERIALNUMBER").getOutputstream().replaceAll("SerialNumber", "").trim();
			} else {
				// On other systems the serial is the baseboard's, and the dmidecode output is
				// returned without trimming.
				return CommonUtil.executeLocalCommand( "dmidecode", "-s", "baseboard-serial-number" ).getOutputstream();
			}

		} catch (final Exception e) {
			return "";
		}

	}

	public static final String getHardwareModel() {

		try {

			if ( System.getProperty("os.name").contains("Windows") ) {
				return CommonUtil.executeLocalCommand("WMIC", "COMPUTERSYSTEM", "GET", "MODEL").getOutputstream().replaceAll("Model", "").trim();
			} else {
				return CommonUtil.executeLocalCommand( "dmidecode", "-s", "system-product-name" ).getOutputstream();
			}

		} catch (final Exception e) {
			return "";
		}

	}

	public static final String getHardwareManufacturer() {

		try {

			if ( System.getProperty("os.name").contains("Windows") ) {
				return CommonUtil.executeLocalCommand("WMIC", "COMPUTERSYSTEM", "GET", "MANUFACTURER").getOutputstream().replaceAll("Manufacturer", "").trim();
			} else {
				return CommonUtil.executeLocalCommand( "dmidecode", "-s", "system-manufacturer" ).getOutputstream();
			}

		} catch (final Exception e) {
			return "";
		}

	}

}
