/*
 * Checks Linux hosts against password, lockout, inactivity and password-age rules by logging in
 * over SSH and reading their settings. runAnalysis loads each requested host with its
 * ZA_SYSLOG_DEVICES credentials, connects, confirms that uname reports Linux, and picks PAM file
 * names and a default minimum length from the distribution that getUnixDistribution detects. The
 * static helpers all run shell commands through the same connected SyslogDevice. Each helper
 * either returns a value or writes its findings into the shared per-host map, which becomes
 * RESULT_LIST in the JSON keyed by host ID. The connection must be open before any helper runs,
 * and it is closed after them.
 */
package com.calvodex.ela.server.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleResult;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.AbstractComponentComplianceAnalyzer;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.ns.syslog.SyslogDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceLinuxRuleAnalyzerApi extends AbstractComponentComplianceAnalyzer {

    private static ComplianceLinuxRuleAnalyzerApi complianceLinuxRuleAnalyzerApi;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ComplianceLinuxRuleAnalyzerApi getInstance() {
        if (complianceLinuxRuleAnalyzerApi == null) {
            complianceLinuxRuleAnalyzerApi = new ComplianceLinuxRuleAnalyzerApi();
        }
        return complianceLinuxRuleAnalyzerApi;
    }

    private static final Logger LOGGER = Logger.getLogger(ComplianceLinuxRuleAnalyzerApi.class.getName());

    /**
     * Returns "rhel", "debian" or "other". The first command tests /etc/redhat-release before
     * /etc/debian_version, so a host that has both counts as rhel. The ID_LIKE value in
     * /etc/os-release is searched only when neither file exists, again rhel first. For example,
     * ID_LIKE="rhel fedora" yields "rhel", and an empty or absent value yields "other".
     */
    public static String getUnixDistribution(SyslogDevice syslogDevice) {
        String distribution = syslogDevice.executeCommand(" if test -e /etc/redhat-release; then echo \"rhel\"; else if test -e /etc/debian_version; then echo \"debian\" ; else echo \"other\" ;fi ; fi\n").trim();
        if (distribution.equals("other")) {
            distribution = syslogDevice.executeCommand("grep 'ID_LIKE' /etc/os-release |cut -d'=' -f2 ").trim();
            distribution = distribution.contains("rhel") ? "rhel" : distribution.contains("debian") ? "debian" : "other";
        }
        return distribution;
    }

    /**
     * Works out minimum length and complexity for the PAM password file fileName and stores them
     * as MinimumPasswordLength and PasswordComplexity in passwordPolicies. The int arguments are
     * defaults, and Java passes them by value, so the results reach the caller only through the
     * map. Settings on the pam_pwquality.so or pam_unix.so password line take priority, and
     * /etc/security/pwquality.conf only fills values that line did not set.
     */
    public static void getPasswordComplexity(SyslogDevice syslogDevice, String fileName, int minLen, int digitCredit, int lowerCaseCredit,int upperCaseCredit, HashMap<String, Object> passwordPolicies) {
        String commandOutput = syslogDevice.executeCommand("grep -Eo '^\\s*password\\s+.*\\s+(pam_pwquality.so|pam_unix.so)\\s+.*' /etc/pam.d/" + fileName).trim();
        boolean minLenCheck = false;
        boolean dCreditCheck = false;
        boolean uCreditCheck = false;
        boolean lCreditCheck = false;

        // Each setting is read with its own regex and marked as found, so the config file pass
        // below cannot override it. Credits may be negative, as in dcredit=-1, which is why those
        // patterns accept a minus sign while the minlen pattern does not.
        if (commandOutput.contains("minlen") || commandOutput.contains("dcredit") || commandOutput.contains("ucredit") || commandOutput.contains("lcredit")) {
            if (commandOutput.contains("minlen")) {
                Pattern pattern = Pattern.compile("minlen=(\\d+)");
                Matcher matcher = pattern.matcher(commandOutput);
                if (matcher.find()) {
                    minLen = Integer.parseInt(matcher.group(1));
                    minLenCheck=true;
                }
            }
            if(commandOutput.contains("dcredit")) {
                Pattern pattern = Pattern.compile("dcredit=(-?\\d+)");
                Matcher matcher = pattern.matcher(commandOutput);
                if (matcher.find()) {
                    digitCredit = Integer.parseInt(matcher.group(1));
                    dCreditCheck = true;
                }
            }
            if(commandOutput.contains("ucredit")) {
                Pattern pattern = Pattern.compile("ucredit=(-?\\d+)");
                Matcher matcher = pattern.matcher(commandOutput);
                if (matcher.find()) {
                    upperCaseCredit = Integer.parseInt(matcher.group(1));
                    uCreditCheck = true;
                }
            }
            if(commandOutput.contains("lcredit")) {
                Pattern pattern = Pattern.compile("lcredit=(-?\\d+)");
                Matcher matcher = pattern.matcher(commandOutput);
                if (matcher.find()) {
                    lowerCaseCredit = Integer.parseInt(matcher.group(1));
                    lCreditCheck = true;
                }
            }
        }
        // Returns every line of pwquality.conf that mentions any of the four settings, commented
        // or not, one array entry per line.
        String[] commandOutputList = syslogDevice.executeCommand("grep 'dcredit\\|minlen\\|ucredit\\|lcredit' /etc/security/pwquality.conf").trim().split("\\n");
        for (String output : commandOutputList) {
            // Lines containing '#' anywhere are skipped, including a setting followed by a
            // trailing comment. The value is everything after the last '=', trimmed, so "ucredit =
            // -1" gives -1. Each line sets at most one value, checked in the order minlen,
            // dcredit, ucredit, lcredit.
            if (!output.isEmpty() && !output.contains("#")) {
                int length = Integer.parseInt(output.substring(output.lastIndexOf("=") + 1).trim());
                if (output.contains("minlen") && !minLenCheck) {
                    minLen = length;
                } else if (output.contains("dcredit") && !dCreditCheck) {
                    digitCredit = length;
                } else if(output.contains("ucredit") && !uCreditCheck) {
                    upperCaseCredit = length;
                } else if(output.contains("lcredit") && !lCreditCheck) {
                    lowerCaseCredit = length;
                }
            }
        }
        minLen = Math.max(minLen, 6); //Minimum allowed password length is 6
        int passwordComplexity = 0;
        // Worked example: a pam line with minlen=10 dcredit=-1 plus "ucredit = -1" in
        // pwquality.conf gives minLen 10, digitCredit -1 and upperCaseCredit -1, so complexity is
        // 1. With the debian defaults and no settings found, minLen stays 6 and complexity is 0.
        if (minLen >= 7 && digitCredit < 0 && (upperCaseCredit < 0 || lowerCaseCredit < 0)) { //min length>=7 & must contain a digit and an uppercase or lowercase character
            passwordComplexity = 1;
        }
        passwordPolicies.put("PasswordComplexity", passwordComplexity);
        passwordPolicies.put("MinimumPasswordLength", minLen);
    }

    /**
     * Stores lockoutValue under lockoutKey only when the key is absent or holds a larger value, so
     * across several PAM lines the smallest value wins. A null value means the setting was not
     * found and changes nothing. For example, a stored 5 becomes 3 when 3 arrives but stays 5 when
     * 7 arrives. Any value already under the key is cast to Long.
     */
    public static void updateLockoutPolicy(Long lockoutValue, String lockoutKey, HashMap<String, Object> lockoutPolicies) {
        if (lockoutValue!=null && (!lockoutPolicies.containsKey(lockoutKey) || ((Long) lockoutPolicies.get(lockoutKey)) > lockoutValue)) {
            lockoutPolicies.put(lockoutKey, lockoutValue);
        }
    }

    /**
     * Parses deny and unlock_time from one pam_faillock.so line and passes each value to the
     * overload that keeps the minimum. For "auth required pam_faillock.so preauth deny=5
     * unlock_time=900" the count becomes 5 and the duration becomes 900.
     */
    public static void updateLockoutPolicy(String output, HashMap<String, Object> lockoutPolicies) {
        Long lockoutCount = null;
        Long lockoutDuration = null;
        if (output.contains("deny")) {
            Pattern pattern = Pattern.compile("deny=(\\d+)");
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                lockoutCount = Long.parseLong(matcher.group(1));
            }
        }
        if (output.contains("unlock_time")) {
            Pattern pattern = Pattern.compile("unlock_time=(\\d+)");
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                // An unlock_time of 0 is stored as -1 rather than 0; any other value is kept as
                // written.
                lockoutDuration = (Long.parseLong(matcher.group(1)) == 0) ? -1 : Long.parseLong(matcher.group(1));
            }
        }
        updateLockoutPolicy(lockoutCount, "LockoutBadCount", lockoutPolicies);
        updateLockoutPolicy(lockoutDuration, "LockoutDuration", lockoutPolicies);
    }

    /**
     * Reads lockoutFileName from /etc/pam.d and records LockoutBadCount and LockoutDuration, but
     * only when the pam_faillock.so module file exists on the host; otherwise the map gets neither
     * key. Lines that begin with '#' are ignored.
     */
    public static void getLockoutPolices(SyslogDevice syslogDevice, String lockoutFileName, HashMap<String, Object> lockoutPolicies) {
        int lockoutCount = 3;
        int lockoutDuration = 0;

        String[] commandOutputList = syslogDevice.executeCommand("cat /etc/pam.d/" + lockoutFileName).trim().split("\\n");
        // The four flags track the expected order of lines: a preauth faillock line before
        // pam_unix.so, then an authfail line after it, then an authsucc line. Each stage is taken
        // at most once.
        boolean preAuthFound = false;
        boolean pamUnixFound = false;
        boolean authFailFound = false;
        boolean authSuccFound = false;

        if (commandOutputList.length != 0) {
            boolean fileExists = Boolean.parseBoolean(syslogDevice.executeCommand("if [ -e /lib/*/security/pam_faillock.so ] || [ -e /lib64/security/pam_faillock.so ]; then echo \"true\" ; else echo \"false\"; fi").trim());
            if (fileExists) {
                for (String output : commandOutputList) {
                    if (!output.startsWith("#")) {
                        if (output.contains("pam_faillock.so")) {
                            // A preauth line counts only before pam_unix.so has been seen and only
                            // when it reads "auth required". If pam_unix.so comes first,
                            // preAuthFound stays false, and no later faillock line is read either,
                            // because both later stages depend on it.
                            if (!preAuthFound && !pamUnixFound) {
                                String[] outputLine = output.split("\\s+");
                                if (outputLine[0].equalsIgnoreCase("auth") && outputLine[1].equalsIgnoreCase("required") && Arrays.stream(outputLine).anyMatch(s -> s.equalsIgnoreCase("preauth"))) {
                                    updateLockoutPolicy(output, lockoutPolicies);
                                    preAuthFound = true;
                                }
                            } else if (preAuthFound && pamUnixFound && !authFailFound) {
                                String[] outputLine = output.split("\\s+");
                                if (outputLine[0].equalsIgnoreCase("auth") && outputLine[1].equalsIgnoreCase("[default=die]") && Arrays.stream(outputLine).anyMatch(s -> s.equalsIgnoreCase("authfail"))) {
                                    updateLockoutPolicy(output, lockoutPolicies);
                                    authFailFound = true;
                                }
                            } else if (authFailFound && !authSuccFound) {
                                String[] outputLine = output.split("\\s+");
                                if (outputLine[0].equalsIgnoreCase("auth") && outputLine[1].equalsIgnoreCase("sufficient") && Arrays.stream(outputLine).anyMatch(s -> s.equalsIgnoreCase("authsucc"))) {
                                    updateLockoutPolicy(output, lockoutPolicies);
                                    authSuccFound = true;
                                }
                            }
                        } else {
                            // Only the first pam_unix.so line moves the stages on. A pam_deny.so
                            // line that is not a faillock line ends the scan, so any faillock
                            // lines after it are ignored.
                            if (output.contains("pam_unix.so") && !pamUnixFound) {
                                pamUnixFound = true;
                            } else if (output.contains("pam_deny.so")) {
                                break;
                            }
                        }
                    }
                }
                // The defaults of 3 attempts and 0 duration apply only when no stage supplied a
                // value. They are stored as Integer, while parsed values are stored as Long.
                if (!lockoutPolicies.containsKey("LockoutBadCount")) {
                    lockoutPolicies.put("LockoutBadCount", lockoutCount);
                }
                if (!lockoutPolicies.containsKey("LockoutDuration")) {
                    lockoutPolicies.put("LockoutDuration", lockoutDuration);
                }
            }
        }
    }

    /**
     * gsettings prints the idle delay as a type followed by a number, such as "uint32 300"; cut
     * keeps the second field, which gives 300.
     */
    public static int getMachineInactivityLimit(SyslogDevice syslogDevice) {
        return Integer.parseInt(syslogDevice.executeCommand("gsettings get org.gnome.desktop.session idle-delay | cut -d' ' -f2").trim());
    }

    /**
     * Maps each user in /etc/shadow to its maximum password age field, as a string. The awk filter
     * drops empty names and entries whose hash field is one of the listed marker values. A line
     * "alice 99999" maps alice to "99999". When the age field is empty, awk prints only the name,
     * which after trim has no whitespace and maps to "-1".
     */
    public static HashMap<String, String> getPasswordAge(SyslogDevice syslogDevice) {
        HashMap<String, String> usersWithPasswordAgeMapping = new HashMap<>();
        String[] usersWithPasswordAge = syslogDevice.executeCommand("awk -F: '$1 != \"\" && $2 != \"!\" && $2 != \"*\" && $2!=\"!!\" && $2!=\"LK\" && $2!=\"NP\"  {print $1, $5}' /etc/shadow").trim().split("\\n");
        for (String userWithPasswordAge : usersWithPasswordAge) {
            if(!userWithPasswordAge.isEmpty()) {
                userWithPasswordAge = userWithPasswordAge.trim();
                if (userWithPasswordAge.matches(".*\\s+.*")) {
                    String[] userWithAgeList = userWithPasswordAge.split("\\s+");
                    usersWithPasswordAgeMapping.put(userWithAgeList[0], userWithAgeList[1]);
                } else {
                    usersWithPasswordAgeMapping.put(userWithPasswordAge, "-1");
                }
            }
        }
        return usersWithPasswordAgeMapping;
    }

    @Override
    public JSONObject runAnalysis(JSONArray hostIdList) {
        JSONObject responseProperties = new JSONObject();
        String executionFileName = null;
        String lockoutExecutionFileName = null;
        int defaultMinLen = 0;
        int defaultDCredit = 0;
        int defaultUpperCaseCredit = 0;
        int defaultLowerCaseCredit = 0;
        // Hosts rows are joined to ZA_SYSLOG_DEVICES on HOST_ID equal to DEVICE_ID and limited to
        // the IDs in hostIdList. If the query fails, the error is logged and the method returns an
        // empty object.
        SelectQuery deviceDetailsQuery = new SelectQueryImpl(Table.getTable("Hosts"));
        deviceDetailsQuery.addJoin(new Join("Hosts", "ZA_SYSLOG_DEVICES", new String[]{"HOST_ID"}, new String[]{"DEVICE_ID"}, 1));
        Criteria hostIDCriteria = new Criteria(Column.getColumn("Hosts", "HOST_ID"), hostIdList.toList().toArray(), 8);
        deviceDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
        deviceDetailsQuery.setCriteria(hostIDCriteria);
        DataObject deviceDetailsObject = null;
        Iterator<?> hostDeviceDetails = null;
        try {
            deviceDetailsObject = CommonUtil.getPersistence().get(deviceDetailsQuery);
            hostDeviceDetails = deviceDetailsObject.getRows("Hosts");
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Linux rule analysis failed", ex);
        }
        if (hostDeviceDetails != null) {
            while (hostDeviceDetails.hasNext()) {
                long startTime = System.currentTimeMillis();
                // Each host gets its own result maps. A DataAccessException for one host is
                // logged, that host is left out of the response, and the loop continues with the
                // next host.
                try {
                    HashMap<String, Object> ruleAnalysis = new HashMap<>();
                    Row hostDeviceRow = (Row) hostDeviceDetails.next();
                    HashMap<String, Object> linuxRuleDetails = new HashMap<>();
                    Row syslogDeviceRow = deviceDetailsObject.getRow("ZA_SYSLOG_DEVICES", hostDeviceRow);
                    // A host with no ZA_SYSLOG_DEVICES row has no credentials to log in with, so
                    // it is reported with the insufficient_credentials message and an empty result
                    // list.
                    if (syslogDeviceRow != null) {
                        SyslogDevice syslogDevice = new SyslogDevice((String) syslogDeviceRow.get("DEVICE_NAME"), (String) syslogDeviceRow.get("USERNAME"), (String) syslogDeviceRow.get("PASSWORD"), (int) syslogDeviceRow.get("SSH_PORT"));
                        if (syslogDevice.connect()) {
                            String osType = syslogDevice.executeCommand("uname").trim();
                            if (osType.equalsIgnoreCase("LINUX")) {
                                // Debian-family hosts use common-password and common-auth with a
                                // default minimum length of 6. RHEL-family hosts use system-auth
                                // and password-auth with a default of 8. All credit defaults stay
                                // 0.
                                switch (getUnixDistribution(syslogDevice)) {
                                    case "debian":
                                        executionFileName = "common-password";
                                        lockoutExecutionFileName = "common-auth";
                                        defaultMinLen = 6;
                                        break;
                                    case "rhel":
                                        executionFileName = "system-auth";
                                        lockoutExecutionFileName = "password-auth";
                                        defaultMinLen = 8;
                                        break;
                                    case "other":
                                        LOGGER.log(Level.FINE, "Linux rule analysis failed due to incompatible linux OS type");
                                        linuxRuleDetails.put("STATUS_MESSAGE", "UNSUPPORTED");
                                        break;
                                }
                                ruleAnalysis.put("InactivityTimeoutSecs", getMachineInactivityLimit(syslogDevice));
                                ruleAnalysis.put("MaximumPasswordAge", getPasswordAge(syslogDevice));
                                getPasswordComplexity(syslogDevice, executionFileName, defaultMinLen, defaultDCredit, defaultUpperCaseCredit,defaultLowerCaseCredit, ruleAnalysis);
                                getLockoutPolices(syslogDevice, lockoutExecutionFileName, ruleAnalysis);
                            } else if (!osType.isEmpty()){
                                LOGGER.log(Level.FINE, "Linux rule analysis failed due to unsupported OS type");
                                linuxRuleDetails.put("STATUS_MESSAGE", "UNSUPPORTED");
                            }
                        } else {
                            linuxRuleDetails.put("STATUS_MESSAGE", "ads.statuscode.displaytext.settings.unable_to_contact_server");
                        }
                        // Disconnect runs whether or not connect succeeded.
                        syslogDevice.disconnect();
                    } else {
                        linuxRuleDetails.put("STATUS_MESSAGE", "ads.statuscode.displaytext.settings.insufficient_credentials");
                    }
                    // Every processed host gets HOST_NAME and RESULT_LIST, plus STATUS_MESSAGE
                    // when one was set above, all stored under its HOST_ID as a string.
                    linuxRuleDetails.put("HOST_NAME", hostDeviceRow.get("HOST_NAME"));
                    linuxRuleDetails.put("RESULT_LIST", ruleAnalysis);
                    responseProperties.put(hostDeviceRow.get("HOST_ID").toString(), linuxRuleDetails);
                } catch (DataAccessException ex) {
                    LOGGER.log(Level.SEVERE, "Exception occurred while getting syslog device details", ex);
                }
                LOGGER.log(Level.FINE, "Time Duration for device is {0} secs", (System.currentTimeMillis() - startTime));
            }
        }
        return responseProperties;
    }

    @Override
    public List<ComplianceRuleResult> runAnalysis(List<ComplianceRuleData> list, JSONArray hostIdList) {
        return null;
    }
}
