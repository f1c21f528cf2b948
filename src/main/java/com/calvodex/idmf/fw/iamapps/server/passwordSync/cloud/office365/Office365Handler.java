/*
 * Runs Office 365 password-sync operations through PowerShell and MSOnline, plus OAuth2 token and
 * API calls over HTTP. connectAccount, passwordOps and unlockUser each start a fresh console
 * through the package-private constructor. Each sends a script that signs in with the admin
 * credentials from details and then runs cmdlets. Each maps text found in that console's error
 * output to status keys stored in status, which getStatus returns with a DISPLAY_MESSAGE.
 * resetPassword and changePassword set operation before calling passwordOps, because the result
 * keys are built from it. authenticate is delegated to Office365Authentication. getCredentials,
 * getAccessToken and executeEndpoint form a separate path: they redeem a grant at the Azure token
 * endpoint and call an API with the token.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMBasePasswordSyncAppImpl;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class Office365Handler extends IDMBasePasswordSyncAppImpl {

    Office365Authentication ofauth = new Office365Authentication();
    private static Logger logger = Logger.getLogger("IDMFLogger");
    /** Sign-in hosts of the Azure environments, by environment name. */
    private static final JSONObject AZURE_LOGIN_URLS = new JSONObject()
            .put("AzureCloud", "https://login.microsoftonline.com/")
            .put("AzureUSGovernment", "https://login.microsoftonline.us/")
            .put("AzureChinaCloud", "https://login.chinacloudapi.cn/");
    private JSONObject host;
    /**
     * Holds eSTATUS or sSTATUS keys set by the operations. Keys stay on this instance across
     * calls, and getStatus prefers eSTATUS.
     */
    private JSONObject status;
    private ProcessBuilder pb;
    Process p;
    boolean closed = false;
    PrintWriter writer;
    PowerShellStreamHandler outStream;
    PowerShellStreamHandler errStream;
    private Thread outThread;
    private Thread errThread;
    /**
     * Either "password_reset" or "password_change", spliced into status keys, so a failed reset
     * yields "idm.nonad.pwdsync.office365.password_reset_failure".
     */
    String operation;

    public Office365Handler() {
        host = null;
        status = new JSONObject();
    }

    /**
     * Starts the command line and drains both output streams on their own threads so the process
     * cannot block on a full pipe.
     */
    Office365Handler(String[] commandList) {
        pb = new ProcessBuilder(commandList);
        try {
            p = pb.start();
        } catch (IOException ex) {
            throw new RuntimeException(
                    "Cannot execute PowerShell.exe", ex);
        }

        writer = new PrintWriter(
                new OutputStreamWriter(
                        new BufferedOutputStream(p.getOutputStream())),
                true);

        // Create text stream handlers 
        outStream = new PowerShellStreamHandler(p.getInputStream(), System.out);
        errStream = new PowerShellStreamHandler(p.getErrorStream(), System.out);


        outThread = new Thread(outStream);
        errThread = new Thread(errStream);

        outThread.start();
        errThread.start();
    }

    /**
     * Writes one command, which may span several lines, to PowerShell's standard input and flushes
     * it.
     */
    public void execute(String command) {
        if (!closed) {
            writer.println(command);
            writer.flush();
        } else {
            throw new IllegalStateException("Power console has been closed.");
        }
    }

    /**
     * Sends "exit" to end the -NoExit session, waits for the process and joins both reader threads
     * so captured output is complete. Failures are only logged.
     */
    public void close() throws IOException {
        try {
            execute("exit");
            p.waitFor();
            if (outThread != null) {
                outThread.join();
            }
            if (errThread != null) {
                errThread.join();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception :: ", ex);
        }
    }

    private String getUserName(String userName, String domain) {
        if (!StrUtil.isValidEmailID(userName)) {
            userName = userName + "@" + domain;
        }

        return userName;
    }

    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        return ofauth.authenticate(details);

    }

    /**
     * Signs in with the admin credentials, finds the user whose mapped attribute equals the
     * end-user name, and sets the new password without forcing a change at next sign-in. Results
     * go into status rather than being thrown. A missing key makes get throw, which the catch
     * turns into the operation's _failure key.
     */
    public void passwordOps(JSONObject details) throws Exception {
        Boolean isScriptExecuted = false;
        host = details;
        String userName;
        String password;
        String endUserName;
        String hostName;
        Boolean isAutoLinked;
        String appAttribName;
        String endUserNewPassword = null;
        Office365Handler pc = null;
        try {
            userName = (String) details.get("USER_NAME");
            password = (String) details.get("PASSWORD");
            endUserName = (String) details.get("END_USER_NAME");
            hostName = (String) details.get("DOMAIN_NAME");
            // An absent flag reads as false, so the domain is then appended to the end-user name.
            isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
            appAttribName = (String) details.get("MAPPED_APP_ATTRIBUTE");
            endUserNewPassword = (String) details.get("NEW_PASSWORD");

            userName = getUserName(userName, hostName);
            if (!isAutoLinked) {
                endUserName = getUserName(endUserName, hostName);
            }

            // escapeSql doubles single quotes, so "o'neil" becomes "o''neil" before the value is
            // encoded into the script.
            endUserName = StringEscapeUtils.escapeSql(endUserName);

            logger.log(Level.INFO, "Mapped Attribute name for the provider is::{0} ", appAttribName);
            pc = new Office365Handler(new String[]{"powershell.exe", "-NoExit", "-Command", "-"});

            // -SearchString narrows the candidates, and the where-Object filter keeps only exact
            // matches on the attribute named by $userAppAttribute. The resulting UserPrincipalName
            // feeds Set-MsolUserPassword.
            String scriptText = "import-module MSOnline\r\n"
                    + "$Username = " + IDMCommonUtil.encodePSParam(userName)
                    + "\r\n$Password = ConvertTo-SecureString -AsPlainText " + IDMCommonUtil.encodePSParam(password) + " -Force\r\n"
                    + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
                    + "Connect-MsolService -Credential $Livecred\r\n"
                    + "$userAppAttribute = " + IDMCommonUtil.encodePSParam(appAttribName) + "\r\n"
                    + "$upn = (Get-Msoluser -SearchString " + IDMCommonUtil.encodePSParam(endUserName) + " | where-Object {$_." + "$userAppAttribute -eq " + IDMCommonUtil.encodePSParam(endUserName) + "})"
                    + ".UserPrincipalName\r\n" + "Set-MsolUserPassword -userprincipalname $upn "
                    + "-NewPassword " + IDMCommonUtil.encodePSParam(endUserNewPassword) + " -ForceChangePassword $false";

            pc.execute(scriptText);
            // Set only after the script reaches PowerShell, so the finally block classifies error
            // output only for a script that actually ran. Earlier failures keep the key set in the
            // catch.
            isScriptExecuted = true;
        } catch (Exception e) {
            status.put("eSTATUS", "idm.nonad.pwdsync.office365." + operation + "_failure");
            logger.log(Level.SEVERE, "Exception :: ", e);
        } finally {
            if (pc != null) {
                // Closing before reading errStream.output ensures the output is complete.
                pc.close();
            }
            if (isScriptExecuted) {
                if (pc.errStream.output == null) {
                    status.put("sSTATUS", "idm.nonad.pwdsync.office365." + operation + "_success");                   
                } else if (pc.errStream.output != null) {
                    // The new password is replaced by asterisks before the error text is logged.
                    String error_msg = pc.errStream.output.replace(endUserNewPassword, "****");
                    logger.log(Level.INFO, "PasswordOperation-Office 365 pc.errStream.output ::{0} ", error_msg);
                    // The checks run in order and the first match wins, so output containing both
                    // "UserNotFound" and "InvalidArgument" yields user_not_found.
                    if (pc.errStream.output.contains("no valid module file") || pc.errStream.output.contains("Module is not configured properly")) {
                        status.put("eSTATUS", "idm.nonad.pwdsync.office365.power_shell_error");
                    } else if (pc.errStream.output.contains("User Not Found")
                            || pc.errStream.output.contains("UserNotFound")
                            || (pc.errStream.output.contains("nullSet-MsolUserPassword") && pc.errStream.output.contains("InvalidData"))) {
                        status.put("eSTATUS", "idm.nonad.pwdsync.office365.user_not_found");
                    } else if (pc.errStream.output.contains("InvalidArgument")) {
                        status.put("eSTATUS", "idm.nonad.pwdsync.office365.multiple_accounts_matched");
                    } else if(pc.errStream.output.contains("InvalidPasswordWeakException") || pc.errStream.output.contains("You must choose a strong password ")){
                        status.put("eSTATUS", "idm.nonad.pwdsync.office365.password_complex_mismatch");
                    } else if(pc.errStream.output.contains("You cannot reset a password for a federated user")){
                        status.put("eSTATUS", "idm.nonad.pwdsync.office365."+operation+"_failed_federated_user");
                    } else{
                        status.put("eSTATUS", "idm.nonad.pwdsync.office365." + operation + "_failure");
                    }
                }
            }
        }
    }

    @Override
    public void resetPassword(JSONObject details) throws Exception {
        // Must be set before passwordOps, which builds its result keys from it.
        operation = "password_reset";
        passwordOps(details);
    }

    @Override
    public void changePassword(JSONObject details) throws Exception {
        operation = "password_change";
        passwordOps(details);
    }

    @Override
    public boolean connectAccount(JSONObject details) throws Exception {
        Office365Handler pc = null;
        try {
        	// Runs before any console is started. Its exception message "INVALID_PROXY_SETTINGS"
        	// is mapped to a proxy-specific key in the catch.
        	setProxySettings();
            String domain = (String) details.get("DOMAIN_NAME");
            String email = (String) details.get("USER_NAME");
            String password = (String) details.get("PASSWORD");
            email = getUserName(email, domain);
            pc = new Office365Handler(new String[]{"powershell.exe", "-NoExit", "-Command", "-"});

            String scriptText = "import-module MSOnline\r\n" + "$Username = " + IDMCommonUtil.encodePSParam(email) + "\r\n" + "$Password = ConvertTo-SecureString -AsPlainText " + IDMCommonUtil.encodePSParam(password) + " -Force\r\n" + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n" + "Connect-MsolService -Credential $Livecred\r\n";

            pc.execute(scriptText);
            pc.close();
            
            if (pc.errStream.output == null) {
                return true;
            } else if (pc.errStream.output != null) {
            	logger.log(Level.INFO, "ConnectAccount-Office 365 pc.errStream.output ::{0} ", pc.errStream.output);
                if (pc.errStream.output.contains("no valid module file") || pc.errStream.output.contains("Module is not configured properly")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.power_shell_error");
                } else if (pc.errStream.output.contains("Your password must be changed")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.invalid_credential");
                } else {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.invalid_credential");
                }
            } else {
                status.put("eSTATUS", "idm.nonad.pwdsync.office365.invalid_credential");
            }
        } catch (Exception e) {
            status.put("eSTATUS", "idm.nonad.pwdsync.office365.connect_internal_error");
            // The proxy-specific key replaces the generic internal-error key set just above.
            if("INVALID_PROXY_SETTINGS".equalsIgnoreCase(e.getMessage())){
            	status.put("eSTATUS", "idm.iamapps.pwdsync.error.proxy_error_message");
            }
            logger.log(Level.SEVERE, "Exception :: ", e);
        } finally {
            if (pc != null) {
                pc.close();
            }
        }
        // Reached on every path that did not return true.
        throw new Office365Exception(((String) status.get("eSTATUS")));
    }

    /**
     * The app configuration's parameters with the client id and secret of its Azure application
     * also under the names an OAuth2 credential takes (CLIENT_KEY, SECRET_KEY).
     */
    public JSONObject getCredentials(JSONObject appConfigParams) {
        // Copying through toString leaves the caller's object unchanged, and optString puts an
        // empty string when CLIENT_ID or CLIENT_SECRET is absent.
        JSONObject credentials = new JSONObject(appConfigParams.toString());
        credentials.put("CLIENT_KEY", appConfigParams.optString("CLIENT_ID"));
        credentials.put("SECRET_KEY", appConfigParams.optString("CLIENT_SECRET"));
        return credentials;
    }

    /**
     * Redeems the grant of the credentials (grant_type, scope, the additionalURLParams such as the
     * authorization code, and redirectUri when present) at the token endpoint of the tenant
     * (TENANT_ID) in the credentials' Azure environment.
     */
    public Token getAccessToken(JSONObject credentialJson) throws Exception {
        // The environment defaults to AzureCloud, and a name not in AZURE_LOGIN_URLS makes
        // getString throw. For example, "AzureUSGovernment" with TENANT_ID "t1" posts to the US
        // Government login host followed by "t1/oauth2/v2.0/token".
        String loginUrl = AZURE_LOGIN_URLS.getString(credentialJson.optString("environment", "AzureCloud"));
        // The list alternates parameter names and values. Any extra parameters and redirect_uri
        // are appended as further pairs.
        ArrayList<String> params = new ArrayList<String>(Arrays.asList(
                "client_id", credentialJson.optString("CLIENT_KEY"),
                "client_secret", credentialJson.optString("SECRET_KEY"),
                "grant_type", credentialJson.optString("grant_type"),
                "scope", credentialJson.optString("scope")));
        JSONObject additionalURLParams = credentialJson.optJSONObject("additionalURLParams");
        if (additionalURLParams != null) {
            for (String name : additionalURLParams.keySet()) {
                params.add(name);
                params.add(additionalURLParams.optString(name));
            }
        }
        if (credentialJson.has("redirectUri")) {
            params.add("redirect_uri");
            params.add(credentialJson.getString("redirectUri"));
        }
        HttpUtil.HttpResult result = HttpUtil.postHttpResponse(loginUrl + credentialJson.optString("TENANT_ID") + "/oauth2/v2.0/token", params.toArray(new String[params.size()]));
        // A non-JSON reply becomes an empty object, so the check below fails with a message based
        // on the HTTP status.
        JSONObject tokenResponse = result.isContentTypeJSON() ? result.getContentAsJSONObject() : new JSONObject();
        // Azure's error_description is used when present; otherwise the message names the HTTP
        // status. A successful status without an access_token also fails.
        if (!result.isSuccess() || !tokenResponse.has("access_token")) {
            throw new Office365Exception(tokenResponse.optString("error_description", "Access token request failed with status " + result.getStatus()));
        }
        return new Token(tokenResponse);
    }

    /**
     * Sends a GET to the API URL with the access token and gives the response body.
     */
    public String executeEndpoint(String accessToken, String apiUrl) throws Exception {
        // The Token carries only the access token, since its other two arguments are null.
        HttpUtil.HttpResult result = OAuthUtil.handleAPIRequest(apiUrl, "GET", null, null, new Token(accessToken, null, null));
        if (!result.isSuccess()) {
            throw new Office365Exception("Request to " + apiUrl + " failed with status " + result.getStatus());
        }
        return result.getContent();
    }

    @Override
    public JSONObject getStatus() {
        try {
            if (status.has("eSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("eSTATUS") + "_message");
            } else if (status.has("sSTATUS")) {
                status.put("DISPLAY_MESSAGE", status.get("sSTATUS") + "_message");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
        }
        return status;
    }

    @Override
    public void unlockUser(JSONObject details) throws Exception {
    	String userName;
        String adminPassword;
        String endUserName;
        String hostName;
        Boolean isAutoLinked;
        String appAttribName;
        String scriptText;
        // The console is started before the try, so the finally block always has a process to
        // close.
        Office365Handler pc = new Office365Handler(new String[]{"powershell.exe", "-NoExit", "-Command", "-"});
        host = details;

        try {
        	userName = (String) details.get("USER_NAME");
            adminPassword = (String) details.get("PASSWORD");
            endUserName = (String) details.get("END_USER_NAME");
            hostName = (String) details.get("DOMAIN_NAME");
            isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
            appAttribName = (String) details.get("MAPPED_APP_ATTRIBUTE");
            
            userName = getUserName(userName, hostName);
            if (!isAutoLinked) {
                endUserName = getUserName(endUserName, hostName);
            }
            
            logger.log(Level.INFO, "Mapped Attribute name for the provider is::{0}", appAttribName);
            scriptText = "import-module MSOnline\r\n"
                    + "$Username = " + IDMCommonUtil.encodePSParam(userName)
                    + "\r\n$Password = ConvertTo-SecureString -AsPlainText " + IDMCommonUtil.encodePSParam(adminPassword) + " -Force\r\n"
                    + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
                    + "Connect-MsolService -Credential $Livecred\r\n"
                    + "$userAppAttribute = " + IDMCommonUtil.encodePSParam(appAttribName) + "\r\n"
                    + " Get-MsolUser -EnabledFilter DisabledOnly | where-object {$_." + "$userAppAttribute -eq " + IDMCommonUtil.encodePSParam(endUserName) + "}";

            pc.execute(scriptText);
            // With no error text, the account is reported as not locked. Error text is matched in
            // order: not found, multiple matches, then unlock_failure.
            if (pc.errStream.output == null) {
                status.put("eSTATUS", "idm.nonad.pwdsync.office365.user_ac_not_locked");
                
            } else if (pc.errStream.output != null) {
            	logger.log(Level.INFO, "unlockUser-Office 365 pc.errStream.output ::{0} ", pc.errStream.output);
                if (pc.errStream.output.contains("User Not Found")
                        || pc.errStream.output.contains("UserNotFound")
                        || pc.errStream.output.contains("InvalidData")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.user_not_found");
                } else if (pc.errStream.output.contains("InvalidArgument")) {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.multiple_accounts_matched");
                } else {
                    status.put("eSTATUS", "idm.nonad.pwdsync.office365.unlock_failure");
                }
            }else if(outStream.output!=null){
            	// The stream handlers' outputs are cleared before the second console is started.
            	outStream.output=null;
            	errStream.output=null;
                pc = new Office365Handler(new String[]{"powershell.exe", "-NoExit", "-Command", "-"});
                scriptText = "import-module MSOnline\r\n"
                        + "$Username = " + IDMCommonUtil.encodePSParam(userName)
                        + "\r\n$Password = ConvertTo-SecureString -AsPlainText " + IDMCommonUtil.encodePSParam(adminPassword) + " -Force\r\n"
                        + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
                        + "Connect-MsolService -Credential $Livecred\r\n"
                        + "$userAppAttribute = " + IDMCommonUtil.encodePSParam(appAttribName) + "\r\n"
                        + "$upn = (Get-MsolUser | Where-Object {$_." + "$userAppAttribute -eq " + IDMCommonUtil.encodePSParam(endUserName) + "}).UserPrincipalName\r\n"
                        + " set-MsolUser -Userprincipalname $upn -BlockCredential $false";
                pc.execute(scriptText);
                if(pc.errStream.output==null){
                	status.put("sSTATUS", "idm.nonad.pwdsync.office365.user_unlocked");
                }else{
                	status.put("eSTATUS", "idm.nonad.pwdsync.office365.unlock_failure");
                }
            } else {
                status.put("eSTATUS", "idm.nonad.pwdsync.office365.unlock_failure");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
            status.put("eSTATUS", "idm.nonad.pwdsync.office365.unlock_failure");
        } finally {
            // Closes whichever console pc refers to last.
            pc.close();
        }
    }
}
