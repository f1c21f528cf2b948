/*
 * Serves the admin actions that set up logon agents: returning encrypted per-OS installation keys,
 * regenerating one key, streaming agent installers, and building ready-to-run install commands or
 * a filled-in Windows script. The command builders share one pattern. They read the agent
 * customization properties, put the installation key into them, then walk a list of property names
 * paired index-by-index with a list of installer parameter names, emitting only usable values.
 * Handlers catch their own exceptions and log them, so a failure usually leaves the response
 * without a JSON or file body. Instance handlers are reached through getInstance; the rest are
 * static.
 */
package com.calvodex.adssp.client.agent;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.logonagent.util.LogonAgentUtils;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.ZipUtility;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class LogonAgentConfigurationServlet {
    private static Logger logger = Logger.getLogger(LogonAgentConfigurationServlet.class.getName());

    /**
     * Lazily created singleton; volatile so a thread taking the unsynchronized first check in
     * getInstance never sees a partly constructed object.
     */
    private static volatile LogonAgentConfigurationServlet instance = null;

    /**
     * Chunk size for copying an installer file into the response.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Installer file names resolved under LogonAgentUtils.BIN_LOCATION; the three Linux entries
     * are bundled together into one zip for download.
     */
    public static final String MAC_AGENT = "ADSelfServicePlusMacLoginAgent.pkg";
    public static final String LINUX_AGENT_32BIT_FILE = "ADSSPLinuxClient.tar.gz";
    public static final String LINUX_AGENT_64BIT_FILE = "ADSSPLinuxClient64.tar.gz";
    public static final String LINUX_AGENT_INSTALLATION_SCRIPT = "installLinuxAgent.sh";

    /**
     * Double-checked locking: the outer null test avoids taking the lock once the instance exists,
     * and the inner test stops two racing threads from both constructing one.
     */
    public static LogonAgentConfigurationServlet getInstance() {
        if (instance == null) {
            synchronized (LogonAgentConfigurationServlet.class) {
                if (instance == null) {
                    instance = new LogonAgentConfigurationServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Fetches the installation keys for all three platforms and returns each one encrypted under
     * its own JSON field; on any exception the error is only logged and no JSON is written.
     */
    public void getEncryptedInstallationKeys(HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {

            JSONObject responseObject = new JSONObject();
            JSONObject installationKeys = LogonAgentUtils.getInstallationKeys(true);

            responseObject.put("WINDOWS_INSTALLATION_KEY", LogonAgentUtils.encryptKey(installationKeys.optString("WINDOWS_INSTALLATION_KEY")));
            responseObject.put("MAC_INSTALLATION_KEY", LogonAgentUtils.encryptKey(installationKeys.optString("MAC_INSTALLATION_KEY")));
            responseObject.put("LINUX_INSTALLATION_KEY", LogonAgentUtils.encryptKey(installationKeys.optString("LINUX_INSTALLATION_KEY")));

            CommonUtil.setResponseJSON(response, responseObject.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogonAgentConfigurationServlet :: getEncryptedInstallationKeys : Exception - ", e.getMessage());
        }

    }

    public void regenerateInstallationKey(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObject = new JSONObject();

        try {

            String osType = request.getParameter("OS");

            // A request without an OS parameter regenerates nothing and returns an empty key, yet
            // still reports the success status below.
            responseObject.put("INSTALLATION_KEY", osType != null ? LogonAgentUtils.encryptKey(LogonAgentUtils.regenerateInstallationKey(osType)) : "");
            responseObject.put("sSTATUS", "adssp.configuration.admin_tools.logonagent.installation_key.generate_success");
        } catch (Exception e) {
            // The error status is added alongside any fields put before the failure, and the
            // response is still written after the catch.
            responseObject.put("eSTATUS", "adssp.configuration.admin_tools.logonagent.installation_key.generate_failed");
            logger.log(Level.SEVERE, "LogonAgentConfigurationServlet :: getEncryptedInstallationKeys : Exception - ", e.getMessage());
        }

        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Sends an installer as an attachment chosen by the PLATFORM parameter: Windows and macOS
     * stream a single file from the bin folder, while Linux zips three files in memory and sends
     * the archive.
     */
    public static void downloadAgentSoftware(HttpServletRequest request, HttpServletResponse response) throws Exception {

        FileInputStream inputStream = null;
        OutputStream outStream = null;
        ZipOutputStream zipOut = null;
        ByteArrayOutputStream baos = null;

        try {
            logger.log(Level.INFO, "LogonAgentConfigurationServlet :: downloadAgentSoftware : Download function start");

            String fileName = "";
            response.setContentType("application/octet-stream");

            // equalsIgnoreCase returns false for a null parameter, so a missing or unrecognised
            // platform leaves fileName empty.
            if ("Windows".equalsIgnoreCase(request.getParameter("PLATFORM"))) {
                fileName = "ADSelfServicePlusClientSoftware.msi";
            } else if ("macOS".equalsIgnoreCase(request.getParameter("PLATFORM"))) {
                fileName = MAC_AGENT;
            } else if ("Linux".equalsIgnoreCase(request.getParameter("PLATFORM"))) {

                File agent32Bit = new File(LogonAgentUtils.BIN_LOCATION + File.separator + LINUX_AGENT_32BIT_FILE);
                File agent64Bit = new File(LogonAgentUtils.BIN_LOCATION + File.separator + LINUX_AGENT_64BIT_FILE);
                File agentInstallScript = new File(LogonAgentUtils.BIN_LOCATION + File.separator + LINUX_AGENT_INSTALLATION_SCRIPT);

                // Building the zip in memory gives its exact size, which is needed for
                // Content-Length before any bytes are sent.
                baos = new ByteArrayOutputStream();
                zipOut = new ZipOutputStream(baos);
                ZipUtility.compressFiles("LinuxAgentSoftware", zipOut, new File[]{agent32Bit, agent64Bit, agentInstallScript});

                // Closing the zip stream writes the archive's central directory into baos; reading
                // the bytes before this would give an incomplete archive.
                zipOut.close();

                byte[] zipBytes = baos.toByteArray();

                response.setHeader("Content-Disposition", "attachment; filename=\"" + "LinuxAgentSoftware" + ".zip\"");
                response.setContentLength(zipBytes.length);
                response.getOutputStream().write(zipBytes);
                response.flushBuffer();

                logger.log(Level.INFO, "LogonAgentConfigurationServlet :: downloadAgentSoftware : Download function ends...");
                // Returns early so the single-file path below is skipped; the finally block still
                // closes the zip streams.
                return;
            }

            // With an empty fileName this path names the bin folder itself; opening it throws, the
            // catch logs it, and only the content type has been set on the response.
            String filePath = LogonAgentUtils.BIN_LOCATION + File.separator + fileName;

            File logonAgentFile = new File(filePath);
            inputStream = new FileInputStream(logonAgentFile);

            response.setContentLength((int) logonAgentFile.length());
            response.setHeader("Content-Disposition", "attachment; filename=\"" + logonAgentFile.getName() + "\"");

            outStream = response.getOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];

            int bytesRead = -1;

            // Copies the file in 4096-byte chunks, flushing each one so data reaches the client as
            // it is read.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
                outStream.flush();
            }

            response.flushBuffer();

            logger.log(Level.INFO, "LogonAgentConfigurationServlet :: downloadAgentSoftware : Download function ends...");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogonAgentConfigurationServlet :: downloadAgentSoftware : Exception - ", e.getMessage());
        } finally {
            // Unused streams are still null here; closeResources is handed all four whichever
            // branch ran.
            com.calvodex.adssp.server.util.CommonUtil.closeResources(new Object[]{inputStream, outStream, zipOut, baos});
        }
    }

    /**
     * Builds an msiexec command line that installs the Windows agent with the configured
     * customizations passed as MSI properties, returned in the GINA_SCCM_COMMAND field.
     */
    public static void getWindowsMSIInstallCommand(HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {

            JSONObject responseObject = new JSONObject();

            Properties customProps = GinaUtil.getAgentCustomizationParams();
            // In demo mode a fixed literal replaces the real encrypted key, so no real key is
            // exposed.
            customProps.put("INSTALLATION_KEY", CommonUtil.isDemo() ? "abcdefghijklmn**********opqrstuvwxyz" : LogonAgentUtils.encryptKey(LogonAgentUtils.getInstallationKey("WINDOWS", true)));

            HashMap<String, String> gpoProps = new LinkedHashMap<>();

            // True only when the parameter is present and equals "true" in any case, since
            // Boolean.parseBoolean ignores case.
            boolean isWorkgroup = !StringUtil.isEmpty(request.getParameter("IS_WORKGROUP_MACHINE")) && Boolean.parseBoolean(request.getParameter("IS_WORKGROUP_MACHINE"));
            boolean hasWorkgroupPermission = ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList) request.getSession().getAttribute("ROLES"));
            // A workgroup request from a role without local-user permission is only logged; it
            // falls through to the domain property lists below.
            if (!hasWorkgroupPermission && isWorkgroup) {
                logger.log(Level.SEVERE, "User don't have permission for workgroup");
            }

            // Both lists are indexed together: customPropList[i] is the property read and
            // agentInstallParams[i] is the installer parameter it becomes, so their order must
            // match.
            String customPropList[] = hasWorkgroupPermission && isWorkgroup ? LogonAgentUtils.WORKGROUP_AGENT_CUSTOM_PROPS : LogonAgentUtils.WINDOWS_AGENT_CUSTOM_PROPS;
            String agentInstallParams[] = hasWorkgroupPermission && isWorkgroup ? LogonAgentUtils.WORKGROUP_AGENT_INSTALL_PARAMS : LogonAgentUtils.WINDOWS_AGENT_INSTALL_PARAMS;

            for (int i = 0; i < customPropList.length; i++) {
                if (customProps.get(customPropList[i]) != null) {
                    // Removing the entry means a property named twice in the list contributes only
                    // at its first position; empty values are skipped entirely.
                    String customPropValue = customProps.remove(customPropList[i]).toString();
                    if (customPropValue != null && !customPropValue.equalsIgnoreCase("")) {
                        gpoProps.put(agentInstallParams[i], customPropValue);
                    }
                }
            }

            StringBuilder sccmCommand = new StringBuilder().append("msiexec /i \"ADSelfServicePlusClientSoftware.msi\"");
            for (Map.Entry<String, String> entry : gpoProps.entrySet()) {
                // Embedded double quotes are doubled for the Windows command line, e.g. a value
                // a"b is emitted as NAME="a""b".
                sccmCommand.append(" " + entry.getKey() + "=\"" + entry.getValue().replaceAll("\"", "\"\"") + "\"");
            }

            // /qb runs msiexec with a basic progress UI and no prompts.
            sccmCommand.append(" /qb");

            responseObject.put("GINA_SCCM_COMMAND", sccmCommand.toString());

            CommonUtil.setResponseJSON(response, responseObject.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogonAgentConfigurationServlet :: getWindowsMSIInstallCommand : Exception - ", e.getMessage());
        }
    }

    /**
     * Builds a sudo shell command for installMacAgent.sh with one flag per non-empty
     * customization, returned in the MAC_INSTALL_CMD field.
     */
    public static void getMacShellInstallCommand(HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            JSONObject responseObject = new JSONObject();

            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            StringBuilder cmd = new StringBuilder().append("sudo -S -u root sh ").append("installMacAgent.sh -install -pkg ADSelfServicePlusMacLoginAgent.pkg ");

            Properties customProps = GinaUtil.getAgentCustomizationParams();
            customProps.put("INSTALLATION_KEY", CommonUtil.isDemo() ? "abcdefghijklmn**********opqrstuvwxyz" : LogonAgentUtils.encryptKey(LogonAgentUtils.getInstallationKey("MAC", true)));

            for (int i = 0; i < LogonAgentUtils.MAC_AGENT_CUSTOM_PROPS.length; i++) {
                // Each value is shell-escaped first, and the escaped text is then looked up in the
                // resource bundle; the bundle result is what gets quoted into the command.
                String param = customProps.get(LogonAgentUtils.MAC_AGENT_CUSTOM_PROPS[i]) != null ? StrUtil.sshEscape(String.valueOf(customProps.get(LogonAgentUtils.MAC_AGENT_CUSTOM_PROPS[i]))) : null;
                if (param != null && !param.equals("")) {
                    cmd.append(" -" + LogonAgentUtils.MAC_AGENT_INSTALL_PARAMS[i] + " \"").append(rb.getString(param) + "\"");
                }
            }

            responseObject.put("MAC_INSTALL_CMD", cmd.toString());
            CommonUtil.setResponseJSON(response, responseObject.toString());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogonAgentConfigurationServlet :: getMacShellInstallCommand : Exception - ", e.getMessage());
        }
    }

    /**
     * Builds a sudo bash command for installLinuxAgent.sh, adding single-quoted flags for
     * non-empty customizations and the machine's default domain, returned in the LINUX_INSTALL_CMD
     * field.
     */
    public static void getLinuxShellInstallCommand(HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            JSONObject responseObject = new JSONObject();

            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

            Properties customProps = GinaUtil.getAgentCustomizationParams();
            customProps.put("INSTALLATION_KEY", CommonUtil.isDemo() ? "abcdefghijklmn**********opqrstuvwxyz" : LogonAgentUtils.encryptKey(LogonAgentUtils.getInstallationKey("LINUX", true)));

            StringBuilder scriptParamsCmd = new StringBuilder();
            scriptParamsCmd.append("sudo bash installLinuxAgent.sh -install ");

            // The loop is bounded by the install-parameter list and indexes the custom-property
            // list with the same i, so that list must be at least as long.
            for (int i = 0; i < LogonAgentUtils.LINUX_AGENT_INSTALL_PARAMS.length; i++) {

                String paramValue = null;

                if (customProps.containsKey(LogonAgentUtils.LINUX_AGENT_CUSTOM_PROPS[i])) {
                    paramValue = String.valueOf(customProps.get(LogonAgentUtils.LINUX_AGENT_CUSTOM_PROPS[i]));
                    // Only values starting with "adssp." are treated as resource-bundle keys and
                    // replaced by their localized text; all others pass through unchanged.
                    if (paramValue.startsWith("adssp.")) {
                        paramValue = rb.getString(paramValue);
                    }
                }

                if (!StringUtil.isEmpty(paramValue)) {
                    // Single quotes keep the shell from expanding the value; any quote inside it
                    // is escaped first, e.g. parameter p with value v becomes -p 'v'.
                    scriptParamsCmd.append("-" + LogonAgentUtils.LINUX_AGENT_INSTALL_PARAMS[i] + " '").append(StringUtil.escapeSingleQuotedShellString(paramValue) + "'");
                }

                // A space is appended on every pass, even when the parameter was skipped, so
                // omitted parameters only leave extra whitespace.
                scriptParamsCmd.append(" ");
            }

            /**
             * Get Mangaed Domain name from the SYSTEM_DEFAULT_DOMAIN parameter
             */
            String defaultDomainInMachine = ADSSPPersUtil.getSyMParameter("SYSTEM_DEFAULT_DOMAIN");
            String installCmd = scriptParamsCmd.toString();

            if (!StringUtil.isEmpty(defaultDomainInMachine)) {
                // Appends the domain flag after the built string, e.g. "... -p 'v'  -defaultDomain
                // 'corp'" when the parameter holds corp.
                installCmd = String.format("%s -%s '%s'", installCmd, "defaultDomain", defaultDomainInMachine);
            }


            responseObject.put("LINUX_INSTALL_CMD", installCmd);
            CommonUtil.setResponseJSON(response, responseObject.toString());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogonAgentConfigurationServlet :: getLinuxShellInstallCommand : Exception - ", e.getMessage());
        }
    }

    /**
     * Produces a copy of ReinstallAgent.vbs with its %NAME% placeholders replaced by the
     * configured customizations, re-encoded for the user's locale, and sends it as a download.
     */
    public void downloadWindowsVBScript(HttpServletRequest request, HttpServletResponse response) throws Exception {

        FileInputStream in = null;
        // The output stream is obtained before the try, so a failure here propagates to the caller
        // instead of being logged.
        ServletOutputStream outStream = response.getOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(outStream);
        BufferedReader reader = null;
        BufferedWriter buffWriter = null;

        try {

            Properties customProps = GinaUtil.getAgentCustomizationParams();
            customProps.put("INSTALLATION_KEY", LogonAgentUtils.encryptKey(LogonAgentUtils.getInstallationKey("WINDOWS", true)));

            boolean isWorkgroup = !StringUtil.isEmpty(request.getParameter("IS_WORKGROUP_MACHINE")) && Boolean.parseBoolean(request.getParameter("IS_WORKGROUP_MACHINE"));
            boolean hasWorkgroupPermission = ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList) request.getSession().getAttribute("ROLES"));
            if (!hasWorkgroupPermission && isWorkgroup) {
                logger.log(Level.SEVERE, "User don't have permission for workgroup");
            }

            String customPropList[] = hasWorkgroupPermission && isWorkgroup ? LogonAgentUtils.WORKGROUP_AGENT_CUSTOM_PROPS : LogonAgentUtils.WINDOWS_AGENT_CUSTOM_PROPS;
            String agentInstallParams[] = hasWorkgroupPermission && isWorkgroup ? LogonAgentUtils.WORKGROUP_AGENT_INSTALL_PARAMS : LogonAgentUtils.WINDOWS_AGENT_INSTALL_PARAMS;

            HashMap<String, String> gpoProps = new LinkedHashMap<>();

            for (int i = 0; i < customPropList.length; i++) {

                // Every listed placeholder gets a value: missing properties become empty strings,
                // and present ones are escaped for VBScript string literals.
                if (customProps.get(customPropList[i]) != null) {

                    String customPropValue = customProps.remove(customPropList[i]).toString();
                    if (customPropValue != null) {
                        gpoProps.put("%" + agentInstallParams[i] + "%", StringUtil.vbStringEscape(customPropValue));
                    }

                } else {
                    gpoProps.put("%" + agentInstallParams[i] + "%", "");
                }
            }

            // Blanks the workgroup-excluded placeholders whenever the request asks for workgroup,
            // even if the permission check above chose the domain lists.
            if (isWorkgroup) {
                for (String workgroupExcludeParam : LogonAgentUtils.WORKGROUP_EXCLUDE_PARAMS) {
                    gpoProps.put("%" + workgroupExcludeParam + "%", "");
                }
            }

            File tempDir = new File(FileUtil.WEBAPP_HOME + File.separator + "temp");

            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            // The script is staged in a ginaScript folder under the web app's temp directory,
            // creating the parent first when absent.
            File tempGinaDir = new File(tempDir.getAbsolutePath() + File.separator + "ginaScript");

            if (tempGinaDir.exists()) {
                tempGinaDir.delete();
            }

            tempGinaDir.mkdirs();

            File ginaSetupScript = new File(LogonAgentUtils.BIN_LOCATION + File.separator + "ReinstallAgent.vbs");
            File ginaTempSetupScript = new File(tempGinaDir.getAbsolutePath() + File.separator + "ReinstallAgent.vbs");

            // Copies the template so the original in the bin folder is never rewritten; the copy
            // is filled in and overwritten in place below.
            FileUtils.copyFile(ginaSetupScript, ginaTempSetupScript);

            ResourceBundleMgr rb = ResourceBundleMgr.getInstance();
            Long localeId = rb.getUserLocaleId(AuthUtil.getUserCredential().getLoginId());

            // Chinese locales get GB2312 (simplified) or Big5 (traditional); everything else stays
            // in the template's own UTF-16LE.
            Charset encoding = StandardCharsets.UTF_16LE;
            if (localeId.equals(rb.getLocaleId("zh_CN"))) {
                encoding = Charset.forName("GB2312");
            } else if (localeId.equals(rb.getLocaleId("zh_TW"))) {
                encoding = Charset.forName("Big5");
            }

            // The template is decoded as UTF-16LE and rebuilt line by line, so its line endings
            // become the server platform's separator.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(ginaTempSetupScript), StandardCharsets.UTF_16LE));
            String line = reader.readLine();
            StringBuilder scriptConterBuilder = new StringBuilder("");

            while (line != null) {
                scriptConterBuilder.append(line);
                scriptConterBuilder.append(System.lineSeparator());
                line = reader.readLine();
            }

            reader.close();

            String scriptContent = scriptConterBuilder.toString();
            // The UTF-16LE decoder keeps a leading byte-order mark as the character U+FEFF; it is
            // dropped so it is not re-encoded into the output.
            if (scriptContent.startsWith("\uFEFF")) {
                scriptContent = scriptContent.substring(1);
            }

            // Replacements run one after another in insertion order, so text brought in by an
            // earlier value can itself be matched by a later placeholder.
            for (Map.Entry<String, String> prop : gpoProps.entrySet()) {
                String key = prop.getKey(), value = prop.getValue();
                scriptContent = scriptContent.replace(key, value);
            }

            OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(ginaTempSetupScript), encoding);
            buffWriter = new BufferedWriter(osWriter);
            buffWriter.write(scriptContent);
            buffWriter.flush();
            buffWriter.close();

            response.setContentType("application/octet-stream");
            // Length is taken after the rewrite because re-encoding changes the file size.
            response.setContentLength((int) ginaTempSetupScript.length());
            response.setHeader("Content-Disposition", "attachment;filename=\"ReinstallAgent.vbs\"");
            in = new FileInputStream(ginaTempSetupScript);

            byte[] sendData = new byte[(int) ginaTempSetupScript.length()];

            // The whole file is read with a single read call into a buffer sized to the file and
            // written out in one piece.
            in.read(sendData);
            bos.write(sendData, 0, sendData.length);
            bos.flush();

            response.flushBuffer();

        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogonAgentConfigurationServlet :: downloadWindowsVBScript : Exception - ", e.getMessage());
        } finally {
            // Closes every stream opened here, including the servlet output stream obtained before
            // the try.
            com.calvodex.adssp.server.util.CommonUtil.closeResources(new Object[]{reader, buffWriter, outStream, bos, in});
        }
    }
}
