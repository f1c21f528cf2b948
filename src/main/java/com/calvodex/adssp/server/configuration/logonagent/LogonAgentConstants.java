/*
 * String keys, table and column names, OS type ids and REST paths shared by the logon-agent server
 * code. Each setting has a server-side key and then a separate name in each of the Linux, Mac and
 * Windows agent groups, so translating settings for an agent means mapping one constant to its
 * platform counterpart. Two index-aligned lists pair computer filter types with numeric join
 * types.
 */
package com.calvodex.adssp.server.configuration.logonagent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogonAgentConstants {

  /**
   * Server-side setting keys; the agent groups below give each platform's name for the same
   * setting.
   */
  public static final String SERVER_NAME = "SERVER_NAME";
  public static final String PROTOCOL = "PROTOCOL";
  public static final String PORT_NO = "PORT_NO";
  public static final String PROD_TITLE = "PROD_TITLE";
  public static final String RESTRICT_BAD_CERT = "RESTRICT_BAD_CERT";
  /**
   * The constant name and its value differ ("WINDOWS_LOGON_TFA"), so stored data and JSON carry
   * the value, not the name.
   */
  public static final String LOGON_MFA = "WINDOWS_LOGON_TFA";  
  public static final String ENFORCE_WIN_LOGON_PPE = "ENFORCE_WIN_LOGON_PPE";
  /**
   * Values keep the ADSSP wording ("BYPASS_ADSSPSERVER_UNREACH", "SHOW_ADSSP_LINK") while the
   * constant names say SERVER and SELFSERVICE.
   */
  public static final String BYPASS_SERVER_UNREACH = "BYPASS_ADSSPSERVER_UNREACH";
  public static final String SHOW_SELFSERVICE_LINK = "SHOW_ADSSP_LINK";
  public static final String BUTTON_TEXT="BUTTON_TEXT";
  public static final String CONTEXT="CONTEXT";
  public static final String SERVER_UNREACH = "SERVER_UNREACH";
  public static final String FORCE_REBOOT = "FORCE_REBOOT";
  public static final String INSTALLATION_KEY = "INSTALLATION_KEY";
  public static final String FRAME_TEXT = "FRAME_TEXT";
  public static final String GINA_HOST_EXCLUDE = "GINA_HOST_EXCLUDE";
  public static final String MFA_ENROLLMENT_WINDOW_TITLE = "MFA_ENROLLMENT_WINDOW_TITLE";
  public static final String MFA_WINDOW_TITLE = "MFA_WINDOW_TITLE";
  public static final String PPE_POPUP = "PPE_POPUP";
  /**
   * Like SHOW_SELFSERVICE_LINK, the value "SHOW_ADSSP_TILE" differs from the constant name.
   */
  public static final String SHOW_SELFSERVICE_TILE = "SHOW_ADSSP_TILE";
  public static final String SHOW_SELECTED_TILE = "SHOW_SELECTED_TILE";
  
  /**
   * Keys for the machine MFA usage mask and the offline MFA settings, mirrored by the Mac and
   * Windows agent groups.
   */
  public static final String MACHINE_MFA_USAGE_SCENARIO_MASK = "MACHINE_MFA_USAGE_SCENARIO_MASK";
  public static final String OFFLINE_MFA = "OFFLINE_MFA";
  public static final String OFFLINE_WEB_LOGO_NAME = "OFFLINE_WEB_LOGO_NAME";
  
  /**
   * The first two values are camel case while IS_WORKGROUP_MACHINE is upper case, and Java string
   * matching is case-sensitive, so each must be used exactly as written.
   */
  public static final String IS_LOCAL_USER_ACCOUNT = "isLocalUserAccount";
  public static final String IS_DOMAIN_MACHINE = "isDomainMachine";
  public static final String IS_WORKGROUP_MACHINE = "IS_WORKGROUP_MACHINE";
  
  /**
   * Camel-case property names for the Linux agent. Several values (serverName, protocol,
   * portNumber, contextPath, restrictBadCert, loginMFA, serverUnreachMsg, installationKey) equal
   * the Mac ones, but the bypass, link, title and button keys differ.
   */
  public static final String LINUX_AGENT_SERVER_NAME = "serverName";
  public static final String LINUX_AGENT_PROTOCOL = "protocol";
  public static final String LINUX_AGENT_PORT_NO = "portNumber";
  public static final String LINUX_AGENT_PRODUCT_TITLE = "title";
  public static final String LINUX_AGENT_RESTRICT_BAD_CERT = "restrictBadCert";
  public static final String LINUX_AGENT_LOGIN_MFA = "loginMFA";
  public static final String LINUX_AGENT_BYPASS_MFA = "bypassMFA";
  public static final String LINUX_AGENT_SELFSERVICE = "selfService";
  public static final String LINUX_AGENT_BUTTON_TEXT = "linkText";
  public static final String LINUX_AGENT_CONTEXT = "contextPath";
  public static final String LINUX_AGENT_SERVER_UNREACH = "serverUnreachMsg";
  public static final String LINUX_AGENT_FORCE_REBOOT = "forceReboot";
  public static final String LINUX_AGENT_INSTALLTION_KEY = "installationKey";
  /**
   * Linux-only keys with no counterpart in the Mac group.
   */
  public static final String LINUX_AGENT_MFA_ENFORCED = "isMFAEnforced";
  public static final String LINUX_AGENT_AGENT_ID = "agentId";
  public static final String LINUX_AGENT_ACCESS_KEY = "accessKey";
  
  /**
   * Mac agent names. The bypass key is "bypassMFAServerUnreach" and the link key is
   * "showRPUALink", unlike the Linux values.
   */
  public static final String MAC_AGENT_SERVER_NAME = "serverName";
  public static final String MAC_AGENT_PRODUCT_TITLE = "prodTitle";
  public static final String MAC_AGENT_PROTOCOL = "protocol";
  public static final String MAC_AGENT_PORT_NO = "portNumber";
  public static final String MAC_AGENT_CONTEXT = "contextPath";
  public static final String MAC_AGENT_RESTRICT_BAD_CERT = "restrictBadCert";
  public static final String MAC_AGENT_LOGIN_MFA = "loginMFA";
  public static final String MAC_AGENT_BYPASS_MFA = "bypassMFAServerUnreach";
  public static final String MAC_AGENT_SELFSERVICE = "showRPUALink";
  public static final String MAC_AGENT_BUTTON_TEXT = "buttonText";
  public static final String MAC_AGENT_SERVER_UNREACH = "serverUnreachMsg";
  public static final String MAC_AGENT_INSTALLTION_KEY = "installationKey";
  public static final String MAC_AGENT_OFFLINE_MFA =  "offlineMFA";
  public static final String MAC_AGENT_OFFLINE_WEB_LOGO_NAME = "offlineWebLogoName";
  
  /**
   * Windows agent names, mostly upper case without underscores. Some values equal the server keys,
   * such as INSTALLATION_KEY, PPE_POPUP, PROD_TITLE and SHOW_SELECTED_TILE.
   */
  public static final String WINDOWS_AGENT_SERVER_NAME = "SERVERNAME";
  public static final String WINDOWS_AGENT_PORT_NO = "PORTNO";
  public static final String WINDOWS_AGENT_INSTALLATION_KEY = "INSTALLATION_KEY";
  public static final String WINDOWS_AGENT_BUTTON_TEXT="BUTTONTEXT";
  public static final String WINDOWS_AGENT_BYPASS_MFA = "BYPASS";
  public static final String WINDOWS_AGENT_CONTEXT="SERVERCONTEXTPATH";
  public static final String WINDOWS_AGENT_FRAME_TEXT = "FRAMETEXT";
  public static final String WINDOWS_AGENT_GINA_HOST_EXCLUDE = "GINAHOSTEXCLUDE";
  public static final String WINDOWS_AGENT_MFA_ENROLLMENT_WINDOW_TITLE = "MFAENROLLMENTWINDOWTITLE";
  public static final String WINDOWS_AGENT_MFA_WINDOW_TITLE = "MFAWINDOWTITLE";
  public static final String WINDOWS_AGENT_PPE_POPUP = "PPE_POPUP";
  public static final String WINDOWS_AGENT_PRODUCT_TITLE = "PROD_TITLE";
  public static final String WINDOWS_AGENT_RESTRICT_BAD_CERT = "RESTRICTBADCERT";
  public static final String WINDOWS_AGENT_SERVER_UNREACH = "SERVERUNREACH";
  public static final String WINDOWS_AGENT_SHOW_LINK = "SHOWADSSPLINK";
  public static final String WINDOWS_AGENT_SHOW_TILE = "SHOWADSSPTILE";
  public static final String WINDOWS_AGENT_SHOW_SELECTED_TILE = "SHOW_SELECTED_TILE";
  
  /**
   * The Windows value drops the underscores of LOGON_MFA, "WINDOWSLOGONTFA" against
   * "WINDOWS_LOGON_TFA", so the two cannot be used for each other.
   */
  public static final String WINDOWS_AGENT_LOGIN_MFA = "WINDOWSLOGONTFA";
  public static final String WINDOWS_AGENT_MFA_USAGE_SCENARIO_MASK = "MACHINEMFAUSAGESCENARIO";
  public static final String WINDOWS_AGENT_OFFLINE_MFA = "OFFLINEMFA";
  /**
   * Equal to OFFLINE_WEB_LOGO_NAME, unlike the other Windows names.
   */
  public static final String WINDOWS_AGENT_OFFLINE_WEB_LOGO_NAME = "OFFLINE_WEB_LOGO_NAME";
  
  /**
   * Names of the agent audit, protected API and GINA OS tables.
   */
  public static final String AGENT_AUDIT_TABLE = "AgentAuditActionResult";
  public static final String SSP_PROTECTED_APIS_TABLE = "SSPProtectedAppAPIs";
  public static final String GINA_OS_TABLE = "SSPGinaOsList";
  public static final String GINA_OS_TYPES_TABLE = "SSPGinaOsTypes";
  /**
   * Column or field keys for access-key generation and app install or uninstall actions.
   */
  public static final String SECRET_KEY = "SECRET_KEY";
  public static final String GENERATED_TIME = "GENERATED_TIME";
  public static final String APP_NAME = "APP_NAME";
  public static final String APP_ID = "APP_ID";
  public static final String INSTALL_ACTION = "install";
  public static final String UNINSTALL_ACTION = "uninstall";
  public static final String GENERATED_ACCESS_KEY = "GENERATED_ACCESS_KEY";
  /**
   * Response field names: "result" carries API_STATUS_SUCCESS or API_STATUS_FAILURE, next to the
   * message, agent credentials and property objects.
   */
  public static final String API_STATUS_RESULT = "result";
  public static final String API_STATUS_SUCCESS = "success";
  public static final String API_STATUS_FAILURE = "failure";
  public static final String API_STATUS_STATUS_MSG= "status_msg";
  public static final String API_STATUS_ACCESS_KEY= "agent_access_key";
  public static final String API_STATUS_AGENT_ID= "agent_id";
  public static final String API_STATUS_PPE_PROPS = "ppe_props";
  public static final String API_STATUS_AGENT_PROPS = "agent_props";
  
  /**
   * Keys for current and mandatory agent versions per platform, plus the type of update
   * notification.
   */
  public static final String WINDOWS_AGENT_VERSION = "WINDOWS_AGENT_VERSION";
  public static final String MAC_AGENT_VERSION = "MAC_AGENT_VERSION";
  public static final String LINUX_AGENT_VERSION = "LINUX_AGENT_VERSION";
  public static final String MANDATORY_WINDOWS_AGENT_VERSION = "MANDATORY_WINDOWS_AGENT_VERSION";
  public static final String MANDATORY_MAC_AGENT_VERSION = "MANDATORY_MAC_AGENT_VERSION";
  public static final String MANDATORY_LINUX_AGENT_VERSION = "MANDATORY_LINUX_AGENT_VERSION";
  public static final String AGENT_UPDATE_NOTIFICATION_TYPE = "AGENT_UPDATE_NOTIFICATION_TYPE";
  
  /**
   * Versions are kept as strings, so any comparison must parse them; a plain string compare would
   * put "10.0" before "6.3".
   */
  public static final String WINDOWS_OFFLINE_MFA_AGENT_VERSION = "6.3";
  public static final String MAC_OFFLINE_MFA_AGENT_VERSION = "3.0";
  
  /**
   * Agent computer table and its column names; AGENT_SORT_COLUMNS takes five of them.
   */
  public static final String AGENT_TABLE = "AgentComputerDetails";
  public static final String COLUMN_UNIQUE_MAPPING_ID = "UNIQUE_MAPPING_ID";
  public static final String COLUMN_OBJECT_GUID = "OBJECT_GUID";
  public static final String COLUMN_AGENT_ID = "AGENT_ID";
  public static final String COLUMN_ACCESS_KEY = "ACCESS_KEY";
  public static final String COLUMN_OS_TYPE_ID = "OS_TYPE_ID";
  public static final String COLUMN_COMPUTER_NAME = "COMPUTER_NAME";
  public static final String COLUMN_COMPUTER_IP = "COMPUTER_IP";
  public static final String COLUMN_AGENT_VERSION = "AGENT_VERSION";
  public static final String COLUMN_AGENT_VERSION_NUMBER = "AGENT_VERSION_NUMBER";
  public static final String COLUMN_INSTALL_STATUS = "INSTALL_STATUS";
  public static final String COLUMN_STATUS_LIST = "STATUS_LIST";
  public static final String COLUMN_DOMAIN_NAME = "DOMAIN_NAME";
  public static final String COLUMN_WORKGROUP_NAME = "WORKGROUP_NAME";
  public static final String COLUMN_INSTALLED_ON = "AGENT_INSTALLED_ON";
  public static final String COLUMN_IS_MFA_ENFORCED = "IS_MFA_ENFORCED";
  public static final String COLUMN_IS_MFA_ENFORCED_EVEN_TRUSTED = "IS_MFA_ENFORCED_EVEN_TRUSTED";
  public static final String COLUMN_INSTALLATION_KEY_ID = "INSTALLATION_KEY_ID";
  public static final String COLUMN_COMPUTER_DN = "COMPUTER_DN";
  public static final String COLUMN_DNS_NAME = "DNS_NAME";
  public static final String COLUMN_OS_ID = "OS_ID";
  
  /**
   * Column names in the agent audit table.
   */
  public static final String AUDIT_COLUMN_STATUS="STATUS";
  public static final String AUDIT_COLUMN_AGENT_ACTION_ID="AGENT_ACTION_ID";
    
  /**
   * Generic result and computer attribute keys; OS_ID and OS_TYPE_ID repeat the values of
   * COLUMN_OS_ID and COLUMN_OS_TYPE_ID.
   */
  public static final String COUNT = "COUNT";
  public static final String COMPUTER_NAME = "NAME";
  public static final String DN_STRING = "DN_STRING";
  public static final String LOCATION = "LOCATION";
  public static final String OS_ID = "OS_ID";
  public static final String OS_TYPE_ID = "OS_TYPE_ID";
  public static final String OS_VERSION = "OS_VERSION";
  public static final String OS = "OS";
  public static final String OS_NAME = "OS_NAME";
  public static final String OS_TYPE = "OS_TYPE";
  /**
   * Literal OS name text, matched exactly as written.
   */
  public static final String MAC_OS_X = "Mac OS X";
  
  /**
   * OS type ids 1 to 4 are boxed Long objects, so they should be compared with equals rather than
   * ==.
   */
  public static final Long WINDOWS_OS_TYPE=1l;
  public static final Long WINDOWS_SERVER_OS_TYPE=2l;
  public static final Long MAC_OS_TYPE=3l;
  public static final Long LINUX_OS_TYPE=4l;
  
  public static final String MFA_STATUS_FILTER = "MFA_STATUS_FILTER";
  /**
   * Built as an anonymous ArrayList subclass. The final reference does not stop add or remove, and
   * "redhat" is lower case while the others are capitalized, so a case-sensitive contains matches
   * only that spelling.
   */
  public static final ArrayList<String> LINUX_DISTROS = new ArrayList<String>(){
    {
      this.add("Ubuntu");
      this.add("CentOS");
      this.add("Fedora");
      this.add("redhat");
    }
  };
  
  /**
   * Filter values for computer listings; ALL selects no single category.
   */
  public static final String NEW_COMPUTERS = "NEW";
  public static final String INSTALLED_COMPUTERS = "INSTALLED";
  public static final String ERROR_OCCURRED_COMPUTERS = "ERROR";
  public static final String CSV_IMPORTED_COMPUTERS = "CSV_IMPORTED";
  public static final String ALL = "ALL";
  
  /**
   * COMPUTERS_TYPE and COMPUTERS_TYPE_VS_JOIN_TYPE line up by index: NEW→1, INSTALLED→2, ERROR→2,
   * CSV_IMPORTED→1, ALL→1. Adding or reordering an entry in one list needs the same change in the
   * other, and both are fixed-size Arrays.asList views.
   */
  public static final List<String> COMPUTERS_TYPE = Arrays.asList(new String[]{NEW_COMPUTERS,INSTALLED_COMPUTERS,ERROR_OCCURRED_COMPUTERS,CSV_IMPORTED_COMPUTERS, ALL});
  public static final List<Integer> COMPUTERS_TYPE_VS_JOIN_TYPE = Arrays.asList(new Integer[]{1, 2, 2, 1, 1});
  
  /**
   * Report ids are stored as strings "401" and "402" in a raw List, so a lookup must use the
   * string form.
   */
  public static final List AGENT_INSTALLATION_REPORT_IDS = Arrays.asList(new String[]{String.valueOf(401), String.valueOf(402)});
  
  /**
   * Resource key strings for the install and reinstall success messages, not display text.
   */
  public static final String INSTALL_SUCCESS="adssp_admin_gina_install_success";
  public static final String RE_INSTALL_SUCCESS="adssp_admin_gina_reinstall_success";
  
  public static final List<String> AGENT_SORT_COLUMNS = Arrays.asList(new String[]{COLUMN_COMPUTER_IP, COLUMN_OBJECT_GUID, COLUMN_INSTALL_STATUS, COLUMN_AGENT_VERSION, COLUMN_IS_MFA_ENFORCED});

  /**
   * Server-relative paths starting with "/". All but the last sit under /RestAPI/logonagent,
   * grouped by mfa and ppe, while GINA_RP_UA_API names a JSP page.
   */
  public static final String GET_ACCESS_KEY_API = "/RestAPI/logonagent/getAccessKey";
  public static final String ADD_OFFLINE_ENROLLMENT_API = "/RestAPI/logonagent/mfa/addOfflineEnrollment";
  public static final String GET_OFFLINE_ENROLLMENT_API = "/RestAPI/logonagent/mfa/getOfflineEnrollment";
  public static final String MFA_AUTH_API = "/RestAPI/logonagent/mfa/loadwebclient";
  public static final String MFA_PRE_AUTH_API = "/RestAPI/logonagent/mfa/preauth";
  public static final String GET_DICT_DETAILS_API = "/RestAPI/logonagent/ppe/getDictDetails";
  public static final String GET_PUBLIC_KEY_API = "/RestAPI/logonagent/ppe/getPublicKey";
  public static final String GET_PWD_POLICY_API = "/RestAPI/logonagent/ppe/getPwdPolicy";
  public static final String VALIDATE_PPE_API = "/RestAPI/logonagent/ppe/validatePPE";
  public static final String UPDATE_AGENT_STATUS_API = "/RestAPI/logonagent/updateStatus";
  public static final String GINA_RP_UA_API = "/jsp/AgentPasswordSelfservice.jsp";

}
