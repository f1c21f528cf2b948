/*
 * Connects to an on-premises Exchange organization and records what it finds. Reading the
 * organization, listing servers, granting impersonation and listing recipients each start a fresh
 * powershell.exe process through runCommands, which opens a remote Exchange session, runs the
 * given pipeline and turns its JSON output into an array. The organization's GUID, name and
 * servers are gathered in the Organization object; dumpServers writes those servers to
 * RMPExchangeServers under organization.getOrganizationID(), so that ID must be set first. Every
 * constructor registers the instance in INSTANCES, where it stays until removeInstance is called
 * with its hash code.
 */
package com.calvodex.rmp.office365.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.O365Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects to an on-premises Exchange organization through its remote PowerShell
 * (http(s)://server/PowerShell/) and its web services. An instance holds one connection attempt
 * and is kept, under its hash code, until the configuration that started it is confirmed.
 */
public class ExchangeUtil {

    /**
     * Keyed by each instance's hashCode(), which this class doesn't override, so the key is the
     * identity hash; the concurrent map lets separate requests register and look up attempts at
     * the same time.
     */
    private static final Map<Integer, ExchangeUtil> INSTANCES = new ConcurrentHashMap<Integer, ExchangeUtil>();
    private static final String SERVERS_TABLE = "RMPExchangeServers";

    /** The organization read from Exchange. */
    public static class Organization {
        private String objectGUID;
        private String commonName;
        /**
         * Both IDs stay -1 until set, by the caller or by the constructor that takes an account
         * ID.
         */
        private long organizationID = -1;
        private long o365AccountId = -1;
        /**
         * Final and filled only by getServersList, which clears it first so repeated reads don't
         * pile up entries.
         */
        private final JSONArray servers = new JSONArray();

        public String getObjectGUID() {
            return this.objectGUID;
        }

        public String getCommonName() {
            return this.commonName;
        }

        public long getOrganizationID() {
            return this.organizationID;
        }

        public void setOrganizationID(long organizationID) {
            this.organizationID = organizationID;
        }

        public long getO365AccountId() {
            return this.o365AccountId;
        }

        public void setO365AccountId(long o365AccountId) {
            this.o365AccountId = o365AccountId;
        }

        /**
         * The servers read, each {SERVER_NAME, SERVER_TYPE, CHECKED}; CHECKED for those in the
         * selection (all when the selection is null).
         */
        public JSONArray getServersJSON(List selectedServers) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < this.servers.length(); i++) {
                // Each server is copied by reparsing its text, so adding CHECKED never changes the
                // stored entries and each call starts from a clean list.
                JSONObject server = new JSONObject(this.servers.getJSONObject(i).toString());
                // A null selection marks every server checked. Otherwise names are compared
                // exactly, and getServersList stores them in lower case.
                server.put("CHECKED", selectedServers == null || selectedServers.contains(server.getString("SERVER_NAME")));
                result.put(server);
            }
            return result;
        }
    }

    public final Organization organization = new Organization();
    public String serverName;
    public String username;
    public String password;
    public int serverType;
    public boolean useSSL;
    public boolean grantImpersonation;
    public JSONObject tenantParams;
    /** 1 a new account, 2 an update, 3 a refresh. */
    public int configurationType;
    private List selectedServers = null;

    /**
     * The delegated constructor registers the instance and reads SERVER_TYPE from tenantParams;
     * this constructor then sets serverType to 2 and SSL to true, whatever tenantParams holds.
     */
    public ExchangeUtil(String serverName, String username, String password, boolean grantImpersonation, JSONObject tenantParams, int configurationType) {
        this(serverName, username, password, grantImpersonation, true, tenantParams, configurationType);
        this.serverType = 2;
    }

    public ExchangeUtil(String serverName, String username, String password, boolean grantImpersonation, boolean useSSL, JSONObject tenantParams, int configurationType) {
        this.serverName = serverName;
        this.username = username;
        this.password = password;
        this.grantImpersonation = grantImpersonation;
        this.useSSL = useSSL;
        this.tenantParams = tenantParams;
        this.configurationType = configurationType;
        // Falls back to 1 when there are no tenant parameters or they have no SERVER_TYPE.
        this.serverType = tenantParams != null ? tenantParams.optInt("SERVER_TYPE", 1) : 1;
        INSTANCES.put(hashCode(), this);
    }

    /**
     * Connects with the stored settings of a configured Exchange account.
     */
    public ExchangeUtil(Long o365AccountId) throws Exception {
        // Every field read below uses a getter that throws when its key is absent, so the stored
        // details must contain all six keys.
        JSONObject details = TenantConfigurationServer.getAccountDetails(o365AccountId, O365Constants.EXCHANGE_ONPREMISE, true);
        if (details == null) {
            throw new Exception("No Exchange account " + o365AccountId);
        }
        this.serverName = details.getString("SERVER_NAME");
        this.username = details.getString("USERNAME");
        this.password = details.getString("PASSWORD");
        this.useSSL = details.getBoolean("USE_SSL");
        this.serverType = details.getInt("SERVER_TYPE");
        this.tenantParams = details;
        this.configurationType = O365Constants.UPDATE_ACCOUNT;
        this.organization.setO365AccountId(o365AccountId);
        this.organization.setOrganizationID(details.getLong("ORGANIZATION_ID"));
        INSTANCES.put(hashCode(), this);
    }

    public static ExchangeUtil getInstance(int hashCodeOfInstance) {
        return INSTANCES.get(hashCodeOfInstance);
    }

    public static void removeInstance(int hashCodeOfInstance) {
        INSTANCES.remove(hashCodeOfInstance);
    }

    public void setSelectedServersList(List selectedServers) {
        this.selectedServers = selectedServers;
    }

    /**
     * Reads the organization's GUID and name (and its Exchange servers when withServers).
     */
    public void getOrganizationDetails(boolean withServers) throws Exception {
        // runCommands always returns an array, even for a single object, so the first element is
        // the organization's config; an empty array would throw here.
        JSONArray result = runCommands("Get-OrganizationConfig | Select-Object @{n='Guid';e={$_.Guid.ToString()}},Name");
        JSONObject config = result.getJSONObject(0);
        this.organization.objectGUID = config.getString("Guid");
        this.organization.commonName = config.getString("Name");
        if (withServers) {
            getServersList();
        }
    }

    public void getServersList() throws Exception {
        JSONArray servers = runCommands("Get-ExchangeServer | Select-Object @{n='Name';e={$_.Fqdn.ToString()}}");
        this.organization.servers.clear();
        for (int i = 0; i < servers.length(); i++) {
            // FQDNs are lower-cased so stored names match the selection lists compared against
            // them by exact equality.
            this.organization.servers.put(new JSONObject().put("SERVER_NAME", servers.getJSONObject(i).getString("Name").toLowerCase())
                    .put("SERVER_TYPE", O365Constants.EXCH_SERVER));
        }
    }

    /**
     * Gives the account the right to act for every mailbox (ApplicationImpersonation), when asked
     * to.
     */
    public void grantImpersonationToUser() throws Exception {
        if (!this.grantImpersonation) {
            return;
        }
        // Checking for an existing assignment first means repeated runs don't fail or add
        // duplicates. The trailing hashtable makes the output a JSON object, which runCommands
        // needs before it will treat the run as a success.
        runCommands("if (-not (Get-ManagementRoleAssignment -Role ApplicationImpersonation -RoleAssignee $env:RMP_EXCH_USER -ErrorAction SilentlyContinue)) "
                + "{ New-ManagementRoleAssignment -Role ApplicationImpersonation -User $env:RMP_EXCH_USER | Out-Null }; @{Done=$true}");
    }

    /**
     * Checks that the Exchange web services accept the account's credentials.
     */
    public void verifyEwsConnection() throws Exception {
        URL url = new URL((this.useSSL ? "https://" : "http://") + this.serverName + "/EWS/Exchange.asmx");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Waits at most 30 s to connect and 60 s for the response.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        String credentials = this.username + ":" + this.password;
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        // Only the status code matters. An unreachable server throws from this call, and any
        // status other than 401 or 403, even an error, counts as accepted.
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status == 401 || status == 403) {
            throw new Exception(AccountStatus.AUTHENTICATION_FAILED.getMsg());
        }
    }

    /**
     * The organization's recipients, each {GUID, DISPLAY_NAME, PRIMARY_SMTP_ADDRESS, MAILBOX_TYPE}.
     */
    public List<JSONObject> getRecipients() throws Exception {
        JSONArray recipients = runCommands("Get-Recipient -ResultSize Unlimited | Select-Object @{n='Guid';e={$_.Guid.ToString()}},DisplayName,"
                + "@{n='PrimarySmtpAddress';e={$_.PrimarySmtpAddress.ToString()}},@{n='Type';e={$_.RecipientTypeDetails.ToString()}}");
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject recipient = recipients.getJSONObject(i);
            // Types that match no RecipientType name, or a missing Type, fall back to Other.
            O365Constants.RecipientType type = O365Constants.RecipientType.Other;
            for (O365Constants.RecipientType candidate : O365Constants.RecipientType.values()) {
                // Names are compared without case; the loop doesn't stop at a match, so the last
                // matching constant wins.
                if (candidate.name().equalsIgnoreCase(recipient.optString("Type"))) {
                    type = candidate;
                }
            }
            // MAILBOX_TYPE stores the constant's ordinal, so reordering RecipientType would change
            // the meaning of values already saved.
            result.add(new JSONObject().put("GUID", recipient.getString("Guid")).put("DISPLAY_NAME", recipient.optString("DisplayName"))
                    .put("PRIMARY_SMTP_ADDRESS", recipient.optString("PrimarySmtpAddress")).put("MAILBOX_TYPE", type.ordinal()));
        }
        return result;
    }

    /**
     * Stores the servers read for the organization, with the current selection.
     */
    public void dumpServers() throws Exception {
        // The organization ID must already be set; with the default -1 the rows go under -1.
        long organizationId = this.organization.getOrganizationID();
        // The old rows are deleted first, so the table holds exactly the servers last read and
        // duplicates never build up.
        deleteServers(organizationId);
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        // The selection from setSelectedServersList decides IS_SELECTED; with none set, every
        // server is stored as selected.
        JSONArray servers = this.organization.getServersJSON(this.selectedServers);
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            Row row = new Row(SERVERS_TABLE);
            row.set("ORGANIZATION_ID", organizationId);
            row.set("SERVER_NAME", server.getString("SERVER_NAME"));
            row.set("SERVER_TYPE", server.getInt("SERVER_TYPE"));
            row.set("IS_SELECTED", server.getBoolean("CHECKED"));
            dataObject.addRow(row);
        }
        CommonUtil.getPersistence().add(dataObject);
    }

    public static void deleteServers(long organizationId) throws Exception {
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SERVERS_TABLE, "ORGANIZATION_ID"), organizationId, QueryConstants.EQUAL));
    }

    /**
     * Marks the named servers of the organization selected and the others not.
     */
    public static void updateServerSelection(long organizationId, JSONArray selectedServers) throws Exception {
        // The names are compared to the stored SERVER_NAME values by exact equality, so they must
        // be in the same lower case that getServersList stores.
        List<Object> selected = selectedServers.toList();
        DataObject dataObject = CommonUtil.getPersistence().get(SERVERS_TABLE, new Criteria(Column.getColumn(SERVERS_TABLE, "ORGANIZATION_ID"), organizationId, QueryConstants.EQUAL));
        for (Iterator<?> rows = dataObject.getRows(SERVERS_TABLE); rows.hasNext();) {
            Row row = (Row) rows.next();
            // Every row of the organization is rewritten, so a server left out of the array
            // becomes unselected.
            row.set("IS_SELECTED", selected.contains(row.get("SERVER_NAME")));
            dataObject.updateRow(row);
        }
        CommonUtil.getPersistence().update(dataObject);
    }

    /**
     * Runs the commands in a remote PowerShell session of the server and returns their output
     * (converted to JSON) as an array. The credentials reach PowerShell through its environment.
     */
    private JSONArray runCommands(String commands) throws Exception {
        // Stop turns every error into a terminating one, so a failing command ends the script with
        // a non-zero exit code and its message instead of partial output.
        String script = "$ErrorActionPreference='Stop';"
                + "$p=ConvertTo-SecureString $env:RMP_EXCH_PASSWORD -AsPlainText -Force;"
                + "$c=New-Object System.Management.Automation.PSCredential($env:RMP_EXCH_USER,$p);"
                + "$s=New-PSSession -ConfigurationName Microsoft.Exchange -ConnectionUri '" + (this.useSSL ? "https" : "http") + "://"
                + this.serverName.replace("'", "") + "/PowerShell/' -Credential $c -Authentication Kerberos;"
                + "Import-PSSession $s -DisableNameChecking -AllowClobber | Out-Null;"
                + "try { ConvertTo-Json -Compress -Depth 4 @(" + commands + ") } finally { Remove-PSSession $s }";
        ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script);
        // The credentials reach the script through environment variables rather than the script
        // text, so they are not part of the process command line.
        builder.environment().put("RMP_EXCH_USER", this.username);
        builder.environment().put("RMP_EXCH_PASSWORD", this.password);
        // Merging stderr into stdout means the error text is what gets logged and thrown, and
        // reading a single stream can't stall on an unread second pipe.
        builder.redirectErrorStream(true);
        Process process;
        try {
            process = builder.start();
        } catch (Exception e) {
            throw new Exception("Windows PowerShell is not available on this server: " + e.getMessage());
        }
        byte[] output;
        try (InputStream in = process.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            // The output is read to its end before waiting, so the child never blocks on a full
            // pipe.
            IOUtils.copy(in, buffer);
            output = buffer.toByteArray();
        }
        // After ten minutes without exit, the process is killed and the attempt fails.
        if (!process.waitFor(10, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new Exception("Exchange PowerShell did not answer in time");
        }
        String text = new String(output, StandardCharsets.UTF_8).trim();
        // A run counts as a success only if it exits with 0 and prints JSON; a warning line before
        // the JSON also makes it fail.
        if (process.exitValue() != 0 || !(text.startsWith("[") || text.startsWith("{"))) {
            LogWriter.office365.severe("Exchange PowerShell on " + this.serverName + " failed: " + text);
            throw new Exception(text.isEmpty() ? "Exchange PowerShell failed" : text);
        }
        // A lone object is wrapped in an array, so callers can always index the result.
        return text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
    }
}
