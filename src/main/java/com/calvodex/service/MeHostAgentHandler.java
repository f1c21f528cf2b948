/*
 * Keeps the host agent's published package records in a persistence DataObject in line with a
 * configuration array, and republishes the provisioning metadata that agents read.
 * addOrUpdateHostAgentVersionChange matches each configuration entry to a metadata row by tag. It
 * creates or updates version rows for the zip, upgrader and installer types, copies each file into
 * the me-host-agent folder under the agent root directory and stores its SHA-256 checksum, then
 * persists the whole DataObject once. When any row was staged it calls
 * publishHostAgentProvisioning, which reads the rows back, builds per-OS JSON, writes the
 * provisioning file and triggers server provisioning publication. addTheArgumentsToInstaller
 * separately embeds JSON arguments into the installer executable through PEHandler.
 */
package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.util.MeAgentUtilInterface;
import com.calvodex.util.MeApplicationUtil;
import com.calvodex.util.PEHandler;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeHostAgentHandler {

    /**
     * Shared instance, created on the first getInstance call and returned by every later call.
     */
    public static MeHostAgentHandler meHostAgentHandler = null;
    /**
     * Receives the exception messages from every method here.
     */
    private final Logger logger = Logger.getLogger("MEAgentFrameworkLogger");
    /**
     * Receives one line per completed persist or publish, separate from the exception log.
     */
    private final Logger activityLogger = Logger.getLogger("MeAgentActivityLogger");

    public static MeHostAgentHandler getInstance() {
        if (meHostAgentHandler == null) {
            meHostAgentHandler = new MeHostAgentHandler();
        }
        return meHostAgentHandler;
    }

    /**
     * Each entry is read through the keys application_tag, application_version,
     * application_local_url, application_upgrader_local_url and application_installer_local_url.
     * meAgentDo is expected to already hold the MeApplicationAgentMetadata and
     * MeApplicationAgentVersion rows. Changes are staged in that DataObject and written once after
     * the loop. Any exception is caught and logged, so a failure in one entry stops the remaining
     * entries and skips the persist and the publish.
     */
    private void addOrUpdateHostAgentVersionChange(JSONArray applicationVersionObjArray, DataObject meAgentDo) {
        // Set once any version row is handed to updateRow or addRow, and it alone decides whether
        // provisioning is republished after the persist.
        boolean change = false;
        boolean fileCreateStatus = false;
        MeAgentUtilInterface meAgentUtilAPI=MeAgentApiFactoryProvider.getMeAgentUtilAPI();
        try {
            // An empty DataObject skips the loop but still reaches persistence.update below.
            if (!meAgentDo.isEmpty()) {
                for (int i = 0; i < applicationVersionObjArray.length(); i++) {
                    boolean isUpdate = false;
                    JSONObject applicationVersionObj = applicationVersionObjArray.getJSONObject(i);
                    String tagAppName = applicationVersionObj.optString("application_tag");
                    Criteria meApplicationAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), tagAppName, QueryConstants.EQUAL);
                    // An entry whose tag matches no metadata row is skipped completely, including
                    // its upgrader and installer URLs.
                    Row meAgentRow = meAgentDo.getRow("MeApplicationAgentMetadata", meApplicationAgentCriteria);
                    // The null default makes an absent key skip the upgrader block further down.
                    String upgraderUrlConf= applicationVersionObj.optString("application_upgrader_local_url", null);
                    if (meAgentRow != null) {
                        Long agentMetadataId = (Long) meAgentRow.get("METADATA_ID");
                        Criteria agentMetadataIDcriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), agentMetadataId, QueryConstants.EQUAL);
                        // The zip row is found by the metadata id together with the HOST_AGENT_ZIP
                        // type; the same id criteria is reused for the upgrader and installer
                        // lookups.
                        Criteria versionCriteria = agentMetadataIDcriteria.and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MeAgentServerConstants.HOST_AGENT_ZIP, QueryConstants.EQUAL));
                        Row meAgentVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", versionCriteria);
                        if (meAgentVersionRow != null) {
                            String downloadUrl = (String) meAgentVersionRow.get("PUBLISH_URL");
                            String downloadUrlConf = applicationVersionObj.optString("application_local_url", null);
                            // The comparison ignores case, and a missing configured URL leaves the
                            // stored one untouched.
                            if (downloadUrlConf != null && !downloadUrlConf.equalsIgnoreCase(downloadUrl)) {
                               meAgentVersionRow.set("PUBLISH_URL", applicationVersionObj.opt("application_local_url"));
                                isUpdate = true;
                            }
                            String agentVersion = (String) meAgentVersionRow.get("APPLICATION_VERSION");
                            // A stored version of null is left as it is; only a differing non-null
                            // value is replaced.
                            if (agentVersion != null && !agentVersion.equalsIgnoreCase(applicationVersionObj.optString("application_version"))) {
                                meAgentVersionRow.set("APPLICATION_VERSION", applicationVersionObj.optString("application_version"));
                                isUpdate = true;
                            }
                            // The timestamp is refreshed on every pass, but it reaches the
                            // database only through a later updateRow or the final persist.
                            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                            if (isUpdate) {
                                String localFileUrl = applicationVersionObj.optString("application_local_url", null);
                                if (localFileUrl != null && !localFileUrl.isEmpty()) {
                                    // The configured URL is appended to the server home with no
                                    // separator added. For example, home "/opt/srv" and URL
                                    // "/pkg/agent.zip" read "/opt/srv/pkg/agent.zip" and copy it
                                    // to "/opt/srv/<root_dir>/me-host-agent/agent.zip".
                                    String localFilePath=meAgentUtilAPI.getServerHome() + localFileUrl;
                                    File f = new File(localFilePath);
                                     String targetFile = meAgentUtilAPI.getServerHome() + File.separator+MeAgentServerConstants.getInstance().root_dir + File.separator + "me-host-agent" + File.separator + f.getName();
                                    fileCreateStatus = MeAgentServerConstants.copyFileToMeAgentRootDir(localFileUrl, targetFile);
                                    // The checksum is taken from the source file, not from the
                                    // copy.
                                    String checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                                    meAgentVersionRow.set("APPLICATION_CHECKSUM", checksum);
                                }
                            }
                            // updateRow is called only when the copy reported success.
                            if (fileCreateStatus) {
                                meAgentDo.updateRow(meAgentVersionRow);
                                change = true;
                            }
                        } else {
                            String localFileUrl = applicationVersionObj.optString("application_local_url", null);
                            meAgentVersionRow = new Row("MeApplicationAgentVersion");
                            meAgentVersionRow.set("METADATA_ID", agentMetadataId);
                            String checksum = null;
                            // With no local URL no copy happens, so the new row is created but not
                            // added.
                            if (localFileUrl != null && !localFileUrl.isEmpty()) {
                                String localFilePath=meAgentUtilAPI.getServerHome() + localFileUrl;
                                File f = new File(localFilePath);
                                 String targetFile = meAgentUtilAPI.getServerHome() + File.separator+MeAgentServerConstants.getInstance().root_dir + File.separator + "me-host-agent" + File.separator + f.getName();
                                fileCreateStatus = MeAgentServerConstants.copyFileToMeAgentRootDir(localFileUrl, targetFile);
                               checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);

                            }
                            // The checksum stays null when no local URL was configured.
                            meAgentVersionRow.set("APPLICATION_CHECKSUM", checksum);
                            meAgentVersionRow.set("PUBLISH_URL", localFileUrl);
                            meAgentVersionRow.set("APPLICATION_VERSION", applicationVersionObj.optString("application_version"));
                            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                            // The new zip row joins the DataObject only after a successful copy.
                            if (fileCreateStatus) {
                                meAgentDo.addRow(meAgentVersionRow);
                                change = true;
                            }
                        }
                        boolean upgraderChange=false;
                        // Both null and empty upgrader URLs skip this block.
                        if(upgraderUrlConf!=null && !upgraderUrlConf.equalsIgnoreCase("") && !upgraderUrlConf.isEmpty()){
                            Criteria hostVersionCriteria = agentMetadataIDcriteria.and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MeAgentServerConstants.HOST_AGENT_UPGRADER, QueryConstants.EQUAL));
                            Row meHostUpgraderVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", hostVersionCriteria);
                            // A missing upgrader row is built fresh, and upgraderChange routes it
                            // to addRow instead of updateRow.
                            if(meHostUpgraderVersionRow==null){
                                meHostUpgraderVersionRow = new Row("MeApplicationAgentVersion");
                                meHostUpgraderVersionRow.set("METADATA_ID", agentMetadataId);
                                upgraderChange=true;
                            }else{
                                // A configured URL that differs from the stored one, ignoring
                                // case, marks the existing row for update.
                                if(!upgraderUrlConf.equalsIgnoreCase((String)meHostUpgraderVersionRow.get("PUBLISH_URL") )){
                                    isUpdate=true;
                                }
                            }
                            meHostUpgraderVersionRow.set("PUBLISH_URL",  applicationVersionObj.opt("application_upgrader_local_url"));
                            meHostUpgraderVersionRow.set("APPLICATION_TYPE",MeAgentServerConstants.HOST_AGENT_UPGRADER);
                            meHostUpgraderVersionRow.set("APPLICATION_VERSION",applicationVersionObj.optString("application_version"));
                            meHostUpgraderVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                            // The upgrader file is copied and hashed again on every call where an
                            // upgrader URL is configured, whether or not the row changed.
                            String localFilePath=meAgentUtilAPI.getServerHome()+upgraderUrlConf;
                            File f = new File(localFilePath);
                            String targetFile = meAgentUtilAPI.getServerHome() + File.separator+MeAgentServerConstants.getInstance().root_dir + File.separator + "me-host-agent" + File.separator + f.getName();
                            boolean updateFileCreateStatus = MeAgentServerConstants.copyFileToMeAgentRootDir(upgraderUrlConf, targetFile);
                            String checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                            meHostUpgraderVersionRow.set("APPLICATION_CHECKSUM",checksum);
                            // A failed copy stages nothing. Otherwise existing rows go to
                            // updateRow when isUpdate is set, and new rows go to addRow.
                            if (updateFileCreateStatus ) {
                                if (isUpdate) {
                                    meAgentDo.updateRow(meHostUpgraderVersionRow);
                                    change=true;
                                } else if (upgraderChange) {
                                   meAgentDo.addRow(meHostUpgraderVersionRow);
                                   change=true;
                                }
                            }
                        }
                        // The flag is cleared so the installer block can use it to mark its own
                        // new row.
                        upgraderChange=false;
                        String installerExeUrl= applicationVersionObj.optString("application_installer_local_url", null);
                        // Both null and empty installer URLs skip this block.
                        if(installerExeUrl!=null && !installerExeUrl.equalsIgnoreCase("") && !installerExeUrl.isEmpty()){
                            Criteria hostVersionCriteria = agentMetadataIDcriteria.and(new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MeAgentServerConstants.HOST_AGENT_INSTALLER, QueryConstants.EQUAL));
                            Row meHostInstallerVersionRow = meAgentDo.getRow("MeApplicationAgentVersion", hostVersionCriteria);
                            if(meHostInstallerVersionRow==null){
                                meHostInstallerVersionRow = new Row("MeApplicationAgentVersion");
                                meHostInstallerVersionRow.set("METADATA_ID", agentMetadataId);
                                upgraderChange=true;
                            }
                            meHostInstallerVersionRow.set("PUBLISH_URL",  applicationVersionObj.opt("application_installer_local_url"));
                            meHostInstallerVersionRow.set("APPLICATION_TYPE",MeAgentServerConstants.HOST_AGENT_INSTALLER);
                            meHostInstallerVersionRow.set("APPLICATION_VERSION",applicationVersionObj.optString("application_version"));
                            meHostInstallerVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
                            String localFilePath=meAgentUtilAPI.getServerHome()+installerExeUrl;
                            File f = new File(localFilePath);
                            String targetFile = meAgentUtilAPI.getServerHome() + File.separator+MeAgentServerConstants.getInstance().root_dir + File.separator + "me-host-agent" + File.separator + f.getName();
                            boolean updateFileCreateStatus = MeAgentServerConstants.copyFileToMeAgentRootDir(installerExeUrl, targetFile);
                            String checksum = MeApplicationUtil.getInstance().getSHA256CheckSum(localFilePath);
                            // An installer change is detected from the checksum rather than the
                            // URL. A freshly built row has no checksum, so it is never flagged
                            // here and takes the add path.
                            String checksumRow = (String)meHostInstallerVersionRow.get("APPLICATION_CHECKSUM");
                            if (checksumRow != null && !checksum.equalsIgnoreCase(checksumRow)) {
                                isUpdate = true;
                            }
                            meHostInstallerVersionRow.set("APPLICATION_CHECKSUM",checksum);
                            if (updateFileCreateStatus ) {
                                if (isUpdate) {
                                    meAgentDo.updateRow(meHostInstallerVersionRow);
                                    change=true;
                                } else if (upgraderChange) {
                                   meAgentDo.addRow(meHostInstallerVersionRow);
                                   change=true;
                                }
                            }
                        }
                    }
                }
            }
            // All staged rows are written in this single update call.
            Persistence persistence = MeAgentApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            persistence.update(meAgentDo);
            activityLogger.log(Level.INFO, "Me Host Agent Application Version Updated");
            // Provisioning is republished only when at least one version row was added or updated.
            if(change){
                publishHostAgentProvisioning();
            }
        } catch (Exception e) {
            // Only the exception's string form is logged. Nothing is rethrown, so callers cannot
            // tell that the update failed.
            logger.log(Level.SEVERE, "Exception caught addOrUpdateHostAgentVersionChange: " + e);
        }
    }

    /**
     * Agents are loaded for the application named "ME Agent Server". For each metadata row, the
     * zip and upgrader version rows become one JSON object; installer rows are not read. The
     * written shape is {"hostagentprovisioning":{"windows":[...],"mac":[...],"linux":[...]}}.
     * Exceptions are logged and swallowed.
     */
    public void publishHostAgentProvisioning() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Server", QueryConstants.EQUAL);
            MeAgentApiFactoryProvider.getMeAgentUtilAPI();
            DataObject meApplicationAgentDo = MEStaticDBHandler.getInstance().getMeApplicationAgent(criteria);
            JSONObject hostAgentProvisioning = new JSONObject();
            JSONObject hostAgentProvisioningOS = new JSONObject();
            // A null or empty result writes no file and triggers no provisioning calls.
            if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
                Iterator meAgents = meApplicationAgentDo.getRows("MeApplicationAgent");
                while (meAgents.hasNext()) {
                    Row meAgent = (Row) meAgents.next();
                    // Only metadata rows whose APPLICATION_AGENT_ID matches the current agent row
                    // are visited.
                    Iterator iterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata", new Criteria(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_AGENT_ID"), meAgent.get("APPLICATION_AGENT_ID"), QueryConstants.EQUAL));
                    // These arrays are created afresh for each agent row.
                    JSONArray windowsProvisioning = new JSONArray();
                    JSONArray macProvisioning = new JSONArray();
                    JSONArray linuxProvisioning = new JSONArray();
                    while (iterator.hasNext()) {
                        Row agentMetadata = (Row) iterator.next();
                        String tag = (String) agentMetadata.get("APPLICATION_TAG_NAME");
                        Long meAgentId = (Long) agentMetadata.get("METADATA_ID");
                        JSONObject metadataJson = new JSONObject();
                        Criteria appTypeCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MeAgentServerConstants.HOST_AGENT_ZIP, QueryConstants.EQUAL);
                        Criteria criteriaMetaData = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAgentId, QueryConstants.EQUAL).and(appTypeCriteria);
                        Row versionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", criteriaMetaData);
                        String hostAgentVersion=null;
                        if (versionRow != null) {
                            String localFilePath = (String) versionRow.get("PUBLISH_URL");
                            if (localFilePath != null && !localFilePath.isEmpty()) {
                                File f = new File(localFilePath);
                                // Only the file name of the stored path is kept and placed under
                                // the published URL. For example, PUBLISH_URL "/pkg/agent.zip"
                                // becomes publishedUrl + "/me-host-agent/agent.zip" where the
                                // separator is "/".
                                String downloadUrl = MeAgentServerConstants.getInstance().publishedUrl + File.separator + "me-host-agent" + File.separator + f.getName();
                                metadataJson.put("host_agent_zip_url", downloadUrl);
                                hostAgentVersion =  versionRow.get("APPLICATION_VERSION").toString();
                                metadataJson.put("host_agent_version", hostAgentVersion);
                                metadataJson.put("host_agent_zip_checksum", versionRow.get("APPLICATION_CHECKSUM"));
                                // The metadata row's REGISTER_LIB value is sent alongside the zip
                                // details.
                                metadataJson.put("host_agent_register", agentMetadata.get("REGISTER_LIB"));
                            }
                        }
                        appTypeCriteria = new Criteria(Column.getColumn("MeApplicationAgentVersion", "APPLICATION_TYPE"), MeAgentServerConstants.HOST_AGENT_UPGRADER, QueryConstants.EQUAL);
                        criteriaMetaData = new Criteria(Column.getColumn("MeApplicationAgentVersion", "METADATA_ID"), meAgentId, QueryConstants.EQUAL).and(appTypeCriteria);
                        Row upgraderVersionRow = meApplicationAgentDo.getRow("MeApplicationAgentVersion", criteriaMetaData);
                        // Upgrader fields go into the same object, so an entry can carry upgrader
                        // data even when no zip row was found.
                        if (upgraderVersionRow != null) {
                            String localFilePath = (String) upgraderVersionRow.get("PUBLISH_URL");
                            if (localFilePath != null && !localFilePath.isEmpty()) {
                                File f = new File(localFilePath);
                                String downloadUrl = MeAgentServerConstants.getInstance().publishedUrl + File.separator + "me-host-agent" + File.separator + f.getName();
                                metadataJson.put("host_agent_upgrader_url", downloadUrl);
                                metadataJson.put("host_agent_upgrader_checksum", upgraderVersionRow.get("APPLICATION_CHECKSUM"));
                            }
                        }
                        String osType =(String) agentMetadata.get("OS_TYPE");
                        // OS names are compared exactly and with case. Entries with no zip or
                        // upgrader data, and any other OS value, are left out of the output.
                        if(osType.equals("windows") && metadataJson.length()!=0){
                            windowsProvisioning.put(metadataJson);
                            hostAgentProvisioningOS.put("windows",windowsProvisioning);
                        }else if(osType.equals("mac") && metadataJson.length()!=0){
                            macProvisioning.put(metadataJson);
                            hostAgentProvisioningOS.put("mac",macProvisioning);
                        }else if(osType.equals("linux") && metadataJson.length()!=0){
                            linuxProvisioning.put(metadataJson);
                            hostAgentProvisioningOS.put("linux",linuxProvisioning);
                        }
                    }
                }
                // Runs after every agent has been processed, so the file is written even when
                // every OS list ended up empty.
                hostAgentProvisioning.put("hostagentprovisioning", hostAgentProvisioningOS);
                // The file name comes from the "mehostagent" key of serverProvisioningFilePath,
                // placed under a me-host-agent subpath.
                String filePath = MeAgentApiFactoryProvider.getMeAgentProvisioningAPI().getMetadataFilePath("me-host-agent" + File.separator + MeAgentServerConstants.serverProvisioningFilePath.get("mehostagent"));
                MeAgentApiFactoryProvider.getFileAccessAPI().writeFile(filePath, hostAgentProvisioning.toString().getBytes());
                // These two calls run only after the provisioning file has been written; an
                // exception in the write skips both.
                MEDynamicDBHandler.getInstance().addOrUpdateServerProvisioning(-1L, "mehostagent");
                MEMetadataHandler.getInstance().publishServerProvisioningMetaForAllCustomers();
                // The logged time is in seconds.
                activityLogger.log(Level.INFO, "Me Host agent metadata Update : " + (System.currentTimeMillis()/1000));
                
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while publishing host agent provisioning" + e);
        }

    }
    /**
     * Reads MEAgentInstaller.exe from the mehostagent folder directly under the server home, and
     * passes the arguments as a JSON string to PEHandler. It returns the bytes PEHandler produces,
     * or null after logging any exception.
     */
    public byte[] addTheArgumentsToInstaller(JSONObject arguments){
        try {
            MeAgentUtilInterface meAgentUtilAPI=MeAgentApiFactoryProvider.getMeAgentUtilAPI();
            String installerFilePath=meAgentUtilAPI.getServerHome()+File.separator+"mehostagent"+File.separator+"MEAgentInstaller.exe";
            return PEHandler.getInstance().writeCustomDataToExe(arguments.toString(),installerFilePath);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while addTheArgumentsToInstaller" + e);
        }
        return null;
    }
}
