/*
 * Turns the option map found during discovery into the directories, port and log settings of one
 * MySQL server, and builds full log paths on demand. The Properties constructor wraps its input in
 * a JSONObject and hands off to the JSONObject constructor. That constructor reads each option
 * under its hyphen or underscore spelling and strips quotes. When no log file is named and output
 * goes to files, it falls back to default file names built from the host name. getErrorLogFilePath
 * and getGeneralLogFilePath join those names to the data directory using the separator that fits
 * the device type, and the setters can overwrite any derived value afterwards.
 */
package com.calvodex.ela.server.application.mysqlserver.data;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLDeviceType;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLLogSource;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLLogType;
import com.calvodex.ela.server.application.mysqlserver.constants.MySQLServerConstants;

import java.util.Properties;

import org.elasticsearch.common.Strings;
import org.json.JSONObject;

/**
 * POJO Class to hold values of MySQL Properties like logs,dir
 *
 */
public class MySQLProperties {

	private String hostName;
	private String baseDir = null;
	private String dataDir = null;
	private String logOutput = null;
	private String version = null;
	private Long serverPort = null;
	private boolean generalLogStatus;
	private boolean errorLogStatus;

	private String generalLogFile = null;
	private String errorLogFile = null;

	private MySQLLogSource generalLogSource = MySQLLogSource.FILE;
	private MySQLLogSource errorLogSource = MySQLLogSource.FILE;

	private MySQLDeviceType deviceType = MySQLDeviceType.WINDOWS;
	private long ftpPort;

	public MySQLProperties(String deviceName, MySQLDeviceType type, Properties discoveredProperties) {

		this(deviceName, type, new JSONObject(discoveredProperties));
	}

	public MySQLProperties(String deviceName, MySQLDeviceType type, JSONObject discoveredProperties) {

		this.deviceType = type;
		this.hostName = deviceName;
		if (discoveredProperties != null) {

			this.baseDir = discoveredProperties.optString(MySQLServerConstants.BASE_DIR, null);
			this.dataDir = CommonUtil.stripQuotes(discoveredProperties.optString(MySQLServerConstants.DATA_DIR, null));
			// A missing port key yields "3306", so "3307" becomes 3307L; a non-numeric value
			// throws NumberFormatException out of the constructor.
			this.serverPort = Long.parseLong(discoveredProperties.optString(MySQLServerConstants.PORT, String.valueOf(MySQLServerConstants.DEFAULT_PORT)));
			this.logOutput = discoveredProperties.optString(MySQLServerConstants.LOG_OUTPUT, null);
			// errorLogStatus is never set from the discovered options and stays false unless
			// setErrorLogStatus is called.
			this.generalLogStatus = checkIfEnabled(discoveredProperties, MySQLServerConstants.GENERAL_LOG_STATUS);

			// The error log file is read whatever the status; with host name "db1", no log-error
			// option and no log-output option, it becomes "db1.err".
			this.errorLogFile = CommonUtil.stripQuotes(checkAndGetFromObject(discoveredProperties, MySQLServerConstants.ERROR_LOG));
			if (this.errorLogFile == null && isLogOutputFILE()) {

				this.errorLogFile = getDefaultLogFile(MySQLLogType.ERROR_LOG);
			}

			// The version is read under the uppercase key "VERSION", unlike the lowercase option
			// names.
			this.version = discoveredProperties.optString("VERSION", null);

			// When the general log is not enabled, generalLogFile stays null, so
			// getGeneralLogFilePath has no file name to join.
			if (this.generalLogStatus) {

				this.generalLogFile = CommonUtil.stripQuotes(checkAndGetFromObject(discoveredProperties, MySQLServerConstants.GENERAL_QUERY_LOGFILE));
				if (this.generalLogFile == null && isLogOutputFILE()) {

					this.generalLogFile = getDefaultLogFile(MySQLLogType.GENERAL_LOG);
				}
			}
		}
	}

	// If the hostname is My_Hostname, then this method would return 
	// My_Hostname.err for MySQLLogType.ERROR_LOG and
	// My_Hostname.log for MySQLLogType.GENERAL_LOG
	// when it is not captured in the my.ini or my.cnf
	private String getDefaultLogFile(MySQLLogType type) {
		
		String file = null;

		if (this.hostName != null && !this.hostName.trim().isEmpty()) {

			switch (type) {

			case ERROR_LOG:
				file = this.hostName + ".err";
				break;
			case GENERAL_LOG:
				file = this.hostName + ".log";
				break;
			
			}
		}

		return file;
	}

	private boolean isLogOutputFILE() {

		// A missing log-output counts as FILE; " file " matches after trimming and ignoring case,
		// but a list such as "TABLE,FILE" does not.
		return this.logOutput == null || this.logOutput.trim().equalsIgnoreCase("FILE");
	}

	/**
	 * Returns the first non-null, non-empty value in name order, so an empty value under the first
	 * spelling lets the second spelling win; null names, or no match, give null.
	 */
	private static String checkAndGetFromObject(JSONObject config, String... names) {

		String value = null;
		if (names != null) {

			for (String name : names) {

				value = config.optString(name, null);
				if (!Strings.isNullOrEmpty(value)) {
					return value;
				}
			}
		}

		return null;
	}
	
	/**
	 * Stops at the first key present even if its value means off. An empty value, as for an option
	 * written without a value, counts as on, as do "on" and "1" in any case. Anything else, such
	 * as "OFF", "0" or "true", is false. For {"general-log":"0","general_log":"1"} the result is
	 * false, because general-log is found first.
	 */
	private static boolean checkIfEnabled(JSONObject config, String... names) {

		boolean isEnabled = false;
		String value = null;
		if (names != null) {

			for (String name : names) {

				if (config.has(name))
				{
					value = config.optString(name, null);
					isEnabled = (Strings.isNullOrEmpty(value) || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("1"));
					break;//If found the key, no need to check for other keynames
				}
			}
		}

		return isEnabled;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}

	public void setErrorLogFile(String errorLogFile) {
		this.errorLogFile = errorLogFile;
	}

	public void setErrorLogStatus(boolean errorLogStatus) {
		this.errorLogStatus = errorLogStatus;
	}

	public void setGeneralLogFile(String generalLogFile) {
		this.generalLogFile = generalLogFile;
	}

	public void setGeneralLogStatus(boolean generalLogStatus) {
		this.generalLogStatus = generalLogStatus;
	}

	public void setLogOutput(String logOutput) {
		this.logOutput = logOutput;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setGeneralLogSource(MySQLLogSource generalLogSource) {
		this.generalLogSource = generalLogSource;
	}

	public void setServerPort(Long port) {
		this.serverPort = port;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setDeviceType(MySQLDeviceType type) {
		this.deviceType = type;
	}

	public void setFtpPort(long port) {

		this.ftpPort = port;
	}

	public String getBaseDir() {
		return baseDir;

	}

	public String getDataDir() {
		return dataDir;
	}

	public String getErrorLogFile() {
		return this.errorLogFile;
	}

	public String getErrorLogFilePath() {
		return getFilePath(this.dataDir, this.errorLogFile);
	}

	public String getGeneralLogFile() {
		return this.generalLogFile;
	}

	public String getGeneralLogFilePath() {
		return getFilePath(this.dataDir, this.generalLogFile);
	}

	//dir having slash suffix or not, log_file having slash prefix or not
	private String getFilePath(String dir, String log_file) {
		String filePath = null;
		try {
			if (this.deviceType == MySQLDeviceType.WINDOWS) {

				if (log_file.indexOf(":") > 0) { // If log file contains drive letter like C:\\ or C:/
					filePath = log_file;
				} else if (dir != null && !dir.isEmpty()) {
					filePath = dir.endsWith("\\") ? dir + log_file : dir + "\\" + log_file;
					filePath = filePath.replace("/", "\\");
				}
			} else {

				if (log_file.startsWith("/")) { // If log file contains slash at the start like /var/lib/...
					filePath = log_file;
				} else if (dir != null && !dir.isEmpty()) { // Relative path in *nix

					filePath = dir.endsWith("/") ? dir + log_file : dir + "/" + log_file;
					filePath = filePath.replace("\\", "/");
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			filePath = null;
		}

		return filePath;
	}

	public String getLogOutput() {
		return logOutput;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * errorLogSource keeps its FILE default because only the general log source has a setter.
	 */
	public MySQLLogSource getErrorLogSource() {
		return errorLogSource;
	}

	public MySQLLogSource getGeneralLogSource() {
		return generalLogSource;
	}

	public Long getServerPort() {
		return serverPort;
	}

	public String getHostName() {
		return hostName;
	}

	public MySQLDeviceType getDeviceType() {
		return deviceType;
	}

	public long getFtpPort() {
		return ftpPort;
	}

	public boolean isErrorLogEnabled() {
		return errorLogStatus;
	}

	public boolean isGeneralLogEnabled() {
		return generalLogStatus;
	}

	public boolean isValid() {
		
		// serverPort is null only when the constructor got null properties or setServerPort(null)
		// was called, since the default port fills it otherwise.
		return this.hostName != null && this.serverPort != null;
	}

}
